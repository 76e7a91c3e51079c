/*
 * Builds vehicle details from a 40-byte packet; shorter arrays leave every field null or 0.
 */
package com.caltalor.ipsapp.utils;

import java.io.Serializable;

public class VehicleInfo implements Serializable {
	public static final int PACKAGE_LENGTH = 40;
    public String VehicleType;
    public String SN;          
    public String BLEVersion;
    public short BattaryWH;
    public byte BattaryCells;
    
	public VehicleInfo(){}
	
	public VehicleInfo(byte[] data)
	{
		// Layout: type at 0 (20 chars, trimmed), serial at 20 (13 chars), version at 33 (4 bytes),
		// capacity at 37 (2 bytes), cells at 39.
		if(data.length >= PACKAGE_LENGTH)
		{
			int index = 0;
			char[] chars = Utils.getChars(data);
	        VehicleType = String.copyValueOf(chars, index, 20).trim(); index += 20;
	        SN = String.copyValueOf(chars, index, 13); index += 13;
	        BLEVersion = Utils.getVersion(data, index, 4); index += 4;
	        BattaryWH = Utils.getShort(data, index); index += 2;
	        BattaryCells = data[index];
		}
	}
}
