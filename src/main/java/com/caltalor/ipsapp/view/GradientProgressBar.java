/*
 * Draws a square speed gauge: a dark grey 300-degree arc track starting at 120 degrees, a coloured
 * arc over it whose sweep follows the speed, the whole number of km/h in large text at the centre,
 * and the unit beneath it. setSpeed clamps the value and invalidates the view. onDraw picks one
 * colour for both arc and number: COLOR_NORMAL below 15, COLOR_HIGH_SPEED from 15 to below 20, and
 * COLOR_WARN from 20 up.
 */
package com.caltalor.ipsapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Square speed gauge: an arc whose sweep follows the speed (clamped to 0..50 as MoveStateDisplay
 * clamps it) and the number in km/h, coloured by MoveStateDisplay's speed bands.
 */
public class GradientProgressBar extends View {

    private Paint backCirclePaint;
    private Paint gradientCirclePaint;
    private Paint textPaint;
    private Paint textUnitPaint;

    /**
     * Stroke width in pixels. The arc's rectangle is inset by half of it on each side, so the
     * whole stroke stays inside the view.
     */
    private float circleBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            15, getResources().getDisplayMetrics());
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            40, getResources().getDisplayMetrics());
    private float textUnitSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            12, getResources().getDisplayMetrics());

    int COLOR_NORMAL = 0xff1add00;
    int COLOR_HIGH_SPEED = 0xffffe400;
    int COLOR_WARN = 0xffff3838;

    float mSpeed = 0;

    public GradientProgressBar(Context context) {
        super(context);
        init();
    }

    public GradientProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GradientProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backCirclePaint = new Paint();
        backCirclePaint.setStyle(Paint.Style.STROKE);
        backCirclePaint.setAntiAlias(true);
        backCirclePaint.setColor(Color.DKGRAY);
        backCirclePaint.setStrokeWidth(circleBorderWidth);

        // Copies the track's stroke style, width and antialiasing; only the colour is changed, on
        // each draw.
        gradientCirclePaint = new Paint(backCirclePaint);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        textUnitPaint = new Paint();
        textUnitPaint.setAntiAlias(true);
        textUnitPaint.setColor(Color.LTGRAY);
        textUnitPaint.setTextSize(textUnitSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the smaller offered size for both sides, so the view is square and drawArc traces a
        // circle; offers of 300 by 500 measure as 300 by 300. The spec modes are not looked at.
        setMeasuredDimension(Math.min(measureWidth, measureHeight),
                Math.min(measureWidth, measureHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At 12.5 km/h this gives COLOR_NORMAL, at exactly 15 COLOR_HIGH_SPEED, and at exactly 20
        // COLOR_WARN.
        int color = mSpeed < 15 ? COLOR_NORMAL : (mSpeed < 20 ? COLOR_HIGH_SPEED : COLOR_WARN);
        gradientCirclePaint.setColor(color);
        textPaint.setColor(color);

        // The arc starts at 120 degrees and sweeps 6 degrees per km/h, 300 degrees at 50.
        RectF rect = new RectF(circleBorderWidth / 2, circleBorderWidth / 2,
                getMeasuredWidth() - circleBorderWidth / 2, getMeasuredHeight() - circleBorderWidth / 2);
        canvas.drawArc(rect, 120, 300, false, backCirclePaint);
        // The sweep is at least 1 degree so a sliver shows at standstill; 12.5 km/h sweeps 75
        // degrees.
        canvas.drawArc(rect, 120, Math.max(mSpeed * 6, 1), false, gradientCirclePaint);

        // The half width also serves as the vertical centre, which holds only because onMeasure
        // keeps the view square.
        int x_mid = getMeasuredWidth() / 2;
        // The cast drops the fraction, so 12.5 shows as 12.
        String text = String.valueOf((int) mSpeed);
        canvas.drawText(text, x_mid - textPaint.measureText(text) / 2, x_mid + textSize / 3, textPaint);
        // The unit's baseline sits one full text size below the centre, under the number.
        canvas.drawText("km/h", x_mid - textUnitPaint.measureText("km/h") / 2, x_mid + textSize, textUnitPaint);
    }

    public void setSpeed(float speed) {
        // Zero and negative speeds map to 0, and anything above 50 maps to 50.
        if (speed <= 0) {
            speed = 0;
        } else if (speed > 50) {
            speed = 50;
        }
        mSpeed = speed;

        this.invalidate();
    }
}
