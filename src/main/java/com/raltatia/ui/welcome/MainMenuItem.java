package com.raltatia.ui.welcome;

import android.view.View;

/**
 * An item of the welcome screen's main menu: a title, a drawable name for its icon, and the
 * screen it opens (a target name and an optional target id).
 */
public class MainMenuItem {

    private final String mTitle;
    private String mIcon;
    private String mTarget;
    private int mTargetId;
    private View.OnClickListener mOnClickListener;

    public MainMenuItem(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getTarget() {
        return mTarget;
    }

    public void setTarget(String target) {
        mTarget = target;
    }

    public int getTargetId() {
        return mTargetId;
    }

    public void setTargetId(int targetId) {
        mTargetId = targetId;
    }

    public View.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }
}
