package com.raltatia.ui.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatia.ui.R;

/**
 * Shown when the device found no network in time; the welcome screen comes back once it
 * connects.
 */
public class NoNetworkFragment extends Fragment {

    public static NoNetworkFragment newInstance() {
        return new NoNetworkFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_network, container, false);
    }
}
