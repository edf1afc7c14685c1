/*
 * Mutable card data for a recommendation: a cover image, large HTML text, small text, an icon URL,
 * and an action made of a target and an id. The default constructor leaves every field null or 0
 * until its setter runs.
 */
package com.raltatia.ui.model;

public class Recommendation {

    private String mCoverImage;
    private String mTextLarge;
    private String mTextSmall;
    private String mTextIcon;
    private String mActionTarget;
    /**
     * Stays 0 until setActionId runs, so an unset card cannot be told apart from one whose id is
     * 0.
     */
    private int mActionId;

    /**
     * The image URL.
     */
    public String getCoverImage() {
        return mCoverImage;
    }

    public void setCoverImage(String coverImage) {
        mCoverImage = coverImage;
    }

    /**
     * HTML.
     */
    public String getTextLarge() {
        return mTextLarge;
    }

    public void setTextLarge(String textLarge) {
        mTextLarge = textLarge;
    }

    public String getTextSmall() {
        return mTextSmall;
    }

    public void setTextSmall(String textSmall) {
        mTextSmall = textSmall;
    }

    /**
     * The icon URL, possibly empty.
     */
    public String getTextIcon() {
        return mTextIcon;
    }

    public void setTextIcon(String textIcon) {
        mTextIcon = textIcon;
    }

    public String getActionTarget() {
        return mActionTarget;
    }

    public void setActionTarget(String actionTarget) {
        mActionTarget = actionTarget;
    }

    /**
     * The id of the channel, category or video the action opens.
     */
    public int getActionId() {
        return mActionId;
    }

    public void setActionId(int actionId) {
        mActionId = actionId;
    }
}
