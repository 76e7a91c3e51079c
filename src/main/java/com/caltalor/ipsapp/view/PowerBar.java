/*
 * Draws a circular gauge for a power value in 0–500: a coloured arc whose sweep grows with the
 * value, a ring of tick marks, the value as a centred integer, and scale labels from 0 to 500.
 * setPower clamps and stores the value, then requests a redraw. onDraw reads only that field and
 * picks the colour from three bands: below 300, 300 up to 400, and 400 and above. The geometry
 * uses the half-width as the centre on both axes, so it relies on the square size that onMeasure
 * sets.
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

public class PowerBar extends View {

    private Paint gradientCirclePaint;
    private Paint backCirclePaint;
    private Paint linePaint;
    private Paint textPaint;
    private Paint textPanelPaint;

    /**
     * 15 dp in pixels; serves as the arc stroke width and the radial unit for tick length and
     * label insets.
     */
    private float circleBorderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            15, getResources().getDisplayMetrics());
    private float circlePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            0, getResources().getDisplayMetrics());
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            30, getResources().getDisplayMetrics());
    private float textPanelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            8, getResources().getDisplayMetrics());

    int COLOR_NORMAL = 0xff1add00;
    int COLOR_HIGH_SPEED = 0xffffe400;
    int COLOR_WARN = 0xffff3838;

    /**
     * Last value passed to setPower, kept within 0..500.
     */
    float mPower =0;

    public PowerBar(Context context) {
        super(context);
        init();
    }

    public PowerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PowerBar(Context context, AttributeSet attrs, int defStyleAttr) {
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
        linePaint.setStrokeWidth(10);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        textPanelPaint = new Paint();
        textPanelPaint.setColor(Color.LTGRAY);
        textPanelPaint.setTextSize(textPanelSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Square view: both sides take the smaller offered size, which the centre calculations in
        // onDraw depend on.
        setMeasuredDimension(Math.min(measureWidth, measureHeight),
                Math.min(measureWidth, measureHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mPower < 300)
        {
            gradientCirclePaint.setColor(COLOR_NORMAL);
            textPaint.setColor(COLOR_NORMAL);
        }
        else if((mPower >= 300)&(mPower < 400))
        {
            gradientCirclePaint.setColor(COLOR_HIGH_SPEED);
            textPaint.setColor(COLOR_HIGH_SPEED);
        }
        else
        {
            gradientCirclePaint.setColor(COLOR_WARN);
            textPaint.setColor(COLOR_WARN);
        }

        // draw outside power bar
        if(mPower<1) {
            // The bounds are inset by half the stroke width so the stroke stays inside the view;
            // drawArc angles run clockwise from 3 o'clock, so 120 starts at the lower left.
            canvas.drawArc(
                    new RectF(circleBorderWidth / 2, circleBorderWidth / 2,
                            getMeasuredWidth() - circleBorderWidth / 2,
                            getMeasuredHeight() - circleBorderWidth / 2),
                    120, 1, false, gradientCirclePaint);
        }
        else{
            // Sweep is 0.6 degrees per unit: 250 gives 150 degrees, ending at the top, and 500
            // gives 300, ending at the lower right and leaving a 60-degree gap at the bottom.
            canvas.drawArc(
                    new RectF(circleBorderWidth / 2, circleBorderWidth / 2,
                            getMeasuredWidth() - circleBorderWidth / 2,
                            getMeasuredHeight() - circleBorderWidth / 2),
                    120, mPower/10*6, false, gradientCirclePaint);
        }

        // scale ticks
        double d_i_rad;
        // circlePadding is 0 dp, so the radius is half the width.
        float temp_radius = (getMeasuredWidth()-circlePadding*3)/2;
        int x_mid = getMeasuredWidth()/2;
        // Angles here are measured from straight down toward the right (x uses sin, y uses cos).
        // Steps of 7.2 degrees from 30 to 325.2 give 42 ticks over the same 300-degree span as the
        // arc, each reaching one border width inward from the rim.
        for(float i = 30; i <330; i += 7.2){
            d_i_rad = i * Math.PI / 180;
            float startX=(float)(x_mid + (temp_radius-circleBorderWidth)* Math.sin(d_i_rad));
            float startY=(float)(x_mid + (temp_radius-circleBorderWidth)* Math.cos(d_i_rad));
            float stopX=(float)(x_mid + (temp_radius)* Math.sin(d_i_rad)+1);
            float stopY=(float)(x_mid + (temp_radius)* Math.cos(d_i_rad)+1);
            canvas.drawLine(startX, startY, stopX, stopY, linePaint);
        }

        // show power number
        int temp_mid = (int) mPower;
        String tempTextN = temp_mid + "";
        float textWidth = textPaint.measureText(tempTextN);
        int textHeight = (int) Math.ceil(textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent) + 2;
        canvas.drawText(temp_mid + "", x_mid-textWidth/2,textHeight/4 + x_mid, textPaint);

        // show power text
        for(int t = 0; t < 11; t+=10){
            d_i_rad = -(30+t*6) * Math.PI / 180;
            float X_0=(float)(x_mid + (temp_radius-circleBorderWidth*1.2)* Math.sin(d_i_rad));
            float Y_0=(float)(x_mid + (temp_radius-circleBorderWidth*1.2)* Math.cos(d_i_rad));
            canvas.drawText(t*10+"", X_0,Y_0, textPanelPaint);
        }
        // The remaining labels follow the same 60-degree rule, but each is inset by its own
        // multiples of the border width on x and on y.
        d_i_rad = -Math.PI*150/180;
        float X_0=(float)(x_mid + (temp_radius-circleBorderWidth*1.2)* Math.sin(d_i_rad));
        float Y_0=(float)(x_mid + (temp_radius-circleBorderWidth*1.7)* Math.cos(d_i_rad));
        canvas.drawText("200", X_0,Y_0, textPanelPaint);
        d_i_rad = -Math.PI*210/180;
        X_0=(float)(x_mid + (temp_radius-circleBorderWidth*3.5)* Math.sin(d_i_rad));
        Y_0=(float)(x_mid + (temp_radius-circleBorderWidth*1.7)* Math.cos(d_i_rad));
        canvas.drawText("300", X_0,Y_0, textPanelPaint);
        d_i_rad = -Math.PI*270/180;
        X_0=(float)(x_mid + (temp_radius-circleBorderWidth*2.4)* Math.sin(d_i_rad));
        Y_0=(float)(x_mid + (temp_radius-circleBorderWidth*1.8)* Math.cos(d_i_rad));
        canvas.drawText("400", X_0,Y_0, textPanelPaint);
        d_i_rad = -Math.PI*330/180;
        X_0=(float)(x_mid + (temp_radius-circleBorderWidth*3)* Math.sin(d_i_rad));
        Y_0=(float)(x_mid + (temp_radius-circleBorderWidth*1.2)* Math.cos(d_i_rad));
        canvas.drawText("500", X_0,Y_0, textPanelPaint);
    }

    public void setPower(float power){
        // Clamp to the gauge range; 500 fills the full 300-degree sweep.
        if(power < 0){
            power = 0;
        }else if(power > 500){
            power = 500;
        }
        mPower = power;

        // Redraws so the arc, colour and number reflect the new value.
        this.invalidate();
    }
}
