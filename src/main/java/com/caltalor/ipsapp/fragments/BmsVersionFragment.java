/*
 * Shows the BMS version handed in through the fragment arguments, asks a SOAP web service whether
 * a newer one exists, and offers the upgrade screen only when the wheel reports a speed below 0.5.
 * onCreateView starts a BLE speed read and launches WSAsyncTask in parallel. The task sends one
 * Message to handler (0 for no update, 1 with the new version in obj, -1 for failure), and handler
 * updates the layout. Delegate stores the decoded speed in mSpeed, which handler checks in case 1.
 * handler also fills newVersion, which the upgrade click passes on.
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

public class BmsVersionFragment extends Fragment {

    Activity mContext;
    View mRootView;
    String mBmsVersion;
    /**
     * Last speed decoded from an EWHEEL_SPEED reply; read by handler when a newer version is
     * reported.
     */
    float mSpeed=Float.NaN;
    int infoclicks=0;
    /**
     * Returns a fresh instance rather than this one, so the caller must attach the arguments to
     * the returned fragment, as the upgrade click does for BmsUpgradeFragment.
     */
    public BmsVersionFragment create() {
        return new BmsVersionFragment();
    }
    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The EXTRA_DRIVER_VERSION argument must be set before the fragment is shown;
        // getArguments() is used without a null check, and this value is both displayed and sent
        // to the service.
        mBmsVersion = getArguments().getString("com.caltalor.ipsapp.EXTRA_DRIVER_VERSION");
        mContext = getActivity();
        mRootView = inflater.inflate(R.layout.fragment_driver_version, container, false);
        // Both back controls defer to the activity's back handling.
        mRootView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mRootView.findViewById(R.id.setting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // handler makes this button visible in the same branch that assigns newVersion, so a press
        // after that passes the version string the service returned.
        mRootView.findViewById(R.id.btnUpgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment f = new BmsUpgradeFragment().create();
                Bundle b = new Bundle();
                b.putString("com.caltalor.ipsapp.EXTRA_DRIVER_VERSION", newVersion);
                f.setArguments(b);
                FragmentManager fragmentManager = getFragmentManager();
                // Adding rather than replacing keeps this fragment under the upgrade screen, and
                // the back-stack entry lets back return here.
                fragmentManager.beginTransaction().add(R.id.container, f).addToBackStack(null).commit();
            }
        });
        mRootView.findViewById(R.id.txtInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The reply comes back through Delegate, which onResume registers after this method
        // returns.
        BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_SPEED);
        // Runs alongside the speed read, so whichever finishes first decides what case 1 shows.
        new WSAsyncTask().execute();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stays registered while paused, because onPause leaves it; only onDestroy removes it.
        BLEService.registerCharacteristicListener(Delegate);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        BLEService.unregisterCharacteristicListener(Delegate);
        super.onDestroy();
    }

    AlertDialog alert;
    /**
     * Only EWHEEL_SPEED updates are used, and a null value is ignored; the write and descriptor
     * callbacks do nothing here.
     */
    public CharacteristicManagerListener Delegate = new CharacteristicManagerListener() {
        @Override
        public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
            final byte[] result = characteristic.getValue();
            if (result == null) {
                return;
            }
            if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_SPEED)) {
                mSpeed=Utils.getFloat(result);
            }
        }

        @Override
        public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void disconnectPeripheral() {
            Utils.connectionLostalerbox(getActivity(), alert);
        }
    };

    String newVersion;
    /**
     * Created with the fragment, so handleMessage runs on that thread's looper and can touch the
     * views the background task must not. Every case hides the progress bar.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //have no new version
                    ((TextView) mRootView.findViewById(R.id.txtInfo)).setText(mContext.getString(R.string.check_no_update));
                    TextView txtVersion = (TextView) mRootView.findViewById(R.id.txtVersion);
                    txtVersion.setVisibility(View.VISIBLE);
                    // Only the no-update case reveals the current version in txtVersion.
                    txtVersion.setText(mBmsVersion);
                    mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    mRootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                    break;
                case 1:
                    //have new version
                    ((TextView) mRootView.findViewById(R.id.txtInfo)).setText(String.format(mContext.getString(R.string.check_have_update), msg.obj));
                    mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    // mSpeed stays NaN until the read started in onCreateView answers, so a reply
                    // that arrives first is not taken as stationary and offers no upgrade.
                    if(mSpeed<0.5)
                    {
                        mRootView.findViewById(R.id.btnUpgrade).setVisibility(View.VISIBLE);
                        newVersion = (String) msg.obj;
                    }
                    else
                    {
                        mRootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.txtRestartDoOperation).setVisibility(View.VISIBLE);
                    }
                    break;
                case -1:
                    //no response
                    ((TextView) mRootView.findViewById(R.id.txtInfo)).setText(mContext.getString(R.string.check_no_response));
                    mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    mRootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Raw AsyncTask: it ignores its parameters and returns null, reporting only through handler.
     */
    class WSAsyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Built before the try so that the finally can send it on every path. what defaults to
            // 0, which is the no-update case, if neither branch sets it.
            Message msg = new Message();
            try {
                HttpTransportSE ht = new HttpTransportSE(mContext.getString(R.string.bmsservice_url));
                SoapObject so;
                so = new SoapObject(mContext.getString(R.string.webservice_namespace), "CheckVersion");
                so.addProperty("version", mBmsVersion);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.bodyOut = ht;
                envelope.setOutputSoapObject(so);
                // dotNet selects ksoap2's .NET-style encoding for the request.
                envelope.dotNet = true;
                ht.call("http://tempuri.org/CheckVersion", envelope);
                // A non-null response is read from bodyIn. CheckVersionResult equal to NONE in any
                // case means no update, and any other string is taken as the new version; for
                // example "NONE" gives what 0, and "2.1" gives what 1 with obj "2.1".
                if (envelope.getResponse() != null) {
                    SoapObject obj = (SoapObject) envelope.bodyIn;
                    String result = obj.getPropertyAsString("CheckVersionResult");
                    if (result.equalsIgnoreCase("NONE")) {
                        msg.what = 0;
                    } else {
                        msg.obj = result;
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
                handler.sendMessage(msg);
            }
            return null;
        }
    }
}
