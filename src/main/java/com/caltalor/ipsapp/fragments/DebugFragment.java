/*
 * Plots two values from EWHEEL_DEBUG notifications on a scrolling 100-point line chart and shows
 * the latest pair as text. The button toggles mRunning and turns the notification on or off to
 * match. Delegate is registered in onResume when this fragment is in the container, and it posts
 * each value pair to setData on handler's thread. setData drops each series' oldest point, appends
 * the new one, renumbers the x indexes, and either refreshes the existing chart data or builds it
 * on the first call. onDestroy switches the notification off if it is still running.
 */
package com.caltalor.ipsapp.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;

import java.util.ArrayList;

public class DebugFragment extends Fragment {

    Handler handler=new Handler();
    public DebugFragment create() {
        return new DebugFragment();
    }

    TextView mtxt1;
    TextView mtxt2;
    LineChart mChart;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_debug, container, false);
        mtxt1 =(TextView) rootView.findViewById(R.id.txtdebug1);
        mtxt2=(TextView) rootView.findViewById(R.id.txtdebug2);
        mChart=(LineChart) rootView.findViewById(R.id.linechart);
        // The chart is display-only: touch, drag, scaling and pinch zoom are all off.
        mChart.setTouchEnabled(false);
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);
        mChart.setPinchZoom(false);
        mChart.animateX(0);
        // Prefills a 100-point window of zeros so remove(0) in setData always has an entry to
        // drop; a view made again starts from an empty window too.
        xVals.clear();
        yVals1.clear();
        yVals2.clear();
        for(int i=0;i<datacount;i++)
        {
            // The x labels stay fixed at "0" to "99"; only the y entries shift.
            xVals.add(""+i);
        }
        for(int i=0;i<datacount;i++)
        {
            yVals1.add(new Entry(0f, i));
            yVals2.add(new Entry(0f, i));
        }
        rootView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press flips the state and sends the matching request, without checking
                // whether the notification change took effect.
                mRunning=!mRunning;
                BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_DEBUG,mRunning);
            }
        });
        // The first call builds the LineData through the else branch of setData. It shifts in one
        // zero, so each series still holds 100 points.
        setData(0,0);
        XAxis xAxis=mChart.getXAxis();
        xAxis.setTextSize(12.0f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setSpaceBetweenLabels(1);
        YAxis leftAxis=mChart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Both axes are fixed to 0..200, so the scale does not move as values change.
        leftAxis.setAxisMaxValue(200f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGranularityEnabled(true);
        YAxis rightAxis=mChart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaxValue(200f);
        rightAxis.setAxisMinValue(0f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
        rightAxis.setGranularityEnabled(false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof DebugFragment)
            BLEService.registerCharacteristicListener(Delegate);
    }

    @Override
    public void onDestroy() {
        // Stops the device notification when the fragment goes away while plotting is on.
        if(mRunning)
        {
            BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_DEBUG,false);
        }
        BLEService.unregisterCharacteristicListener(Delegate);
        super.onDestroy();
    }

    ArrayList<String> xVals=new ArrayList<>();
    ArrayList<Entry> yVals1=new ArrayList<>();
    ArrayList<Entry> yVals2=new ArrayList<Entry>();
    /**
     * Window size. After onCreateView, xVals and both y lists hold exactly this many items, and
     * setData keeps that count by removing one before adding one.
     */
    static final int datacount=100;
    boolean mRunning=false;

    AlertDialog alert;
    public CharacteristicManagerListener Delegate = new CharacteristicManagerListener() {
        @Override
        public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
            final byte[] result = characteristic.getValue();
            if (result == null) {
                return;
            }
            if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_DEBUG)) {
                // Decoding and setData run inside the posted Runnable, so the chart lists are only
                // changed on handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setData(Utils.getFloat(result), Utils.getFloat(result, 4));
                    }
                });
            }
        }

        @Override
        public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void disconnectPeripheral() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Clears the BLE service queue before showing the connection-lost alert.
                    BLEService.clearQueue();
                    Utils.connectionLostalerbox(getActivity(), alert);
                }
            });
        }
    };
    private void setData(float v1,float v2)
    {
        mtxt1.setText(Utils.getFloatString(v1));
        mtxt2.setText(Utils.getFloatString(v2));
        // The new entry is created with x 0 and fixed by the loop below. After one update the old
        // second point becomes index 0 and the new value becomes index 99.
        yVals1.remove(0);
        yVals1.add(new Entry(v1,0));
        yVals2.remove(0);
        yVals2.add(new Entry(v2,0));
        for(int i=0;i<datacount;i++)
        {
            yVals1.get(i).setXIndex(i);
            yVals2.get(i).setXIndex(i);
        }
        // Both sets are read back by index 0 and 1, which relies on the else branch having added
        // exactly these two.
        if(mChart.getData()!=null&&
                mChart.getData().getDataSetCount()>0)
        {
            LineDataSet set1 = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            LineDataSet set2 = (LineDataSet) mChart.getData().getDataSetByIndex(1);
            set1.setYVals(yVals1);
            set2.setYVals(yVals2);
            mChart.getData().setXVals(xVals);
            // The data recomputes its ranges, the chart recalculates, and invalidate redraws.
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
            mChart.invalidate();
        }else
        {
            // Series 1 is drawn in blue against the left axis, series 2 in red against the right
            // axis, both without point circles.
            LineDataSet set1 = new LineDataSet(yVals1, "Debug 1");
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
            set1.setColor(Color.BLUE);
            set1.setLineWidth(1f);
            set1.setDrawCircles(false);
            LineDataSet set2 = new LineDataSet(yVals2, "Debug 2");
            set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
            set2.setColor(Color.RED);
            set2.setLineWidth(1f);
            set2.setDrawCircles(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets
            dataSets.add(set2);
            // create a data object with the datasets
            LineData data = new LineData(xVals, dataSets);
            // set data
            mChart.setData(data);
        }
    }
}
