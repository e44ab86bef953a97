/*
 * Runs a video track through a decoder without keeping any output, only counting frames until the
 * end of the stream. The constructor opens the first video track, configures the codec and starts
 * it. Each advance call feeds at most one sample and drains at most one output buffer. Once the
 * end-of-stream buffer comes out, the codec and extractor are released and hasMore turns false, so
 * an instance makes a single pass.
 */
package com.belvevio.revid;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Decoder2 {
    /**
     * Logs under the same tag as Decoder.
     */
    private static final String TAG = "Decoder";

    private static final long TIME_OUT = 10000;
    private boolean mInputFinished;
    private boolean mOutputFinished;
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    private MediaCodec mCodec;
    private MediaExtractor mExtractor;
    private Context mContext;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mInputFrameCount;
    private int mOutputFrameCount;
    private Uri mSourceUri;

    public Decoder2(Context context, Uri sourceUri) throws IOException {
        mContext = context;
        mSourceUri = sourceUri;
        prepare();
        start();
    }

    public boolean hasMore() {
        return !mOutputFinished;
    }

    /**
     * The caller loops while hasMore is true. Each call does one input step, then one output step,
     * and the end-of-stream output triggers stop.
     */
    public void advance() {
        if (!mInputFinished) {
            mInputFinished = doInput();
        }

        if (!mOutputFinished) {
            mOutputFinished = doOutput();
            if (mOutputFinished) {
                stop();
            }
        }
    }


    /**
     * Releases the codec and extractor for good; nothing in this class starts them again.
     */
    private void stop() {
        mCodec.stop();
        mCodec.release();
        mExtractor.release();
    }


    private boolean doOutput() {
        int status = mCodec.dequeueOutputBuffer(mBufferInfo, TIME_OUT);
        if (status < 0) {
            handleCodecStatus(status);
            return false;
        }

        mOutputFrameCount++;
        final boolean endOfStream = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        Log.d(TAG, "doOutput: frame " + mOutputFrameCount);
        // The output is released without rendering and its bytes are never read; only the frame
        // count is kept.
        mCodec.releaseOutputBuffer(status, false);


        if (endOfStream) {
            Log.d(TAG, "doOutput: End of stream!");
            return true;

        }

        return false;
    }

    /**
     * A changed buffer array is fetched again; a format change is only logged.
     */
    private void handleCodecStatus(int status) {
        switch (status) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                Log.d(TAG, "handleCodecStatus: Output format changed!");
                break;
            }
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                Log.d(TAG, "handleCodecStatus: Output buffers changed!");
                mOutputBuffers = mCodec.getOutputBuffers();
                break;
            }
            default: {
                break;
            }
        }
    }

    private boolean doInput() {

        int status = mCodec.dequeueInputBuffer(TIME_OUT);

        // No free input buffer within the timeout means nothing is fed this call, and advance
        // retries next time.
        if (status < 0) {
            return false;
        }
        mInputFrameCount++;
        ByteBuffer inputBuffer = mInputBuffers[status];
        int sampleSize = mExtractor.readSampleData(inputBuffer, 0);
        // A negative size means the extractor has no samples left, so an empty end-of-stream
        // buffer is queued instead.
        final boolean endOfStream = sampleSize < 0;

        Log.d(TAG, "doInput: frame " + mInputFrameCount);

        if (endOfStream) {
            mCodec.queueInputBuffer(status, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            Log.d(TAG, "doInput: End of stream!");
            return true;
        } else {

            mCodec.queueInputBuffer(status, 0, sampleSize, mExtractor.getSampleTime(), 0);
            mExtractor.advance();
        }

        return false;
    }

    /**
     * Buffer arrays are taken only after start, and the flags and counters are reset for the
     * single pass.
     */
    private void start() {
        mCodec.start();
        mInputBuffers = mCodec.getInputBuffers();
        mOutputBuffers = mCodec.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();
        mInputFrameCount = 0;
        mOutputFrameCount = 0;

        mInputFinished = false;
        mOutputFinished = false;


    }

    /**
     * The extractor comes first because the codec is created and configured from its track format.
     */
    private void prepare() throws IOException {
        prepareCodec(prepareExtractor());
    }

    private void prepareCodec(MediaFormat format) throws IOException {
        mCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        mCodec.configure(format, null, null, 0);
    }

    private MediaFormat prepareExtractor() throws IOException {
        mExtractor = new MediaExtractor();
        mExtractor.setDataSource(mContext, mSourceUri, null);
        int trackVideo = getVideoTrack(mExtractor);
        if (trackVideo < 0) {
            throw new IOException("No video track in " + mSourceUri);
        }
        // Selecting the track makes readSampleData return samples from this track only.
        mExtractor.selectTrack(trackVideo);
        return mExtractor.getTrackFormat(trackVideo);
    }

    private int getVideoTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {

            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video")) {
                return i;
            }
        }
        return -1;
    }
}
