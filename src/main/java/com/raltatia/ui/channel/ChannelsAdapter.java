/*
 * Keeps three lists in step by position: the channels, their focus listeners and their click
 * listeners, all filled only through addItem in the order channels are added. Each bind loads the
 * logo with Glide, sets the number and name, and attaches that position's listeners to the item
 * view.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel grid's items, each with its own focus and click listener. An item's id is its
 * channel's id, which the list's click listener reads back to find the channel.
 */
class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mLogo;
        TextView mNumber;
        TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            mLogo = (ImageView) itemView.findViewById(R.id.channel_logo);
            mNumber = (TextView) itemView.findViewById(R.id.channel_number);
            mName = (TextView) itemView.findViewById(R.id.channel_name);
        }
    }

    /**
     * Used both to inflate items and as Glide's context.
     */
    private final Activity mActivity;
    private final List<Channel> mItems = new ArrayList<>();
    private final List<View.OnFocusChangeListener> mFocusChangeListeners = new ArrayList<>();
    private final List<View.OnClickListener> mOnClickListeners = new ArrayList<>();

    ChannelsAdapter(Activity activity) {
        mActivity = activity;
        setHasStableIds(true);
    }

    /**
     * The three lists grow together, so a position reads the matching channel and listeners; the
     * third item added is reported as inserted at position 2.
     */
    void addItem(Channel item, View.OnFocusChangeListener focusChangeListener, View.OnClickListener onClickListener) {
        mItems.add(item);
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(onClickListener);
        notifyItemInserted(mItems.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.channel_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = mItems.get(position);
        Glide.with(mActivity).load(channel.getImageUrl()).into(holder.mLogo);
        holder.mNumber.setText(channel.getFormattedNumber());
        holder.mName.setText(channel.getName());
        // Set on every bind because a recycled view still holds the listeners of the position it
        // showed before.
        holder.itemView.setOnFocusChangeListener(mFocusChangeListeners.get(position));
        holder.itemView.setOnClickListener(mOnClickListeners.get(position));
    }

    @Override
    public long getItemId(int position) {
        // Stable ids, turned on in the constructor, need each channel id to appear once in the
        // list.
        return mItems.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
