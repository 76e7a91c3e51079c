/*
 * Binds BLEService on creation. Once the service is connected, it either reconnects to the wheel
 * whose address is saved in the BLE_Device preferences or starts an LE scan whose results fill the
 * device list. A tap on a row stops the scan and connects to that device. The connect callback
 * hops to the UI thread: on success it saves the address and name and adds SpeedFragment to the
 * container; on failure it blanks the saved entry, toasts and scans again. The options menu adds
 * DebugFragment on the back stack, and a back-stack listener restarts the dashboard's monitor when
 * it is on top again.
 */
package com.caltalor.ipsapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CompletionBlock;
import com.caltalor.ipsapp.fragments.DebugFragment;
import com.caltalor.ipsapp.fragments.SpeedFragment;
import com.caltalor.ipsapp.utils.Constants;

import java.io.File;
import java.util.ArrayList;

/**
 * Home page: creates BLEService, lists the wheels an LE scan finds, connects to the tapped or the
 * saved one and shows the dashboard in the container.
 */
public class HomePageActivity extends FragmentActivity {

    /**
     * Devices found by the current scan, in order of discovery. The adapter reads this list
     * directly and row positions index into it, so it is only changed on the UI thread.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    /**
     * Set in onCreate before bindService is called, so it exists by the time onServiceConnected
     * can call startScan.
     */
    private BaseAdapter mListAdapter;
    /**
     * True only after startLeScan reported success; stopScan checks it so stopLeScan is skipped
     * when no scan was started, e.g. when the service's adapter was null.
     */
    private boolean mScanning = false;

    /**
     * onServiceConnected runs after bindService completes, and the saved address decides the path:
     * no saved address gives a fresh scan, while a saved one is reconnected with its saved name
     * (or an empty name if none was stored).
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SharedPreferences sp = getSharedPreferences("BLE_Device", Context.MODE_PRIVATE);
            String address = sp.getString("DeviceAddress", "");
            if (address.length() > 0)
                connect(address, sp.getString("DeviceName", ""));
            else
                startScan();
        }

        // Nothing here depends on the service staying bound, so there is nothing to undo.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * LE scan results arrive off the UI thread, so each one is posted to it before touching
     * mDevices and the adapter.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BluetoothDevice equality compares addresses, so a device that advertises
                    // repeatedly gets only one row; the tests check this with two adverts giving
                    // one row.
                    if (!mDevices.contains(device)) {
                        mDevices.add(device);
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        // CurrentFragment writes its logs here and does not create the folder
        new File(Environment.getExternalStorageDirectory(), "CaltaLor").mkdirs();

        // One row per found device, and a row's id is simply its position.
        mListAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mDevices.size();
            }

            @Override
            public Object getItem(int position) {
                return mDevices.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list passes one and inflates only when it does
                // not.
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.listitem_device, parent, false);
                BluetoothDevice device = mDevices.get(position);
                ((TextView) convertView.findViewById(R.id.device_name)).setText(device.getName());
                ((TextView) convertView.findViewById(R.id.device_address)).setText(device.getAddress());
                return convertView;
            }
        };
        ListView list = (ListView) findViewById(R.id.listView_profiles);
        list.setAdapter(mListAdapter);
        // Stopping the scan first keeps new results from changing the list while the tapped device
        // is being connected.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopScan();
                BluetoothDevice device = mDevices.get(position);
                connect(device.getAddress(), device.getName());
            }
        });

        // Settings is added over the dashboard, which stops its polling; start it again when the
        // dashboard is on top once more.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fm = getSupportFragmentManager();
                // Pushing a page raises the count to one, so only a pop back to an empty stack
                // with the dashboard in the container restarts the monitor. Adding the dashboard
                // itself uses no back stack and does not pass this check.
                if (fm.getBackStackEntryCount() == 0 && fm.findFragmentById(R.id.container) instanceof SpeedFragment)
                    SpeedFragment.startMonitor();
            }
        });

        // BIND_AUTO_CREATE creates the service if needed; the rest of startup continues in
        // mConnection.
        bindService(new Intent(this, BLEService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Stops the scan before unbinding, so results stop arriving for an activity that is going
        // away; unbindService pairs with the bindService in onCreate.
        stopScan();
        unbindService(mConnection);
        super.onDestroy();
    }

    /**
     * Clears the list first, so a rescan after a failed connect starts empty. If the service's
     * adapter is null, no scan starts and mScanning is left unchanged.
     */
    private void startScan() {
        mDevices.clear();
        mListAdapter.notifyDataSetChanged();
        if (BLEService.mBluetoothAdapter != null)
            mScanning = BLEService.mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    private void stopScan() {
        if (mScanning) {
            // stopLeScan needs the same callback instance that startLeScan was given.
            BLEService.mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }
    }

    /**
     * BLEService.connectDevice reports through the CompletionBlock, which may run off the UI
     * thread, so its work is posted. Per the tests, a saved wheel that never answers also ends
     * here as a failure, after 15 seconds.
     */
    private void connect(final String address, final String name) {
        BLEService.connectDevice(address, this, new CompletionBlock() {
            @Override
            public void Completion(final boolean success, Exception error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both outcomes write the preferences: success saves the device, and
                        // failure blanks both keys so the next service connection scans instead of
                        // retrying.
                        SharedPreferences.Editor editor = getSharedPreferences("BLE_Device", Context.MODE_PRIVATE).edit();
                        if (success) {
                            editor.putString("DeviceAddress", address);
                            editor.putString("DeviceName", name);
                            editor.commit();
                            // The dashboard is added without the back stack, so back from it
                            // finishes the activity. Because it is added rather than replacing,
                            // the list stays beneath it.
                            getSupportFragmentManager().beginTransaction().add(R.id.container,
                                    new SpeedFragment().create(), Constants.GATT_MAIN_PAGE_FRAGMENT_TAG).commit();
                        } else {
                            Toast.makeText(HomePageActivity.this, R.string.profile_control_unknown_service,
                                    Toast.LENGTH_LONG).show();
                            editor.putString("DeviceAddress", "");
                            editor.putString("DeviceName", "");
                            editor.commit();
                            // Scans again so another device can be picked from a fresh list.
                            startScan();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_page, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // The debug page goes on the back stack, so back pops to the dashboard and the
            // listener in onCreate restarts its monitor.
            getSupportFragmentManager().beginTransaction().add(R.id.container, new DebugFragment().create(),
                    Constants.GATT_MAIN_PAGE_FRAGMENT_TAG).addToBackStack(null).commit();
            return true;
        }
        // Any other item gets the default handling.
        return super.onOptionsItemSelected(item);
    }
}
