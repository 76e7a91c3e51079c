/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members that
 * DebugFragment calls.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class AxisBase {
    protected int mTextColor = Color.BLACK;
    protected float mTextSize = 10f;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }
}
