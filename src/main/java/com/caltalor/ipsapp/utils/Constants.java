package com.caltalor.ipsapp.utils;

public class Constants {
	// tag under which the pages are added to the container
	public static final String GATT_MAIN_PAGE_FRAGMENT_TAG = "GATT_MAIN_PAGE";
}
