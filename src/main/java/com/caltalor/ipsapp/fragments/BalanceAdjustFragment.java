/*
 * Guides a balance calibration on the wheel over BLE. On view creation it requests the current
 * speed, and the speed reply decides whether the Start button is offered or a retry message is
 * shown. Start writes 0x01 and Save writes 0x02 to the reset-balance characteristic; each step
 * hides its own button and reveals the next one, and OK returns to the previous screen. Listener
 * is registered only between onResume and onPause, and each callback that touches the UI posts
 * that work through handler.
 */
package com.caltalor.ipsapp.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;

public class BalanceAdjustFragment extends Fragment {
	
	ViewGroup mContainer;
	View mRootView;
	/**
	 * Bound to the thread that creates the fragment; BLE callbacks post their view updates through
	 * it so those updates run on that thread.
	 */
	Handler handler = new Handler();
	ImageView imgView;
	TextView txtDesc;
	AlertDialog alert;
	
	public BalanceAdjustFragment() {
	}
	
	public BalanceAdjustFragment create(){
		return new BalanceAdjustFragment();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		final View rootView = inflater.inflate(R.layout.balance_adjust_fragment, container, false);
		mRootView = rootView;
		mContainer = container;
		
		View parent = rootView.findViewById(R.id.parent);
		// An empty listener still makes the root clickable, so taps are consumed here instead of
		// passing to views behind this fragment.
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		View imgBack = rootView.findViewById(R.id.balance_back);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		txtDesc = (TextView) rootView.findViewById(R.id.txtDesc);
		imgView = (ImageView)rootView.findViewById(R.id.imgView);
		rootView.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Step one of three: Start is hidden and Save shown, so from here the sequence can
				// only move on to the 0x02 command.
				txtDesc.setText(getString(R.string.balance_adjust_save_description));
				rootView.findViewById(R.id.btnStart).setVisibility(View.GONE);
				rootView.findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
				
				imgView.setImageResource(R.drawable.balance_adjust);
				BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_RESET_BALANCE, (byte)0x01);
			}
		});
		
		rootView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Step two: Save gives way to OK, which only leaves the screen, so no further
				// value is written.
				txtDesc.setText(getString(R.string.balance_adjust_finished));
				rootView.findViewById(R.id.btnSave).setVisibility(View.GONE);
				rootView.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
				
				imgView.setImageResource(R.drawable.balance_done);
				BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_RESET_BALANCE, (byte)0x02);
			}
		});
		
		rootView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		// The reply is handled in Listener.didUpdateValueForCharacteristic, and only that handler
		// makes btnStart visible.
		BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_SPEED); 
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BLEService.registerCharacteristicListener(Listener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BLEService.unregisterCharacteristicListener(Listener);
	}
	
	public CharacteristicManagerListener Listener = new CharacteristicManagerListener() {
    	
    	@Override
        public void didWriteValueForDescriptor(final BluetoothGattDescriptor descriptor) {
    		
    	}
        
        @Override
        public void didWriteValueForCharacteristic(final BluetoothGattCharacteristic characteristic) {

        }
        
        @Override
        public void didUpdateValueForDescriptor(final BluetoothGattDescriptor descriptor) {
            
        }
        
        @Override
        public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
        	final byte[] value = characteristic.getValue();
        	if (value == null) return;
        	if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_SPEED)) {
        		handler.post(new Runnable() {
    				@Override
    				public void run() {
    					// Adjustment is only offered while the wheel is standing still
    					float mSpeed = Utils.getFloat(value);
    					// Example: a reading of 0.7 keeps Start hidden and shows the retry text,
    					// while 0.5 or less shows the start instructions and reveals Start.
    					if (mSpeed > 0.5) {
    						txtDesc.setText(getString(R.string.restart_do_operation));
    					} else {
    						txtDesc.setText(getString(R.string.balance_adjust_start_description));
    						mRootView.findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
    					}
    				}
        		}); 
        	}
        }
        
        @Override
        public void disconnectPeripheral() {
        	// Posted through handler like the other callbacks, because the connection-lost alert
        	// is built against the activity.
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
