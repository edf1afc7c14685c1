/*
 * Binds a list of devices to rows showing name, id, a primary label, last-used text, a type icon
 * and an action button. The button opens a confirmation dialog, and confirming sends
 * Api.removeDevice; a response with status 200 drops the row through removeDevice, which fires
 * notifyDataSetChanged so observers can refresh. Replace mode changes the wording and, after a
 * successful removal, also starts WelcomeActivity. The adapter keeps the RecyclerView it is
 * attached to so that focus changes on a row's button can scroll the list.
 */
package com.raltatia.ui.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raltatia.ui.R;
import com.raltatia.ui.backend.Api;
import com.raltatia.ui.model.Device;
import com.raltatia.ui.notify.PlaybackTimer;
import com.raltatia.ui.welcome.WelcomeActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    private static final String TAG = DeviceAdapter.class.getName();

    private Activity mActivity;

    /**
     * This is set only between onAttachedToRecyclerView and onDetachedFromRecyclerView; the focus
     * handler checks for null.
     */
    private RecyclerView mRecyclerView;
    /**
     * The adapter owns this list; addDevices copies elements into it rather than keeping the
     * caller's list.
     */
    private final List<Device> mDevices;

    /**
     * When true, buttons and dialogs say Replace, and a successful removal also opens
     * WelcomeActivity; when false, they say Unlink.
     */
    private boolean mReplaceMode;

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mDeviceType;
        TextView mDeviceId;
        TextView mDeviceName;
        TextView mDevicePrimaryLabel;
        TextView mDeviceLastUpdated;
        Button mDeviceAction;

        public ViewHolder(View itemView) {
            super(itemView);

            mDeviceType = (ImageView) itemView.findViewById(R.id.device_type);
            mDeviceId = (TextView) itemView.findViewById(R.id.device_id);
            mDeviceName = (TextView) itemView.findViewById(R.id.device_name);
            mDevicePrimaryLabel = (TextView) itemView.findViewById(R.id.device_primary_label);
            mDeviceLastUpdated = (TextView) itemView.findViewById(R.id.device_last_updated);
            mDeviceAction = (Button) itemView.findViewById(R.id.device_action);
        }
    }

    public DeviceAdapter(Activity activity, boolean replaceMode) {

        this.mActivity = activity;
        this.mReplaceMode = replaceMode;

        this.mDevices = new ArrayList<>();

        setHasStableIds(false);
    }

    public void addDevice(Device item) {
        mDevices.add(item);
        // The new item sits at the last index, so with 3 items before the add, row 3 is reported
        // as inserted.
        this.notifyItemInserted(mDevices.size() - 1);
    }

    public void addDevices(List<Device> items) {
        // This replaces the contents rather than appending, and the whole-list notice is what an
        // onChanged observer receives.
        mDevices.clear();
        mDevices.addAll(items);
        notifyDataSetChanged();
    }

    public void removeDevice(Device item) {
        // List.remove removes the first element equal to item; the whole-list notice lets
        // observers such as a header count refresh.
        mDevices.remove(item);
        notifyDataSetChanged();
    }

    public void clear() {
        mDevices.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        mRecyclerView = null;
    }

    @Override
    public DeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(mActivity).inflate(R.layout.account_device, parent, false);

        return new DeviceAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final DeviceAdapter.ViewHolder holder, int position) {

        final Device current = mDevices.get(position);

        holder.mDeviceName.setText(current.getName());
        holder.mDeviceId.setText(current.getId());

        if (current.isPrimary()) {
            holder.mDevicePrimaryLabel.setVisibility(View.VISIBLE);
        } else holder.mDevicePrimaryLabel.setVisibility(View.INVISIBLE);

        // A row whose id matches the device id held by PlaybackTimer's notifier is labelled as the
        // current device instead of showing a date.
        if (current.getId().equals(PlaybackTimer.getInstance(mActivity).getDeviceNotifier().getDeviceId())) {

            holder.mDeviceLastUpdated.setText(R.string.device_current);

        } else if (current.getUpdated() > 0) {

            // The update time is given in seconds
            Date lastUpdated = new Date((long) current.getUpdated() * 1000L);
            // The pattern uses a 12-hour clock with an AM/PM marker.
            String lastUpdatedFormatted = new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(lastUpdated);
            holder.mDeviceLastUpdated.setText(mActivity.getString(R.string.device_last_updated, lastUpdatedFormatted));

        } else
            holder.mDeviceLastUpdated.setText(R.string.device_never_used);

        // HISENSE and HTML5 share the TV icon, and any other type falls back to the set-top-box
        // icon.
        if (current.getType() == Device.Type.ANDROID) {

            holder.mDeviceType.setImageResource(R.drawable.device_type_android);

        } else if (current.getType() == Device.Type.ANDROID_STB) {

            holder.mDeviceType.setImageResource(R.drawable.device_type_stb);

        } else if (current.getType() == Device.Type.HISENSE) {

            holder.mDeviceType.setImageResource(R.drawable.device_type_tv);

        } else if (current.getType() == Device.Type.HTML5) {

            holder.mDeviceType.setImageResource(R.drawable.device_type_tv);

        } else if (current.getType() == Device.Type.IOS) {

            holder.mDeviceType.setImageResource(R.drawable.device_type_ios);

        } else holder.mDeviceType.setImageResource(R.drawable.device_type_stb);

        if (mReplaceMode) {
            holder.mDeviceAction.setText(R.string.replace);
        } else holder.mDeviceAction.setText(R.string.unlink);

        // Only the first and last rows get explicit scrolling: row 0 is pinned flush to the top at
        // offset 0, and the last row is scrolled into view. Other rows rely on default focus
        // scrolling.
        holder.mDeviceAction.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus && mRecyclerView != null) {

                    if (holder.getAdapterPosition() == 0) {

                        // The cast assumes a LinearLayoutManager, which is what the hosting
                        // fragment installs.
                        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                        layoutManager.scrollToPositionWithOffset(0, 0);
                    } else if (holder.getAdapterPosition() == (mDevices.size() - 1))
                        mRecyclerView.scrollToPosition(mDevices.size() - 1);
                }
            }
        });

        holder.mDeviceAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read at click time rather than captured at bind time, because
                // removals shift rows after they are bound.
                final Device current = mDevices.get(holder.getAdapterPosition());

                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

                if (current.isPrimary()) {

                    if (mReplaceMode) {
                        alert.setTitle(R.string.replace_primary_device_title);
                    } else alert.setTitle(R.string.unlink_primary_device_title);

                    // Count the other primary devices
                    int primaries = 0;
                    for (Device device : mDevices) {
                        if (!device.getId().equals(current.getId()) && device.isPrimary()) {
                            primaries++;
                        }
                    }
                    if (primaries == 0) {

                        if (mReplaceMode) {
                            alert.setMessage(R.string.replace_primary_device);
                        } else alert.setMessage(R.string.remove_primary_device);

                    } else alert.setMessage(R.string.remove_device);

                } else {

                    if (mReplaceMode) {
                        alert.setTitle(R.string.replace_device_title);
                    } else alert.setTitle(R.string.unlink_device_title);

                    alert.setMessage(R.string.remove_device);
                }

                alert.setPositiveButton(mReplaceMode ? mActivity.getString(R.string.replace) : mActivity.getString(R.string.unlink), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The dialog closes before the request is sent, and the outcome is shown
                        // later as a toast.
                        dialog.dismiss();

                        // The API is obtained with the application context, not the activity
                        // itself.
                        Api api = Api.getInstance(mActivity.getApplicationContext());
                        api.removeDevice(current.getId(), new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                try {
                                    // Success is decided by the status field in the JSON body, not
                                    // the HTTP code. A missing status, or a missing reason on
                                    // failure, throws JSONException, which is caught below.
                                    if (response.getInt("status") == 200) {

                                        removeDevice(current);

                                        Toast.makeText(mActivity, R.string.device_successfully_unlinked, Toast.LENGTH_LONG).show();

                                        // In replace mode, a freed slot moves the user on to
                                        // WelcomeActivity.
                                        if (mReplaceMode) {

                                            final Intent intent = new Intent(mActivity, WelcomeActivity.class);
                                            mActivity.startActivity(intent);
                                        }
                                    } else
                                        Toast.makeText(mActivity, String.format(mActivity.getString(R.string.unlinking_device_failed), response.getString("reason")), Toast.LENGTH_LONG).show();

                                } catch (JSONException e) {
                                    // Exceptions can carry an empty message, so toString is logged
                                    // instead in that case.
                                    Log.e(TAG, !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : e.toString());

                                    Toast.makeText(mActivity, String.format(mActivity.getString(R.string.unlinking_device_failed), mActivity.getString(R.string.json_error_message)), Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {

                                // This path handles network or HTTP-level failures, which are
                                // reported with a generic communication-error detail.
                                Log.e(TAG, !TextUtils.isEmpty(volleyError.getMessage()) ? volleyError.getMessage() : volleyError.toString());

                                Toast.makeText(mActivity, String.format(mActivity.getString(R.string.unlinking_device_failed), mActivity.getString(R.string.communication_error_details)), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alert.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

}
