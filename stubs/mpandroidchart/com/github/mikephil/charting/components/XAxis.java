/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members that
 * DebugFragment calls.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private int mSpaceBetweenLabels = 4;

    public void setSpaceBetweenLabels(int characters) {
        mSpaceBetweenLabels = characters;
    }
}
