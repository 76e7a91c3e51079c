/*
 * Stand-in for MPAndroidChart 2.x (not served by any registry here): only the members that
 * DebugFragment calls.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Draws each data set as a line in its colour and width, scaled to its axis's min and max.
 */
public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData mData;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Touch, drag, scale and pinch settings are ignored in this stub, unlike MPAndroidChart, which
     * applies them to the chart's touch handling.
     */
    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /**
     * This stub does not animate; it only asks for a redraw at once.
     */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    /**
     * This stub does nothing here, unlike MPAndroidChart, which recalculates the axis ranges and
     * offsets from the data.
     */
    public void notifyDataSetChanged() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null)
            return;
        float w = getWidth(), h = getHeight();
        if (mAxisLeft.isDrawGridLinesEnabled()) {
            mPaint.setColor(Color.LTGRAY);
            mPaint.setStrokeWidth(1f);
            for (int i = 0; i <= 4; i++)
                canvas.drawLine(0, h * i / 4, w, h * i / 4, mPaint);
        }
        int count = Math.max(mData.getXValCount() - 1, 1);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
            float range = axis.getAxisMaxValue() - axis.getAxisMinValue();
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth());
            List<Entry> vals = set.getYVals();
            for (int i = 1; i < vals.size(); i++) {
                Entry a = vals.get(i - 1), b = vals.get(i);
                canvas.drawLine(w * a.getXIndex() / count, h - h * (a.getVal() - axis.getAxisMinValue()) / range,
                        w * b.getXIndex() / count, h - h * (b.getVal() - axis.getAxisMinValue()) / range, mPaint);
            }
        }
    }
}
