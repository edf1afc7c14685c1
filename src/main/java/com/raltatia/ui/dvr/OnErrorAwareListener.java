package com.raltatia.ui.dvr;

/**
 * A screen that shows an error in place of its content.
 */
public interface OnErrorAwareListener {
    void showErrorFragment(String title, CharSequence message);
}
