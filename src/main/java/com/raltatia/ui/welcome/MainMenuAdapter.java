/*
 * Binds a list of MainMenuItem into focusable menu rows and animates each row as it gains or loses
 * focus. Focus changes switch the title between two text sizes, toggle the row's selected state
 * and relayout it, then animate the row back to full scale and opacity over 300 ms. mRecyclerView
 * is captured in onAttachedToRecyclerView and pinned to a fixed height on the first blur. The
 * D-pad throttle timestamps live on the adapter, so all rows share them.
 */
package com.raltatia.ui.welcome;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatia.ui.R;

import java.util.Date;
import java.util.List;

class MainMenuAdapter  extends RecyclerView.Adapter<MainMenuAdapter.ViewHolder> {

    /**
     * Inner (non-static) class because it reads mContext, mRecyclerView and the throttle timestamps
     * of the adapter that created it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            // Base size is set at creation and again in onBindViewHolder, so a recycled row that
            // was focused starts unenlarged.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.main_menu_item_text_size));
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // requestLayout after setSelected makes the row measure again with its new
                        // selected state; the row then starts transparent at a reduced scale and
                        // grows back to 1.0 while fading in.
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.main_menu_item_text_size_focused));
                        v.setSelected(true);
                        v.requestLayout();
                        v.setAlpha(0f);
                        v.setScaleX(0.5163934f);
                        v.setScaleY(0.5163934f);
                        v.animate().withLayer().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(300).start();
                    } else {
                        // Pin the list height once so it does not shrink when the item loses focus
                        if (mRecyclerView != null && !mFixedHeightSet) {
                            // The cast requires the RecyclerView's parent to be a FrameLayout,
                            // otherwise it throws ClassCastException; mFixedHeightSet is
                            // adapter-wide, so the height is captured on the very first blur only.
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mRecyclerView.getLayoutParams();
                            layoutParams.height = mRecyclerView.getHeight();
                            mRecyclerView.setLayoutParams(layoutParams);
                            mFixedHeightSet = true;
                        }
                        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.main_menu_item_text_size));
                        v.setSelected(false);
                        v.requestLayout();
                        v.setAlpha(0f);
                        // Losing focus starts the row enlarged and shrinks it to 1.0, the reverse
                        // of the focus animation.
                        v.setScaleX(1.5163934f);
                        v.setScaleY(1.5163934f);
                        v.animate().withLayer().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(300).start();
                    }
                }
            });
            // Swallow left/right D-pad presses that follow each other within 300 ms
            itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        long currentDate = new Date().getTime();
                        // A swallowed press does not update the timestamp, so the window runs from
                        // the last accepted press: right at 1000 ms is accepted, at 1200 ms it is
                        // consumed (200 < 300), at 1350 ms it is accepted and stored.
                        if ((mPreviousRight > -1) && ((currentDate - mPreviousRight) < 300)) {
                            return true;
                        }
                        mPreviousRight = currentDate;
                    } else
                    if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                        long currentDate = new Date().getTime();
                        if ((mPreviousLeft > -1) && ((currentDate - mPreviousLeft) < 300)) {
                            return true;
                        }
                        mPreviousLeft = currentDate;
                    }
                    // Returning false lets the key continue to normal handling, such as focus
                    // movement; only throttled presses are consumed.
                    return false;
                }
            });
        }
    }

    private Context mContext;
    private RecyclerView mRecyclerView;
    private List<MainMenuItem> mItems;
    private boolean mFixedHeightSet = false;
    /**
     * -1 means no press has been accepted yet, so the first press is never throttled.
     */
    private long mPreviousRight = -1;
    private long mPreviousLeft = -1;

    MainMenuAdapter(Context context, List<MainMenuItem> items) {
        mContext = context;
        mItems = items;
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void setItems(List<MainMenuItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Stays null until the adapter is attached, which is why the blur handler checks it.
        mRecyclerView = recyclerView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.main_menu_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MainMenuItem item = mItems.get(position);
        holder.title.setText(item.getTitle());
        // The icon is looked up by resource name in the drawable folder; getIdentifier returns 0
        // when no drawable has that name.
        holder.icon.setImageResource(mContext.getResources().getIdentifier(
                item.getIcon(),
                "drawable",
                mContext.getPackageName()));
        // Rows are recycled, so the listener is always overwritten, including with null, to drop a
        // previous item's handler.
        View.OnClickListener clickListener = item.getOnClickListener();
        if (clickListener != null) {
            holder.itemView.setOnClickListener(clickListener);
        } else {
            holder.itemView.setOnClickListener(null);
        }
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.main_menu_item_text_size));
        holder.itemView.setSelected(false);
    }

    @Override
    public int getItemCount() {
        // mItems must be non-null, since neither the constructor nor setItems checks it.
        return mItems.size();
    }

}
