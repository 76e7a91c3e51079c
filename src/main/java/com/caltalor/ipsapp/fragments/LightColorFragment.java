/*
 * Lets the user set four light colors on the wheel with four color pickers. On resume it registers
 * a BLE listener and requests a read of the lights-mode characteristic; the reply fills the
 * pickers and is kept as mParameters, the byte array later written back. Picker changes are
 * debounced through the shared handler. After 500 ms without a change, the runnable copies each
 * picker's RGB into mParameters and writes the array. Until the first read reply arrives
 * mParameters is null and no write is sent.
 */
package com.caltalor.ipsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;

/**
 * The fragment to show 'color settings' page.
 */
public class LightColorFragment extends Fragment {
    Activity mContext;
    AlertDialog alert;
    View mRootView;
    ColorPicker[] mPicker;
    /**
     * Last lights-mode value read; bytes 1 to 12 hold four RGB triples, and byte 0 and any later
     * bytes are written back unchanged.
     */
    byte[] mParameters;
    /**
     * True while a write is scheduled and not yet sent; later changes then cancel the pending
     * write before rescheduling it.
     */
    boolean HandleFlag = false;
    public LightColorFragment create(){
        return new LightColorFragment();
    }

    /**
     * Field-initialised, so it runs posted work on the thread that creates the fragment; both the
     * debounce and the read reply use it.
     */
    Handler handler = new Handler();
    public LightColorFragment(){
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        mContext = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_light_color, container, false);

        // Clicking the background area leaves the page.
        View parent = mRootView.findViewById(R.id.parent);       
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        mPicker = new ColorPicker[]{(ColorPicker)mRootView.findViewById(R.id.picker1),
        		(ColorPicker)mRootView.findViewById(R.id.picker2),
        		(ColorPicker)mRootView.findViewById(R.id.picker3),
        		(ColorPicker)mRootView.findViewById(R.id.picker4)}
        ;
        ColorPicker.OnColorChangedListener ccl = new ColorPicker.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				// debounce: send the colors 500 ms after the last change
				if(!HandleFlag){
					HandleFlag = true;
				}else {
					handler.removeCallbacks(mWriteColors);
				}
				// Each change pushes the write 500 ms further out, so dragging a picker sends one
				// write after the drag stops.
				handler.postDelayed(mWriteColors, 500);
			}
		};
		for(ColorPicker p : mPicker){
			p.setOnColorChangedListener(ccl);
		}
        return mRootView;
    }
    
    Runnable mWriteColors = new Runnable() {
		@Override
		public void run() {
			// Skipped while no read reply has been stored; HandleFlag then stays true.
			if(mParameters!=null){
				for(int i=0;i<4;i++){
					// Picker i owns bytes i*3+1 to i*3+3, so picker 2 writes bytes 7, 8 and 9; a
					// channel of 200 is stored as the signed byte -56.
					mParameters[i*3+1] = (byte)Color.red(mPicker[i].getColor());
					mParameters[i*3+2] = (byte)Color.green(mPicker[i].getColor());
					mParameters[i*3+3] = (byte)Color.blue(mPicker[i].getColor());
				}
				BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_LIGHTS_MODE, mParameters);
				HandleFlag = false;
			}

		}
	};



    @Override
    public void onResume(){
        super.onResume();
        BLEService.registerCharacteristicListener(Listener);   
        BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_LIGHTS_MODE);
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onDestroy(){

        BLEService.unregisterCharacteristicListener(Listener);

        super.onDestroy();

    }
    
    public CharacteristicManagerListener Listener = new CharacteristicManagerListener() {

		@Override
		public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {
			
		}

		@Override
		public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
			final byte[] value = characteristic.getValue();
			if (value!=null) {
				if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_LIGHTS_MODE)) {
					// Posted so that the pickers are changed on the handler's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							for(int i=0;i<4;i++){
								// Masking undoes the signed byte, so -56 reads back as 200; alpha
								// is then forced to 255.
								int r = value[i * 3 + 1] & 0xFF;
								int g = value[i * 3 + 2] & 0xFF;
								int b = value[i * 3 + 3] & 0xFF;
								int c = Color.argb(255,r,g,b);
								mPicker[i].setColor(c);
								mPicker[i].setOldCenterColor(c);
							}
							// The received array itself is kept, so later writes edit it in place
							// and resend its other bytes as read.
							mParameters = value;
						}});
				}
			}
		}

		@Override
		public void didWriteValueForDescriptor(
				BluetoothGattDescriptor descriptor) {
			
		}

		@Override
		public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
			
		}

		@Override
		public void disconnectPeripheral() {
			Utils.connectionLostalerbox(getActivity(),alert);
		}};

}
