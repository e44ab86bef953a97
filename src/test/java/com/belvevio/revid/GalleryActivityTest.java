/*
 * Checks the video gallery screen against files on emulated storage: setUp writes two empty clips
 * and a text file, starts the activity and finds its grid. One test checks the title, the listing
 * order and that a tap fires a view intent with a content URI; the other walks long-press
 * selection, unselecting and delete.
 */
package com.belvevio.revid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private File older;
    private File newer;
    private GalleryActivity activity;
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it found under an earlier test's storage folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        File folder = new File(Environment.getExternalStorageDirectory(), "Revid");
        // mkdirs returns false if the folder already exists, so this assert requires a fresh
        // folder.
        assertTrue(folder.mkdirs());
        older = new File(folder, "older.mp4");
        newer = new File(folder, "newer.mp4");
        assertTrue(older.createNewFile());
        assertTrue(newer.createNewFile());
        // With three files here, the expected count of 2 below shows that only the .mp4 files are
        // listed.
        assertTrue(new File(folder, "notes.txt").createNewFile());
        // Newer gets the later time (2,000,000 ms against 1,000,000 ms), so it is expected at
        // position 0 and older at position 1.
        older.setLastModified(1000000L);
        newer.setLastModified(2000000L);
        activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        grid = activity.findViewById(R.id.recyclerView);
    }

    private View item(int position) {
        // Runs pending main-thread work first so the grid has laid out its rows; otherwise
        // findViewHolderForAdapterPosition could return null.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void gridListsClipsNewestFirstAndTapOpensOne() {
        assertEquals("My Video", activity.getSupportActionBar().getTitle());
        assertEquals(2, grid.getAdapter().getItemCount());
        item(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("content", intent.getData().getScheme());
        // The content URI path ends in the file name, which ties the tap at position 0 to the
        // newer clip.
        assertTrue(intent.getData().getPath().endsWith("/" + newer.getName()));
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheClip() {
        item(1).performLongClick();
        ActionBarContextView mode = activity.findViewById(R.id.action_context_bar);
        assertEquals("1 selected", mode.getTitle().toString());
        // The item's frameLayout is shown once the item is selected.
        assertEquals(View.VISIBLE, item(1).findViewById(R.id.frameLayout).getVisibility());

        // Unselecting the last one ends the mode; taps open clips again.
        item(1).performClick();
        item(1).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().getPath()
                .endsWith("/" + older.getName()));

        // Selects the older clip again so delete acts on it alone.
        item(1).performLongClick();
        activity.findViewById(R.id.action_delete).performClick();
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertEquals(1, grid.getAdapter().getItemCount());
    }
}
