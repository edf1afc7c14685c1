package com.raltatia.ui.model;

import android.graphics.drawable.Drawable;

/**
 * An installed app as the apps grid shows it.
 */
public class App {

    private CharSequence mLabel;
    private Drawable mIcon;

    public App(CharSequence label, Drawable icon) {
        mLabel = label;
        mIcon = icon;
    }

    public CharSequence getLabel() {
        return mLabel;
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
