package com.belvevio.revid;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

/**
 * Writes a clip's frames in reverse order into a new .mp4 in the external "Revid" folder:
 * Decoder -> ReverseQueue -> Encoder. Progress goes to the receiver as code 0 with the float
 * "progress", and the result as code 1 with the Parcelable content Uri "file".
 */
public class ReverseVideo extends IntentService {
    private static final String TAG = "ReverseVideo";
    private static final String ACTION_REVERSE = "com.belvevio.revid.action.REVERSE";
    private static final String EXTRA_RECEIVER = "com.belvevio.revid.extra.RECEIVER";
    /**
     * Decoded frames held in memory, in megabytes; reading stops once it is reached.
     */
    private static final long QUEUE_CAPACITY_MB = 100;

    public ReverseVideo() {
        super("ReverseVideo");
    }

    public static void startActionReverse(Context context, Uri uri, ResultReceiver receiver) {
        Intent intent = new Intent(context, ReverseVideo.class);
        intent.setAction(ACTION_REVERSE);
        intent.setData(uri);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_REVERSE.equals(intent.getAction())) {
            return;
        }
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        try {
            File reversed = reverse(intent.getData(), receiver);
            Bundle bundle = new Bundle();
            bundle.putParcelable("file",
                    FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", reversed));
            receiver.send(1, bundle);
        } catch (IOException e) {
            Log.e(TAG, "reverse failed", e);
            Crashlytics.logException(e);
        }
    }

    private File reverse(Uri uri, ResultReceiver receiver) throws IOException {
        Decoder decoder = new Decoder(this, uri);
        decoder.start();
        ReverseQueue queue = new ReverseQueue(QUEUE_CAPACITY_MB);
        int frameCount = 0;
        while (decoder.hasFrame() && !queue.isFull()) {
            Frame frame = decoder.readFrame();
            // The end-of-stream buffer carries no picture.
            if (frame != null && frame.getData().length > 0) {
                queue.queue(frame);
                frameCount++;
            }
        }

        File folder = new File(Environment.getExternalStorageDirectory(), "Revid");
        folder.mkdirs();
        File output = new File(folder, "revid_" + System.currentTimeMillis() + ".mp4");
        Encoder encoder = new Encoder(output, decoder.getFrameWidth(), decoder.getFrameHeight(),
                decoder.getFrameRate());
        encoder.start();
        Frame frame = new Frame();
        int written = 0;
        while (!queue.isEmpty()) {
            queue.deque(frame);
            encoder.writeFrame(frame);
            written++;
            Bundle bundle = new Bundle();
            bundle.putFloat("progress", (float) written / frameCount);
            receiver.send(0, bundle);
        }
        encoder.stop();
        encoder.release();
        decoder.stop();
        decoder.release();
        return output;
    }
}
