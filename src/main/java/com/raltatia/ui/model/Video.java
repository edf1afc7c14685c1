/*
 * Mutable video record whose id and name are fixed at construction, with an optional description,
 * images, owner, ad flag and channel id. Its package-private formatDuration also formats Dvr.Video
 * durations, so a change there affects both.
 */
package com.raltatia.ui.model;

import java.util.Locale;

public class Video {

    private int mId;
    private String mName;
    private String mDescription;
    /**
     * Seconds.
     */
    private long mDuration;
    private String mImageUrl;
    private String mBigImageUrl;
    private String mOwner;
    private boolean mAds;
    private int mChannelId;

    public Video(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Null when the video has none.
     */
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    /**
     * The duration as "m:ss", or "h:mm:ss" from one hour on; "0:00" when unset.
     */
    public String getDurationFormatted() {
        return formatDuration(mDuration);
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getBigImageUrl() {
        return mBigImageUrl;
    }

    public void setBigImageUrl(String bigImageUrl) {
        mBigImageUrl = bigImageUrl;
    }

    public String getOwner() {
        return mOwner;
    }

    public void setOwner(String owner) {
        mOwner = owner;
    }

    public void setAds(boolean ads) {
        mAds = ads;
    }

    public void setChannelId(int channelId) {
        mChannelId = channelId;
    }

    /**
     * Turns whole seconds into a clock string, showing hours only when there is at least one. For
     * example, 3725 gives "1:02:05", 125 gives "2:05" and 59 gives "0:59".
     */
    static String formatDuration(long seconds) {
        long hours = seconds / 3600;
        // Minutes within the current hour, so 3725 gives 2 rather than 62.
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
