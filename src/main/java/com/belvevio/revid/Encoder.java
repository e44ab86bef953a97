/*
 * Encodes raw frames to H.264 with MediaCodec in buffer-array mode and writes the result into an
 * MP4 file through MediaMuxer. Calls go in this order: constructor, start, writeFrame for each
 * frame, stop, then release. writeFrame and stop share one drain step, doOutput, which writes
 * encoded buffers to the muxer and reports end of stream. The muxer is started from inside that
 * drain when the codec first reports its output format. Frame timestamps come from a running frame
 * count and the requested fps, not from the frames' own times.
 */
package com.belvevio.revid;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Encoder {
    private static final String TAG = "Encoder";
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private static final int FRAME_RATE = 10;
    private static final int IFRAME_INTERVAL = 10;           // 10 seconds between I-frames
    /**
     * Wait of 10,000 microseconds (10 ms) for each dequeue of an input or output buffer.
     */
    private static final long TIME_OUT_US = 10 * 1000;
    private MediaCodec mCodec;
    private MediaMuxer mMuxer;
    /**
     * Target bit rate in bits per second, 2,000,000 (2 Mbit/s), written into the codec format.
     */
    private int mBitRate = 2000000;
    /**
     * Track index returned by addTrack; it is valid only after startMuxer has run.
     */
    private int mMuxerVideoTrackIndex;
    private boolean mMuxerStarted;
    /**
     * Frames per second given to the constructor; it sets both the codec's frame rate key and the
     * spacing of timestamps.
     */
    private int mFrameRate;
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    /**
     * mOutputFinished is set from doOutput and becomes true once the buffer flagged end of stream
     * has been written, which ends the loop in stop.
     */
    private boolean mOutputFinished, mInputFinished;
    /**
     * Frames accepted since start; also the basis for each presentation timestamp.
     */
    private long mFrameCount;
    /**
     * Reused for every output dequeue; it is created in start, so doInput and doOutput need start
     * to have run first.
     */
    private MediaCodec.BufferInfo mBufferInfo;


    /**
     * Builds and configures the codec first, then opens the MP4 muxer at the path of inputFile,
     * which is where the encoded video is written. Neither codec nor muxer is started here.
     */
    public Encoder(File inputFile, int width, int height, int fps) throws IOException {
        mFrameRate = fps;
        prepareEncoder(width, height);
        mMuxer = new MediaMuxer(inputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mMuxerStarted = false;
    }

    /**
     * Builds the format from the given size, color layout, bit rate, fps and a key-frame interval
     * of IFRAME_INTERVAL seconds, then creates an AVC encoder and configures it for encoding with
     * no surface and no crypto.
     */
    private void prepareEncoder(int width, int height) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Frame bytes are copied into input buffers unchanged, so their layout has to match what
        // the codec uses for this format: the semi-planar layout that Decoder asks for.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Log.d(TAG, "Encoder: " + mCodec.getName());

    }

    // Keeps feeding the frame until the codec accepts it, draining output on each pass
    public void writeFrame(Frame frame) {
        boolean done = false;
        while (!done) {
            done = doInput(frame);
            // Each pass drains at most one output buffer so the codec can free input buffers; the
            // end-of-stream result is kept for stop.
            mOutputFinished = doOutput();
        }
    }


    // write encoded output bytes to muxer and return true once end of stream is reached
    private boolean doOutput() {
        int outputIndex = mCodec.dequeueOutputBuffer(mBufferInfo, TIME_OUT_US);
        if (outputIndex < 0) {
            // Negative indexes are status codes: buffer-array and format changes are handled, and
            // try-again is passed over.
            handleCodecInfo(outputIndex);
        } else {
            boolean eos = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            ByteBuffer data = mOutputBuffers[outputIndex];
            // The offset, size and timestamp in BufferInfo tell the muxer which bytes of the
            // buffer to take.
            mMuxer.writeSampleData(mMuxerVideoTrackIndex, data, mBufferInfo);
            // Releasing without rendering hands the buffer back to the codec, so the write has to
            // come first.
            mCodec.releaseOutputBuffer(outputIndex, false);
            if (eos) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reacts to two status codes: a new output buffer array replaces mOutputBuffers, and the first
     * format change starts the muxer. The muxer needs the codec's actual output format, so the
     * track can only be added once this arrives.
     */
    private void handleCodecInfo(int outputIndex) {
        if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            mOutputBuffers = mCodec.getOutputBuffers();
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

            // A second format change would need a new track after the muxer has started, which
            // MediaMuxer does not allow, so it is raised as an error.
            if (mMuxerStarted) {
                throw new IllegalStateException("Encoder output format changed more than once.");
            }
            startMuxer(mCodec.getOutputFormat());
        }
    }

    /**
     * Adds the single video track and starts the muxer; writeSampleData may only follow start.
     */
    private void startMuxer(MediaFormat outputFormat) {
        mMuxerVideoTrackIndex = mMuxer.addTrack(outputFormat);
        mMuxer.start();
        mMuxerStarted = true;
    }

    /**
     * Returns false only when no input buffer frees up within TIME_OUT_US, so writeFrame retries
     * with the same frame.
     */
    private boolean doInput(Frame frame) {
        int inputIndex = mCodec.dequeueInputBuffer(TIME_OUT_US);
        if (inputIndex < 0) {
            return false;
        }

        // The count goes up before queuing, so the first frame gets timestamp 0.
        ++mFrameCount;

        boolean eos = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (!eos) {
            ByteBuffer inputBuffer = mInputBuffers[inputIndex];
            inputBuffer.clear();
            inputBuffer.put(frame.getData(), 0, frame.getData().length);
            // Microseconds from frame index: at 30 fps the fourth frame (count 4) gets (3 *
            // 1,000,000) / 30 = 100,000 us.
            long timeStamp = ((mFrameCount - 1) * 1000000) / mFrameRate;
            // The frame's own flags are passed on as the buffer flags.
            mCodec.queueInputBuffer(inputIndex, 0, frame.getData().length, timeStamp, frame.getFlags());
            return true;
        } else {
            // Output already reached end of stream: queue an empty end of stream buffer
            mCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        return true;
    }


    /**
     * Queues one empty buffer flagged end of stream; it returns false if no input buffer was free,
     * so stop tries again on its next pass.
     */
    private boolean writeEOS() {
        int inputIndex = mCodec.dequeueInputBuffer(TIME_OUT_US);
        if (inputIndex < 0) {
            return false;
        }
        mCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return true;
    }

    /**
     * Sends end of stream once, then keeps draining until the buffer flagged end of stream has
     * gone to the muxer, so every encoded frame reaches the file before codec and muxer stop. If
     * writeFrame already saw end of stream, the loop is skipped.
     */
    public void stop() {

        boolean eosEncodeSent = false;
        while (!mOutputFinished) {
            if (!eosEncodeSent) {
                eosEncodeSent = writeEOS();
            }
            mOutputFinished = doOutput();
        }
        Log.d(TAG, "stop: written " + mFrameCount + " frames");
        mInputBuffers = null;
        mOutputBuffers = null;
        mCodec.stop();
        // MediaMuxer.stop completes the MP4 file.
        mMuxer.stop();
    }

    /**
     * Starts the codec and then fetches its buffer arrays, which exist only once it has started.
     * It also resets the per-run state, so it must come before writeFrame.
     */
    public void start() {
        mCodec.start();
        mInputBuffers = mCodec.getInputBuffers();
        mOutputBuffers = mCodec.getOutputBuffers();
        mBufferInfo = new MediaCodec.BufferInfo();
        mInputFinished = false;
        mOutputFinished = false;
        mFrameCount = 0;
    }


    /**
     * Frees the native resources of both; the object can't be used after this.
     */
    public void release() {
        mCodec.release();
        mMuxer.release();
        mCodec = null;
        mMuxer = null;
    }

}
