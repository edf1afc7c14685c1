/*
 * Shows the account's linked devices in a vertical list under a header that counts them against
 * the account's device total, taking both figures from the hosting AccountActivity. onAttach
 * captures the activity, and onViewCreated builds the header and the list. The list is fed by a
 * DeviceAdapter in unlink mode, and an observer on that adapter rewrites the header whenever it
 * reports a whole-list change, such as after an unlink. onDetach clears the activity reference,
 * and the observer checks it before touching the header.
 */
package com.raltatia.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.raltatia.ui.R;

public class AccountDevicesFragment extends Fragment {

    private AccountActivity activity;

    private RecyclerView recyclerview;
    private TextView currentDevicesLinked;

    public static AccountDevicesFragment newInstance() {

        AccountDevicesFragment fragment = new AccountDevicesFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The fragment reads its device data only through AccountActivity, so any other host fails
        // here.
        if (context instanceof AccountActivity) {

            activity = (AccountActivity) context;

        } else throw new RuntimeException(context.toString() + " must be an instance of AccountActivity");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_devices, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The plural form is chosen by the total, while the format receives the linked count and
        // then the total; for 2 linked out of 5, the form for 5 is used and filled with 2 and 5.
        // The text goes through Html.fromHtml, so the resource may carry markup.
        String currentText = String.format(getResources().getQuantityString(R.plurals.current_devices_linked, activity.getTotalDevices()), activity.getDevices().size(), activity.getTotalDevices());

        currentDevicesLinked = (TextView) view.findViewById(R.id.current_devices_linked);
        currentDevicesLinked.setText(Html.fromHtml(currentText));

        recyclerview = (RecyclerView) view.findViewById(R.id.recyclerview_devices);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerview.setLayoutManager(layoutManager);

        // This tells the RecyclerView that adapter changes never alter its own size, so it can
        // skip re-measuring.
        recyclerview.setHasFixedSize(true);

        // false selects unlink mode, so rows offer Unlink rather than Replace.
        final DeviceAdapter adapter = new DeviceAdapter(activity, false);
        adapter.addDevices(activity.getDevices());
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                // An unlink answered after the fragment left its activity has no header to update.
                if (activity == null) {
                    return;
                }

                // The count comes from the adapter rather than the activity because addDevices
                // copied the devices into the adapter's own list, and an unlink removes only from
                // that copy.
                String currentText = String.format(getResources().getQuantityString(R.plurals.current_devices_linked, activity.getTotalDevices()), adapter.getItemCount(), activity.getTotalDevices());
                currentDevicesLinked.setText(android.text.Html.fromHtml(currentText));
            }
        });

        recyclerview.setAdapter(adapter);

        // Focus the first device once the list has been laid out
        recyclerview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // This is null when the list is empty or row 0 is not laid out, and then nothing
                // takes focus.
                RecyclerView.ViewHolder holder = recyclerview.findViewHolderForAdapterPosition(0);
                if (holder != null)
                    holder.itemView.requestFocus();

                // The listener removes itself, so focus is only requested after the first layout
                // pass and not on every relayout.
                recyclerview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The adapter observer tests this null to ignore responses that arrive after detach.
        activity = null;
    }
}
