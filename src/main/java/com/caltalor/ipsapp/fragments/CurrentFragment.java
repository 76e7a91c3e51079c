/*
 * While shown in the container, polls EWHEEL_POWER once a second, displays each decoded current
 * and appends it to currentList. A button writes that list to a timestamped text file on external
 * storage and empties it. onResume registers Listener and starts the timer, onPause cancels the
 * timer, and onDestroy unregisters the listener. Listener posts label updates and the
 * connection-lost alert through handler.
 */
package com.caltalor.ipsapp.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CurrentFragment extends Fragment {
    private TextView lblCurrent;
    public CurrentFragment create() {
        return new CurrentFragment();
    }
    View mRootView;
    ViewGroup mContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_current, container, false);
        mRootView = rootView;
        lblCurrent = (TextView) rootView.findViewById(R.id.lblCurrent);

        final View btnWrite=rootView.findViewById(R.id.btnWrite);
        btnWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole write runs synchronously inside this click, and the button is
                // re-enabled on both the success and the failure path.
                btnWrite.setEnabled(false);
                SimpleDateFormat format=new SimpleDateFormat("yyyyMMddHHmmss");
                // yyyyMMddHHmmss gives a 14-digit name, one per second; two writes in the same
                // second reuse the name and FileWriter overwrites. The CaltaLor folder must already
                // exist, since FileWriter does not create it.
                String filename=Environment.getExternalStorageDirectory()+File.separator+"CaltaLor"+File.separator+format.format(new Date())+".txt";
                try{
                    BufferedWriter bw=new BufferedWriter(new FileWriter(filename));
                    // One value per line, each formatted by Utils.getFloatString.
                    for(int i=0;i<currentList.size();i++)
                    {
                        bw.write(Utils.getFloatString(currentList.get(i)));
                        bw.newLine();
                    }
                    bw.flush();
                    bw.close();
                    // Cleared only after a successful close, so after a failed write the samples
                    // stay for the next attempt.
                    currentList.clear();
                    Toast.makeText(getActivity(),"File write succeed at"+filename,Toast.LENGTH_LONG).show();
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                    Toast.makeText(getActivity(),ex.toString(),Toast.LENGTH_LONG).show();
                }
                btnWrite.setEnabled(true);
            }
        });
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Only when this fragment is the one in R.id.container are the listener registered and the
        // timer started; otherwise resuming does nothing extra.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof CurrentFragment) {
            BLEService.registerCharacteristicListener(Listener);
            mTimerTask=new TimerTask() {
                @Override
                public void run() {
                    BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_POWER);
                }
            };
            // A cancelled Timer cannot be rescheduled, so each resume builds a new Timer and task.
            // true makes its thread a daemon.
            mTimer=new Timer(true);
            // First read after 10 ms, then one every 1000 ms.
            mTimer.schedule(mTimerTask,10L,1000L);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // the timer is only started when this fragment is shown in the container
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        BLEService.unregisterCharacteristicListener(Listener);
        super.onDestroy();
    }

    Handler handler=new Handler();
    /**
     * Static, so all instances share one timer and task, and the latest onResume overwrites them.
     */
    private  static  TimerTask mTimerTask;
    private static Timer mTimer;
    /**
     * Grows by one entry per reading until written out; at one read per second that is 3600
     * entries an hour.
     */
    private ArrayList<Float> currentList=new ArrayList<>();
    AlertDialog alert;
    public CharacteristicManagerListener Listener = new CharacteristicManagerListener() {
        @Override
        public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
            final byte[] result = characteristic.getValue();
            if (result == null) {
                return;
            }
            if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_POWER)) {
                // Decoded with Utils.getFloat from offset argument 1, unlike the speed read
                // elsewhere.
                final float current = Utils.getFloat(result, 1);
                currentList.add(current);
                // The label is set through handler rather than directly from the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lblCurrent.setText(Utils.getFloatString(current));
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
                    Utils.connectionLostalerbox(getActivity(), alert);
                }
            });
        }
    };
}
