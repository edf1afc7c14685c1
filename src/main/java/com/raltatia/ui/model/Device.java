package com.raltatia.ui.model;

/**
 * A device linked to the account.
 */
public class Device {

    public enum Type {
        ANDROID,
        ANDROID_STB,
        HISENSE,
        HTML5,
        IOS,
        OTHER
    }

    private String mId;
    private String mName;
    private Type mType;
    private boolean mPrimary;
    private int mUpdated;

    /**
     * @param updated the last use in epoch seconds, or 0 or less when never used
     */
    public Device(String id, String name, Type type, boolean primary, int updated) {
        mId = id;
        mName = name;
        mType = type;
        mPrimary = primary;
        mUpdated = updated;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Type getType() {
        return mType;
    }

    public boolean isPrimary() {
        return mPrimary;
    }

    /**
     * In epoch seconds; 0 or less means never used.
     */
    public int getUpdated() {
        return mUpdated;
    }
}
