/*
 * Serializable programme entry holding an id, name, start time and length, plus pay-per-view,
 * ticket, recording-state and purchase-link data. isCurrent compares the start and duration with
 * the system clock, so its answer changes as time passes.
 */
package com.raltatia.ui.model;

import java.io.Serializable;

public class Event implements Serializable {

    /**
     * DvrProvider keys recordings by this id, so two Events with the same id map to one stored
     * recording.
     */
    private int mId;
    private String mName;
    private String mDescription;
    /**
     * Epoch seconds.
     */
    private int mStart;
    /**
     * Seconds.
     */
    private int mDuration;
    private String mImageUrl;
    private boolean mPpv;
    private boolean mTicket;
    /**
     * Starts at NONE rather than null, so getDvrStatus returns null only after an explicit
     * setDvrStatus(null).
     */
    private EventDvrStatus mDvrStatus = EventDvrStatus.NONE;
    private String mPurchaseUrl;

    public Event(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Null until set.
     */
    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * In epoch seconds.
     */
    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        mStart = start;
    }

    /**
     * In seconds; the event ends at getStart() + getDuration().
     */
    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public boolean isPpv() {
        return mPpv;
    }

    public void setPpv(boolean ppv) {
        mPpv = ppv;
    }

    public boolean hasTicket() {
        return mTicket;
    }

    public void setTicket(boolean ticket) {
        mTicket = ticket;
    }

    public EventDvrStatus getDvrStatus() {
        return mDvrStatus;
    }

    public void setDvrStatus(EventDvrStatus dvrStatus) {
        mDvrStatus = dvrStatus;
    }

    /**
     * Radio events only; null when there is none.
     */
    public String getPurchaseUrl() {
        return mPurchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        mPurchaseUrl = purchaseUrl;
    }

    /**
     * True while now lies in [start, start + duration), so an event without duration is never
     * current.
     */
    public boolean isCurrent() {
        // Milliseconds to whole seconds, to match mStart.
        long now = System.currentTimeMillis() / 1000L;
        // The long cast keeps start plus duration from overflowing int. For start 1000 and
        // duration 60, the event is current for now from 1000 through 1059; at 1060 it is no
        // longer current.
        return mStart <= now && now < (long) mStart + mDuration;
    }
}
