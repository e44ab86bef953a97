/*
 * Checks that ReverseQueue hands frames back newest first, copying time and flags into a caller's
 * frame, and reports full and empty states.
 */
package com.belvevio.revid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReverseQueueTest {
    private static Frame frame(int size, int flags, long time) {
        Frame frame = new Frame();
        frame.setData(new byte[size]);
        frame.setFlags(flags);
        frame.setTime(time);
        return frame;
    }

    @Test
    public void dequeGivesTheNewestFrameFirstAndFillsAtCapacity() {
        // Two frames of 512 * 1024 bytes, 1,048,576 bytes in total, fill a queue built with 1; one
        // frame alone leaves it not full.
        ReverseQueue queue = new ReverseQueue(1);
        queue.queue(frame(512 * 1024, 1, 10));
        assertFalse(queue.isFull());
        queue.queue(frame(512 * 1024, 0, 20));
        assertTrue(queue.isFull());

        Frame out = new Frame();
        queue.deque(out);
        assertEquals(20, out.getTime());
        assertEquals(0, out.getFlags());
        // Taking out one frame frees room, so the queue is no longer full.
        assertFalse(queue.isFull());
        queue.deque(out);
        assertEquals(10, out.getTime());
        assertEquals(1, out.getFlags());
        assertTrue(queue.isEmpty());
    }
}
