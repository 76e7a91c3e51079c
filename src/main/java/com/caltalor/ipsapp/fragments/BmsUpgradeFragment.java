/*
 * Runs a BMS firmware upgrade over BLE. On a qualifying onResume it writes the start command
 * {0x00, mProgramId} to the upgrade descriptor, and that write's callback starts WSAsyncTask.
 * WSAsyncTask asks a SOAP service for the file URL of mNewVersion, takes the checksum from the
 * URL's query string and downloads the file in chunks. DLAsyncTask writes each chunk to the
 * upgrade characteristic, with the progress bar advancing on each write callback, then writes
 * {0x01, checksum}, whose callback shows the finished status and OK. OK disconnects, blanks the
 * saved device and restarts the activity.
 */
package com.caltalor.ipsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class BmsUpgradeFragment extends Fragment {
	
	View mRootView;
	Activity mContext;
	ProgressBar progressBar;
	/**
	 * Chunk list set by WSAsyncTask; it stays null when the service gave no response or every
	 * download attempt failed.
	 */
	ArrayList<byte[]> mList;
	String mNewVersion;
	int writeCount = 0;
	AlertDialog alert;
	Handler handler = new Handler();
	/**
	 * False until the first upgrade-descriptor write callback. It decides whether such a callback
	 * means start or finish, and keeps onResume from sending the start command again.
	 */
	Boolean mUpgrading = false;
	byte mProgramId = 2;
	/**
	 * Expected checksum, parsed from the URL query in WSAsyncTask; it must be set before
	 * downloadFile runs, because downloadFile compares against it.
	 */
	byte mCheckSum = 0;
	
	private ArrayList<byte[]> downloadFile(String fileUrl) {
		ArrayList<byte[]> mList = new ArrayList<byte[]>();
		try {
			int count = 0;
			// The stream is read in pieces of at most 20 bytes, and each piece becomes one
			// characteristic write in DLAsyncTask.
			byte[] buffer = new byte[20];
			byte checkSum = 0;
			
			HttpURLConnection conn = (HttpURLConnection) new URL(fileUrl).openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			
			InputStream is = conn.getInputStream();
			
			while(((count = is.read(buffer)) > 0)) {
				// Copied because buffer is reused on the next read; copying only count bytes keeps
				// short reads exact, e.g. a 45-byte file read fully each time gives pieces of 20,
				// 20 and 5.
				byte[] objBuffer = Arrays.copyOfRange(buffer, 0, count);

				// checkSum is a byte, so the running sum wraps modulo 256, matching the byte cast
				// applied to the server's value.
				checkSum += Utils.checkSum(objBuffer);
				mList.add(objBuffer);
			}
			is.close();
			
			// Reject the download if it does not match the checksum sent by the server
			if(mCheckSum != checkSum){
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		
		return mList;
	}
	
	public BmsUpgradeFragment create(){
		return new BmsUpgradeFragment();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		mRootView = inflater.inflate(R.layout.fragment_upgrade, container, false);
		mContext = getActivity();
		// The arguments bundle must be present; the version it holds is sent to the SOAP service
		// to select the file.
		mNewVersion = this.getArguments().getString("com.caltalor.ipsapp.EXTRA_DRIVER_VERSION");
		progressBar =  (ProgressBar)mRootView.findViewById(R.id.barDownload);
		
		mRootView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = getActivity();
				Intent intent = activity.getIntent();
				
				BLEService.disconnect();

				// The stored device address and name are blanked before the activity is finished
				// and restarted with its own intent.
				SharedPreferences sp = getActivity().getSharedPreferences("BLE_Device", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("DeviceAddress", "");
				ed.putString("DeviceName", "");
				ed.commit();
				
				activity.finish();
				activity.overridePendingTransition(R.anim.slide_left, R.anim.push_left);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_left,R.anim.push_right);
			}
		});
		
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment currentFragment = fm.findFragmentById(R.id.container);
		if (currentFragment instanceof BmsUpgradeFragment) {
			BLEService.registerCharacteristicListener(Listener);
			// start the upgrade, not again on a resume during it
			if (!mUpgrading) BLEService.writeDescriptor(GattAttributes.EWHEEL_SERVICE ,GattAttributes.EWHEEL_UPGRADE, 
					GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG, new byte[]{0x00, mProgramId});
		}
	}
	
	@Override
	public void onDestroy() {
		BLEService.unregisterCharacteristicListener(Listener);
		
		super.onDestroy();
	}
	
	public CharacteristicManagerListener Listener = new CharacteristicManagerListener() {
		@Override
        public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
			if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_UPGRADE)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						writeCount++;
						progressBar.setProgress(writeCount);
					}
				});
			} 
		}  
		
		@Override
		public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {
			if(descriptor.getUuid().toString().equalsIgnoreCase(GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG)) {
				// First descriptor write starts the upgrade, the second one marks it finished
				if(mUpgrading) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mRootView.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
							TextView txtStatus = (TextView)mRootView.findViewById(R.id.txtStatus);
							txtStatus.setText(getString(R.string.upgrade_finished));
						}
					});
				} else {
					new WSAsyncTask().execute();	
					mUpgrading = true;
				}
			}
		}
		
		@Override
        public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
        }
		
		@Override
	    public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {
	    
	    }

		@Override
		public void disconnectPeripheral() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					BLEService.clearQueue();
					Utils.connectionLostalerbox(getActivity(),alert);
				}
			});
			
		}
    };
	
	 class DLAsyncTask extends AsyncTask<Object, Object, Object> {
		 
			@Override
			protected Object doInBackground(Object... params) {
				try {
					// Chunks are queued in file order; the progress bar advances per write
					// callback in didWriteValueForCharacteristic, not here.
					for (int i = 0; i < mList.size(); i++) {
						BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_UPGRADE, mList.get(i));
		            }
					// Sent only after every chunk has been queued; its descriptor callback arrives
					// with mUpgrading already true and shows the finished status.
					byte[] bCommand = new byte[]{0x01, mCheckSum};
					BLEService.writeDescriptor(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_UPGRADE,GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG, bCommand);
				} catch (Exception e) {
				}
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				// The bar's maximum equals the chunk count, so the bar is full once every chunk's
				// write callback has arrived.
				progressBar.setMax(mList.size());
			}
			
	 }
	
	class WSAsyncTask extends AsyncTask<Object, Object, Object> {
		 
		@Override
		protected Object doInBackground(Object... params) {
			try {
			        String SOAP_URL = mContext.getString(R.string.bmsservice_url);
			        
			        final String NAMESPACE = mContext.getString(R.string.webservice_namespace);
			        final String SOAP_ACTION = "http://tempuri.org/GetVersionFile";
			        final String METHOD_NAME = "GetVersionFile";
			        
			        final HttpTransportSE ht = new HttpTransportSE(SOAP_URL);
			        
			        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			        request.addProperty("version", mNewVersion);
			        
			        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			        envelope.bodyOut = ht;
			        envelope.setOutputSoapObject(request);
			        envelope.dotNet = true;
			        
		        	ht.call(SOAP_ACTION, envelope);
		        	
		        	if(envelope.getResponse() != null) {
		        		SoapObject obj= (SoapObject) envelope.bodyIn;
		        		String fileUrl = obj.getPropertyAsString("GetVersionFileResult");
		        		// The checksum is passed as the query part of the file URL
		        		String[] urls = fileUrl.split("\\?");
		        		
		        		// Example: a result ending in ?300 parses to 300, and the byte cast keeps
		        		// 300 mod 256 = 44; the whole URL, query included, is then downloaded.
		        		int checksum = Integer.parseInt(urls[1]);
		        		mCheckSum = (byte)checksum;
		        		
		        		ArrayList<byte[]> mList;
		        		int attempts = 0;
		        		 // downloadFile is tried at most three times: attempts becomes 1, then 2,
		        		 // then 3, and the loop stops after the third failure.
		        		 do {
		        			 mList = downloadFile(fileUrl);
		        		 } while (mList == null && ++attempts < 3);
		        		 
		        		BmsUpgradeFragment.this.mList = mList;
		        		
		        		if (mList != null) new DLAsyncTask().execute();
		        	}
	        	
			} catch (final Exception e) {
				Log.v("ERR", e.toString());
			}
			// This reads the field, not the local declared in the block above, so it covers SOAP
			// errors, an empty response and three failed downloads alike.
			if (mList == null) {
				// No file to write: say so, and OK ends the upgrade
				handler.post(new Runnable() {
					@Override
					public void run() {
						mRootView.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
						TextView txtStatus = (TextView)mRootView.findViewById(R.id.txtStatus);
						txtStatus.setText(mContext.getString(R.string.check_no_response));
					}
				});
			}
			return null;
		}
	 }
	
}
