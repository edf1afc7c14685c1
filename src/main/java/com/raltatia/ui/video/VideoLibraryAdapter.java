/*
 * Builds the tiles of a RecyclerView grid from a list that only grows. Each add method turns a
 * video, category or network into a name, an image URL and an info line, appends one Tile and
 * reports that single new position. onCreateViewHolder inflates the grid item layout, and its
 * holder looks up the three views once. onBindViewHolder then copies a tile's text into the
 * holder, loads the tile's image with Glide and attaches the tile's listeners. The activity passed
 * in is used for string and plural resources, for the inflater and as the Glide context.
 */
package com.raltatia.ui.video;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Video;
import com.raltatia.ui.model.VideoCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The tiles of a video library grid: videos, categories and networks, each with an image, a name
 * and a line of details. The listeners go on the tile itself.
 */
public class VideoLibraryAdapter extends RecyclerView.Adapter<VideoLibraryAdapter.ViewHolder> {

    /**
     * Finds the image, name and info views once per inflated item, so binding does no lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImage;
        TextView mName;
        TextView mInfo;

        public ViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.tile_image);
            mName = (TextView) itemView.findViewById(R.id.tile_name);
            mInfo = (TextView) itemView.findViewById(R.id.tile_info);
        }
    }

    /**
     * One grid entry as it was prepared at add time. The info text is already formatted, so
     * binding only copies values. The listeners are stored as given, and a null one is passed on
     * to the view as it is on bind.
     */
    private static class Tile {
        String mName;
        String mImageUrl;
        String mInfo;
        View.OnFocusChangeListener mFocusChangeListener;
        View.OnClickListener mClickListener;
    }

    private final AppCompatActivity mActivity;
    /**
     * Indexes here are the adapter positions. Tiles are only ever appended, so a tile keeps its
     * position once added.
     */
    private final List<Tile> mTiles = new ArrayList<>();

    public VideoLibraryAdapter(AppCompatActivity activity) {
        mActivity = activity;
    }

    /**
     * The info line is R.string.video_info filled with the formatted duration first and the owner
     * second.
     */
    public void addVideo(Video video, View.OnFocusChangeListener focusChangeListener, View.OnClickListener clickListener) {
        add(video.getName(), video.getImageUrl(),
                mActivity.getString(R.string.video_info, video.getDurationFormatted(), video.getOwner()),
                focusChangeListener, clickListener);
    }

    /**
     * The subcategory plural comes first, then a comma and a space, then the video plural. With 3
     * subcategories and 12 videos, that is the "3" plural form, ", " and the "12" plural form. A
     * count of 0 or less leaves only the video count.
     */
    public void addCategory(VideoCategory category, View.OnFocusChangeListener focusChangeListener, View.OnClickListener clickListener) {
        String info = videoCount(category);
        int categories = category.getCategoryCount();
        if (categories > 0) {
            info = mActivity.getResources().getQuantityString(R.plurals.grid_subcategory_count, categories, categories) + ", " + info;
        }
        add(category.getName(), category.getImageUrl(), info, focusChangeListener, clickListener);
    }

    public void addNetwork(VideoCategory network, View.OnFocusChangeListener focusChangeListener, View.OnClickListener clickListener) {
        add(network.getName(), network.getImageUrl(), videoCount(network), focusChangeListener, clickListener);
    }

    /**
     * The count is passed twice: once to pick the plural form and once as the format argument.
     */
    private String videoCount(VideoCategory category) {
        return mActivity.getResources().getQuantityString(R.plurals.grid_video_count, category.getVideoCount(), category.getVideoCount());
    }

    private void add(String name, String imageUrl, String info,
                     View.OnFocusChangeListener focusChangeListener, View.OnClickListener clickListener) {
        Tile tile = new Tile();
        tile.mName = name;
        tile.mImageUrl = imageUrl;
        tile.mInfo = info;
        tile.mFocusChangeListener = focusChangeListener;
        tile.mClickListener = clickListener;
        // Appending and then reporting size minus one keeps the reported position equal to the new
        // tile's index: after the fifth add it is position 4.
        mTiles.add(tile);
        // Tiles are also added after the grid shows them, when a later page arrives.
        notifyItemInserted(mTiles.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself. The parent is
        // still passed so the layout's parameters apply.
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.video_library_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Tile tile = mTiles.get(position);
        holder.mName.setText(tile.mName);
        holder.mInfo.setText(tile.mInfo);
        // Glide's into() replaces any load still pending on this recycled ImageView, so an earlier
        // tile's image cannot land here later.
        Glide.with(mActivity).load(tile.mImageUrl).centerCrop().into(holder.mImage);
        // Set on every bind, because a recycled tile still holds another position's listeners.
        holder.itemView.setOnFocusChangeListener(tile.mFocusChangeListener);
        holder.itemView.setOnClickListener(tile.mClickListener);
    }

    @Override
    public int getItemCount() {
        return mTiles.size();
    }
}
