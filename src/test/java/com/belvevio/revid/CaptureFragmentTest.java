package com.belvevio.revid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CaptureFragmentTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CaptureFragment fragment;

    @Before
    public void setUp() {
        // FileProvider keeps the roots it found under an earlier test's storage folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MainActivityTest.PERMISSIONS);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = (CaptureFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // The window system's part: the preview surface comes up.
        SurfaceView preview = activity.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The camera's part: a frame reaches the preview texture. */
    private void postCameraFrame() {
        SurfaceTexture texture = ReflectionHelpers.getField(fragment, "mCameraTexture");
        Surface surface = new Surface(texture);
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        surface.release();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void previewShowsTheBackCamera() {
        start();
        Camera camera = ReflectionHelpers.getField(fragment, "mCamera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(320, size.width);
        assertEquals(240, size.height);
        assertTrue(shadowOf(camera).isPreviewing());
        postCameraFrame();
    }

    @Test
    public void recordingStartsAndStopHandsTheFileToReverseVideo() {
        start();
        View record = activity.findViewById(R.id.button_record);
        View gallery = activity.findViewById(R.id.buttonGallery);
        record.performClick();
        assertTrue(record.isSelected());
        assertEquals(View.INVISIBLE, gallery.getVisibility());
        File recorded = ReflectionHelpers.getField(fragment, "mOutputFile");
        assertEquals(app.getExternalFilesDir("video-queue"), recorded.getParentFile());
        assertTrue(recorded.getName().endsWith(".mp4"));
        postCameraFrame();

        record.performClick();
        assertFalse(record.isSelected());
        assertEquals(View.VISIBLE, gallery.getVisibility());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ReverseVideo.class.getName(), service.getComponent().getClassName());
        assertEquals(Uri.fromFile(recorded), service.getData());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recordingDoesNotStartWithoutStorage() throws Exception {
        start();
        File queue = app.getExternalFilesDir("video-queue");
        assertTrue(queue.delete() && queue.createNewFile());
        View record = activity.findViewById(R.id.button_record);
        record.performClick();
        assertFalse(record.isSelected());
    }

    @Test
    public void stopReversesTheClipAndOpensIt() throws Exception {
        start();
        View record = activity.findViewById(R.id.button_record);
        record.performClick();
        File recorded = ReflectionHelpers.getField(fragment, "mOutputFile");

        // The device's part: the recorded clip holds four frames of 8 bytes, 1 to 4.
        byte[] clip = new byte[32];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i / 8 + 1);
        }
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 4, 2);
        ShadowMediaExtractor.addTrack(
                DataSource.toDataSource(app, Uri.fromFile(recorded)), format, clip);
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(8, 8,
                (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", copy);
        ShadowMediaCodec.addEncoder("video/avc", copy);

        record.performClick();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(ReverseVideo.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        File[] reversed = new File(Environment.getExternalStorageDirectory(), "Revid").listFiles();
        assertEquals(1, reversed.length);
        byte[] expected = new byte[32];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) (4 - i / 8);
        }
        assertArrayEquals(expected, Files.readAllBytes(reversed[0].toPath()));

        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertTrue(view.getData().getPath().endsWith(reversed[0].getName()));
    }

    @Test
    public void galleryButtonShowsTheNewestClipAndOpensTheGallery() throws Exception {
        start();
        View gallery = activity.findViewById(R.id.buttonGallery);
        assertEquals(View.INVISIBLE, gallery.getVisibility());

        File folder = new File(Environment.getExternalStorageDirectory(), "Revid");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "clip.mp4").createNewFile());
        controller.pause().resume();
        assertEquals(View.VISIBLE, gallery.getVisibility());
        gallery.performClick();
        assertEquals(GalleryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
