package com.belvevio.revid;

/**
 * One video frame's bytes with the codec flags and presentation time (microseconds) it came with.
 */
public class Frame {
    private byte[] data;
    private int flags;
    private long time;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
