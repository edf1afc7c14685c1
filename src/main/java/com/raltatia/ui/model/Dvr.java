package com.raltatia.ui.model;

import java.io.Serializable;

/**
 * A recording of an event. Serializable, so it can travel as an intent extra.
 */
public class Dvr implements Serializable {

    private Event mEvent;
    private Dvr.Channel mChannel;
    private DvrStatus mStatus;
    private Dvr.Video mVideo;

    public Dvr(Event event, Dvr.Channel channel, DvrStatus status) {
        mEvent = event;
        mChannel = channel;
        mStatus = status;
    }

    public Event getEvent() {
        return mEvent;
    }

    public Dvr.Channel getChannel() {
        return mChannel;
    }

    public DvrStatus getStatus() {
        return mStatus;
    }

    public void setStatus(DvrStatus status) {
        mStatus = status;
    }

    /**
     * Null unless the recording is ready and its video data was read.
     */
    public Dvr.Video getVideo() {
        return mVideo;
    }

    public void setVideo(Dvr.Video video) {
        mVideo = video;
    }

    public static class Channel implements Serializable {

        private int mId;
        private String mName;
        private String mImageUrl;

        public Channel(int id, String name, String imageUrl) {
            mId = id;
            mName = name;
            mImageUrl = imageUrl;
        }

        public String getName() {
            return mName;
        }
    }

    public static class Video implements Serializable {

        private String mImageUrl;
        private String mBigImageUrl;
        private String mUrl;
        /**
         * Seconds.
         */
        private int mDuration;

        public Video(String imageUrl, String url) {
            mImageUrl = imageUrl;
            mUrl = url;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public String getBigImageUrl() {
            return mBigImageUrl;
        }

        public void setBigImageUrl(String bigImageUrl) {
            mBigImageUrl = bigImageUrl;
        }

        /**
         * The HLS stream of the recording.
         */
        public String getUrl() {
            return mUrl;
        }

        public void setDuration(int duration) {
            mDuration = duration;
        }

        /**
         * The duration as "m:ss", or "h:mm:ss" from one hour on; "0:00" when unset.
         */
        public String getDurationFormatted() {
            return com.raltatia.ui.model.Video.formatDuration(mDuration);
        }
    }
}
