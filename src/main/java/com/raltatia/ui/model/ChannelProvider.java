package com.raltatia.ui.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The process-wide list of loaded channels and the one being watched. Lookups that find no
 * channel throw IndexOutOfBoundsException, and so does getCurrent() while the list is empty.
 */
public class ChannelProvider {

    private static ChannelProvider mInstance;

    private final List<Channel> mChannels = new ArrayList<>();
    private final Map<String, ArrayList<Channel>> mCategories = new LinkedHashMap<>();
    private final Map<String, ArrayList<Channel>> mGenres = new LinkedHashMap<>();
    /**
     * Null means the first channel of the list.
     */
    private Channel mCurrent;
    private boolean mSocialBroadcasts;

    public static synchronized ChannelProvider getInstance() {
        if (mInstance == null) {
            mInstance = new ChannelProvider();
        }

        return mInstance;
    }

    public void add(Channel channel) {
        mChannels.add(channel);
    }

    /**
     * Empties the list, the categories and the genres, and resets the current channel to the
     * first one.
     */
    public void clear() {
        mChannels.clear();
        mCategories.clear();
        mGenres.clear();
        mCurrent = null;
    }

    public int getSize() {
        return mChannels.size();
    }

    /**
     * The live list, so sorting it reorders the provider.
     */
    public List<Channel> getChannels() {
        return mChannels;
    }

    /**
     * The channel set current, or the first channel when none was set.
     */
    public Channel getCurrent() {
        if (mCurrent == null) {
            return mChannels.get(0);
        }
        return mCurrent;
    }

    public void setCurrent(Channel channel) {
        mCurrent = channel;
    }

    /**
     * Leaves the current channel unchanged when no channel has the id.
     */
    public void setCurrentById(int id) {
        mCurrent = getById(id);
    }

    public Channel getById(int id) {
        for (Channel channel : mChannels) {
            if (channel.getId() == id) {
                return channel;
            }
        }
        throw new IndexOutOfBoundsException("No channel with id " + id);
    }

    public Channel getByNumber(int number) {
        for (Channel channel : mChannels) {
            if (channel.getNumber() == number) {
                return channel;
            }
        }
        throw new IndexOutOfBoundsException("No channel with number " + number);
    }

    /**
     * The channel after the current one, wrapping from the last to the first. The current channel
     * is not changed.
     */
    public Channel next() {
        int index = mChannels.indexOf(getCurrent());
        return mChannels.get((index + 1) % mChannels.size());
    }

    /**
     * The channel before the current one, wrapping from the first to the last. The current channel
     * is not changed.
     */
    public Channel previous() {
        int index = mChannels.indexOf(getCurrent());
        return mChannels.get((index - 1 + mChannels.size()) % mChannels.size());
    }

    /**
     * Live map of category name to its channels, in the order categories were added.
     */
    public Map<String, ArrayList<Channel>> getCategories() {
        return mCategories;
    }

    /**
     * Live map of radio genre name to its channels, in the order genres were added.
     */
    public Map<String, ArrayList<Channel>> getGenres() {
        return mGenres;
    }

    public boolean isSocialBroadcasts() {
        return mSocialBroadcasts;
    }

    public void setSocialBroadcasts(boolean socialBroadcasts) {
        mSocialBroadcasts = socialBroadcasts;
    }
}
