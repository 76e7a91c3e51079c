/*
 * Holds one GATT connection to a device and routes its events to the app, keeping nearly all state
 * in static fields shared by the service instance and the static helpers. connectDevice starts a
 * connection with a 15-second timeout. Once connected, services are discovered, every
 * characteristic is cached, and the CompletionBlock learns whether the wheel service is present.
 * On success four characteristics are queued for reading through the shared BLEQueue, which also
 * carries each request made through the static wrappers. Read and write results advance that queue
 * and go to the most recently registered listener, and once all four monitored values have arrived
 * they are posted as JSON to a web service.
 */
package com.caltalor.ipsapp.backgroundservices;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;
import com.caltalor.ipsapp.utils.VehicleClient;
import com.caltalor.ipsapp.utils.VehicleInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 蓝牙服务
 */
public class BLEService extends Service {

    /**
     * Set by initialize, so it stays null until a service instance has been created, and
     * connectDevice fails without it.
     */
    public static BluetoothAdapter mBluetoothAdapter;
    public static String mBluetoothDeviceAddress;
    private static BluetoothGatt mBluetoothGatt;
    /**
     * Receives the outcome of the current connection attempt; replaced on each connectDevice call.
     */
    private static CompletionBlock mCompletionBlock;
    /**
     * The listener that receives GATT events: the last entry in mListeners, or null.
     */
    private static CharacteristicManagerListener mListener;

    /**
     * Milliseconds allowed from connectDevice until services have been discovered.
     */
    private static int CONNECT_TIMEOUT = 15000;
    private static Handler mTimeoutHandler = new Handler();
    /**
     * Runs only if prepareData has not cancelled it in time: reports failure, then asks the device
     * to disconnect.
     */
    private static Runnable mTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            Log.v("WheelApp", "Connect Timeout");
            mCompletionBlock.Completion(false, null);
            disconnect();
        }
    };

    /**
     * Characteristics from every discovered service, keyed by UUID; a UUID present in two services
     * keeps the later one. Cleared on disconnect.
     */
    private static HashMap<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
    /**
     * Holds descriptors of the upgrade characteristic only.
     */
    private static HashMap<UUID, BluetoothGattDescriptor> descriptors = new HashMap<UUID, BluetoothGattDescriptor>();
    /**
     * Registered listeners in registration order; the last entry is the active one.
     */
    private static ArrayList<CharacteristicManagerListener> mListeners = new ArrayList<CharacteristicManagerListener>();

    /**
     * One queue for the whole process, re-pointed at each new connection's client.
     */
    private static BLEQueue Queue = new BLEQueue();

    /**
     * Lower-case UUIDs of monitored values not yet read; once it empties, the report is sent.
     */
    private static ArrayList<String> monitorList = new ArrayList<String>();
    private BluetoothManager mBluetoothManager;

    public static void registerCharacteristicListener(CharacteristicManagerListener listener) {
        // Example: registering A, then B, then A again leaves [B, A] with A active; unregistering
        // A afterwards makes B active.
        mListener = listener;
        mListeners.remove(listener); // registered again on each resume: kept once, on top
        mListeners.add(listener);
    }

    public static void unregisterCharacteristicListener(CharacteristicManagerListener listener) {
        mListener = null;
        mListeners.remove(listener);
        // Falls back to the most recently registered remaining listener, or stays null when none
        // remain.
        if (mListeners.size() > 0)
            mListener = mListeners.get(mListeners.size() - 1);
    }

    /**
     * Prepare read list
     */
    private static void prepareMonitorList() {
        monitorList.clear();
        // Lower-cased because monitorUpdate looks entries up by the lower-cased characteristic
        // UUID.
        monitorList.add(GattAttributes.EWHEEL_TOTAL_MILEAGE.toLowerCase());
        monitorList.add(GattAttributes.EWHEEL_VEHICLE_INFO.toLowerCase());
        monitorList.add(GattAttributes.EWHEEL_DRIVER_VERSION.toLowerCase());
        monitorList.add(GattAttributes.EWHEEL_BATTERIES_VOLTAGE.toLowerCase());
        //add the read command
        readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_TOTAL_MILEAGE);
        readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_VEHICLE_INFO);
        readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_DRIVER_VERSION);
        readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_BATTERIES_VOLTAGE);

        // A fresh client object, so values decoded from an earlier device are not carried into
        // this report.
        client = new VehicleClient();
    }

    /**
     * Lets components in the same process that bind to the service reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    public boolean mBound;

    @Override
    public IBinder onBind(Intent intent) {
        mBound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBound = false;
        // Closes the GATT client and nulls the static field, so further device work needs a new
        // connectDevice.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        // The boolean result is ignored; if it fails, mBluetoothAdapter can stay null and
        // connectDevice then reports failure.
        initialize();
    }

    /**
     * 初始化蓝牙管理器
     */
    public boolean initialize() {
        // Reuses the manager from an earlier call; the adapter is fetched again every time.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null)
                return false;
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            return false;
        }
        return true;
    }

    public static void connectDevice(String address, Context vContext, CompletionBlock completionBlock) {
        // Stored first so every exit below, including the early failures, reports through it.
        mCompletionBlock = completionBlock;
        if (mBluetoothAdapter == null || address == null) {
            mCompletionBlock.Completion(false, null);
            return;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            mCompletionBlock.Completion(false, null);
            return;
        }
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
        }
        // Armed before connecting; prepareData cancels it, and otherwise it reports failure after
        // 15 seconds.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, CONNECT_TIMEOUT);
        if (mBluetoothGatt != null)
            mBluetoothGatt.close(); // the last connection's client is not used again
        // autoConnect is false, so this is a direct connection attempt, and its events arrive on
        // mGattCallback.
        mBluetoothGatt = device.connectGatt(vContext, false,
                mGattCallback);
        // The queue issues its commands on this client.
        Queue.mBluetoothGatt = mBluetoothGatt;
        mBluetoothDeviceAddress = address;
    }

    public static void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        // Only requests disconnection; the STATE_DISCONNECTED callback then clears the queue and
        // caches, and the client stays open until close or the next connectDevice.
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public static void readCharacteristic(String svrUuid, String charUUID) {
        Queue.readCharacteristic(svrUuid, charUUID);
    }

    /**
     * Single-byte form that wraps value in a one-element array.
     */
    public static void writeCharacteristic(String svrUuid, String charUUID, byte value) {
        Queue.writeCharacteristic(svrUuid, charUUID, new byte[]{value});
    }

    public static void writeCharacteristic(String svrUuid, String charUUID,
                                           byte[] value) {
        Queue.writeCharacteristic(svrUuid, charUUID, value);
    }

    public static void writeCharacteristicImmed(String svrUuid, String charUUID,
                                                byte value) {
        // Goes to the head of the queue, ahead of commands still waiting.
        Queue.writeCharacteristicImmed(svrUuid, charUUID, value);
    }

    public static void writeDescriptor(String svrUuid, String charUUID, String descUUID,
                                       byte[] value) {
        Queue.writeDescriptor(svrUuid, charUUID, descUUID, value);
    }

    public static void setNotification(String svrUuid, String charUUID, boolean enable) {
        Queue.setNotification(svrUuid, charUUID, enable);
    }

    public static void clearQueue() {
        Queue.clear();
    }

    /**
     * Static, so the same callback object serves every connection made by connectDevice.
     */
    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.v("WheelApp", "State changed");
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.v("WheelApp", "Connected");
                // Characteristics can only be looked up after discovery, whose result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Drops pending commands and cached attributes so nothing from this connection is
                // used on the next one.
                Queue.clear();
                characteristics.clear();
                descriptors.clear();
                Log.v("WheelApp", "Disconnect from the client");
                if (mListener != null)
                    mListener.disconnectPeripheral();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed discovery leaves the connect timeout armed, so failure is reported when
                // it fires.
                prepareData(gatt.getServices());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Only successful reads advance the queue here; a failed read stays queued until the
            // queue's one-second timeout drops it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Advances the queue before notifying the listener, so the next command is already
                // issued.
                Queue.onCallback(characteristic.getUuid().toString());
                if (mListener != null) {
                    mListener.didUpdateValueForCharacteristic(characteristic);
                }
                // Feeds the four monitored values into the vehicle report.
                monitorUpdate(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Queue.onCallback(characteristic.getUuid().toString());
                if (mListener != null)
                    mListener.didWriteValueForCharacteristic(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Passes the owning characteristic's UUID, which the queue stores for descriptor
                // and notification commands.
                Queue.onDescriptorCallback(descriptor.getCharacteristic().getUuid().toString());
                if (mListener != null)
                    mListener.didWriteValueForDescriptor(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications leave the queue alone and go straight to the listener, like read
            // results.
            if (mListener != null)
                mListener.didUpdateValueForCharacteristic(characteristic);
        }
    };

    /**
     * 缓存特征值并检查设备服务
     */
    private static void prepareData(List<BluetoothGattService> gattServices) {
        // Set when any discovered service matches the wheel service UUID, compared
        // case-insensitively.
        boolean mEWheel = false;
        for (BluetoothGattService tempService : gattServices) {
            String service_str = tempService.getUuid().toString();
            if (GattAttributes.EWHEEL_SERVICE.equalsIgnoreCase(service_str))
                mEWheel = true;
            for (BluetoothGattCharacteristic characteristic : tempService.getCharacteristics()) {
                // Descriptors are cached only for the upgrade characteristic, while every
                // characteristic is cached below.
                if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_UPGRADE)) {
                    List<BluetoothGattDescriptor> tdescs = characteristic.getDescriptors();
                    for (BluetoothGattDescriptor desc : tdescs) {
                        descriptors.put(desc.getUuid(), desc);
                    }
                }
                characteristics.put(characteristic.getUuid(), characteristic);
            }
        }
        // Discovery has finished, so the connect timeout is cancelled before either outcome is
        // reported.
        mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        if (!mEWheel) {
            // A device without the wheel service is reported as failed and disconnected.
            mCompletionBlock.Completion(false, null);
            disconnect();
        } else {
            // Points the queue at the current client before the monitored reads are queued.
            Queue.mBluetoothGatt = mBluetoothGatt;
            mCompletionBlock.Completion(true, null);
            prepareMonitorList();
        }
    }

    /**
     * Collects the monitored values; prepareMonitorList replaces it on each successful connection.
     */
    private static VehicleClient client = new VehicleClient();

    private static void monitorUpdate(BluetoothGattCharacteristic characteristic) {
        // Before a connection succeeds, or after the report is sent, reads no longer change
        // client.
        if (monitorList.size() == 0)
            return;
        if (characteristic.getUuid().toString()
                .equalsIgnoreCase(GattAttributes.EWHEEL_TOTAL_MILEAGE)) {
            // Decodes the whole value as one float.
            client.Mileage = Utils.getFloat(characteristic.getValue());
        } else if (characteristic.getUuid().toString()
                .equalsIgnoreCase(GattAttributes.EWHEEL_VEHICLE_INFO)) {
            VehicleInfo info = new VehicleInfo(characteristic.getValue());
            client.VehicleType = info.VehicleType;
            client.SN = info.SN;
            // Stored in its string form.
            client.BatteryType = info.BattaryWH + "";
            client.BleVersion = info.BLEVersion;
        } else if (characteristic.getUuid().toString()
                .equalsIgnoreCase(GattAttributes.EWHEEL_DRIVER_VERSION)) {
            client.DriverVersion = Utils.getVersion(characteristic.getValue(), 0, 4);
        } else if (characteristic.getUuid().toString()
                .equalsIgnoreCase(GattAttributes.EWHEEL_BATTERIES_VOLTAGE)) {
            // Sixteen floats taken at byte offsets 0, 4, …, 60, so the value is expected to hold
            // 64 bytes.
            float[] voltages = new float[16];
            for (int i = 0; i < voltages.length; i++) {
                voltages[i] = Utils.getFloat(characteristic.getValue(), i * 4);
            }
            client.BatteryCells = voltages;
        }
        // Each monitored UUID counts once, so repeated reads of the same one do not shrink the
        // list again. Example: mileage, info, version and voltages arriving take it from 4 to 3,
        // 2, 1, 0, and only the last of them triggers the post.
        if (monitorList.contains(characteristic.getUuid().toString().toLowerCase())) {
            monitorList.remove(characteristic.getUuid().toString().toLowerCase());
            if (monitorList.size() == 0) {
                Gson gson = new GsonBuilder().create(); //Create object type, such as Gson gson = new Gson()
                final String json = "{\"client\":" + gson.toJson(client) + "}"; //Convert entity object to json string
                final HttpClient hc = new DefaultHttpClient(); //Create http android client object
                //Post method is time-consuming, must be processed in the sub-threads
                final HttpPost p = new HttpPost("http://vehicle-service.example:8079/Service/WebService.asmx/SaveVehicleClient");
                // Sent at most once per connection; failures are only printed, with no retry.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            StringEntity entity = new StringEntity(json, "UTF8");
                            p.setEntity(entity);
                            p.setHeader("Content-type", "application/json;utf-8");
                            hc.execute(p); //Execute HttpPost
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        }
    }
}
