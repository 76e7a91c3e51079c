/*
 * Draws a horizontal battery gauge: a dark grey band across the middle third of the view's height,
 * a coloured band over it whose width is the level's share of 100, and the level as centred white
 * text. setLevel clamps the value and invalidates the view, and each onDraw picks the colour anew.
 */
package com.caltalor.ipsapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.caltalor.ipsapp.R;

/**
 * Battery gauge: a bar filled to the level (a percentage) and the level's number; below 20 it
 * shows in battary_red.
 */
public class BattaryBar extends View {

    private Paint backPaint;
    private Paint levelPaint;
    private Paint textPaint;

    /**
     * 24sp is converted to pixels once, using this view's display metrics; onDraw also uses it to
     * centre the text vertically.
     */
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            24, getResources().getDisplayMetrics());

    int COLOR_NORMAL = 0xff1add00;

    int mLevel = 0;

    public BattaryBar(Context context) {
        super(context);
        init();
    }

    public BattaryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BattaryBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        backPaint = new Paint();
        backPaint.setColor(Color.DKGRAY);

        levelPaint = new Paint();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The colour is picked on every draw because the level can change between draws: 19 draws
        // in battary_red, 20 in COLOR_NORMAL.
        levelPaint.setColor(mLevel < 20 ? getResources().getColor(R.color.battary_red) : COLOR_NORMAL);

        float top = getHeight() / 3f;
        float bottom = getHeight() * 2 / 3f;
        canvas.drawRect(0, top, getWidth(), bottom, backPaint);
        // The fill width is width times level over 100 in floats; a level of 76 on a 200 px view
        // ends the fill at 152.
        canvas.drawRect(0, top, getWidth() * mLevel / 100f, bottom, levelPaint);

        String text = mLevel + "%";
        canvas.drawText(text, (getWidth() - textPaint.measureText(text)) / 2,
                (top + bottom) / 2 + textSize / 3, textPaint);
    }

    public void setLevel(int level) {
        // Clamping to 0..100 keeps the fill inside the band.
        if (level < 0) {
            level = 0;
        } else if (level > 100) {
            level = 100;
        }
        mLevel = level;

        this.invalidate();
    }
}
