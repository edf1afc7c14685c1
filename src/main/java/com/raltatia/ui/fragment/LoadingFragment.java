/*
 * Shows a progress spinner with a message kept in the arguments bundle, so the latest text from
 * setMessage survives recreation and onCreateView shows it.
 */
package com.raltatia.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.ui.R;

/**
 * A progress spinner with a message, which can be replaced while it shows.
 */
public class LoadingFragment extends Fragment {

    private static final String ARG_MESSAGE = "message";

    private TextView mMessage;

    public static LoadingFragment newInstance(String message) {
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        mMessage = (TextView) view.findViewById(R.id.loading_message);
        // The text is read from the bundle rather than from a field, so a text set while no view
        // existed still appears.
        mMessage.setText(getArguments().getString(ARG_MESSAGE));
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMessage = null;
    }

    public void setMessage(String message) {
        getArguments().putString(ARG_MESSAGE, message);
        // Without a view only the bundle changes, and onCreateView picks up the text later.
        if (mMessage != null) {
            mMessage.setText(message);
        }
    }
}
