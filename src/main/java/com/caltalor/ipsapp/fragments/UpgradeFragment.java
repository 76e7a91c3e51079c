/*
 * Upgrades the vehicle's driver firmware over Bluetooth in three stages, each started by the
 * confirmation of the one before. onResume writes the bytes {0, mProgramId} to the upgrade
 * descriptor. When the device confirms that write, WSAsyncTask asks a SOAP service for the file of
 * mNewVersion, downloads it in 20-byte chunks and checks its checksum. DLAsyncTask then writes
 * every chunk to the upgrade characteristic and ends with the descriptor bytes {1, checksum}. Each
 * chunk confirmation advances the progress bar, and the final descriptor confirmation shows the OK
 * button, which forgets the saved device and restarts the activity.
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

public class UpgradeFragment extends Fragment{
	
	View mRootView;
	/**
	 * Number of chunk writes the device has confirmed; it is the progress bar's value, and its
	 * maximum is the chunk count.
	 */
	int writeCount = 0;
	Activity mContext;
	ProgressBar progressBar;
	Handler handler = new Handler();
	ArrayList<byte[]> mList;
	String mNewVersion;
	/**
	 * False until the first descriptor write is confirmed; it tells that first confirmation apart
	 * from the final one and keeps onResume from starting over.
	 */
	Boolean mUpgrading = false;
	AlertDialog alert;
	byte mProgramId = 1;
	/**
	 * Expected file checksum as a wrapped byte, taken from the service reply and compared with the
	 * sum computed by downloadFile.
	 */
	byte mCheckSum = 0;
	
	public CharacteristicManagerListener Listener = new CharacteristicManagerListener() { 

    	@Override
    	public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) { 

    	} 

    	@Override
    	public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) { 
    		String uuid = characteristic.getUuid().toString();
			// Only writes to the upgrade characteristic count as progress; they are posted to the
			// handler so the counter and bar change on the handler's thread.
			if(uuid.equalsIgnoreCase(GattAttributes.EWHEEL_UPGRADE)){
				handler.post(new Runnable(){

					@Override
					public void run() {
						writeCount++;
						progressBar.setProgress(writeCount);						
					}});
			}
    	} 

    	@Override 
    	public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) { 

    	} 

    	@Override 
    	public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) { 
    		String uuid = descriptor.getUuid().toString();
    		if(uuid.equalsIgnoreCase(GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG)){
    			// A confirmation while upgrading is the closing {1, checksum} write, so the
    			// upgrade is reported finished.
    			if(mUpgrading){
    				handler.post(new Runnable(){

						@Override
						public void run() {
							mRootView.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
							((TextView)mRootView.findViewById(R.id.txtStatus)).setText(getString(R.string.upgrade_finished));
							
						}});
	    			
    			}else{
	    			// The opening {0, mProgramId} write was accepted, so fetching the file begins.
	    			new WSAsyncTask().execute();
	    			mUpgrading = true;
    			}
    		}
    	} 
        
        @Override 
        public void disconnectPeripheral(){
        	// On link loss any queued writes are dropped and the connection-lost alert is shown.
        	handler.post(new Runnable(){
				@Override
				public void run() {
					BLEService.clearQueue();
					Utils.connectionLostalerbox(getActivity(), alert);
				}});
        }
    }; 
	
	/**
	 * Returns a new, separate instance; the instance it is called on plays no part.
	 */
	public UpgradeFragment create(){
		return new UpgradeFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mRootView = inflater.inflate(R.layout.fragment_upgrade, container, false);
		mContext = getActivity();
		// The fragment must be created with arguments holding this key; its value is the version
		// sent to the web service.
		mNewVersion = getArguments().getString("com.caltalor.ipsapp.EXTRA_DRIVER_VERSION");
		progressBar = (ProgressBar) mRootView.findViewById(R.id.barDownload);
		
		mRootView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Activity context = getActivity();
				
            	// disconnect from bluetooth
        		BLEService.disconnect();
        		
        		// clear previously connected device
        		SharedPreferences sp = getActivity().getSharedPreferences("BLE_Device", Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = sp.edit();
        		editor.putString("DeviceAddress","");
        		editor.putString("DeviceName","");
        		editor.commit();
    			//restart main activity
    			Intent intentActivity = context.getIntent();
    			context.finish();

    			context.overridePendingTransition(R.anim.slide_left, R.anim.push_left);
    			context.startActivity(intentActivity);
    			context.overridePendingTransition(R.anim.slide_left, R.anim.push_right);
			}});
		return mRootView;
	}
	
	@Override
	public void onResume(){
	    super.onResume();
	    
	    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
	    // Only acts when this fragment is the one shown in the container.
	    if(fragment instanceof UpgradeFragment){
			// register characteristic listener
	    	BLEService.registerCharacteristicListener(Listener);	    	
	    	// start the upgrade, not again on a resume during it
	    	if(!mUpgrading) BLEService.writeDescriptor(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_UPGRADE, GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG, new byte[]{0, mProgramId});
	    }
	}
	
	@Override
	public void onDestroy(){
		// unregister characteristic listener
		BLEService.unregisterCharacteristicListener(Listener);

		super.onDestroy();
	}
	
	/**
	 * Returns the file as chunks of at most 20 bytes, or null if any step throws or the summed
	 * checksum differs from mCheckSum.
	 */
	private ArrayList<byte[]> downloadFile(String url) {
	      ArrayList<byte[]> _bList = new ArrayList<byte[]>();
	      try {
	    	  byte[] _buffer = new byte[20];
	    	  
	    	  URL _url = new URL(url);
	    	  HttpURLConnection _conn = (HttpURLConnection) _url.openConnection();
	    	  _conn.setRequestMethod("GET");
	    	  _conn.connect();
	    	  InputStream _is = _conn.getInputStream();
	
	    	  int _len;
	    	  byte checkSum = 0;
	    	  // A read may return fewer than 20 bytes, so any chunk can be short; the loop ends
	    	  // when read returns -1 at the end of the stream.
	    	  while ((_len = _is.read(_buffer)) > 0) {
	    		  byte[] data = Arrays.copyOfRange(_buffer, 0, _len); 
	    		  // Sums wrap modulo 256: chunk sums 200 and 100 give 300, stored as 44.
	    		  checkSum = (byte) ((Utils.checkSum(data) & 0xff) + checkSum);
	    		  _bList.add(data);
	    	  }
	    	  
	    	  _is.close();
    	  
    	  	  // mCheckSum must already hold the service's value, so WSAsyncTask sets it before
    	  	  // calling this.
    	  	  if(mCheckSum != checkSum) _bList = null;
    	  
	      } catch (Exception e) {
	    	 _bList = null;
	      }
	          
	    return _bList;
	}
	
	class WSAsyncTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
			try{
				HttpTransportSE ht = new HttpTransportSE(mContext.getString(R.string.webservice_url));
				SoapObject so = new SoapObject(mContext.getString(R.string.webservice_namespace), "GetVersionFile");
				so.addProperty("version", mNewVersion);
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.bodyOut = ht;
				envelope.setOutputSoapObject(so);
				envelope.dotNet = true;

				ht.call("http://tempuri.org/GetVersionFile", envelope);
				if(envelope.getResponse() != null){
					SoapObject result = (SoapObject)envelope.bodyIn;

					String file = result.getPropertyAsString("GetVersionFileResult");	
					// The reply is the download address, a "?", then the decimal checksum; a reply
					// without "?" throws and ends in the no-response message.
					String[] param = file.split("\\?");
					int checksum = Integer.parseInt(param[1]); //checksum
					// The cast keeps the low byte, matching downloadFile's wrapped sum: 12345
					// becomes 57.
					mCheckSum = (byte) checksum;
					
					ArrayList<byte[]> downLoadedFile = null;
					// Up to three attempts, stopping at the first non-null result.
					for(int attempt = 0; downLoadedFile == null && attempt < 3; attempt++){
						downLoadedFile = downloadFile(file);
					}
					mList = downLoadedFile;
					
					// download
					if(mList != null) new DLAsyncTask().execute();
				}
			}
			catch(Exception err)
			{
				Log.v("ERR", err.toString());
			}
			// Covers a missing reply, a failed parse and three failed downloads alike.
			if(mList == null){
				// no file to write: say so, and OK ends the upgrade
				handler.post(new Runnable(){
					@Override
					public void run() {
						mRootView.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
						((TextView)mRootView.findViewById(R.id.txtStatus)).setText(mContext.getString(R.string.check_no_response));
					}});
			}
			return null;
		}		
	}
	
	class DLAsyncTask extends AsyncTask{
		@Override
		protected void onPreExecute() {
			// One progress step for each chunk, matched by one write confirmation per chunk.
			progressBar.setMax(mList.size());
		}

		@Override
		protected Object doInBackground(Object... params) {
			try{
			    // Chunks are handed to BLEService in file order.
			    for(int i=0;i<mList.size();i++){
			    	BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_UPGRADE, mList.get(i));
				}
			    // Queued after every chunk; its confirmation is what shows the finished status.
			    byte[] data = new byte[] { 1, mCheckSum };
			    BLEService.writeDescriptor(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_UPGRADE, GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG, data);
			}
			catch(Exception err)
			{
				
			}
			return null;
		}

	}
}
