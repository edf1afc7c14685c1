/*
 * Builds the guide from two sources: ChannelProvider gives the channel rows in order and the
 * current channel, and a CursorLoader over the guide content provider gives the programmes
 * overlapping the next WINDOW seconds, grouped by channel id in mEvents. RowAdapter binds each row
 * from both on every refresh, so a new current channel or a new load only needs
 * notifyDataSetChanged. Clicks on a row's channel go through choose and typed numbers through
 * onChannelNumberRequested; both first try handedOver and otherwise call play, which updates
 * history and the provider before the base class changes channel. Programme clicks fill and show
 * the popup, which closePopup hides.
 */
package com.raltatia.ui.channel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.raltatia.ui.R;
import com.raltatia.ui.application.MyApplication;
import com.raltatia.ui.guide.ChannelGuideContentProvider;
import com.raltatia.ui.guide.ChannelGuideUpdater;
import com.raltatia.ui.helper.History;
import com.raltatia.ui.helper.Utils;
import com.raltatia.ui.listener.OnChannelNumberRequestedListener;
import com.raltatia.ui.listener.OnChannelSelectedListener;
import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;
import com.raltatia.ui.model.Event;
import com.raltatia.ui.model.EventDvrStatus;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The channel guide: the current channel plays in a preview above one row per channel with its
 * programmes of the next hours, read from ChannelGuideContentProvider. Choosing a channel plays it
 * in the preview, choosing the playing one again opens it full screen; choosing a programme shows
 * its details. Typed numbers change the channel within the guide.
 */
public class ChannelGuideFragment extends ChannelPlayerBaseFragment
        implements OnChannelNumberRequestedListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The rows show the programmes of the next three hours, in seconds.
     */
    private static final int WINDOW = 3 * 60 * 60;

    /**
     * Shared singleton: the rows, selectRow's index lookups and play all read the same list and
     * the same current channel.
     */
    private final ChannelProvider mChannelProvider = ChannelProvider.getInstance();
    /**
     * The host activity, cast in onAttach; an activity that doesn't implement
     * OnChannelSelectedListener fails there with a ClassCastException.
     */
    private OnChannelSelectedListener mChannelSelectedListener;
    /**
     * Programmes from the last load, by channel id, each list in start order as the query sorts
     * them; a channel with no entry here gets an empty row.
     */
    private final SparseArray<List<Event>> mEvents = new SparseArray<>();

    private RecyclerView mChannels;
    private RowAdapter mAdapter;
    private View mPopup;
    private TextView mPopupName;
    private TextView mPopupTime;
    private TextView mPopupDescription;
    private Button mPopupRecord;

    /**
     * The flag is only read in onCreateView, to choose the second part of the title.
     */
    public static ChannelGuideFragment newInstance(boolean socialBroadcasts) {
        ChannelGuideFragment fragment = new ChannelGuideFragment();
        Bundle args = new Bundle();
        args.putBoolean("social_broadcasts", socialBroadcasts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mChannelSelectedListener = (OnChannelSelectedListener) context;
        // Typed numbers change the channel here, within the guide.
        mChannelNumberRequestedListener = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_channel_guide, container, false);
        TextView title = (TextView) rootView.findViewById(R.id.guide_title);
        title.setText(getString(R.string.channel_guide) + " / " + getString(getArguments().getBoolean("social_broadcasts")
                ? R.string.social_broadcasts : R.string.ott_channels));
        mChannels = (RecyclerView) rootView.findViewById(R.id.guide_channels);
        mPopup = rootView.findViewById(R.id.guide_popup);
        mPopupName = (TextView) rootView.findViewById(R.id.guide_popup_name);
        mPopupTime = (TextView) rootView.findViewById(R.id.guide_popup_time);
        mPopupDescription = (TextView) rootView.findViewById(R.id.guide_popup_description);
        mPopupRecord = (Button) rootView.findViewById(R.id.guide_popup_record);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mChannels.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new RowAdapter();
        mChannels.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only one; initLoader reuses an existing loader with that id instead
        // of creating another.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ChannelGuideUpdater updater = ChannelGuideUpdater.getInstance();
        if (updater.shouldSync()) {
            updater.sync(getActivity());
        }
        // The current channel's row gets focus on every resume, also when coming back from full
        // screen.
        selectRow(mChannelProvider.getChannels().indexOf(mChannelProvider.getCurrent()));
    }

    void moveChannelPageUp() {
        moveChannelPage(-1);
    }

    void moveChannelPageDown() {
        moveChannelPage(1);
    }

    /**
     * Moves the selection by as many rows as the guide shows.
     */
    private void moveChannelPage(int direction) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mChannels.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        // A page is the visible span minus one, never less than 1: with rows 10 to 16 visible it
        // is 6, so a focused row 12 moving down goes to 18, which is then clamped to 0..count-1.
        int page = Math.max(1, layoutManager.findLastVisibleItemPosition() - first);
        View focused = mChannels.getFocusedChild();
        // With no focused row the move starts from the first visible one.
        int position = (focused != null ? mChannels.getChildAdapterPosition(focused) : first) + direction * page;
        selectRow(Math.max(0, Math.min(mAdapter.getItemCount() - 1, position)));
    }

    /**
     * Focuses the channel of the row at the position once the list has laid it out.
     */
    private void selectRow(final int position) {
        mChannels.scrollToPosition(position);
        // The holder for the position exists only after the scroll's layout, so focusing waits for
        // the next global layout; the listener removes itself so it runs once.
        mChannels.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mChannels.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                RecyclerView.ViewHolder holder = mChannels.findViewHolderForAdapterPosition(position);
                // Null when no row is laid out at that position, and then nothing gets focus.
                if (holder != null) {
                    holder.itemView.findViewById(R.id.guide_channel).requestFocus();
                }
            }
        });
        // Forces a layout pass so the listener fires even when the scroll changes nothing.
        mChannels.requestLayout();
    }

    /**
     * Closes the programme details.
     *
     * @return whether they were shown
     */
    boolean closePopup() {
        // Already hidden: nothing to close, so false.
        if (mPopup.getVisibility() != View.VISIBLE) {
            return false;
        }
        mPopup.setVisibility(View.GONE);
        return true;
    }

    @Override
    public void onChannelNumberRequested(int channelNum) {
        // The number entry is hidden whatever happens to the channel.
        hideChannelChanger();
        Channel channel = mChannelProvider.getByNumber(channelNum);
        if (!handedOver(channel)) {
            play(channel);
            // Focus follows the new channel, whose row may be off screen.
            selectRow(mChannelProvider.getChannels().indexOf(channel));
        }
    }

    private void choose(Channel channel) {
        if (handedOver(channel)) {
            return;
        }
        // Identity comparison with the object the provider holds as current.
        if (channel == mChannelProvider.getCurrent()) {
            // Choosing the channel that already plays passes it to the host instead of restarting
            // it.
            mChannelSelectedListener.onChannelSelected(channel);
        } else {
            play(channel);
        }
    }

    /**
     * TV Everywhere and Sling channels play in their own apps and never become current.
     *
     * @return whether the channel was handed to another app
     */
    private boolean handedOver(Channel channel) {
        // TV Everywhere is checked first, so a channel flagged as both goes there.
        if (channel.isTvEverywhere()) {
            Utils.launchTvEverywhereChannel(getActivity(), channel);
            return true;
        }
        if (channel.isSling()) {
            Utils.launchSlingChannel(getActivity(), channel);
            return true;
        }
        return false;
    }

    private void play(Channel channel) {
        // History first, then current, then the rows' selected state, and the base class's channel
        // change last.
        History.getInstance(getActivity()).setHistoryChannelId(channel.getId());
        mChannelProvider.setCurrent(channel);
        // Rebinds all rows so the selected flag moves from the old current channel to the new one.
        mAdapter.notifyDataSetChanged();
        changeChannel();
    }

    /**
     * A radio plays with its logo in the preview.
     */
    @Override
    protected void playChannelStream(Channel channel, String url, boolean isPreviewMode) {
        super.playChannelStream(channel, url, isPreviewMode);
        if (channel.isRadio()) {
            // mRadioPlayer belongs to the base class; the logo loads after the base class has
            // started the stream.
            Glide.with(this).load(channel.getImageUrl()).into(mRadioPlayer);
            mRadioPlayer.setVisibility(View.VISIBLE);
        }
    }

    private void showPopup(Channel channel, final Event event) {
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        mPopupName.setText(event.getName());
        // Start and duration are in seconds, so both ends are multiplied by 1000: a programme at
        // 72000 s lasting 1800 s is formatted from 72000000 to 73800000 ms.
        mPopupTime.setText(channel.getName() + ", " + timeFormat.format(event.getStart() * 1000L)
                + " - " + timeFormat.format((event.getStart() + event.getDuration()) * 1000L));
        mPopupDescription.setText(event.getDescription());
        // Hidden first, as the popup view is reused and could still show the previous programme's
        // button.
        mPopupRecord.setVisibility(View.GONE);
        // Only with the DVR module on and a programme that has no DVR status yet.
        if (MyApplication.MODULE_DVR && event.getDvrStatus() == EventDvrStatus.NONE) {
            // A recording request for the programme, kept with the guide.
            mPopupRecord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentValues values = new ContentValues();
                    values.put("id", event.getId());
                    getActivity().getContentResolver().insert(ChannelGuideContentProvider.CONTENT_URI_REQUESTS, values);
                    // Hidden after the insert so the same programme isn't requested twice from
                    // this popup.
                    mPopupRecord.setVisibility(View.GONE);
                }
            });
            mPopupRecord.setVisibility(View.VISIBLE);
        }
        mPopup.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Seconds, like the start and end columns. A row is kept if it ends after now and starts
        // before now + WINDOW: with now 1000, programmes 400..1600 and 11000..14600 both overlap
        // 1000..11800 and are loaded.
        long now = System.currentTimeMillis() / 1000L;
        return new CursorLoader(getActivity(), ChannelGuideContentProvider.CONTENT_URI_EVENTS,
                new String[]{"id", "channel_id", "name", "description", "start", "end", "status"},
                "end > ? AND start < ?", new String[]{String.valueOf(now), String.valueOf(now + WINDOW)}, "start");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mEvents.clear();
        // Rewinds to before the first row, so every row is read even if the cursor was read
        // before.
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            // Column indexes follow the projection: 0 id, 1 channel_id, 2 name, 3 description, 4
            // start, 5 end, 6 status.
            Event event = new Event(cursor.getInt(0), cursor.getString(2));
            event.setDescription(cursor.getString(3));
            event.setStart(cursor.getInt(4));
            // The table stores an end; the event keeps a duration, end minus start.
            event.setDuration(cursor.getInt(5) - cursor.getInt(4));
            // A null status leaves the event's default; otherwise the text must name an
            // EventDvrStatus constant, or valueOf throws.
            if (!cursor.isNull(6)) {
                event.setDvrStatus(EventDvrStatus.valueOf(cursor.getString(6)));
            }
            List<Event> events = mEvents.get(cursor.getInt(1));
            if (events == null) {
                events = new ArrayList<>();
                mEvents.put(cursor.getInt(1), events);
            }
            events.add(event);
        }
        // All rows rebind, as any channel's programmes may have changed.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        TextView mChannel;
        LinearLayout mEvents;

        RowHolder(View itemView) {
            super(itemView);
            mChannel = (TextView) itemView.findViewById(R.id.guide_channel);
            mEvents = (LinearLayout) itemView.findViewById(R.id.guide_events);
        }
    }

    /**
     * A row per channel: the channel, then its programmes, each as wide as its time within the
     * guide's hours.
     */
    private class RowAdapter extends RecyclerView.Adapter<RowHolder> {

        RowAdapter() {
            // Channel ids as stable ids let RecyclerView match rows to their views across
            // notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(getActivity()).inflate(R.layout.channel_guide_row, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            final Channel channel = mChannelProvider.getChannels().get(position);
            holder.mChannel.setText(channel.getFormattedNumber() + "  " + channel.getName());
            holder.mChannel.setSelected(channel == mChannelProvider.getCurrent());
            holder.mChannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choose(channel);
                }
            });

            // Holders are recycled, so the cells of the channel shown before are cleared first.
            holder.mEvents.removeAllViews();
            List<Event> events = mEvents.get(channel.getId());
            if (events == null) {
                return;
            }
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            // now is taken again at each bind, so widths follow the clock between loads.
            long now = System.currentTimeMillis() / 1000L;
            for (final Event event : events) {
                TextView cell = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.channel_guide_event, holder.mEvents, false);
                cell.setText(timeFormat.format(event.getStart() * 1000L) + "  " + event.getName());
                ((LinearLayout.LayoutParams) cell.getLayoutParams()).weight =
                        Math.min(event.getStart() + event.getDuration(), now + WINDOW) - Math.max(event.getStart(), now);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopup(channel, event);
                    }
                });
                holder.mEvents.addView(cell);
            }
        }

        @Override
        public long getItemId(int position) {
            return mChannelProvider.getChannels().get(position).getId();
        }

        @Override
        public int getItemCount() {
            return mChannelProvider.getSize();
        }
    }
}

