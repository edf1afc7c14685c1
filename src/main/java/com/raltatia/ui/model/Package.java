package com.raltatia.ui.model;

/**
 * A subscription package: a group of channels or a single premium channel.
 */
public class Package {

    public enum Type {
        GROUP,
        CHANNEL
    }

    public enum Period {
        DAY,
        MONTH
    }

    private String mName;
    private String mThumb;
    private Type mType;
    private boolean mRecurring;
    private int mPrice;
    private int mLength;
    private Period mPeriod;

    /**
     * @param price  in whole dollars, 0 when free
     * @param length the number of periods one payment covers
     */
    public Package(String name, String thumb, Type type, boolean recurring, int price, int length,
                   Period period) {
        mName = name;
        mThumb = thumb;
        mType = type;
        mRecurring = recurring;
        mPrice = price;
        mLength = length;
        mPeriod = period;
    }

    public String getName() {
        return mName;
    }

    /**
     * The image URL.
     */
    public String getThumb() {
        return mThumb;
    }

    public Type getType() {
        return mType;
    }

    public boolean isRecurring() {
        return mRecurring;
    }

    /**
     * In whole dollars, 0 when free.
     */
    public int getPrice() {
        return mPrice;
    }

    public int getLength() {
        return mLength;
    }

    public Period getPeriod() {
        return mPeriod;
    }
}
