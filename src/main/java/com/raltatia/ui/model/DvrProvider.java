package com.raltatia.ui.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process-wide set of recordings, keyed by event id.
 */
public class DvrProvider {

    private static DvrProvider mInstance;

    private final Map<Integer, Dvr> mRequests = new LinkedHashMap<>();

    public static synchronized DvrProvider getInstance() {
        if (mInstance == null) {
            mInstance = new DvrProvider();
        }

        return mInstance;
    }

    public void clear() {
        mRequests.clear();
    }

    /**
     * The live map, in the order recordings were added.
     */
    public Map<Integer, Dvr> getRequests() {
        return mRequests;
    }

    /**
     * Adds the recording, replacing any earlier one for the same event.
     */
    public void setRequest(Dvr dvr) {
        mRequests.put(dvr.getEvent().getId(), dvr);
    }
}
