/*
 * Binds video file paths to grid cells that show a thumbnail and a selection overlay, and keeps a
 * set of selected positions. Plain clicks go to the listener's onItemClicked. Once the owner turns
 * multi-select on, clicks toggle positions in selectedItems and report the whole list to
 * onItemSelect. The path list is held by reference from videoList, so removals in removeItem also
 * change the caller's list.
 */
package com.belvevio.revid;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivityAdapter extends RecyclerView.Adapter<GalleryActivityAdapter.VideoGallery> {

    /**
     * Holds positions, not paths, of the selected rows. getSelectedItems returns this live list,
     * so the owner clears it directly.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<>();
    private boolean multiSelect = false;

    public ArrayList<Integer> getSelectedItems() {
        return selectedItems;
    }

    private OnItemClickListener clickListener;
    /**
     * Null until videoList is called; getItemCount treats that as empty.
     */
    private List<String> listOfVideo;

    public GalleryActivityAdapter(OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;

    }

    /**
     * Maps positions to paths first, then removes by value, so removing one row can't shift the
     * positions of the others. Equal paths would go together, since removeAll drops every match.
     */
    public void removeItem(ArrayList<Integer> selectedItem) {
        ArrayList<String> videoRemoved = new ArrayList<>();
        for (Integer i : selectedItem) {
            videoRemoved.add(listOfVideo.get(i));
        }
        listOfVideo.removeAll(videoRemoved);
        notifyDataSetChanged();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }


    @NonNull
    @Override
    public VideoGallery onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view = layoutInflater.inflate(R.layout.item_gallery, viewGroup, false);
        return new VideoGallery(view);

    }

    @Override
    public void onBindViewHolder(@NonNull VideoGallery videoGallery, int i) {
        RequestOptions options = new RequestOptions();
        options.placeholder(R.drawable.ic_movie_black_24dp);
        // Loads a thumbnail from the file path, with a placeholder icon shown while it loads.
        Glide.with(videoGallery.itemView)
                .load(listOfVideo.get(i))
                .apply(options)
                .into(videoGallery.imageView);

        // The long-click listener is rebound on each bind so it carries the current position.
        videoGallery.bindLongClick(i);

        // The overlay is set in both branches because a recycled view keeps the previous row's
        // state; contains boxes i, so it compares by value.
        if (selectedItems.contains(i)) {
            videoGallery.selectedImage.setVisibility(View.VISIBLE);
        } else {
            videoGallery.selectedImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return listOfVideo == null ? 0 : listOfVideo.size();
    }

    /**
     * Stores the list without copying and doesn't notify, so it has to be set before the adapter
     * is attached or be followed by a refresh.
     */
    public void videoList(List<String> listOfVideo) {
        this.listOfVideo = listOfVideo;
    }

    /**
     * Implemented by the owning activity.
     */
    interface OnItemClickListener {
        void onItemClicked(int position);

        void onItemLongClicked();

        void onItemSelect(ArrayList<Integer> integerList);

    }


    public class VideoGallery extends RecyclerView.ViewHolder {
        private FrameLayout selectedImage;
        private ImageView imageView;

        public static final String TAG = "VideoGallery";

        public VideoGallery(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            selectedImage = itemView.findViewById(R.id.frameLayout);
            // Reads getAdapterPosition at click time, so the position is still right after rows
            // move.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (multiSelect)
                        selectItem(getAdapterPosition());
                    else
                        clickListener.onItemClicked(getAdapterPosition());

                }
            });

        }

        /**
         * Toggles the overlay and the position's membership only in multi-select mode, then always
         * reports the list. Example: with selectedItems [2, 5], tapping row 5 hides its overlay
         * and leaves [2].
         */
        public void selectItem(int position) {

            if (multiSelect) {
                if (selectedItems.contains(position)) {
                    selectedImage.setVisibility(View.INVISIBLE);
                    // The code uses indexOf and then removes by index, because remove(int) on a
                    // List<Integer> takes its argument as an index, not a value.
                    selectedItems.remove(selectedItems.indexOf(position));
                } else {
                    selectedImage.setVisibility(View.VISIBLE);

                    selectedItems.add(position);
                }
            }

            clickListener.onItemSelect(selectedItems);
        }

        /**
         * The long press first asks the listener to enter multi-select, so the selectItem call
         * that follows can add this row. The position is fixed when the row is bound.
         */
        void bindLongClick(final int position) {

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clickListener.onItemLongClicked();
                    selectItem(position);
                    return true;
                }
            });



        }


    }
}
