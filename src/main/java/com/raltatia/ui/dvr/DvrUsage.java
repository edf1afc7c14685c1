package com.raltatia.ui.dvr;

import android.content.Context;

import com.raltatia.ui.R;
import com.raltatia.ui.model.Dvr;
import com.raltatia.ui.model.DvrProvider;
import com.raltatia.ui.model.DvrStatus;

/**
 * How much of the DVR is used: the recordings the DVR holds (all but the failed ones) against the
 * limit the server gives.
 */
public class DvrUsage {

    private static DvrUsage mInstance;

    private final Context mContext;
    private int mTotal;

    private DvrUsage(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DvrUsage getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DvrUsage(context);
        }
        return mInstance;
    }

    public void setTotal(int total) {
        mTotal = total;
    }

    private int getUsed() {
        int used = 0;
        for (Dvr dvr : DvrProvider.getInstance().getRequests().values()) {
            if (dvr.getStatus() != DvrStatus.FAILED) {
                used++;
            }
        }
        return used;
    }

    /**
     * The usage as the library shows it, e.g. "4 of 10 recordings used".
     */
    public String getText() {
        return mContext.getString(R.string.dvr_usage, getUsed(), mTotal);
    }
}
