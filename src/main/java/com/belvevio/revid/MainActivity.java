/*
 * Holds back the capture screen until camera, audio recording and external storage write access
 * are all granted. onCreate either adds CaptureFragment at once or starts the request, showing a
 * dialog first when the system says a rationale is due. The result callback adds the fragment once
 * everything is granted and otherwise shows the dialog again. In that dialog OK asks again and
 * Exit closes the activity. The same three permissions are checked, explained and requested.
 */
package com.belvevio.revid;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {


    /**
     * Request code that ties onRequestPermissionsResult back to requestCameraPermission.
     */
    private static final int RC_CAMERA_PERMISSION = 1;
    private FirebaseAnalytics mFirebaseAnalytics;

    static {
        // Enable vector drawable magic
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // The rationale text is built only when something is missing; if none is due, the system
        // request is made directly.
        if (!hasAllPermissions()) {
            String permissionRationale = getPermissionRationale();
            if (TextUtils.isEmpty(permissionRationale)) {
                requestCameraPermission();
            } else {
                showPermissionRequiredDialog(permissionRationale);
            }
        } else {
            addFragment();
        }
    }

    @Nullable
    private String getPermissionRationale() {
        final List<String> rationale = new ArrayList<>();
        if (shouldShowPermissionRationale(Manifest.permission.CAMERA)) {
            rationale.add("camera");
        }
        if (shouldShowPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            rationale.add("record audio");
        }
        if (shouldShowPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            rationale.add("read/write from storage");
        }

        if (rationale.isEmpty()) {
            return null;
        } else {
            return new StringBuilder("App requires permission for ").append(TextUtils.join(", ", rationale)).append(" to function properly.").toString();
        }
    }

    private boolean shouldShowPermissionRationale(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    private boolean hasPermission(@NonNull String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        // Asks for all three, even those already granted, under the single request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_CAMERA_PERMISSION);
    }

    private boolean hasAllPermissions() {
        return hasPermission(Manifest.permission.CAMERA) && hasPermission(Manifest.permission.RECORD_AUDIO) && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_CAMERA_PERMISSION) {
            // Starts as false for an empty result array, which comes back when the request is
            // interrupted, so that case counts as denial. After that, any single denial makes it
            // false.
            boolean permissionsGranted = grantResults.length > 0;
            for (int result : grantResults) {
                permissionsGranted = permissionsGranted && result == PackageManager.PERMISSION_GRANTED;
            }

            if (permissionsGranted) {
                addFragment();
            } else {
                // The rationale may be null here, for example after a denial with "don't ask
                // again", and then the dialog shows only its title and buttons.
                showPermissionRequiredDialog(getPermissionRationale());
            }
        }
    }

    /**
     * The dialog can't be cancelled, so the user must choose: OK asks again and Exit finishes the
     * activity.
     */
    private void showPermissionRequiredDialog(@Nullable String rawRationale) {
        new AlertDialog.Builder(this).setTitle("Permission required!").setMessage(rawRationale).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestCameraPermission();
            }
        }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();
    }

    private void addFragment() {
        // After a configuration change the fragment manager restores the fragment on its own, so
        // adding one only when the container is empty avoids a second copy.
        final Fragment captureFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (captureFragment == null) {
            final CaptureFragment fragment = CaptureFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

}
