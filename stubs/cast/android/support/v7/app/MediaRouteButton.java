// Stand-in for mediarouter-v7's MediaRouteButton, written for this app: a plain View that the
// layouts inflate. VideoCastManager.addMediaRouterButton gives it its click action and marks it
// activated while the cast device is connected. In place of the real button's icon it draws its
// content description as its word, on a solid box of the connected colour while activated.
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MediaRouteButton extends View {

    private static final int CONNECTED_COLOR = Color.rgb(0xBF, 0x36, 0x0C);

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isActivated()) {
            // Inset, so that the background's focus colour still frames the box.
            float inset = getWidth() / 12f;
            mPaint.setColor(CONNECTED_COLOR);
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mPaint);
        }
        CharSequence word = getContentDescription();
        if (word != null) {
            mPaint.setColor(Color.WHITE);
            float baseline = (getHeight() - mPaint.descent() - mPaint.ascent()) / 2f;
            canvas.drawText(word.toString(), getWidth() / 2f, baseline, mPaint);
        }
    }
}
