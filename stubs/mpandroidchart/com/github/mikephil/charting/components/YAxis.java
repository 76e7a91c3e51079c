/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members that
 * DebugFragment calls.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    /**
     * The range stays 0 to 100 unless it is set, unlike MPAndroidChart, which takes it from the
     * data.
     */
    private float mAxisMinimum = 0f;
    private float mAxisMaximum = 100f;
    private boolean mGranularityEnabled = false;
    private boolean mDrawZeroLine = true;

    public void setAxisMinValue(float min) {
        mAxisMinimum = min;
    }

    public float getAxisMinValue() {
        return mAxisMinimum;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaximum = max;
    }

    public float getAxisMaxValue() {
        return mAxisMaximum;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }
}
