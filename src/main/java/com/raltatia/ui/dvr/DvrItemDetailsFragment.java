/*
 * Builds its view once in onCreateView: the recording is looked up in DvrProvider's requests by
 * the id in the arguments, and then either an error is posted to the host or the texts, status
 * line and Play button are filled from it. The host activity must implement OnErrorAwareListener,
 * as onAttach casts it. onResume then gives Play the focus.
 */
package com.raltatia.ui.dvr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.raltatia.ui.R;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;

/**
 * One recording of the library, by its event id: its name, channel, time, state and
 * description. A ready recording plays in DvrPlaybackActivity. A recording the library doesn't
 * hold is reported to the host screen.
 */
public class DvrItemDetailsFragment extends Fragment {

    private OnErrorAwareListener mListener;

    /**
     * The id goes in under DvrLibraryActivity's key; the library list passes the recording's event
     * id.
     */
    public static DvrItemDetailsFragment newInstance(int selectedItemId) {
        DvrItemDetailsFragment fragment = new DvrItemDetailsFragment();
        Bundle args = new Bundle();
        args.putInt(DvrLibraryActivity.ARG_SELECTED_ITEM_ID, selectedItemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnErrorAwareListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dvr_item_details, container, false);
        // Looked up on every view creation, so a recording removed from the provider in the
        // meantime leads to the error.
        final Dvr dvr = DvrProvider.getInstance().getRequests().get(getArguments().getInt(DvrLibraryActivity.ARG_SELECTED_ITEM_ID));
        if (dvr == null) {
            final String title = getString(R.string.dvr_item_not_found_title);
            final String message = getString(R.string.dvr_item_not_found_message);
            // Posted: the error replaces this fragment, which can't happen while it is being added.
            view.post(new Runnable() {
                @Override
                public void run() {
                    mListener.showErrorFragment(title, message);
                }
            });
            // The layout is returned unfilled; the posted error then takes its place.
            return view;
        }

        ((TextView) view.findViewById(R.id.dvr_details_name)).setText(dvr.getEvent().getName());
        ((TextView) view.findViewById(R.id.dvr_details_channel)).setText(getString(R.string.dvr_item_info,
                dvr.getChannel().getName(),
                DateUtils.formatDateRange(getActivity(), dvr.getEvent().getStart() * 1000L,
                        (dvr.getEvent().getStart() + dvr.getEvent().getDuration()) * 1000L,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL)));
        ((TextView) view.findViewById(R.id.dvr_details_description)).setText(dvr.getEvent().getDescription());

        // Only READY makes Play visible and gives it a click; the other statuses change only the
        // status text.
        TextView status = (TextView) view.findViewById(R.id.dvr_details_status);
        Button play = (Button) view.findViewById(R.id.dvr_details_play);
        switch (dvr.getStatus()) {
            case READY:
                // A ready recording's video gives the length shown in the status line.
                status.setText(getString(R.string.dvr_status_ready, dvr.getVideo().getDurationFormatted()));
                play.setVisibility(View.VISIBLE);
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), DvrPlaybackActivity.class);
                        // The whole Dvr goes in the intent, so DvrPlaybackActivity gets it without
                        // another lookup.
                        intent.putExtra(DvrPlaybackActivity.ARG_DVR_ITEM, dvr);
                        startActivity(intent);
                    }
                });
                break;
            case RECORDING:
                status.setText(R.string.dvr_status_recording);
                break;
            case PENDING:
                status.setText(R.string.dvr_status_pending);
                break;
            // Any status other than the three above, FAILED included, shows the failed text.
            default:
                status.setText(R.string.dvr_status_failed);
                break;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Play, when there is one, takes the remote's focus.
        getView().findViewById(R.id.dvr_details_play).requestFocus();
    }
}
