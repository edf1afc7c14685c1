/*
 * Frame layout whose measured width is derived from the parent's width so that widthRatio items
 * fit in a row, with extra room for one enlarged item. The ratio and a padding come from XML
 * attributes, defaulting to 3 and 0. When the view is selected it measures at about 1.5164 times
 * the normal width.
 */
package com.raltatia.ui.welcome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.raltatia.ui.R;

public class MainMenuItemFrameLayout extends FrameLayout {

    private int widthRatio = DEFAULT_WIDTH_RATIO;
    private float padding = 0f;
    private static final int DEFAULT_WIDTH_RATIO = 3;

    public MainMenuItemFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MainMenuItemFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MainMenuItemFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public int getWidthRatio() {
        return widthRatio;
    }

    public void setWidthRatio(int widthRatio) {
        this.widthRatio = widthRatio;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MainMenuItemFrameLayout, 0, 0);
        try {
            // The TypedArray is recycled in finally even if reading fails.
            widthRatio = a.getInt(R.styleable.MainMenuItemFrameLayout_widthRatio, DEFAULT_WIDTH_RATIO);
            padding = a.getDimension(R.styleable.MainMenuItemFrameLayout_padding, 0f);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidthSize;
        int currentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Example with width 1000, ratio 3, padding 10: 1000 - 20 - 10 = 970, then 970 / 3 = 323.
        currentWidthSize -= ((widthRatio - 2) * 2) * (int)padding;
        currentWidthSize -= (int)padding;
        // The division is integer division before floor, so widthRatio 0 throws
        // ArithmeticException.
        newWidthSize = (int)Math.floor(currentWidthSize / widthRatio);
        // Width of the selected (enlarged) item
        int largeWidthSize = (int)Math.ceil(newWidthSize * 1.5163934f);
        // Continuing the example: large = ceil(489.8) = 490, diff = 167 / 3 = 55, normal = 268,
        // large again = 407; the enlarged item's extra width is spread across the widthRatio
        // slots.
        int diffWidthSize = (int)Math.ceil((largeWidthSize - newWidthSize) / widthRatio);
        newWidthSize -= diffWidthSize;
        largeWidthSize = (int)Math.ceil(newWidthSize * 1.5163934f);
        newWidthSize = isSelected() ? largeWidthSize : newWidthSize;
        // Width is forced EXACTLY while the height spec passes through unchanged; a new
        // setWidthRatio value only applies on the next measure.
        int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidthSize, MeasureSpec.EXACTLY);
        super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
    }

}
