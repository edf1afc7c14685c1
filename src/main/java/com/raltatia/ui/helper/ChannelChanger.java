package com.raltatia.ui.helper;

import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;

/**
 * Builds a channel number from digits pressed remotely, one at a time. Only digits that keep the
 * number the start of a loaded channel's number are taken.
 */
public class ChannelChanger {

    private final StringBuilder mDigits = new StringBuilder();

    /**
     * @throws IllegalArgumentException when the value is not a digit or no loaded channel's
     *                                  number starts with the digits typed so far plus this one
     */
    public void handle(int digit) {
        if (digit < 0 || digit > 9) {
            throw new IllegalArgumentException("Not a digit: " + digit);
        }
        String requested = mDigits.toString() + digit;
        boolean matches = false;
        for (Channel channel : ChannelProvider.getInstance().getChannels()) {
            if (String.valueOf(channel.getNumber()).startsWith(requested)) {
                matches = true;
                break;
            }
        }
        if (!matches) {
            throw new IllegalArgumentException("No channel number starts with " + requested);
        }
        mDigits.append(digit);
    }

    public String getRequestedChannelNumberFormatted() {
        return mDigits.toString();
    }

    /**
     * True when no loaded channel has a longer number starting with the digits typed so far, so
     * no further digit can be taken.
     */
    public boolean isComplete() {
        String requested = mDigits.toString();
        for (Channel channel : ChannelProvider.getInstance().getChannels()) {
            String number = String.valueOf(channel.getNumber());
            if (number.length() > requested.length() && number.startsWith(requested)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @throws IndexOutOfBoundsException when no loaded channel has the number typed so far
     */
    public int getRequestedChannelNumber() {
        if (mDigits.length() == 0) {
            throw new IndexOutOfBoundsException("No channel number requested");
        }
        int number = Integer.parseInt(mDigits.toString());
        ChannelProvider.getInstance().getByNumber(number);
        return number;
    }

    public void reset() {
        mDigits.setLength(0);
    }
}
