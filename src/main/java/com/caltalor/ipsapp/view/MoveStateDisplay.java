/*
 * Draws a square line chart of speed history with axes and unit labels, and recolours the plot as
 * the latest kept speed crosses 15 and 20. Callers feed samples through updateChart, which keeps
 * one call in ten, clamps the value to 0–50 and appends it to the fixed-size ycache buffer. It
 * also updates the running maximum and average, then requests a redraw; onDraw renders the whole
 * buffer from left to right. The decimation counter and the write position are static, so every
 * instance shares them.
 */
package com.caltalor.ipsapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.DecimalFormat;

public class MoveStateDisplay extends View {

    private Paint gradientCirclePaint;
    private Paint backCirclePaint;
    private Paint linePaint;
    private Paint textPaint;
    private Paint textPanelPaint;
    private Paint dispalyPaint;
    /**
     * Converted from 30 dp to pixels; onDraw uses it as the margin and spacing unit for the axes,
     * labels and plot area.
     */
    private float circleBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            30, getResources().getDisplayMetrics());
    private float circlePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            0, getResources().getDisplayMetrics());
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            50, getResources().getDisplayMetrics());
    private float textPanelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            10, getResources().getDisplayMetrics());

    int COLOR_NORMAL = 0xff1add00;
    int COLOR_HIGH_SPEED = 0xffffe400;
    int COLOR_WARN = 0xffff3838;

    float mSpeed = 0;
    /**
     * Static, so the count of calls since the last kept sample is shared by every instance of the
     * view.
     */
    static int milSecond100 = 0;
    /**
     * Static write index into ycache; it is incremented before each store, so the first kept
     * sample lands in slot 1 and slot 0 stays 0 until the buffer starts scrolling.
     */
    static int secondTimePlus = 0;
    int constNum = 1200;                      // number of points in the chart history
    /**
     * Speed mapped to the top of the plot area; a sample of 10 is drawn halfway up.
     */
    float maxSpeedSet = 20;
    float [] ycache = new float[constNum];

    /**
     * Highest and running mean of the kept samples; nothing here resets them, so they cover every
     * sample since construction.
     */
    public float thisTimeMaxSpeed = 0;
    public float thisTimeAverageSpeed = 0;
    float averageSum = 0;
    int averageCount = 0;

    DecimalFormat df;

    public MoveStateDisplay(Context context) {
        super(context);
        init();
    }

    public MoveStateDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MoveStateDisplay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backCirclePaint = new Paint();
        backCirclePaint.setStyle(Paint.Style.STROKE);
        backCirclePaint.setAntiAlias(true);
        backCirclePaint.setColor(Color.LTGRAY);
        backCirclePaint.setStrokeWidth(circleBorderWidth);

        gradientCirclePaint = new Paint();
        gradientCirclePaint.setStyle(Paint.Style.STROKE);
        gradientCirclePaint.setAntiAlias(true);
        gradientCirclePaint.setColor(Color.LTGRAY);
        gradientCirclePaint.setStrokeWidth(circleBorderWidth);

        linePaint = new Paint();
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStrokeWidth(5);

        dispalyPaint = new Paint();
        dispalyPaint.setColor(COLOR_NORMAL);
        dispalyPaint.setStrokeWidth(7);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        textPanelPaint = new Paint();
        textPanelPaint.setColor(Color.LTGRAY);
        textPanelPaint.setTextSize(textPanelSize);

        // Starts the chart as a flat line along the baseline.
        for (int i=0; i<constNum; i++)
        {
            ycache[i] = 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the smaller of the two offered sizes for both sides so the view is square, whatever
        // the spec modes are.
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(Math.min(measureWidth, measureHeight),
                Math.min(measureWidth, measureHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Colour band from the latest kept speed: below 15 normal, 15 up to 20 high, 20 and above
        // warning.
        if(mSpeed < 15)
        {
            gradientCirclePaint.setColor(COLOR_NORMAL);
            textPaint.setColor(COLOR_NORMAL);
            dispalyPaint.setColor(COLOR_NORMAL);
        }
        else if((mSpeed >= 15) && (mSpeed < 20 ))
        {
            gradientCirclePaint.setColor(COLOR_HIGH_SPEED);
            textPaint.setColor(COLOR_HIGH_SPEED);
            dispalyPaint.setColor(COLOR_HIGH_SPEED);
        }
        else
        {
            gradientCirclePaint.setColor(COLOR_WARN);
            textPaint.setColor(COLOR_WARN);
            dispalyPaint.setColor(COLOR_WARN);
        }

       // show line
        canvas.drawLine(circleBorderWidth, (getHeight()-circleBorderWidth),
                (getWidth()-circleBorderWidth*2), (getHeight()-circleBorderWidth), linePaint);
        // The unit label sits just past the right end of the x-axis, one fifth of a border width
        // above it.
        float X_0 = getWidth() - circleBorderWidth*2;
        float Y_0 = getHeight() - circleBorderWidth- circleBorderWidth/5;
        canvas.drawText("min", X_0, Y_0, textPanelPaint);

        canvas.drawLine(circleBorderWidth, (getHeight()-circleBorderWidth),
                (circleBorderWidth), (circleBorderWidth/2), linePaint);
        X_0 = circleBorderWidth*1.2f;
        Y_0 = circleBorderWidth*0.833f;
        canvas.drawText("km/h", X_0, Y_0, textPanelPaint);

        // axis labels
        for(int i=0; i<21; i+=5)
        {
            // Labels 0, 5, 10, 15, 20 are placed at i/21 of the usable width, e.g. 10 lands at
            // border/2 + (width − 2·border)·10/21.
            X_0 = circleBorderWidth/2 + (getWidth()-circleBorderWidth*2)/21*i;
            Y_0 = getHeight() - circleBorderWidth/2;
            canvas.drawText(""+i, X_0, Y_0, textPanelPaint);
        }
        for(int j=5; j<21; j+=5)
        {
            X_0 = circleBorderWidth/3;
            // Labels 5 to 20 rise from the bottom in steps of (height − border)/21 per unit.
            Y_0 = getHeight() - circleBorderWidth/2 - (getHeight()-circleBorderWidth)/21*j;
            canvas.drawText(""+j, X_0, Y_0, textPanelPaint);
        }

        // speed history
        for(int i = 0; i < constNum-1; i++){
            // Each of the 1199 segments joins samples i and i+1. x spreads the 1200 slots over the
            // width minus 2.5 border widths. y rises from the baseline by the sample's share of
            // maxSpeedSet, so with height 1000 px and border 100 px a speed of 10 sits at 1000 −
            // 100 − 825·10/20 = 487.5.
            float startX = circleBorderWidth + (getWidth()- circleBorderWidth *2.5f)/constNum*i;
            float stopX = circleBorderWidth + (getWidth()- circleBorderWidth *2.5f)/constNum*(i+1);
            float startY = getHeight() - circleBorderWidth -
                    (getHeight()-circleBorderWidth*1.75f)/maxSpeedSet*ycache[i];
            float stopY = getHeight() - circleBorderWidth -
                    (getHeight()-circleBorderWidth*1.75f)/maxSpeedSet*ycache[i+1];
            canvas.drawLine(startX, startY, stopX, stopY, dispalyPaint);
        }
    }

    public void updateChart(float speed){

        milSecond100++;

        // Only every tenth call records a sample; the other nine just advance the counter.
        if(milSecond100 == 10) {
            milSecond100 = 0;

            secondTimePlus++;

            // Clamp to 0..50 before storing.
            if (speed <= 0) {
                speed = 0;
            } else if (speed > 50) {
                speed = 50;
            }
            mSpeed = speed;

            // While there is room, the sample is written in place. Once the index reaches 1200 it
            // is pinned at 1199 and the buffer shifts left one slot, dropping the oldest sample,
            // so the newest sits in the last slot.
            if(secondTimePlus < constNum) {
                ycache[secondTimePlus] = mSpeed;
            }
            else {
                secondTimePlus = constNum-1;
                for (int y=0; y<(constNum-1); y++)
                {
                    ycache[y] = ycache[y+1];
                }
                ycache[constNum-1] = mSpeed;
            }

            if(thisTimeMaxSpeed < mSpeed){
                thisTimeMaxSpeed = mSpeed;
            }

            // Mean over kept samples only, e.g. kept speeds 10, 20, 30 give 60/3 = 20.
            averageSum += mSpeed;
            averageCount++;
            thisTimeAverageSpeed= averageSum/averageCount;

            // A redraw is requested only when a sample was kept.
            this.invalidate();
        }
    }
}
