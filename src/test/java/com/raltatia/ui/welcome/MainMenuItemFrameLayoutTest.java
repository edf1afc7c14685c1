/*
 * Checks how MainMenuItemFrameLayout measures itself: its width depends on its widthRatio and
 * padding attributes and on whether it is selected, and it keeps an exact height.
 */
package com.raltatia.ui.welcome;

import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import com.raltatia.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainMenuItemFrameLayoutTest {

    /**
     * Sets the selection and then measures the item with exact specs of 1000 by 200 pixels. The
     * height must come back as exactly 200 in either state, and the width is returned for the
     * caller to assert.
     */
    private static int measure(MainMenuItemFrameLayout item, boolean selected) {
        item.setSelected(selected);
        item.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
        assertEquals(200, item.getMeasuredHeight());
        return item.getMeasuredWidth();
    }

    @Test
    public void widthFollowsRatioPaddingAndSelection() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.widthRatio, "3")
                .addAttribute(R.attr.padding, "10px")
                .build();
        MainMenuItemFrameLayout item = new MainMenuItemFrameLayout(RuntimeEnvironment.getApplication(), attrs);

        // With ratio 3 and 10px padding the width is 268 unselected and 407 selected. The plain
        // item below, with the same ratio and no padding, gives 276 and 419.
        assertEquals(268, measure(item, false));
        assertEquals(407, measure(item, true));

        // Without attributes: ratio three and no padding.
        MainMenuItemFrameLayout plain = new MainMenuItemFrameLayout(RuntimeEnvironment.getApplication());
        assertEquals(276, measure(plain, false));
        assertEquals(419, measure(plain, true));
    }
}
