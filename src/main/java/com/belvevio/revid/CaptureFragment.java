/*
 * Shows a live camera preview drawn through OpenGL ES, records it to an MP4, and then hands the
 * recording off to be reversed. The camera is opened in onResume, while the GL context, display
 * surface and camera SurfaceTexture are built in surfaceCreated; whichever of the two runs second
 * connects the camera to the texture. Each new camera frame posts a message to MainHandler, which
 * calls drawFrame to draw to the screen and, while recording, to the encoder's input surface.
 * Stopping a recording starts ReverseVideo. Its progress and result come back through a
 * ResultReceiver that drives a progress dialog and finally opens the reversed file in a viewer.
 */
package com.belvevio.revid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.belvevio.revid.gles.EglCore;
import com.belvevio.revid.gles.FullFrameRect;
import com.belvevio.revid.gles.Texture2dProgram;
import com.belvevio.revid.gles.WindowSurface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class CaptureFragment extends BaseFragment implements
        SurfaceHolder.Callback,
        SurfaceTexture.OnFrameAvailableListener
{
    private static final String TAG = "CaptureFragment";
    private ProgressDialog mProgressDialog;
    private SurfaceView mPreviewSurfaceView;
    private TextureMovieEncoder2 mVideoEncoder;
    private SurfaceTexture mCameraTexture;
    private FullFrameRect mFullFrameRect;
    /**
     * Holds the texture transform of the current frame and is reused by every drawFrame call; it
     * has 16 floats because SurfaceTexture.getTransformMatrix fills a 4x4 matrix.
     */
    private final float[] mTmpMatrix = new float[16];
    private File mOutputFile;
    private int mTextureId;
    private Camera mCamera;
    /**
     * Set in openCamera. Both drawFrame and startRecording read it, so the camera must be opened
     * before either runs.
     */
    private Camera.Size mSelectedSize;
    private WindowSurface mDisplaySurface;
    /**
     * Non-null only while recording. It shares mEGLCore with mDisplaySurface, so the same texture
     * can be drawn into both.
     */
    private WindowSurface mEncoderSurface;
    private EglCore mEGLCore;
    private ImageButton mRecordingButton;
    private MainHandler mMainHandler;
    /**
     * Reused by drawFrame to apply aspect scaling to the texture transform.
     */
    private Matrix mScaleMatrix = new Matrix();

    private ImageButton galleryButton;

    public CaptureFragment()
    {

    }

    public static CaptureFragment newInstance()
    {
        Bundle bundle = new Bundle();
        CaptureFragment fragment = new CaptureFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Result code 0 carries a "progress" float and code 1 carries a "file" Uri; any other code is
     * ignored. The Handler is bound to the looper of the thread that constructs the fragment, so
     * callbacks run there.
     */
    private ResultReceiver mReverseResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, final Bundle bundle) {
            super.onReceiveResult(resultCode, bundle);
            switch (resultCode) {
                case 0:
                    setReverseProgress(bundle.getFloat("progress"));
                    break;
                case 1:
                   onReverseFinished((Uri) bundle.getParcelable("file"));
                    break;

            }
        }
    };

    /**
     * Closes the dialog and opens the reversed video in whichever app handles ACTION_VIEW for the
     * Uri, with the flag letting that app read it. Nothing is started when the fragment is no
     * longer attached to an activity.
     */
    private void onReverseFinished(final Uri fileUri) {
        dismissProgress();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(fileUri);
        Log.d(TAG, "onReverseFinished" + fileUri);

        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(getActivity()!=null){
            startActivity(intent);
        }
    }


    private void setReverseProgress(float progress) {
        // Does nothing once the dialog is gone, because dismissProgress clears the field.
        if (mProgressDialog != null)
        {
            // Turns a fraction into a whole percent by truncation, e.g. 0.427 becomes 42.
            mProgressDialog.setProgress((int) (progress * 100f));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout id has to be set here, before BaseFragment.onCreateView inflates it.
        setContentView(R.layout.fragment_capture);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "onViewCreated: ");
        mRecordingButton = (ImageButton) findViewById(R.id.button_record);
        galleryButton = (ImageButton) findViewById(R.id.buttonGallery);
        galleryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openGallery();
            }
        });
        mPreviewSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        // Registering this callback is what later triggers surfaceCreated and builds the GL
        // pipeline.
        mPreviewSurfaceView.getHolder().addCallback(this);
        // Created here on the main thread, so frame messages and all GL drawing are handled on the
        // main thread.
        mMainHandler = new MainHandler(this);
        mRecordingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleRecording();

            }
        });
    }

    public void openGallery(){

        Intent intent = new Intent(getActivity(),GalleryActivity.class);

        startActivity(intent);
    }

    /**
     * Shows a non-cancelable dialog and starts reversing the file just recorded. Progress and
     * completion arrive through mReverseResultReceiver.
     */
    private void reverse() {
        showProgress("Reversing");
        ReverseVideo.startActionReverse(getContext(), Uri.fromFile(mOutputFile), mReverseResultReceiver);

    }

    /**
     * The gallery button is hidden while recording and shown again once recording stops.
     */
    private void toggleRecording()
    {
        if (mVideoEncoder != null && mVideoEncoder.isRecording())
        {
            stopEncoder();
            galleryButton.setVisibility(View.VISIBLE);
        }
        else
        {
            startRecording();
            galleryButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d(TAG, "onResume: ");
        // The camera is opened on every resume and released in onPause. If the GL texture still
        // exists because the surface was not destroyed, the camera is connected here; otherwise
        // surfaceCreated does it.
        openCamera();
        if (mCameraTexture != null)
        {
            connectCameraToSurface();
        }

        // Hidden first so that it stays hidden unless viewGalleryButton finds a video.
        galleryButton.setVisibility(View.INVISIBLE);
        viewGalleryButton();
    }

    /**
     * Looks in the "Revid" folder at the external storage root, sorts its files newest first, and
     * shows the first .mp4 as a circular thumbnail on the gallery button. listFiles returns null
     * when the folder is missing or unreadable, which leads to the else branch.
     */
    public void viewGalleryButton() {
        String ThumbnailImg = null;
        String folder_main = "Revid";

        File f = new File(Environment.getExternalStorageDirectory(), folder_main);

        File[] filesList = f.listFiles();

        if (f.exists() && filesList != null && filesList.length != 0) {

            // Sorting newest first means the loop stops at the most recent video.
            Arrays.sort(filesList, LastModifiedFileComparator.LASTMODIFIED_REVERSE);

            for (int i = 0; i < filesList.length; i++) {
                final File currentFile = filesList[i];
                if (currentFile.getPath().endsWith(".mp4")) {
                    ThumbnailImg = currentFile.getPath();
                    break;
                }
            }
        }else{
            galleryButton.setVisibility(View.INVISIBLE);
        }

        if (ThumbnailImg!=null) {
            galleryButton.setVisibility(View.VISIBLE);

            Glide.with(this).load(ThumbnailImg).apply(new RequestOptions().circleCrop()).into(galleryButton);

        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // Stopping the encoder here also starts a reverse if a recording was in progress when the
        // fragment paused.
        releaseCamera();

        stopEncoder();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closing the dialog on stop means later progress updates are ignored.
        dismissProgress();
    }

    /**
     * Nulling the field lets surfaceCreated tell that no camera is open, so it does not connect a
     * released camera.
     */
    private void releaseCamera()
    {
        if (mCamera != null)
        {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Prefers the first back-facing camera and falls back to the first camera when there is none.
     */
    private void openCamera()
    {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();

        // cameraInfo is left holding the data of the last camera queried. The loop stops at the
        // first back-facing camera.
        for (int i = 0; i < numCameras; i++)
        {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                mCamera = Camera.open(i);
                break;
            }
        }

        if (mCamera == null)
        {
            // Can't find back-facing camera, using the first one; Camera.open() opens only a
            // back-facing camera.
            mCamera = Camera.open(0);
        }

        int degrees = 0;
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Back-facing example: sensor 90 with display 0 gives (90 - 0 + 360) % 360 = 90.
        // Front-facing example: sensor 270 with display 90 gives (270 + 90) % 360 = 0, then the
        // mirror step (360 - 0) % 360 = 0. The +360 keeps the back-facing result non-negative:
        // sensor 0 with display 270 gives 90, not -270.
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Front facing.
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }
        else
        {
            // Back facing.
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);

        Camera.Parameters parameters = mCamera.getParameters();

        mSelectedSize = null;

        List<Camera.Size> SupportedPreviewSizes = parameters.getSupportedPreviewSizes();

        // Takes the middle entry of the list in the order the camera reports it. With 6 sizes this
        // is index 2 (6/2 - 1), with 5 sizes index 2 (5/2), and with a single size index 0.
        if (SupportedPreviewSizes.size() == 1)
        {
            mSelectedSize = SupportedPreviewSizes.get(0);
        }
        else
        {
            if (SupportedPreviewSizes.size() % 2 == 0)
            {
                mSelectedSize = SupportedPreviewSizes.get(SupportedPreviewSizes.size() / 2 - 1);
            }
            else
            {
                mSelectedSize = SupportedPreviewSizes.get(SupportedPreviewSizes.size() / 2);
            }
        }
        parameters.setPreviewSize(mSelectedSize.width, mSelectedSize.height);

        parameters.setRecordingHint(true);

        // Continuous video focus is set only when listed as supported, because setParameters
        // rejects unsupported values.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
        {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        mCamera.setParameters(parameters);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d(TAG, "surfaceCreated: ");
        Crashlytics.log("surfaceCreated");
        // FLAG_RECORDABLE lets this context later render into the encoder's input surface as well.
        // The display surface is made current before the texture is created so the texture belongs
        // to this context.
        mEGLCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        mDisplaySurface = new WindowSurface(mEGLCore, holder.getSurface(), false);
        mDisplaySurface.makeCurrent();


        mFullFrameRect = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));

        mTextureId = mFullFrameRect.createTextureObject();

        // Create a SurfaceTexture, with an external texture, in this EGL context.
        mCameraTexture = new SurfaceTexture(mTextureId);
        // The frame callback only posts a message; drawing happens later in drawFrame on the main
        // thread.
        mCameraTexture.setOnFrameAvailableListener(this);

        // Connects only if onResume has already opened the camera; otherwise onResume connects
        // once the texture exists.
        if (mCamera != null)
        {
            connectCameraToSurface();
        }
    }

    public void connectCameraToSurface()
    {
        try
        {
            // If attaching the texture fails, the error is only printed and the preview is still
            // started.
            mCamera.setPreviewTexture(mCameraTexture);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        mCamera.startPreview();
    }

    private void startRecording()
    {
        Crashlytics.log("startRecording");
        if (mVideoEncoder != null && mVideoEncoder.isRecording())
        {
            Log.d(TAG, "startRecording: Already recording.");
            return;
        }
        // 4,000,000 bits per second, i.e. 4 Mbps.
        int encodingBitrate = 4000000;
        // Uses the app-specific external directory "video-queue". createTempFile inserts a unique
        // part between "vid" and ".mp4".
        File cacheDir = getContext().getExternalFilesDir("video-queue");

        try
        {
            mOutputFile = File.createTempFile("vid", ".mp4", cacheDir);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Returning here leaves mVideoEncoder null, so drawFrame feeds no encoder and the
            // button stays unselected.
            return;
        }

        try
        {
            // Both dimensions use the preview height, so the output is square, e.g. 720x720 for a
            // 1280x720 preview. drawFrame's encoder viewport uses the same square.
            VideoEncoderCore videoEncoder = new VideoEncoderCore(mSelectedSize.height, mSelectedSize.height, encodingBitrate, mOutputFile);
            mVideoEncoder = new TextureMovieEncoder2(videoEncoder);

            mEncoderSurface = new WindowSurface(mEGLCore, videoEncoder.getInputSurface(), true);
            // The selected state marks the button as recording; stopEncoder clears it.
            mRecordingButton.setSelected(true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


    private void showProgress(String message) {

        // Keeps at most one dialog by closing any earlier one first.
        dismissProgress();

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Can be called any number of times. Nulling the field is what makes setReverseProgress stop
     * updating.
     */
    private void  dismissProgress() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d(TAG, "surfaceChanged: ");
        Crashlytics.log("surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d(TAG, "surfaceDestroyed: ");
        Crashlytics.log("surfaceDestroyed");
        // Once mEGLCore is null, drawFrame skips any frame messages still queued for this surface.
        mCameraTexture.release();
        mCameraTexture = null;
        if (mEGLCore != null)
        {
            mEGLCore.release();
            mEGLCore = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        // This callback may arrive on any thread. It only posts a message, so all GL work stays on
        // the main thread that owns the context.
        mMainHandler.sendEmptyMessage(MainHandler.MSG_FRAME_AVAILABLE);
    }


    /**
     * Holds the fragment weakly so queued messages do not keep a destroyed fragment alive. A
     * message for a collected fragment is dropped.
     */
    static class MainHandler extends Handler
    {
        public static final int MSG_FRAME_AVAILABLE = 0;

        private final WeakReference<CaptureFragment> mWeakFragment;

        public MainHandler(CaptureFragment fragment)
        {
            mWeakFragment = new WeakReference<>(fragment);
        }

        @Override  // runs on UI thread
        public void handleMessage(Message inputMessage)
        {
            CaptureFragment fragment = mWeakFragment.get();
            if (fragment == null)
            {
                Log.d(TAG, "Got message for dead fragment");
                return;
            }

            switch (inputMessage.what)
            {
                case MSG_FRAME_AVAILABLE:
                    fragment.drawFrame();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called both from the record button and from onPause. When an encoder exists, it is stopped,
     * dropped, and the file just written is sent for reversing. The encoder surface is released in
     * either case.
     */
    private void stopEncoder()
    {
        Crashlytics.log("stopEncoder");
        if (mVideoEncoder != null)
        {
            Log.d(TAG, "stopping recorder, mVideoEncoder=" + mVideoEncoder);
            mVideoEncoder.stopRecording();
            mVideoEncoder = null;

            reverse();

        }
        if (mEncoderSurface != null)
        {
            mEncoderSurface.release();
            mEncoderSurface = null;
        }
        mRecordingButton.setSelected(false);
    }

    private void drawFrame()
    {
        if (mEGLCore == null)
        {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }
        // The display surface must be current before updateTexImage, which latches the newest
        // camera image into mTextureId in the current context.
        mDisplaySurface.makeCurrent();

        mCameraTexture.updateTexImage();

        mCameraTexture.getTransformMatrix(mTmpMatrix);

        // Passes the first nine values of the transform through an android.graphics.Matrix,
        // post-scales y by preview height over width (e.g. 720/1280 = 0.5625), and writes the
        // values back into mTmpMatrix.
        mScaleMatrix.reset();
        mScaleMatrix.setValues(mTmpMatrix);
        mScaleMatrix.postScale(1f,(float)mSelectedSize.height/mSelectedSize.width);
        mScaleMatrix.getValues(mTmpMatrix);

        // Fill the SurfaceView with it.
        GLES20.glViewport(0, 0, mPreviewSurfaceView.getWidth(), mPreviewSurfaceView.getHeight());

        mFullFrameRect.drawFrame(mTextureId, mTmpMatrix);

        mDisplaySurface.swapBuffers();

        // While recording, draws the same frame again into the encoder surface using the square
        // viewport that startRecording sized the encoder for. The frame is stamped with the camera
        // timestamp before the swap, so the encoder receives it with that time.
        if (mVideoEncoder != null && mVideoEncoder.isRecording())
        {
            mEncoderSurface.makeCurrent();
            GLES20.glViewport(0, 0, mSelectedSize.height, mSelectedSize.height);
            mFullFrameRect.drawFrame(mTextureId, mTmpMatrix);
            mVideoEncoder.frameAvailableSoon();

            mEncoderSurface.setPresentationTime(mCameraTexture.getTimestamp());
            mEncoderSurface.swapBuffers();
        }
    }

}
