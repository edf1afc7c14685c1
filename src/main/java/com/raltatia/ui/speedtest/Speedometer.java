/*
 * Draws a speed-test gauge: a track arc, a progress arc over it swept in proportion to a clamped
 * percent, the speed in megabits per second at the arc's centre and the ISP below it. setIsp,
 * update and stop only store values and call invalidate. onDraw measures everything from the
 * view's current width and height, so the gauge scales with whatever size the layout gives it.
 */
package com.raltatia.ui.speedtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.raltatia.ui.R;

/**
 * The speed test's gauge: an arc filled to the download's progress, the speed measured so far in
 * its middle and the ISP in the gap below.
 */
public class Speedometer extends View {

    /**
     * Canvas angles run clockwise from the 3 o'clock direction, so starting at 135 degrees and
     * sweeping 270 leaves a 90-degree gap centred at the bottom, which is where the ISP text goes.
     */
    private static final float START_ANGLE = 135;
    private static final float SWEEP_ANGLE = 270;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArc = new RectF();

    private String mIsp;
    private int mPercent;
    private long mBitsPerSecond;

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(ContextCompat.getColor(context, R.color.speedometer_track));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.speedometer_progress));
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.speedometer_text));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setIsp(String isp) {
        mIsp = isp;
        invalidate();
    }

    /**
     * A download larger than expected goes past 100 percent: the arc stays full.
     */
    public void update(int percent, long bitsPerSecond) {
        // Clamped into 0..100, so 130 becomes 100 and -5 becomes 0, and the progress sweep never
        // passes SWEEP_ANGLE.
        mPercent = Math.max(0, Math.min(100, percent));
        mBitsPerSecond = bitsPerSecond;
        invalidate();
    }

    /**
     * A cancelled test: the gauge goes back to zero.
     */
    public void stop() {
        update(0, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side makes the arc's box square, and the stroke is a twelfth of it: a
        // 300x240 view gives size 240 and stroke 20, so left is 30 + 20 = 50 and the box is
        // 50..250 by 20..220.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        mTrackPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2 + stroke;
        mArc.set(left, stroke, left + size - 2 * stroke, size - stroke);
        canvas.drawArc(mArc, START_ANGLE, SWEEP_ANGLE, false, mTrackPaint);
        // The float angle is multiplied first, so 40 percent sweeps 108 degrees and 0 percent
        // draws nothing over the track.
        canvas.drawArc(mArc, START_ANGLE, SWEEP_ANGLE * mPercent / 100, false, mProgressPaint);

        mTextPaint.setTextSize(size / 8);
        // Dividing bits per second by 1e6 gives megabits per second as a double for the format
        // string, and the text baseline sits on the arc's centre.
        canvas.drawText(getContext().getString(R.string.speedometer_speed, mBitsPerSecond / 1e6), mArc.centerX(), mArc.centerY(), mTextPaint);
        if (mIsp != null) {
            mTextPaint.setTextSize(size / 14);
            // The baseline is the box's bottom edge, which falls in the arc's open gap.
            canvas.drawText(mIsp, mArc.centerX(), mArc.bottom, mTextPaint);
        }
    }
}
