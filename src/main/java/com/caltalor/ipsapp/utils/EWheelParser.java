/*
 * Turns the first four bytes of a characteristic value into text, each read as unsigned 0 to 255
 * and joined with commas: bytes 01 FF 00 10 give "1,255,0,16".
 */
package com.caltalor.ipsapp.utils;

import android.bluetooth.BluetoothGattCharacteristic;

public class EWheelParser {
	public static String getSpeedValue(final BluetoothGattCharacteristic characteistics){				
	    // The value must hold at least four bytes, since getIntValue gives null past the end and
	    // unboxing it throws.
	    int v0 = characteistics.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
	    int v1 = characteistics.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
	    int v2 = characteistics.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
	    int v3 = characteistics.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
		return v0 + "," + v1 + "," + v2 + "," + v3;
	}
}
