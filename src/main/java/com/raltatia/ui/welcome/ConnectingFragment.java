package com.raltatia.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatia.ui.R;

/**
 * Shown while the device has no network, until it connects or NoNetworkFragment takes over.
 */
public class ConnectingFragment extends Fragment {

    public static ConnectingFragment newInstance() {
        return new ConnectingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connecting, container, false);
    }
}
