/*
 * Plain data holder for vehicle details, with a BRecord type for one logged event.
 */
package com.caltalor.ipsapp.utils;

import java.util.Date;

public class VehicleClient {
	public String VehicleType;
	public String SN;
	public float Mileage;
	public String DriverVersion;
	public String BatteryType;
	public float[] BatteryCells;
	public String BleVersion;
	public String BmsVersion;	
	public String Bms2Version;	
	
	/**
	 * Not static, so each BRecord needs an enclosing VehicleClient instance to be created.
	 */
	public class BRecord{
		public Date DateTime;
		
		public int EventId;
		public int Speed;
		public int Current;
		public int BmsTemperature;
		public int DriverTemperature;
		
		public int Voltage;
	}
}
