/*
 * Holds the text UUIDs of the Bluetooth GATT services, characteristics and descriptors the app
 * uses, plus a name table for some of them. Most are 16-bit IDs placed in the standard Bluetooth
 * base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
package com.caltalor.ipsapp.utils;

import java.util.HashMap;

public class GattAttributes {
	//Standard
	public static final String GENERIC_ACCESS_SERVICE = "00001800-0000-1000-8000-00805f9b34fb";
	public static final String GENERIC_ATTRIBUTE_SERVICE = "00001801-0000-1000-8000-00805f9b34fb";
	
	// e-Wheel
	public static String EWHEEL_SERVICE = "0000EB00-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_CONTROL = "00009000-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_STATUS = "00009001-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_SPEED = "00009002-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_POWER = "00009003-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_DISTANCE = "00009004-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_TOTAL_MILEAGE = "00009005-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_BATTARY_LEVEL = "00009006-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_BATTERIES_VOLTAGE = "00009007-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_DRIVER_TEMPERATURE = "00009008-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_LIGHTS_MODE = "00009009-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_MAX_SPEED = "0000900a-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_RUN_MODE = "0000900b-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_RESET_BALANCE = "0000900c-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_VEHICLE_INFO = "0000900d-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_DRIVER_VERSION = "0000900e-0000-1000-8000-00805f9b34fb";
	/**
	 * UpgradeFragment writes firmware chunks here and compares incoming UUIDs to it ignoring case.
	 */
	public static final String EWHEEL_UPGRADE = "0000900f-0000-1000-8000-00805f9b34fb";		
	public static final String EWHEEL_DEVICE_NAME = "0000903a-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_BMS_INFO = "0000903c-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_TIME_SYNC = "0000903e-0000-1000-8000-00805f9b34fb";	
	public static final String EWHEEL_BLACKBOX = "0000903d-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_FACTORY_CHANNEL = "0000902f-0000-1000-8000-00805f9b34fb";
	public static final String EWHEEL_DEBUG = "00009500-0000-1000-8000-00805f9b34fb";
	
	/**
	 * Full 128-bit UUIDs outside the Bluetooth base range.
	 */
	public static final String BOOTLOADER_SERVICE = "00060000-f8ce-11e4-abf4-0002a5d5c51b";
	public static final String BOOTLOADER_CHARACTERISTIC = "00060001-f8ce-11e4-abf4-0002a5d5c51b";
	
	public static final byte FACTORY_HEAD = (byte) 0x00;
	public static final byte FACTORY_KEY = (byte) 0x5E;
	public static final byte FACTORY_BLE_UPDATE = (byte) 0xF0;

	
	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Custom descriptor UpgradeFragment writes two-byte commands to: {0, program id} to start and
	 * {1, checksum} to finish.
	 */
	public static String CLIENT_UPGRADE_CHARACTERISTIC_CONFIG = "0000920f-0000-1000-8000-00805f9b34fb";
	public static String CLIENT_PASS_THROUGH_CHARACTERISTIC_CONFIG = "00009304-0000-1000-8000-00805f9b34fb";
	public static String CHARACTERISTIC_PRESENTATION_FORMAT = "00002904-0000-1000-8000-00805f9b34fb";
	
	public static String DEVICE_NAME = "00002a00-0000-1000-8000-00805f9b34fb";
	public static String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
	
    /**
     * Maps a UUID string to a readable name; HashMap keys match exactly, so case counts.
     */
    private static HashMap<String, String> attributes = new HashMap<String, String>();
    private static HashMap<String, Integer> attributeImageMap = new HashMap<String, Integer>();
    private static HashMap<String, Integer> attributesCapSenseImageMap = new HashMap<String, Integer>();
    
    static {        
        // Keys take the field values at class load time.
        attributes.put(DEVICE_INFORMATION_SERVICE, "Device Information Service");      
        attributes.put(GattAttributes.EWHEEL_SERVICE, "eWheel Service");
    }
}
