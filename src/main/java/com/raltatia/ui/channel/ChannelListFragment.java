/*
 * Shows a grid of channels taken from ChannelProvider, in one of two modes (OTT channels or social
 * broadcasts) chosen by a boolean fragment argument. The host activity must implement both
 * OnChannelSelectedListener and SimpleExoPlayerControl; onAttach casts the host to each and keeps
 * the results. onCreateView reads the mode and sets up the header and the tab that switches modes.
 * onViewCreated then fills the grid, wires focus and click handling, and sets the counter or the
 * empty message. onViewCreated relies on the view fields assigned in onCreateView. Each onResume
 * stops the shared player and records the channel list in History.
 */
package com.raltatia.ui.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.raltatia.ui.R;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.video.GridLayoutManager;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ChannelListFragment extends Fragment {
    /**
     * Assigned in onCreateView; read in onViewCreated and by the focus, click and layout listeners
     * built there.
     */
    private RecyclerView mRecyclerView;
    /**
     * Host activity cast in onAttach; onResume uses it to reach the shared player.
     */
    private SimpleExoPlayerControl mSimpleExoPlayerControl;
    private OnChannelSelectedListener mChannelSelectedListener;
    /**
     * Shows the total count, or "current of total" while a grid item has focus.
     */
    private TextView mAllChannelsCounter;
    /**
     * Defaults to OTT mode; onCreateView replaces it with the "social_broadcasts" argument when
     * arguments exist.
     */
    private boolean mSocialBroadcasts = false;
    private TextView mAllChannelsTitle;
    private TextView mNoChannelsInfo;

    public ChannelListFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the mode under the same "social_broadcasts" key that onCreateView reads, so the mode
     * is kept when the fragment is recreated from its arguments.
     */
    public static ChannelListFragment newInstance(boolean socialBroadcasts) {
        ChannelListFragment fragment = new ChannelListFragment();
        Bundle args = new Bundle();
        args.putBoolean("social_broadcasts", socialBroadcasts);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called on older platform levels. On newer ones the support Fragment's onAttach(Context) also
     * calls this overload, so both run and assign the same fields twice, which has no side effect.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks the interface fails at attach time with a message naming the host,
            // not later at first use.
            mChannelSelectedListener = (OnChannelSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChannelSelectedListener");
        }
        try {
            mSimpleExoPlayerControl = (SimpleExoPlayerControl) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement SimpleExoPlayerControl");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mChannelSelectedListener = (OnChannelSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnChannelSelectedListener");
        }
        try {
            mSimpleExoPlayerControl = (SimpleExoPlayerControl) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement SimpleExoPlayerControl");
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A fragment built with the bare constructor has no arguments and stays in OTT mode.
        if (getArguments() != null) {
            mSocialBroadcasts = getArguments().getBoolean("social_broadcasts", false);
        }
        View rootView = inflater.inflate(R.layout.fragment_channels, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_all_channels_library);
        mAllChannelsCounter = (TextView) rootView.findViewById(R.id.all_channels_counter);
        mNoChannelsInfo = (TextView) rootView.findViewById(R.id.no_channels_info);

        TextView breadcrumbs = (TextView) rootView.findViewById(R.id.breadcrumbs);
        TextView ottChannels = (TextView) rootView.findViewById(R.id.tab_ott_channels);
        TextView socialBroadcasts = (TextView) rootView.findViewById(R.id.tab_social_broadcasts);
        mAllChannelsTitle = (TextView) rootView.findViewById(R.id.all_channels_title);

        // The tab for the current mode is only marked selected and gets no click listener; only
        // the other tab switches mode.
        if (mSocialBroadcasts) {
            breadcrumbs.setText(" / " + getString(R.string.social_broadcasts));
            mAllChannelsTitle.setText(R.string.all_social_broadcasts);
            socialBroadcasts.setSelected(true);

            ottChannels.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChannelActivity.class);
                    // Both tabs open the channel list; only the channel type differs.
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_OTT);
                    // CLEAR_TOP closes any activities above an existing ChannelActivity in the
                    // task, so switching tabs back and forth does not keep stacking new screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        } else {
            breadcrumbs.setText(" / " + getString(R.string.ott_channels));
            mAllChannelsTitle.setText(R.string.all_ott_channels);
            ottChannels.setSelected(true);
            socialBroadcasts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChannelActivity.class);
                    intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
                    intent.putExtra(ChannelActivity.EXTRA_CHANNEL_TYPE, ChannelActivity.EXTRA_CHANNEL_TYPE_SOCIAL_BROADCASTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Four columns per row; focus moves and position numbers follow this grid order.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 4);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.addItemDecoration(new ChannelSpaceItemDecoration((int) getResources().getDimension(R.dimen.video_library_grid_spacing)));
        mRecyclerView.setHasFixedSize(true);

        ChannelsAdapter adapter = new ChannelsAdapter(getActivity());
        List<Channel> channels = ChannelProvider.getInstance().getChannels();

        // With no channels the adapter stays empty but is still attached below, and the counter
        // and listeners are never set up.
        if (channels.size() > 0) {
            final int total = channels.size();
            // getQuantityString chooses the plural form from total, so one channel and twelve
            // channels can read differently; Html.fromHtml below renders any markup in these
            // strings.
            final String totalText = String.format(getResources().getQuantityString(R.plurals.grid_channels_count, total), total);
            View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus restores the total. Gaining focus shows a 1-based position: the
                    // item at adapter position 4 of 12 is shown as 5 of 12.
                    if (!hasFocus) {
                        mAllChannelsCounter.setText(Html.fromHtml(totalText));
                    } else {
                        int current = mRecyclerView.getChildAdapterPosition(v) + 1;
                        String currentText = String.format(getResources().getQuantityString(R.plurals.current_grid_channels_count, total), current, total);
                        mAllChannelsCounter.setText(Html.fromHtml(currentText));
                    }
                }
            };
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter's item id is used as the channel id for the ChannelProvider
                    // lookup, and the channel found is passed to the host.
                    int id = (int) mRecyclerView.getChildItemId(v);
                    Channel channel = ChannelProvider.getInstance().getById(id);
                    mChannelSelectedListener.onChannelSelected(channel);
                }
            };
            // All items share the same two listener instances; each handler works out which item
            // was touched from the view it is passed.
            for (Channel item : channels) {
                adapter.addItem(item, onFocusChangeListener, onClickListener);
            }
            mAllChannelsCounter.setText(Html.fromHtml(totalText));
        } else {
            // Hides the grid title and shows the empty message for the current mode.
            mAllChannelsTitle.setVisibility(View.GONE);
            if (mSocialBroadcasts) {
                mNoChannelsInfo.setText(R.string.no_social_broadcasts_available);
            } else {
                mNoChannelsInfo.setText(R.string.no_ott_channels_available);
            }
            mNoChannelsInfo.setVisibility(View.VISIBLE);
        }
        mRecyclerView.setAdapter(adapter);
        // After the first layout pass, gives focus to the first grid item so keyboard or remote
        // navigation has a starting point. The holder is null when the list is empty. The listener
        // removes itself so later layouts do not pull focus back to item 0.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(0);
                if (holder != null) {
                    holder.itemView.requestFocus();
                }
                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Whenever the list comes back to the foreground, playback on the shared player is
        // stopped.
        SimpleExoPlayer simpleExoPlayer = mSimpleExoPlayerControl.getSimpleExoPlayer();
        simpleExoPlayer.stop();

        History.getInstance(getActivity()).setHistoryChannelList();
    }
}
