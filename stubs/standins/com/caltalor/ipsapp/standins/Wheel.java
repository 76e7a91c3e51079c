/*
 * Stand-in for the wheel, a Bluetooth LE device (none can be had here), on Robolectric's Bluetooth
 * shadows. An LE scan of the app's adapter finds it and connectGatt connects to it. It serves
 * service 1800 (2a00, its name) and, unless it is the plain form, service EB00 with the
 * characteristics the app uses. Their values come from the public state below, in the wheel's
 * byte layouts, as it is at each read or push; the app's writes change that state, and every
 * write is kept in `written`.
 */
package com.caltalor.ipsapp.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Wheel {
    public static final String SERVICE = "0000eb00-0000-1000-8000-00805f9b34fb";
    public static final String CCC = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String UPGRADE_CONFIG = "0000920f-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";

    private static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public final String address;
    public final boolean eWheel;

    // state
    public String name;
    public float speed = 0f, power = 120f, trip = 3.25f, mileage = 812.5f, voltage = 60.5f;
    public float driverTemperature = 35f, debug1 = 0f, debug2 = 0f;
    public int level = 76, status = 0, lightMode = 0, topSpeed = 25, runMode = 0;
    public int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff};
    public float[] cells = new float[16];
    public String vehicleType = "S5", sn = "0003A1234567X";
    public short wh = 490;
    public int cellCount = 16;
    public byte[] bleVersion = {1, 0, 2, 7}, driverVersion = {3, 1, 0, 0}, bmsVersion = {2, 0, 1, 0};
    public float bmsTemperature = 28.5f;

    // what it was sent
    public final Map<String, List<byte[]>> written = new HashMap<String, List<byte[]>>();
    public final Set<String> notifying = new HashSet<String>();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public int programId = -1;
    public boolean upgraded = false;

    private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<String, BluetoothGattCharacteristic>();
    private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public Wheel(String name, String address, boolean eWheel) {
        this.name = name;
        this.address = address;
        this.eWheel = eWheel;
        for (int i = 0; i < cells.length; i++)
            cells[i] = 3.70f + i / 100f;
        BluetoothGattService access = new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(access, DEVICE_NAME, R);
        services.add(access);
        if (eWheel) {
            BluetoothGattService main = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String id : new String[]{"9001", "9004", "9005", "9006", "9007", "9008", "900b", "900d", "900e", "903c"})
                add(main, uuid(id), R);
            for (String id : new String[]{"9002", "9003", "9500"})
                descriptor(add(main, uuid(id), R | N), CCC);
            for (String id : new String[]{"9009", "900a"})
                add(main, uuid(id), R | W);
            for (String id : new String[]{"900c", "903a"})
                add(main, uuid(id), W);
            descriptor(add(main, uuid("900f"), W), UPGRADE_CONFIG);
            services.add(main);
        }
        update();
    }

    public static String uuid(String shortId) {
        return "0000" + shortId + "-0000-1000-8000-00805f9b34fb";
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(new byte[]{0});
        service.addCharacteristic(c);
        chars.put(uuid, c);
        return c;
    }

    private static void descriptor(BluetoothGattCharacteristic c, String uuid) {
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(uuid),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    /** Writes the state into the characteristics' values, in the wheel's byte layouts. */
    public void update() {
        set(DEVICE_NAME, name.getBytes(StandardCharsets.US_ASCII));
        if (!eWheel)
            return;
        set(uuid("9001"), new byte[]{(byte) status});
        set(uuid("9002"), floats(0, speed));
        set(uuid("9003"), floats(1, power));
        set(uuid("9004"), floats(0, trip));
        set(uuid("9005"), floats(0, mileage));
        set(uuid("9006"), put(floats(1, voltage), 0, (byte) level));
        set(uuid("9007"), floats(0, cells));
        set(uuid("9008"), floats(0, driverTemperature));
        byte[] lights = new byte[13];
        lights[0] = (byte) lightMode;
        for (int i = 0; i < 4; i++) {
            lights[i * 3 + 1] = (byte) (colors[i] >> 16);
            lights[i * 3 + 2] = (byte) (colors[i] >> 8);
            lights[i * 3 + 3] = (byte) colors[i];
        }
        set(uuid("9009"), lights);
        set(uuid("900a"), new byte[]{(byte) topSpeed});
        set(uuid("900b"), new byte[]{(byte) runMode});
        ByteBuffer info = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        info.put(Arrays.copyOf(vehicleType.getBytes(StandardCharsets.US_ASCII), 20));
        info.put(Arrays.copyOf(sn.getBytes(StandardCharsets.US_ASCII), 13));
        info.put(bleVersion).putShort(wh).put((byte) cellCount);
        set(uuid("900d"), info.array());
        set(uuid("900e"), driverVersion.clone());
        byte[] bms = Arrays.copyOf(bmsVersion, 11);
        System.arraycopy(floats(0, bmsTemperature), 0, bms, 4, 4);
        set(uuid("903c"), bms);
        set(uuid("9500"), floats(0, debug1, debug2));
    }

    private void set(String uuid, byte[] value) {
        chars.get(uuid).setValue(value);
    }

    private static byte[] floats(int offset, float... values) {
        ByteBuffer b = ByteBuffer.allocate(offset + values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.position(offset);
        for (float v : values)
            b.putFloat(v);
        return b.array();
    }

    private static byte[] put(byte[] data, int index, byte value) {
        data[index] = value;
        return data;
    }

    public byte[] value(String uuid) {
        return chars.get(uuid).getValue();
    }

    /** The writes of a characteristic or descriptor, oldest first. */
    public List<byte[]> writes(String uuid) {
        List<byte[]> list = written.get(uuid);
        return list == null ? new ArrayList<byte[]>() : list;
    }

    /** Puts the wheel in range of the adapter: connectGatt on its address reaches it. */
    public BluetoothDevice inRange(BluetoothAdapter adapter) {
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(new org.robolectric.shadows.ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(final BluetoothGatt newGatt) {
                gatt = newGatt;
                app = shadowOf(newGatt).getGattCallback();
                shadowOf(newGatt).setGattCallback(new Link());
                for (BluetoothGattService s : services) {
                    shadowOf(newGatt).addDiscoverableService(s);
                    for (BluetoothGattCharacteristic c : s.getCharacteristics())
                        shadowOf(newGatt).allowCharacteristicNotification(c);
                }
                // a device answers later, not inside connectGatt
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
            }
        });
        return device;
    }

    /** Answers the LE scans the adapter runs. */
    public void advertise(BluetoothAdapter adapter) {
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks()))
            cb.onLeScan(device, -50, new byte[0]);
    }

    /** Sends a notification of the characteristic's current state. */
    public void push(String uuid) {
        update();
        app.onCharacteristicChanged(gatt, chars.get(uuid));
    }

    /** Drops the connection. */
    public void dropConnection() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void received(String uuid, byte[] value) {
        List<byte[]> list = written.get(uuid);
        if (list == null)
            written.put(uuid, list = new ArrayList<byte[]>());
        list.add(value.clone());
    }

    private void characteristicWritten(String uuid, byte[] v) {
        received(uuid, v);
        if (uuid.equals(uuid("903a")))
            name = new String(v, StandardCharsets.US_ASCII).replace("\0", "");
        else if (uuid.equals(uuid("900a")))
            topSpeed = v[0];
        else if (uuid.equals(uuid("9009"))) {
            lightMode = v[0];
            for (int i = 0; v.length >= 13 && i < 4; i++)
                colors[i] = (v[i * 3 + 1] & 0xff) << 16 | (v[i * 3 + 2] & 0xff) << 8 | (v[i * 3 + 3] & 0xff);
        } else if (uuid.equals(uuid("900f")))
            firmware.write(v, 0, v.length);
        update();
    }

    private void descriptorWritten(BluetoothGattDescriptor d) {
        String c = d.getCharacteristic().getUuid().toString();
        byte[] v = d.getValue();
        received(d.getUuid().toString(), v);
        if (d.getUuid().toString().equals(CCC)) {
            if (v[0] != 0)
                notifying.add(c);
            else
                notifying.remove(c);
        } else if (d.getUuid().toString().equals(UPGRADE_CONFIG)) {
            if (v[0] == 0) {
                // start: a new firmware for the program id
                programId = v[1];
                firmware.reset();
                upgraded = false;
            } else {
                // end: the byte sum of what came must match
                byte sum = 0;
                for (byte b : firmware.toByteArray())
                    sum += b;
                upgraded = sum == v[1];
            }
        }
    }

    /**
     * Sits between the shadow and the app's callback, so the wheel sees what the app sends. Like a
     * device, it answers an operation of the main thread later, not inside the call; one of
     * another thread it answers on that thread.
     */
    private class Link extends BluetoothGattCallback {
        private final Handler main = new Handler(Looper.getMainLooper());

        private void answer(Runnable r) {
            if (Looper.myLooper() == Looper.getMainLooper())
                main.post(r);
            else
                r.run();
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            answer(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            answer(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, byte[] value, final int status) {
            answer(() -> {
                update(); // a read gets the state as it is when it is answered
                app.onCharacteristicRead(g, c, c.getValue(), status);
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            characteristicWritten(c.getUuid().toString(), c.getValue());
            answer(() -> app.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            descriptorWritten(d);
            answer(() -> app.onDescriptorWrite(g, d, status));
        }
    }
}
