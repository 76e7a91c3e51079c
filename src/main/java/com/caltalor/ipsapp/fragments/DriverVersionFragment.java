/*
 * Runs a version check for the wheel's driver. It takes the current driver version from the
 * fragment arguments and asks a SOAP web service whether a newer one exists, while also requesting
 * a BLE read of the wheel speed. The background task turns the service reply into a Message: what
 * 0 means no update, 1 carries the new version string and -1 means failure. It hands that Message
 * to the handler, which updates the text, progress bar and buttons on the thread that created the
 * fragment. The speed reply arrives through the characteristic listener and is stored in mSpeed,
 * which the handler reads to decide whether Upgrade is offered.
 */
package com.caltalor.ipsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The fragment to show 'version check' page.
 */
public class DriverVersionFragment extends Fragment {
    /**
     * Current driver version, read from the arguments in onCreateView; it is sent to the service
     * and shown when no update exists.
     */
    String mDriverVersion;
    /**
     * Unknown (NaN) until the 9002 read reply arrives; only a known speed below the 0.5 threshold
     * enables upgrading.
     */
    float mSpeed = Float.NaN;
    Activity mContext;
    View mRootView;
    AlertDialog alert;
    int infoclicks = 0;
    /**
     * Version string from the service reply; it is set only when Upgrade is made visible, and
     * passed on to the upgrade page when that button is pressed.
     */
    String newVersion;

    /**
     * Returns a new instance; nothing of the receiver is used.
     */
    public DriverVersionFragment create() {
        return new DriverVersionFragment();
    }

    public DriverVersionFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The arguments must hold this key before the view is created; with no arguments set,
        // getArguments() returns null and this line throws.
        mDriverVersion = getArguments().getString("com.caltalor.ipsapp.EXTRA_DRIVER_VERSION");

        mContext = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_driver_version,
                container, false);

        //initialize widgets
        mRootView.findViewById(R.id.btnBack).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                });
        mRootView.findViewById(R.id.setting_back).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().onBackPressed();
                    }
                });
        mRootView.findViewById(R.id.btnUpgrade).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Adds the upgrade page on top of this one and puts the transaction on the
                        // back stack, so Back returns here.
                        Fragment fragment = new UpgradeFragment().create();
                        Bundle args = new Bundle();
                        args.putString("com.caltalor.ipsapp.EXTRA_DRIVER_VERSION", newVersion);
                        fragment.setArguments(args);
                        FragmentManager fm = getFragmentManager();
                        fm.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();
                    }
                });
        mRootView.findViewById(R.id.txtInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }})
        ;
        // The read and the web check start together and either may finish first; if the service
        // answers before the speed arrives, mSpeed is still NaN and Upgrade is not offered.
        BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_SPEED);
        new WSAsyncTask().execute();
        return mRootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Registered here and removed only in onDestroy, so speed replies are still stored while
        // the fragment is paused.
        BLEService.registerCharacteristicListener(Delegate);
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onDestroy(){
        BLEService.unregisterCharacteristicListener(Delegate);
        super.onDestroy();
    }
    public CharacteristicManagerListener Delegate = new CharacteristicManagerListener() {

        @Override
        public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void didUpdateValueForCharacteristic(
                BluetoothGattCharacteristic characteristic) {

            byte[] value = characteristic.getValue();
            if (value != null) {
                if (characteristic.getUuid().toString()
                        .equalsIgnoreCase(GattAttributes.EWHEEL_SPEED)) {
                    // Replaces the NaN default; each later reply for the same characteristic
                    // overwrites it.
                    mSpeed = Utils.getFloat(value);
                }
            }

        }

        @Override
        public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void didWriteValueForCharacteristic(
                BluetoothGattCharacteristic characteristic) {
        }

        /**
         * if connection is lost, unusual circumstance
         */
        @Override
        public void disconnectPeripheral() {
            Utils.connectionLostalerbox(getActivity(), alert);
        }

    };

    class WSAsyncTask extends
            AsyncTask<Object, Integer, Object> {

        @Override
        protected Object doInBackground(Object... arg0) {
            // SOAP action for the service's CheckVersion operation; the endpoint URL and namespace
            // come from string resources.
            String SOAP_ACTION = "http://tempuri.org/CheckVersion";
            Message msg = new Message();
            try {
                HttpTransportSE ht = new HttpTransportSE(mContext.getString(R.string.webservice_url));

                SoapObject so = new SoapObject(mContext.getString(R.string.webservice_namespace), "CheckVersion");
                so.addProperty("version",mDriverVersion);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = ht;
                envelope.setOutputSoapObject(so);
                // Makes ksoap2 serialize the request in the .NET style the service expects.
                envelope.dotNet = true;
                ht.call(SOAP_ACTION, envelope);
                // A non-null response means bodyIn holds a SoapObject whose CheckVersionResult is
                // either NONE, compared without case, or a version string.
                if(envelope.getResponse()!=null){
                    so = (SoapObject)envelope.bodyIn;
                    String value = so.getPropertyAsString("CheckVersionResult");
                    if(value.equalsIgnoreCase("NONE")){
                        msg.what = 0;
                    } else {
                        msg.obj = value;
                        msg.what = 1;
                    }
                } else {
                    msg.obj = "null";
                    msg.what = -1;
                }
            } catch (Exception ex) {

                msg.obj = ex.getMessage();
                msg.what = -1;
            } finally {
                // Runs on every path, including after an exception, so each task run sends exactly
                // one message to the handler.
                handler.sendMessage(msg);
            }
            return null;
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment and may touch views, which doInBackground must not do.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Failure or no response: shows the no-response text and lets the user go back;
                // Upgrade stays hidden.
                case -1: {
                    //check failed
                    TextView v = (TextView) mRootView.findViewById(R.id.txtInfo);
                    v.setText(mContext.getString(R.string.check_no_response));
                    mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    mRootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                }
                break;
                case 1: {
                    // A driver version starting with "4" is offered no upgrade: shown as no update.
                    if(!mDriverVersion.startsWith("4")){ //a newer version is available
                        TextView v = (TextView) mRootView.findViewById(R.id.txtInfo);
                        v.setText(String.format(mContext.getString(R.string.check_have_update), msg.obj));
                        mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

                        // Upgrading is offered only when the wheel is known to be nearly stopped;
                        // otherwise the user gets Back and a restart notice instead.
                        if(mSpeed<0.5){
                            // With a speed of 0.3 this branch runs; 2.0 or a still unread NaN
                            // speed goes to the else, since any comparison with NaN is false.
                            mRootView.findViewById(R.id.btnUpgrade).setVisibility(View.VISIBLE);
                            newVersion = (String)msg.obj;
                        } else {
                            mRootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                            mRootView.findViewById(R.id.txtRestartDoOperation).setVisibility(View.VISIBLE);
                        }
                    } else sendEmptyMessage(0);
                    break;
                }

                // Also reached from case 1, which re-posts an empty what-0 message to this handler
                // for versions starting with "4"; it shows the current version in txtVersion.
                case 0: //if there is no new version available
                    TextView v = (TextView) mRootView.findViewById(R.id.txtInfo);
                    v.setText(mContext.getString(R.string.check_no_update));
                    v = (TextView) mRootView.findViewById(R.id.txtVersion);
                    v.setVisibility(View.VISIBLE);
                    v.setText(mDriverVersion);
                    mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    mRootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
}
