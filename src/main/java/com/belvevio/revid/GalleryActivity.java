/*
 * Shows the MP4 recordings from the Revid folder on external storage as a three-column grid,
 * newest first, and lets the user open or delete them. One list object is shared: ReadSDCard fills
 * videoFileList, which becomes listOfFiles and is also handed by reference to the adapter. Because
 * of that, the adapter's removeItem also shrinks listOfFiles. A tap opens the file in another app;
 * a long press starts an action mode whose toolbar action deletes the selected files and then
 * drops them from the list.
 */
package com.belvevio.revid;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class GalleryActivity extends AppCompatActivity implements GalleryActivityAdapter.OnItemClickListener {
    private RecyclerView recyclerView;
    /**
     * Filled by ReadSDCard and shared with listOfFiles and the adapter.
     */
    private List<String> videoFileList = new ArrayList<>();
    private GalleryActivityAdapter galleryActivityAdapter;
    private List<String> listOfFiles;
    private ArrayList<Integer> selectedItems;
    private boolean multiSelect;
    /**
     * Set in onCreateActionMode; onItemSelect relies on it, so it is only meaningful while action
     * mode is open.
     */
    private ActionMode actionMode;
    private String TAG;


    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        getSupportActionBar().setTitle("My Video");

        // Only this one directory is listed; subfolders are not searched.
        File file = new File(Environment.getExternalStorageDirectory(), "Revid");
        listOfFiles = ReadSDCard(file);
        recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        // Equal 24-unit gaps between cells and along the grid edges.
        recyclerView.addItemDecoration(GridSpacingItemDecoration.newBuilder()
                .verticalSpacing(24)
                .horizontalSpacing(24)
                .includeEdge(true)
                .build());
        galleryActivityAdapter = new GalleryActivityAdapter(this);
        galleryActivityAdapter.videoList(listOfFiles);
        recyclerView.setAdapter(galleryActivityAdapter);
    }


    /**
     * Returns the paths of .mp4 entries, sorted by last-modified time with the newest first; other
     * entries are skipped. The shared videoFileList is returned in every case, and it stays empty
     * when the directory can't be listed.
     */
    private List<String> ReadSDCard(File file) {

        File[] filelist = file.listFiles();
        // The directory does not exist yet when nothing has been recorded
        if (filelist == null) {
            return videoFileList;
        }
        // Sorting the File array before filtering keeps the result in newest-first order.
        Arrays.sort(filelist, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        for (int i = 0; i < filelist.length; i++) {
            String filePath = filelist[i].getPath();
            // The match is case-sensitive, so a name ending in .MP4 is left out.
            if (filePath.endsWith(".mp4")) {
                videoFileList.add(filePath);
            }
        }
        return videoFileList;
    }


    @Override
    public void onItemClicked(int position) {
        // The adapter position matches listOfFiles because both refer to the same list.
        String path = listOfFiles.get(position);
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        Uri videoUri;
        // From API 24 a file Uri may not leave the app, so the player gets a content Uri that it
        // may read; below that, a Uri is built from the File.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the one the FileProvider is registered under: the package
            // name plus .fileprovider.
            videoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                    new File(path));
            videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else{
            File file = new File(path);
            videoUri = Uri.fromFile(file);
        }
        // The generic video type lets any installed player take the Uri.
        videoIntent.setDataAndType(videoUri, "video/*");
        startActivity(videoIntent);
    }


    /**
     * Deletes the files first, while the selected positions still index the unchanged list. The
     * adapter then removes the same paths, which also shrinks listOfFiles.
     */
    public void onItemRemoved(ArrayList<Integer> selectedItem) {
        for (Integer num : selectedItem) {

            removeFile(num);
        }
        galleryActivityAdapter.removeItem(selectedItem);
    }

    @Override
    public void onItemLongClicked() {
        // Starting action mode runs onCreateActionMode, which switches the adapter to multi-select
        // and stores actionMode.
        startSupportActionMode(actionModeCallbacks);
    }

    @Override
    public void onItemSelect(ArrayList<Integer> selectedItem) {
        int count = selectedItem.size();
        Log.d(TAG, "onItemSelect:" + count);
        if (count > 0) {

            actionMode.setTitle(count + " selected");
        } else {
            actionMode.finish();
        }
    }
    private ActionMode.Callback actionModeCallbacks = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            multiSelect = true;
            galleryActivityAdapter.setMultiSelect(multiSelect);
            actionMode = mode;
            getMenuInflater().inflate(R.menu.tool_bar, menu);
            return true;
        }


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu inflated in onCreateActionMode as it is.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            onItemRemoved(galleryActivityAdapter.getSelectedItems());
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            multiSelect = false;
            galleryActivityAdapter.setMultiSelect(multiSelect);
            galleryActivityAdapter.getSelectedItems().clear();
            galleryActivityAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Deletes the file at the given list position if it exists; the path stays in the list until
     * the adapter removes it.
     */
    private void removeFile(Integer position) {
        File fileWithinMyDir = new File(listOfFiles.get(position));
        if (fileWithinMyDir.exists()) {
            fileWithinMyDir.delete();
        }
    }
}
