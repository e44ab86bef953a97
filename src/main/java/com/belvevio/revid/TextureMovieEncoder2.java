package com.belvevio.revid;

/**
 * Drives a VideoEncoderCore while frames are drawn into its input surface: recording from
 * creation until stopRecording.
 */
public class TextureMovieEncoder2 {
    private VideoEncoderCore mVideoEncoder;
    private boolean mRecording;

    public TextureMovieEncoder2(VideoEncoderCore encoderCore) {
        mVideoEncoder = encoderCore;
        mRecording = true;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * Called as each frame is drawn, so the encoder's output does not pile up.
     */
    public void frameAvailableSoon() {
        mVideoEncoder.drainEncoder(false);
    }

    /**
     * Ends the stream and releases the encoder; the file is complete when this returns.
     */
    public void stopRecording() {
        mRecording = false;
        mVideoEncoder.drainEncoder(true);
        mVideoEncoder.release();
    }
}
