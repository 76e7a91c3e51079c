/*
 * Keeps Bluetooth GATT objects in the app-wide Application instance so screens can share them: a
 * characteristic list, one chosen characteristic, and two lists of string-keyed service maps.
 * Getters hand back the held reference and setters replace it, so callers share the same list
 * objects. The characteristic fields stay null until set, while both service lists start empty.
 */
package com.caltalor.ipsapp;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * IPSApplication 
 * IPS application serves the storage area for the Services,Characteristics
 * 
 */
public class IPSApplication extends Application{
		 
	/* Class object for GattCharacteristics */
	List<BluetoothGattCharacteristic> mgattCharacteristics;
	
	/* Class object for GattCharacteristics */
	BluetoothGattCharacteristic mbluetoothgattcharacteristic;
	
	/* List of hashmap object to store the GattService data */
	ArrayList<HashMap<String, BluetoothGattService>> mgattServiceData = new ArrayList<HashMap<String, BluetoothGattService>>();

	public BluetoothGattCharacteristic getBluetoothgattcharacteristic() {
		return mbluetoothgattcharacteristic;
	}

	public void setBluetoothgattcharacteristic(
			BluetoothGattCharacteristic bluetoothgattcharacteristic) {
		this.mbluetoothgattcharacteristic = bluetoothgattcharacteristic;
	}

	public List<BluetoothGattCharacteristic> getGattCharacteristics() {
		return mgattCharacteristics;
	}

	public void setGattCharacteristics(List<BluetoothGattCharacteristic> gattCharacteristics) {
		this.mgattCharacteristics = gattCharacteristics;
	}
	
	/**
	 * Returns the stored list itself, so edits made by one caller show up for every other.
	 */
	public ArrayList<HashMap<String, BluetoothGattService>> getGattServiceData() {
		return mgattServiceData;
	}

	public void setGattServiceData(
			ArrayList<HashMap<String, BluetoothGattService>> gattServiceData) {
		this.mgattServiceData = gattServiceData;
	}
	
	/* List of hashmap object to store the GattService master data */
	 ArrayList<HashMap<String, BluetoothGattService>> mgattServiceMasterData = new ArrayList<HashMap<String, BluetoothGattService>>();

	 
	public void setGattServiceMasterData(
			ArrayList<HashMap<String, BluetoothGattService>> gattServiceMasterData) {
		// Replacing the list does not update references that callers obtained earlier from the
		// getter.
		this.mgattServiceMasterData = gattServiceMasterData;
	}

	public ArrayList<HashMap<String, BluetoothGattService>> getGattServiceMasterData() {
		return mgattServiceMasterData;
	}	
	

}
