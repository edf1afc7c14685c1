/*
 * Shows a list of apps as inflated grid items, each with a label and an icon. Each item is stored
 * with its own focus and click listeners in three lists that share one index. addItem and clear
 * change all three lists together and tell the RecyclerView what changed. Binding then reads the
 * app and both listeners back from the same position.
 */
package com.raltatia.ui.apps;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.model.App;

import java.util.ArrayList;
import java.util.List;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {

    /**
     * Finds the label and icon views once for each inflated item, so binding does not look them up
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mAppIcon;
        TextView mAppLabel;

        public ViewHolder(View itemView) {
            super(itemView);
            mAppLabel = (TextView) itemView.findViewById(R.id.app_label);
            mAppIcon = (ImageView) itemView.findViewById(R.id.app_icon);
        }
    }

    private Activity mActivity;
    /**
     * The three lists run in parallel, and index i in each one belongs to the same item. Only
     * addItem and clear change them, so their lengths always stay equal.
     */
    private final List<App> mItems;
    private final List<View.OnFocusChangeListener> mFocusChangeListeners;
    private final List<View.OnClickListener> mOnClickListeners;

    public AppsAdapter(Activity activity) {
        mActivity = activity;
        mItems = new ArrayList<>();
        mFocusChangeListeners = new ArrayList<>();
        mOnClickListeners = new ArrayList<>();
        setHasStableIds(false);
    }

    public void addItem(App item, View.OnFocusChangeListener focusChangeListener,
            View.OnClickListener onClickListener) {
        mItems.add(item);
        mFocusChangeListeners.add(focusChangeListener);
        mOnClickListeners.add(onClickListener);
        // The new item always goes on the end, so its position is size minus one; after the third
        // add that is position 2.
        notifyItemInserted(mItems.size() - 1);
    }

    public void clear() {
        mItems.clear();
        mFocusChangeListeners.clear();
        mOnClickListeners.clear();
        // Every position is gone at once, so the whole data set is reported as changed.
        notifyDataSetChanged();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the view itself, while the
        // parent still supplies the layout params.
        return new ViewHolder(LayoutInflater.from(mActivity).inflate(R.layout.apps_list_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        App current = mItems.get(position);
        holder.mAppLabel.setText(current.getLabel());
        holder.mAppIcon.setImageDrawable(current.getIcon());

        // Both listeners are set on every bind, so a recycled view never keeps the previous item's
        // listeners; a null passed to addItem clears them.
        View.OnFocusChangeListener focusChangeListener = mFocusChangeListeners.get(position);
        holder.itemView.setOnFocusChangeListener(focusChangeListener);

        View.OnClickListener clickListener = mOnClickListeners.get(position);
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public App getItem(int position) {
        // A position outside 0 to getItemCount() minus one throws IndexOutOfBoundsException.
        return mItems.get(position);
    }
}
