/*
 * Holds frames in memory and hands them back newest first, so a sequence can be replayed in
 * reverse. The data, flags and time of each frame sit at the same index in three parallel lists.
 * size tracks the total bytes held, so callers can stop queuing once isFull is true.
 */
package com.belvevio.revid;

import android.util.Log;

import java.util.ArrayList;

public class ReverseQueue {
    private ArrayList<byte[]> chunks;
    private ArrayList<Integer> flags;
    private ArrayList<Long> times;
    private long capacity;
    private long size; // in bytes
    public static final String TAG = "ReverseQueue";

    public ReverseQueue(long capacity){
        Log.d(TAG, "ReverseQueue: capacity " + capacity);
        // The argument is in megabytes: 50 becomes 50 * 1024 * 1024 = 52,428,800 bytes.
        this.capacity = capacity * 1024 * 1024; // in MB
        size = 0;
        chunks = new ArrayList<byte[]>();
        flags = new ArrayList<Integer>();
        times = new ArrayList<Long>();
    }

    public void queue(Frame frame){
        chunks.add(frame.getData());
        flags.add(frame.getFlags());
        times.add(frame.getTime());
        int len = frame.getData().length;
        size += len;
        Log.d(TAG, "queue: frame size:"+len + " queue size: " + size);
    }

    /**
     * Copies the most recently queued entry into the given frame and drops it. On an empty queue
     * ArrayList.remove(-1) throws, so callers check isEmpty first.
     */
    public void deque(Frame frame){
        frame.setData(chunks.remove(chunks.size() - 1));
        frame.setFlags(flags.remove(flags.size() - 1));
        frame.setTime(times.remove(times.size() - 1));
        int len = frame.getData().length;
        size -= len;
        Log.d(TAG, "deque: frame size:"+len + " queue size: " + size);
    }

    /**
     * The check counts bytes, so a large frame can push size past capacity before this turns true.
     */
    public boolean isFull(){
        return size >= capacity;
    }

    public boolean isEmpty(){
        return chunks.isEmpty();
    }
}
