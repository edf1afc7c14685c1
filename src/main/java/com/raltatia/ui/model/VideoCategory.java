/*
 * Mutable record for a video category, with a fixed id and name, a video count, a category count
 * and an optional image URL.
 */
package com.raltatia.ui.model;

/**
 * A video category or network.
 */
public class VideoCategory {

    private int mId;
    private String mName;
    private int mVideoCount;
    private int mCategoryCount;
    private String mImageUrl;

    /**
     * Only the id and name are set here; both counts start at 0 and the image at null until their
     * setters run.
     */
    public VideoCategory(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getVideoCount() {
        return mVideoCount;
    }

    public void setVideoCount(int videoCount) {
        mVideoCount = videoCount;
    }

    public int getCategoryCount() {
        return mCategoryCount;
    }

    public void setCategoryCount(int categoryCount) {
        mCategoryCount = categoryCount;
    }

    /**
     * Null when the category has no image.
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
}
