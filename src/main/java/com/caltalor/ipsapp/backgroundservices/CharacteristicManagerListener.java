/*
 * Callbacks through which BLEService hands GATT results to the active listener: completed writes,
 * read or notified values, descriptor writes and disconnection.
 */
package com.caltalor.ipsapp.backgroundservices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Bluetooth callback interface
 */
public interface CharacteristicManagerListener {
    void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic);

    void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor);

    void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic);

    void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor);

    void disconnectPeripheral();
}
