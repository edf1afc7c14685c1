/*
 * Checks ChannelChanger, which builds a channel number one digit at a time against the channels in
 * the shared ChannelProvider. A digit that no channel number continues with is refused with
 * IllegalArgumentException, and what was typed stays as it was. The number is complete once no
 * longer channel number can follow it. Asking for the number when the digits typed match no
 * channel throws IndexOutOfBoundsException.
 */
package com.raltatia.ui.helper;

import com.raltatia.ui.model.Channel;
import com.raltatia.ui.model.ChannelProvider;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ChannelChangerTest {

    private final ChannelChanger mChanger = new ChannelChanger();

    @Before
    public void setUp() {
        // The provider is a singleton shared by all tests, so each test clears it and refills it
        // with channels 1, 5, 12, 15, 120 and 30.
        ChannelProvider provider = ChannelProvider.getInstance();
        provider.clear();
        for (int number : new int[]{1, 5, 12, 15, 120, 30}) {
            provider.add(new Channel(number, "Channel " + number));
        }
    }

    @Test
    public void buildsNumberDigitByDigitUntilNoLongerNumberFits() {
        mChanger.handle(1);
        assertEquals("1", mChanger.getRequestedChannelNumberFormatted());
        // 12, 15 and 120 may follow: the caller waits for the next digit, and on timeout asks
        // for what was typed, which is a channel too.
        assertFalse(mChanger.isComplete());
        assertEquals(1, mChanger.getRequestedChannelNumber());

        // After "12" the number is still incomplete, because 120 can follow; "120" has no longer
        // channel after it, so it completes.
        mChanger.handle(2);
        assertFalse(mChanger.isComplete());
        mChanger.handle(0);
        assertEquals("120", mChanger.getRequestedChannelNumberFormatted());
        assertTrue(mChanger.isComplete());
        assertEquals(120, mChanger.getRequestedChannelNumber());

        // After the reset the next digit starts a new number.
        mChanger.reset();
        mChanger.handle(5);
        // "5" is complete at once, because no other channel number starts with 5.
        assertTrue(mChanger.isComplete());
        assertEquals(5, mChanger.getRequestedChannelNumber());
    }

    @Test
    public void rejectsDigitsNoChannelNumberContinuesWithAndUnknownNumbers() {
        // No channel starts with 9, so 9 is refused. 10 is not a single digit and is refused the
        // same way.
        assertRejected(9);
        assertRejected(10);
        mChanger.handle(1);
        // After "1", a 7 is refused because no channel starts with 17.
        assertRejected(7);
        assertEquals("1", mChanger.getRequestedChannelNumberFormatted());

        // "3" only starts channel 30: on timeout no channel matches.
        mChanger.reset();
        mChanger.handle(3);
        assertFalse(mChanger.isComplete());
        try {
            mChanger.getRequestedChannelNumber();
            fail("3 is no channel");
        } catch (IndexOutOfBoundsException expected) {
        }
        mChanger.reset();
        try {
            mChanger.getRequestedChannelNumber();
            fail("nothing typed");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    /**
     * Besides expecting the exception, this helper checks that a refused digit leaves the
     * formatted number exactly as it was before.
     */
    private void assertRejected(int digit) {
        String before = mChanger.getRequestedChannelNumberFormatted();
        try {
            mChanger.handle(digit);
            fail(digit + " accepted after \"" + before + "\"");
        } catch (IllegalArgumentException expected) {
            assertEquals(before, mChanger.getRequestedChannelNumberFormatted());
        }
    }
}
