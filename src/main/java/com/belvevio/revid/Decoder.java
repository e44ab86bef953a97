/*
 * Decodes the first video track of a Uri into raw YUV420 semi-planar byte frames that a caller
 * pulls one at a time. The constructor reads the track format and configures the codec. start must
 * run before readFrame, and each readFrame feeds at most one input sample and dequeues at most one
 * output buffer. stop resets the codec and rewinds the extractor so start can begin another pass,
 * and release frees both.
 */
package com.belvevio.revid;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class Decoder {
    private static final String TAG = "Decoder";

    /**
     * Each dequeue waits up to 10 ms (10,000 microseconds) for a buffer.
     */
    private static final long TIME_OUT_US = 10000;
    private MediaCodec mCodec;
    private Context mContext;
    private MediaExtractor mExtractor;
    private MediaFormat mMediaFormat;
    private ByteBuffer[] mInputBuffers;
    private boolean mInputFinished;
    private ByteBuffer[] mOutputBuffers;
    private boolean mOutputFinished;
    private MediaCodec.BufferInfo mBufferInfo;
    private long mInputFrameCount;
    private int mOutputFrameCount;
    /**
     * A single Frame is reused: each successful readFrame overwrites it and returns the same
     * object, so a caller must take what it needs before the next call.
     */
    private Frame mFrame;
    private int mFrameWidth;

    private int mFrameHeight;

    private int mFrameRate;

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }


    public Decoder(Context context, Uri uri) throws IOException {
        mContext = context;
        MediaFormat mediaFormat = prepareExtractor(uri);
        // Asks for the fixed layout that Encoder reads the frame bytes in.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        mMediaFormat = mediaFormat;
        mCodec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));


        Log.d(TAG, "Decoder: " + mCodec.getName());
        mCodec.configure(mediaFormat, null, null, 0);

        // The size is read again from the codec's output format after configure, and
        // handleCodecInfo may update it once more when the format changes.
        MediaFormat format = mCodec.getOutputFormat();
        mFrameWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mFrameHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
    }


    private MediaFormat prepareExtractor(Uri uri) throws IOException {
        mExtractor = new MediaExtractor();


        mExtractor.setDataSource(mContext, uri, null);
        int trackVideo = getVideoTrack(mExtractor);
        if (trackVideo < 0) {
            throw new IOException("No video track in " + uri);
        }
        MediaFormat format = mExtractor.getTrackFormat(trackVideo);
        mExtractor.selectTrack(trackVideo);
        mFrameWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        mFrameHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Falls back to 30 frames per second when the container gives no frame rate.
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            mFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        } else {
            mFrameRate = 30;
        }
        return format;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video", or -1 when there
     * is none.
     */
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

    public boolean hasFrame() {
        return !mOutputFinished;
    }

    /**
     * Returns null when no output buffer was ready within the timeout or a status code came back,
     * so the caller keeps calling while hasFrame is true. Input is no longer fed once the
     * end-of-stream marker has been queued.
     */
    public Frame readFrame() {
        if (!mInputFinished) {
            mInputFinished = doInput();
        }

        return doOutput();

    }

    private Frame doOutput() {
        int status = mCodec.dequeueOutputBuffer(mBufferInfo, TIME_OUT_US);

        if (status < 0) {
            Log.d(TAG, "doOutput: status : " + status);
            handleCodecInfo(status);
            return null;
        }

        mOutputFrameCount++;
        ByteBuffer buffer = mOutputBuffers[status];

        Log.d(TAG, "doOutput: " + mOutputFrameCount);
        final boolean endOfStream = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;


        // Copies mBufferInfo.size bytes into a new array so the codec buffer can be released right
        // after.
        byte[] data = new byte[mBufferInfo.size];
        buffer.get(data);


        mFrame.setData(data);

        mFrame.setFlags(mBufferInfo.flags);
        mFrame.setTime(mBufferInfo.presentationTimeUs);


        mCodec.releaseOutputBuffer(status, true);
        // The end-of-stream buffer is still returned as a frame with its flags set; after it,
        // hasFrame is false.
        if (endOfStream) {
            mOutputFinished = true;
            Log.d(TAG, "doOutput: End of output stream");

        }

        return mFrame;

    }

    /**
     * Refreshes the output buffer array or the frame size. Other negative statuses, such as no
     * buffer ready, are ignored.
     */
    private void handleCodecInfo(int status) {
        switch (status) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                mOutputBuffers = mCodec.getOutputBuffers();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                MediaFormat format = mCodec.getOutputFormat();
                mFrameWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                mFrameHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                break;
            default:
                break;
        }
    }


    private boolean doInput() {

        // With no free input buffer within the timeout it returns false, so the next readFrame
        // tries again.
        int status = mCodec.dequeueInputBuffer(TIME_OUT_US);

        if (status < 0) {
            return false;
        }

        mInputFrameCount++;
        ByteBuffer buffer = mInputBuffers[status];

        int sampleSize = mExtractor.readSampleData(buffer, 0);

        int flag = mExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC;
        Log.d(TAG, "doInput: " + mInputFrameCount);

        // A negative size means the extractor has no samples left. An empty buffer flagged end of
        // stream is queued, and returning true stops further input.
        if (sampleSize < 0) {
            Log.d(TAG, "doInput: End of input stream");
            mCodec.queueInputBuffer(status, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        } else {

            mCodec.queueInputBuffer(status, 0, sampleSize, mExtractor.getSampleTime(), 0);
            mExtractor.advance();
        }

        return false;
    }

    public void stop() {
        // These are recreated by start, which must run before the next readFrame.
        mBufferInfo = null;
        mInputBuffers = null;
        mOutputBuffers = null;
        mCodec.stop();
        // A stopped codec has to be configured again, and the extractor rewound, before start.
        mCodec.configure(mMediaFormat, null, null, 0);
        mExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /**
     * Must be called after construction or after stop. Flags and counters are reset and a fresh
     * Frame is allocated for the new pass.
     */
    public void start() {
        mCodec.start();

        mInputBuffers = mCodec.getInputBuffers();
        mOutputBuffers = mCodec.getOutputBuffers();

        mBufferInfo = new MediaCodec.BufferInfo();
        mFrame = new Frame();

        mInputFinished = false;
        mOutputFinished = false;

        mInputFrameCount = 0;
        mOutputFrameCount = 0;
    }

    /**
     * The instance cannot be used after this.
     */
    public void release() {
        mExtractor.release();
        mCodec.release();
        mCodec = null;
        mExtractor = null;
    }

    public int getFrameRate() {
        return mFrameRate;
    }
}
