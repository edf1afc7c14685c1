/*
 * Mutable record of one TV or radio channel: its id and dialled number, name, stream and image
 * URLs, feature flags, membership and free-preview rules, and its current event. Only the number
 * and name are set at construction; everything else is filled in through setters afterwards. The
 * copy constructor lets callers change a duplicate without touching the original.
 */
package com.raltatia.ui.model;

public class Channel {

    /**
     * Lookup key compared by ChannelProvider.getById; it is distinct from the dialled number and
     * stays 0 until setId runs.
     */
    private int mId;
    /**
     * Fixed at construction and compared by ChannelProvider.getByNumber.
     */
    private int mNumber;
    private String mName;
    private String mUrl;
    private String mImageUrl;
    private String mGenre;
    /**
     * Only one event is held at a time; setCurrentEvent replaces it rather than adding to a list.
     */
    private Event mCurrentEvent;

    /**
     * Every flag starts false and changes only through its setter.
     */
    private boolean mIsRadio;
    private boolean mIsTvEverywhere;
    private String mTveUrl;
    private String mTveProgramId;
    private boolean mIsSling;
    private boolean mIsHd;
    private boolean mIsAdult;
    private boolean mIsCatchUpTv;
    private boolean mIsPremium;
    private boolean mOmniverse;
    private boolean mDvr;

    /**
     * These also stay false or null until set, and the stretching value is stored as given, with
     * no check.
     */
    private boolean mLive;
    private String mStretching;
    private boolean mPeer5;

    /**
     * The flag, its timeout in seconds and its two texts are set one by one, so nothing here keeps
     * them consistent with each other.
     */
    private boolean mRequiredMembership;
    private int mRequiredMembershipTimeout;
    private String mRequiredMembershipTitle;
    private String mRequiredMembershipInfo;

    /**
     * False and 0 until set; the timeout is in seconds, like the membership one.
     */
    private boolean mFreePreview;
    private int mFreePreviewTimeout;

    /**
     * The number is the one the viewer dials; the id is set separately.
     */
    public Channel(int number, String name) {
        // Every other field keeps its Java default: id 0, flags false, strings and event null.
        mNumber = number;
        mName = name;
    }

    /**
     * Copies every field, so setters on the copy leave the original unchanged. The current event
     * is shared.
     */
    public Channel(Channel other) {
        // Strings are immutable, so sharing their references acts as a copy; the Event is the one
        // mutable object the two channels share.
        mId = other.mId;
        mNumber = other.mNumber;
        mName = other.mName;
        mUrl = other.mUrl;
        mImageUrl = other.mImageUrl;
        mGenre = other.mGenre;
        // Same Event object, so calling setName or setDuration on it changes what both channels
        // report.
        mCurrentEvent = other.mCurrentEvent;
        mIsRadio = other.mIsRadio;
        mIsTvEverywhere = other.mIsTvEverywhere;
        mTveUrl = other.mTveUrl;
        mTveProgramId = other.mTveProgramId;
        mIsSling = other.mIsSling;
        mIsHd = other.mIsHd;
        mIsAdult = other.mIsAdult;
        mIsCatchUpTv = other.mIsCatchUpTv;
        mIsPremium = other.mIsPremium;
        mOmniverse = other.mOmniverse;
        mDvr = other.mDvr;
        mLive = other.mLive;
        mStretching = other.mStretching;
        mPeer5 = other.mPeer5;
        mRequiredMembership = other.mRequiredMembership;
        mRequiredMembershipTimeout = other.mRequiredMembershipTimeout;
        mRequiredMembershipTitle = other.mRequiredMembershipTitle;
        mRequiredMembershipInfo = other.mRequiredMembershipInfo;
        mFreePreview = other.mFreePreview;
        mFreePreviewTimeout = other.mFreePreviewTimeout;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * Unlike the id, the number has no setter, so it never changes after construction.
     */
    public int getNumber() {
        return mNumber;
    }

    /**
     * Plain decimal with no padding or grouping: 5 gives "5" and 1234 gives "1234".
     */
    public String getFormattedNumber() {
        return String.valueOf(mNumber);
    }

    public String getName() {
        return mName;
    }

    /**
     * Null until the stream URL has been loaded.
     */
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    /**
     * Set for radio channels only.
     */
    public String getGenre() {
        return mGenre;
    }

    public void setGenre(String genre) {
        mGenre = genre;
    }

    /**
     * Null until an event has been loaded for this channel.
     */
    public Event getCurrentEvent() {
        return mCurrentEvent;
    }

    public void setCurrentEvent(Event currentEvent) {
        // Replaces the reference; passing null returns the channel to having no current event.
        mCurrentEvent = currentEvent;
    }

    public boolean isRadio() {
        return mIsRadio;
    }

    public void setIsRadio(boolean isRadio) {
        mIsRadio = isRadio;
    }

    public boolean isTvEverywhere() {
        return mIsTvEverywhere;
    }

    public void setIsTvEverywhere(boolean isTvEverywhere) {
        mIsTvEverywhere = isTvEverywhere;
    }

    public String getTveUrl() {
        return mTveUrl;
    }

    public void setTveUrl(String tveUrl) {
        mTveUrl = tveUrl;
    }

    public String getTveProgramId() {
        return mTveProgramId;
    }

    public void setTveProgramId(String tveProgramId) {
        mTveProgramId = tveProgramId;
    }

    public boolean isSling() {
        return mIsSling;
    }

    public void setIsSling(boolean isSling) {
        mIsSling = isSling;
    }

    public void setIsHd(boolean isHd) {
        mIsHd = isHd;
    }

    public void setIsAdult(boolean isAdult) {
        mIsAdult = isAdult;
    }

    public void setIsCatchUpTv(boolean isCatchUpTv) {
        mIsCatchUpTv = isCatchUpTv;
    }

    public void setIsPremium(boolean isPremium) {
        mIsPremium = isPremium;
    }

    public boolean isOmniverse() {
        return mOmniverse;
    }

    public void setOmniverse(boolean omniverse) {
        mOmniverse = omniverse;
    }

    public void setDvr(boolean dvr) {
        mDvr = dvr;
    }

    public boolean isLive() {
        return mLive;
    }

    public void setLive(boolean live) {
        mLive = live;
    }

    public void setStretching(String stretching) {
        mStretching = stretching;
    }

    public void setPeer5(boolean peer5) {
        mPeer5 = peer5;
    }

    public boolean isRequiredMembership() {
        return mRequiredMembership;
    }

    public void setRequiredMembership(boolean requiredMembership) {
        mRequiredMembership = requiredMembership;
    }

    /**
     * In seconds.
     */
    public int getRequiredMembershipTimeout() {
        return mRequiredMembershipTimeout;
    }

    public void setRequiredMembershipTimeout(int requiredMembershipTimeout) {
        mRequiredMembershipTimeout = requiredMembershipTimeout;
    }

    public String getRequiredMembershipTitle() {
        return mRequiredMembershipTitle;
    }

    public void setRequiredMembershipTitle(String requiredMembershipTitle) {
        mRequiredMembershipTitle = requiredMembershipTitle;
    }

    public String getRequiredMembershipInfo() {
        return mRequiredMembershipInfo;
    }

    public void setRequiredMembershipInfo(String requiredMembershipInfo) {
        mRequiredMembershipInfo = requiredMembershipInfo;
    }

    public boolean isFreePreview() {
        return mFreePreview;
    }

    public void setFreePreview(boolean freePreview) {
        mFreePreview = freePreview;
    }

    /**
     * In seconds.
     */
    public int getFreePreviewTimeout() {
        return mFreePreviewTimeout;
    }

    public void setFreePreviewTimeout(int freePreviewTimeout) {
        mFreePreviewTimeout = freePreviewTimeout;
    }
}
