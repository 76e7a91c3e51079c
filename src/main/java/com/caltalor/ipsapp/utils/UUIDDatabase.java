/*
 * Parses the e-Wheel UUID strings from GattAttributes into UUID objects once, when this class is
 * first loaded, so they can be compared with the UUIDs of Bluetooth attributes. UUID.fromString
 * accepts upper- or lower-case hex, so "0000EB00-..." parses as well.
 * GattAttributes.EWHEEL_SERVICE is not final, so UUID_EWHEEL_SERVICE keeps the value that field
 * held at that moment.
 */
package com.caltalor.ipsapp.utils;

import java.util.UUID;

/**
 * Each field throws at class load if its source string is not valid UUID text.
 */
public class UUIDDatabase {
	
	 // e-Wheel
	  public final static UUID
	    UUID_EWHEEL_SERVICE = UUID.fromString(
	    GattAttributes.EWHEEL_SERVICE);
	  
	  public final static UUID
	    UUID_EWHEEL_CONTROL = UUID.fromString(
	    GattAttributes.EWHEEL_CONTROL);
	  
	  public final static UUID
	    UUID_EWHEEL_STATUS = UUID.fromString(
	    GattAttributes.EWHEEL_STATUS);
	  
	  public final static UUID
	    UUID_EWHEEL_SPEED = UUID.fromString(
	    GattAttributes.EWHEEL_SPEED);
	  
	  public final static UUID
	    UUID_EWHEEL_POWER = UUID.fromString(
	    GattAttributes.EWHEEL_POWER);
	  
	  public final static UUID
	    UUID_EWHEEL_BATTARY_LEVEL = UUID.fromString(
	    GattAttributes.EWHEEL_BATTARY_LEVEL);
	  
	  public final static UUID
	    UUID_EWHEEL_BATTERIES_VOLTAGE = UUID.fromString(
	    GattAttributes.EWHEEL_BATTERIES_VOLTAGE);
	  
	  public final static UUID
	    UUID_EWHEEL_DISTANCE = UUID.fromString(
	    GattAttributes.EWHEEL_DISTANCE);
	  
	  public final static UUID
	    UUID_EWHEEL_TOTAL_MILEAGE = UUID.fromString(
	    GattAttributes.EWHEEL_TOTAL_MILEAGE);
	  
	  public final static UUID
	    UUID_EWHEEL_RUN_MODE = UUID.fromString(
	    GattAttributes.EWHEEL_RUN_MODE);	  
	  
	  public final static UUID
	    UUID_EWHEEL_MAX_SPEED = UUID.fromString(
	    GattAttributes.EWHEEL_MAX_SPEED);	
	  
	  public final static UUID
	    UUID_EWHEEL_LIGHTS_MODE = UUID.fromString(
	    GattAttributes.EWHEEL_LIGHTS_MODE);	
	  
	  public final static UUID
	    UUID_EWHEEL_VEHICLE_INFO = UUID.fromString(
	    GattAttributes.EWHEEL_VEHICLE_INFO);	
	  
	  public final static UUID
	    UUID_EWHEEL_DRIVER_TEMPERTURE = UUID.fromString(
	    GattAttributes.EWHEEL_DRIVER_TEMPERATURE);	 
	  
	  public final static UUID
	    UUID_EWHEEL_RESET_BALANCE = UUID.fromString(
	    GattAttributes.EWHEEL_RESET_BALANCE);	 
	  
	  /**
	   * Same characteristic UpgradeFragment writes firmware chunks to.
	   */
	  public final static UUID
	    UUID_EWHEEL_UPGRADE = UUID.fromString(
	    GattAttributes.EWHEEL_UPGRADE);
	  
	  public final static UUID
	    UUID_EWHEEL_DRIVER_VERSION = UUID.fromString(
	    GattAttributes.EWHEEL_DRIVER_VERSION);

}
