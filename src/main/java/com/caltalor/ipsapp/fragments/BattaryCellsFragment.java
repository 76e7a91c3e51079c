/*
 * Shows per-cell battery voltages and BMS readings read over BLE. When this fragment is the one in
 * R.id.container, onResume registers Listener and requests both the voltage and the BMS info
 * characteristics, and tapping the root view requests both again. Each reply is decoded into
 * floats and written into the matching text views on the handler's thread. Listener stays
 * registered until onDestroy, so replies keep updating this view while it is paused.
 */
package com.caltalor.ipsapp.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;

public class BattaryCellsFragment extends Fragment {
	
	ViewGroup mContainer;
    View mRootView;
	/**
	 * Bound to the creating thread; decoded values are posted through it before any view is
	 * touched.
	 */
	Handler handler = new Handler();
	AlertDialog alert;
	
	public BattaryCellsFragment() {
	}
	
	public BattaryCellsFragment create(){
		return new BattaryCellsFragment();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		// Kept in mRootView because the posted runnables look up their text views through it.
		final View rootView = inflater.inflate(R.layout.battary_cells_fragment, container, false);
		mRootView = rootView;
		mContainer = container;
		
		View parent = rootView.findViewById(R.id.parent);
		// Tapping anywhere on the screen refreshes both readings, and the replies arrive in
		// Listener.
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_BATTERIES_VOLTAGE);
				BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_BMS_INFO);
			}
		});
		
		//Back button
		final View imgBack = rootView.findViewById(R.id.battary_cells_back);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment currentFragment = fm.findFragmentById(R.id.container);
		// onResume can run while another fragment occupies R.id.container; in that case nothing is
		// registered or read.
		if (currentFragment instanceof BattaryCellsFragment) {
			BLEService.registerCharacteristicListener(Listener);
			BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_BATTERIES_VOLTAGE);
			BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_BMS_INFO);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Unregistering happens here, not in onPause, so the listener stays registered from the first
	 * qualifying onResume until the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		BLEService.unregisterCharacteristicListener(Listener);
		super.onDestroy();
	}
	
	public CharacteristicManagerListener Listener = new CharacteristicManagerListener() {
    	@Override
        public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
			// Replies without a value and replies for other characteristics are ignored; the final
			// array is captured so the posted runnable can decode it later on the handler's
			// thread.
			final byte[] value = characteristic.getValue();
			if (value == null) return;
			if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_BATTERIES_VOLTAGE)) {
				handler.post(new Runnable() {
					@Override
    				public void run() {
    					// The payload holds 16 consecutive 4-byte floats, one per cell: cell n
    					// starts at byte (n-1)*4, so V1 is bytes 0-3 and V16 is bytes 60-63, 64
    					// bytes in all.
    					float[] mVoltage = new float[16];
    					
    					for (int i = 0; i < 16; i++) {
    						mVoltage[i] = Utils.getFloat(value, i * 4);
    					}
    					//V1
    					TextView txtV1 = (TextView) mRootView.findViewById(R.id.txtV1);
    					// Each cell value is formatted by Utils.getFloatString and placed in txtV1
    					// through txtV16 in order; the views are looked up again on every update
    					// because no references to them are kept.
    					txtV1.setText(Utils.getFloatString(mVoltage[0]));
    					//V2
    					TextView txtV2 = (TextView) mRootView.findViewById(R.id.txtV2);
    					txtV2.setText(Utils.getFloatString(mVoltage[1]));
    					//V3
    					TextView txtV3 = (TextView) mRootView.findViewById(R.id.txtV3);
    					txtV3.setText(Utils.getFloatString(mVoltage[2]));
    					//V4
    					TextView txtV4 = (TextView) mRootView.findViewById(R.id.txtV4);
    					txtV4.setText(Utils.getFloatString(mVoltage[3]));
    					//V5
    					TextView txtV5 = (TextView) mRootView.findViewById(R.id.txtV5);
    					txtV5.setText(Utils.getFloatString(mVoltage[4]));
    					//V6
    					TextView txtV6 = (TextView) mRootView.findViewById(R.id.txtV6);
    					txtV6.setText(Utils.getFloatString(mVoltage[5]));
    					//V7
    					TextView txtV7 = (TextView) mRootView.findViewById(R.id.txtV7);
    					txtV7.setText(Utils.getFloatString(mVoltage[6]));
    					//V8
    					TextView txtV8 = (TextView) mRootView.findViewById(R.id.txtV8);
    					txtV8.setText(Utils.getFloatString(mVoltage[7]));
    					//V9
    					TextView txtV9 = (TextView) mRootView.findViewById(R.id.txtV9);
    					txtV9.setText(Utils.getFloatString(mVoltage[8]));
    					//V10
    					TextView txtV10 = (TextView) mRootView.findViewById(R.id.txtV10);
    					txtV10.setText(Utils.getFloatString(mVoltage[9]));
    					//V11
    					TextView txtV11 = (TextView) mRootView.findViewById(R.id.txtV11);
    					txtV11.setText(Utils.getFloatString(mVoltage[10]));
    					//V12
    					TextView txtV12 = (TextView) mRootView.findViewById(R.id.txtV12);
    					txtV12.setText(Utils.getFloatString(mVoltage[11]));
    					//V13
    					TextView txtV13 = (TextView) mRootView.findViewById(R.id.txtV13);
    					txtV13.setText(Utils.getFloatString(mVoltage[12]));
    					//V14
    					TextView txtV14 = (TextView) mRootView.findViewById(R.id.txtV14);
    					txtV14.setText(Utils.getFloatString(mVoltage[13]));
    					//V15
    					TextView txtV15 = (TextView) mRootView.findViewById(R.id.txtV15);
    					txtV15.setText(Utils.getFloatString(mVoltage[14]));
    					//V16
    					TextView txtV16 = (TextView) mRootView.findViewById(R.id.txtV16);
    					txtV16.setText(Utils.getFloatString(mVoltage[15]));
    				}	
				});
				
			} else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_BMS_INFO)){
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Five values are read from fixed byte offsets 4, 0, 4, 6 and 7; slot 2 is
						// read as a short and widened to float, and the others are read as floats.
						float[] mTemperature = new float[5];
						
						mTemperature[0] = Utils.getFloat(value, 4);
						mTemperature[1] = Utils.getFloat(value, 0);
						mTemperature[2] = Utils.getShort(value, 4);
						mTemperature[3] = Utils.getFloat(value, 6);
						mTemperature[4] = Utils.getFloat(value, 7);
    					//BMS temperature
    					TextView txtCellsTemperature = (TextView) mRootView.findViewById(R.id.txtBmsTemperature);
    					// Slot 0, read from offset 4, goes to the BMS temperature field, and slots
    					// 1 to 4 fill ID1 through ID4.
    					txtCellsTemperature.setText(Utils.getFloatString(mTemperature[0]));
    					//ID1
    					TextView txtID1 = (TextView) mRootView.findViewById(R.id.txtID1);
    					txtID1.setText(Utils.getFloatString(mTemperature[1]));
    					//ID2
    					TextView txtID2 = (TextView) mRootView.findViewById(R.id.txtID2);
    					txtID2.setText(Utils.getFloatString(mTemperature[2]));
    					//ID3
    					TextView txtID3 = (TextView) mRootView.findViewById(R.id.txtID3);
    					txtID3.setText(Utils.getFloatString(mTemperature[3]));
    					//ID4
    					TextView txtID4 = (TextView) mRootView.findViewById(R.id.txtID4);
    					txtID4.setText(Utils.getFloatString(mTemperature[4]));
					}
				});
			}
		}

		@Override
		public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {}

		@Override
		public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {}

		@Override
		public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {}

		@Override
		public void disconnectPeripheral() {
			// Posted so that clearing the queue and showing the connection-lost alert run on the
			// handler's thread, like the view updates.
			handler.post(new Runnable() {
				@Override
				public void run() {
					BLEService.clearQueue();
					Utils.connectionLostalerbox(getActivity(),alert);
				}
			});
			
		}

	};
	
}
