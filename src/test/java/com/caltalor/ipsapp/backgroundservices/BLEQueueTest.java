/*
 * Checks that BLEQueue runs one GATT operation at a time over a live connection to a wheel. It
 * covers queued reads, an immediate write, onCallback removing the operation that was answered,
 * and giving up on an operation that gets no answer within a second. The GATT callback records
 * each read and write by its short id, so the order can be compared.
 */
package com.caltalor.ipsapp.backgroundservices;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.caltalor.ipsapp.standins.AndroidHost;
import com.caltalor.ipsapp.standins.Wheel;
import com.caltalor.ipsapp.utils.GattAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLEQueueTest {
    private static final String S = GattAttributes.EWHEEL_SERVICE;

    @Test
    public void runsOneOperationAtATimeInOrderAndMovesOnAfterALostCallback() {
        AndroidHost host = new AndroidHost();
        Wheel wheel = new Wheel("eWheel01", "00:11:22:33:44:55", true);
        final List<String> seen = new ArrayList<String>();
        BluetoothGatt gatt = wheel.inRange(host.adapter).connectGatt(host.app, false, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                seen.add("read " + c.getUuid().toString().substring(4, 8));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                seen.add("write " + c.getUuid().toString().substring(4, 8));
            }
        });
        // Connecting and service discovery each run on the host's loop, so the host is idled after
        // each before the queue gets the connection.
        host.idle();
        gatt.discoverServices();
        host.idle();
        BLEQueue queue = new BLEQueue();
        // The queue is handed the connection directly.
        queue.mBluetoothGatt = gatt;

        queue.readCharacteristic(S, Wheel.uuid("9004"));
        queue.readCharacteristic(S, Wheel.uuid("9005"));
        // Already waiting in the list, this read is not added again: four calls leave three
        // entries.
        queue.readCharacteristic(S, Wheel.uuid("9004"));
        queue.writeCharacteristicImmed(S, Wheel.uuid("9009"), (byte) 2);
        host.idle();
        assertEquals(Arrays.asList("read 9004"), seen);
        // Only the first read has run; the write, though queued last, is expected to run right
        // after it, ahead of 9005.
        assertEquals(3, queue.list.size());

        // the read's answer removes the read, not the write put before it
        queue.onCallback(Wheel.uuid("9004"));
        host.idle();
        assertEquals(Arrays.asList("read 9004", "write 9009"), seen);
        assertEquals(2, wheel.lightMode);
        queue.onCallback(Wheel.uuid("9009"));
        host.idle();
        assertEquals(Arrays.asList("read 9004", "write 9009", "read 9005"), seen);

        // no answer: after a second the read is given up and the next operation runs
        queue.readCharacteristic(S, Wheel.uuid("9004"));
        // 9005 never gets onCallback: at 999 ms it still holds the queue, and at the full second
        // it is dropped and the new 9004 read runs.
        host.idle(999);
        assertEquals(3, seen.size());
        host.idle(1);
        assertEquals(Arrays.asList("read 9004", "write 9009", "read 9005", "read 9004"), seen);
        // Only the new read remains, and its callback empties the list.
        assertEquals(1, queue.list.size());
        queue.onCallback(Wheel.uuid("9004"));
        assertEquals(0, queue.list.size());
    }
}
