/*
 * A clickable view that draws an optional icon as a square at the top, centred horizontally and
 * sized to fit both the width and the height left above the label, with an optional white label
 * centred along the bottom. The icon and label come either from the constructor arguments or from
 * android:src and android:text in the layout.
 */
package com.caltalor.ipsapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A button that draws its icon with its word under it: the light mode pages, and the dashboard's
 * settings and back keys (android:src and android:text).
 */
public class ImageButton extends View {

    public enum ButtonState {
        Active
    }

    /**
     * Positions in this array are the TypedArray indices read below: 0 is the drawable, 1 the
     * text.
     */
    private static final int[] ATTRS = {android.R.attr.src, android.R.attr.text};

    private Paint textPaint;
    private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
            14, getResources().getDisplayMetrics());

    Drawable mIcon;
    String mText;
    ButtonState mState = ButtonState.Active;

    public ImageButton(Context context, String text, int iconResId, ButtonState state) {
        super(context);
        mText = text;
        // A resource id of zero or less means no icon.
        mIcon = iconResId > 0 ? context.getResources().getDrawable(iconResId) : null;
        mState = state;
        init();
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        mIcon = a.getDrawable(0);
        mText = a.getString(1);
        // The TypedArray is recycled once both values are read.
        a.recycle();
        init();
    }

    private void init() {
        // A plain View is not clickable by default; this lets taps and performClick reach the
        // click listener.
        setClickable(true);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Reserves 1.3 text sizes at the bottom for the label, or nothing without a label so the
        // icon can use the full height.
        float textHeight = mText == null ? 0 : textSize * 1.3f;
        if (mIcon != null) {
            // size is min(width, height minus reserve), floored at 0. For a 100 by 120 view with a
            // 14px text size, the reserve is 18.2 and the size is 100.
            int size = (int) Math.max(Math.min(getWidth(), getHeight() - textHeight), 0);
            int left = (getWidth() - size) / 2;
            mIcon.setBounds(left, 0, left + size, size);
            mIcon.draw(canvas);
        }
        if (mText != null) {
            canvas.drawText(mText, (getWidth() - textPaint.measureText(mText)) / 2,
                    getHeight() - textSize * 0.3f, textPaint);
        }
    }
}
