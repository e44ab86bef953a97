/*
 * Checks how the main screen handles the camera, audio and storage permissions. With all granted
 * it shows the capture fragment at once; a denied or empty result brings up a "Permission
 * required!" alert whose positive button asks again and whose negative button finishes the
 * activity. A rationale flag makes that alert appear before any request.
 */
package com.belvevio.revid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The results arrays below follow this order, and each test passes this array back to
     * onRequestPermissionsResult.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void startWithPermissionsShowsCaptureScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof CaptureFragment);
    }

    @Test
    public void deniedPermissionsAskAgainOrExit() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        // No permission is granted in this test, so setup requests all three at once.
        assertEquals(3, first.requestedPermissions.length);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED};
        // Request code 1 is passed; one denied entry out of three is enough to show the alert.
        activity.onRequestPermissionsResult(1, PERMISSIONS, denied);
        AlertDialog dialog = latestAlert("Permission required!");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // A different request object shows that the positive button asked again rather than
        // reusing the first request.
        assertNotSame(first, shadow.getLastRequestedPermission());

        // An empty results array, as when a request is cancelled, is treated like a denial and
        // shows the same alert.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[0]);
        click(latestAlert("Permission required!"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rationaleComesBeforeTheRequestAndGrantAddsCaptureScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.RECORD_AUDIO, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a rationale flagged for audio, the alert comes first and no request is made until
        // its positive button is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = latestAlert("Permission required!");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        // The application-level grants match the results passed below, so any check the activity
        // makes agrees with them.
        shadowOf(app).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(1, PERMISSIONS, granted);
        // Runs any pending fragment transactions so a fragment added by the callback can be found.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof CaptureFragment);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Button handlers may post work to the main looper; idling runs it before the test checks
        // the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestAlert(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        return (AlertDialog) dialog;
    }
}
