/*
 * Shows purchasable or subscribed packages as rows with a name, a Glide-loaded thumbnail, a
 * description and a price line. addItems replaces the whole list, addItem appends one, and clear
 * empties it, each followed by the matching change notice. The description depends on whether the
 * package is a channel group and whether it recurs. The price text depends on price, the recurring
 * flag, the length and the period.
 */
package com.raltatia.ui.account;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.model.Package;

import java.util.ArrayList;
import java.util.List;

public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {

    private Activity mActivity;

    /**
     * The adapter owns this list; addItems copies elements in rather than keeping the caller's
     * list.
     */
    private final List<Package> mItems;

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView mPackageTitle;
        ImageView mPackageImage;
        TextView mPackageDescription;
        TextView mPackagePrice;

        public ViewHolder(View itemView) {
            super(itemView);

            mPackageTitle = (TextView) itemView.findViewById(R.id.package_name);
            mPackageImage = (ImageView) itemView.findViewById(R.id.package_thumb);
            mPackageDescription = (TextView) itemView.findViewById(R.id.package_details);
            mPackagePrice = (TextView) itemView.findViewById(R.id.package_price);
        }
    }

    public PackageAdapter(Activity activity) {
        this.mActivity = activity;

        mItems = new ArrayList<>();
        setHasStableIds(false);
    }

    public void addItem(Package item) {
        mItems.add(item);
        // The appended item is reported at the last index, so the list only has to bind that one
        // new row.
        this.notifyItemInserted(mItems.size() - 1);
    }

    public void addItems(List<Package> items) {
        // Clearing first makes this a replacement, so repeated loads do not duplicate packages.
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public PackageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.account_subscription_item, parent, false);
        return new PackageAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PackageAdapter.ViewHolder holder, int position) {

        Package current = mItems.get(position);
        holder.mPackageTitle.setText(current.getName());
        // The thumbnail is loaded asynchronously and center-cropped to fill the image view.
        Glide.with(mActivity).load(current.getThumb()).centerCrop().into(holder.mPackageImage);

        // Any type other than GROUP is described as a premium channel subscription.
        if (current.getType() == Package.Type.GROUP) {

            if (current.isRecurring()) {
                holder.mPackageDescription.setText(R.string.recurring_channel_group_subscription);
            } else
                holder.mPackageDescription.setText(R.string.channel_group_subscription);

        } else {

            if (current.isRecurring()) {
                holder.mPackageDescription.setText(R.string.recurring_premium_channel_subscription);
            } else
                holder.mPackageDescription.setText(R.string.premium_channel_subscription);
        }

        // A price of exactly 0 is shown as the free label rather than a dollar amount.
        if (current.getPrice() == 0) {

            holder.mPackagePrice.setText(R.string.free);

        } else {

            if (current.isRecurring()) {

                // A length of 1 gives the singular "/day" or "/month" form, and any other length
                // gives the plural form with the count; price 5, length 3 and period DAY produce
                // "$5 / 3 days".
                if (current.getLength() == 1) {

                    // Only DAY is checked, so any other period is shown in months.
                    if (current.getPeriod() == Package.Period.DAY) {

                        holder.mPackagePrice.setText("$" + current.getPrice() + " /day");
                    } else {

                        holder.mPackagePrice.setText("$" + current.getPrice() + " /month");
                    }
                } else {

                    if (current.getPeriod() == Package.Period.DAY) {

                        holder.mPackagePrice.setText("$" + current.getPrice() + " / " + current.getLength() + " days");
                    } else {

                        holder.mPackagePrice.setText("$" + current.getPrice() + " / " + current.getLength() + " months");
                    }
                }
            } else
                holder.mPackagePrice.setText("$" + current.getPrice());
        }
    }

    @Override
    public int getItemCount() {
        // The count always matches the list, so binding never reads past its end.
        return mItems.size();
    }
}
