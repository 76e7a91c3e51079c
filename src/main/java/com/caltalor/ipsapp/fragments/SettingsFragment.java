/*
 * Shows a settings screen whose values come from a vehicle over Bluetooth LE: device name, vehicle
 * info, top speed, battery, firmware versions and mileage. It also lets the user rename the device
 * and pick a top speed, writing the choices back through BLEService. onResume registers the
 * Delegate listener and queues the reads. Delegate matches each returned characteristic by UUID
 * and posts the screen update through the handler. Some results feed later actions: the
 * serial-number prefix and the mileage decide which speeds are offered, bMaxSpeed preselects the
 * dialog, and the stored version strings are handed to the version sub-screens. The top-speed row
 * only becomes clickable once a mileage value has arrived.
 */
package com.caltalor.ipsapp.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;
import com.caltalor.ipsapp.utils.VehicleInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Sub-screens (current, battery cells, versions, balance) are added on top of this fragment in
 * R.id.container and pushed on the back stack, so this fragment stays alive underneath them.
 */
public class SettingsFragment extends Fragment {
    View mRootView;
    ViewGroup mContainer;

    TextView mDeviceName;
    TextView mMaxSpeed;
    TextView mBattaryLevel;
    TextView mBattaryVoltage;
    TextView mRunMode;
    /**
     * Last known top speed as a raw byte from the device; it preselects the speed dialog and is
     * overwritten both by device reads and by the user's choice.
     */
    byte bMaxSpeed;
    byte bRunMode;
    byte bBtnLamp;
    /**
     * Both version strings stay null until the matching characteristic has been read; the version
     * rows pass whatever is held at tap time.
     */
    String mDriverVersion;
    String mBmsVersion;
    /**
     * Tap counters on the battery level and voltage labels; they are never reset here, so from the
     * fifth tap onward every further tap adds another copy of the hidden screen.
     */
    int bLevelClick = 0;
    int bCellsClick = 0;
    /**
     * First four characters of the vehicle serial number, set by the vehicle-info update and
     * compared against the type codes below to limit the speed list.
     */
    String setMaxSpeedSelect;

    /**
     * Type codes matched against the serial-number prefix; only the S5 codes change the speed
     * list, and every other prefix gets the shortest list.
     */
    String I5_167_TYPE = "0000";
    String I5_244_TYPE = "0001";
    String S5_340_TYPE = "0002";
    String S5_490_TYPE = "0003";

    AlertDialog alert;

    /**
     * Created when the fragment is constructed, so Runnables posted from BLE callbacks run on the
     * thread that constructed the fragment.
     */
    Handler handler = new Handler();

    /**
     * Ignores the receiver and returns a fresh instance.
     */
    public SettingsFragment create() {
        return new SettingsFragment();
    }

    /**
     * Returns a prefix of the top_speed array. Above 50 mileage units the full array is offered.
     * Otherwise the serial prefix caps it: "0003" gives 5 entries, "0002" gives 4 and anything
     * else gives 2. Example: odo 50.0 with prefix "0002" yields the first four speeds. Because the
     * result is always a prefix, a dialog index still maps through optionToSpeed. This relies on
     * setMaxSpeedSelect having been set by a vehicle-info update first, and the non-full cases
     * read at most five array entries.
     */
    private String[] getSpeedOptions(float odo) {
        String[] value = getResources().getStringArray(R.array.top_speed);
        if (odo > 50.0f) {
            return value;
        } else {
            if (setMaxSpeedSelect.contentEquals(S5_490_TYPE)) {
                String[] ret = new String[5];
                for (int i = 0; i < ret.length; ++i) {
                    ret[i] = value[i];
                }
                return ret;
            } else if (setMaxSpeedSelect.contentEquals(S5_340_TYPE)) {
                String[] ret = new String[4];
                for (int i = 0; i < ret.length; ++i) {
                    ret[i] = value[i];
                }
                return ret;
            } else {
                String[] ret = new String[2];
                for (int i = 0; i < ret.length; ++i) {
                    ret[i] = value[i];
                }
                return ret;
            }
        }
    }

    /**
     * Maps a speed value to its index in top_speed: 12→0, 20→1, 25→2, 30→3, 40→4. Any other value,
     * including negative values from signed bytes above 127, falls back to index 1.
     */
    private int speedToOption(int speed) {
        switch (speed) {
            case 12:
                return 0;
            case 20:
                return 1;
            case 25:
                return 2;
            case 30:
                return 3;
            case 40:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Inverse of speedToOption. An unknown index falls back to 20, which matches that method's
     * fallback index 1.
     */
    private int optionToSpeed(int speed) {
        switch (speed) {
            case 0:
                return 12;
            case 1:
                return 20;
            case 2:
                return 25;
            case 3:
                return 30;
            case 4:
                return 40;
            default:
                return 20;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        mRootView = rootView;
        mContainer = container;

        // Giving the root a click listener makes it clickable, so touches on empty areas are
        // consumed by this screen instead of reaching views underneath.
        View v1 = rootView.findViewById(R.id.parent);
        v1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        View backButton = rootView.findViewById(R.id.setting_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Dims a row's background while pressed and restores it on release or cancel. Returning
        // false leaves the event unconsumed, so the row's click listener still fires.
        View.OnTouchListener rowListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setAlpha(0x88);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().setAlpha(0xFF);
                        break;
                }
                return false;
            }
        };

        final View rowDeviceName = rootView.findViewById(R.id.rowDeviceName);
        mDeviceName = (TextView) rootView.findViewById(R.id.txtDeviceName);
        rowDeviceName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LayoutInflater factory = LayoutInflater.from(getActivity());
                View EntryView = factory.inflate(R.layout.dialog_device_name, null);
                final EditText editText = (EditText) EntryView.findViewById(R.id.txtDeviceName);

                // Strips every non-alphanumeric character as the user types, e.g. "ab-c!" becomes
                // "abc". setText re-enters onTextChanged, but the second pass finds nothing to
                // change, so the recursion stops after one round, and the cursor is moved to the
                // end.
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String editable = editText.getText().toString();
                        String str = stringFilter(editable);
                        if (!editable.equals(str)) {
                            editText.setText(str);
                            editText.setSelection(str.length());
                        }
                    }

                    public String stringFilter(String str) throws PatternSyntaxException {
                        String regEx = "[^a-zA-Z0-9]";
                        Pattern p = Pattern.compile(regEx);
                        Matcher m = p.matcher(str);
                        return m.replaceAll("").trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.title_change_device_name))
                        .setView(EntryView)
                        .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty name after trimming is not sent. Otherwise the bytes go
                                // through Utils.fillBytes with a length of 8 and the label is
                                // updated locally without waiting for a read-back.
                                String text = editText.getText().toString().trim();
                                if (!text.isEmpty()) {
                                    BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_DEVICE_NAME, Utils.fillBytes(text.getBytes(), 8));
                                    mDeviceName.setText(text);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.alert_message_exit_cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        // No click listener is set on this row here; the mileage update installs it once the
        // odometer value is known.
        final View rowTopSpeed = mRootView.findViewById(R.id.rowTopSpeed);
        mMaxSpeed = (TextView) mRootView.findViewById(R.id.txtTopSpeed);

        mBattaryLevel = (TextView) rootView.findViewById(R.id.txtBattaryLevel);
        mBattaryLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CurrentFragment is added only once the count reaches five.
                ++bLevelClick;
                if (bLevelClick >= 5) {
                    FragmentManager fragmentManager = getFragmentManager();
                    CurrentFragment current = new CurrentFragment().create();
                    fragmentManager.beginTransaction().add(R.id.container, current).addToBackStack(null).commit();
                }
            }
        });
        mBattaryVoltage = (TextView) rootView.findViewById(R.id.txtBattaryVoltage);
        mBattaryVoltage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ++bCellsClick;
                if (bCellsClick >= 5) {
                    FragmentManager fragmentManager = getFragmentManager();
                    BattaryCellsFragment battaryCells = new BattaryCellsFragment().create();
                    fragmentManager.beginTransaction().add(R.id.container, battaryCells).addToBackStack(null).commit();
                }
            }
        });

        final View rowDriverVersion = rootView.findViewById(R.id.rowDriverVersion);
        rowDriverVersion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                DriverVersionFragment version = new DriverVersionFragment().create();

                Bundle args = new Bundle();
                // The BMS row below stores its version under this same extra key.
                args.putString("com.caltalor.ipsapp.EXTRA_DRIVER_VERSION", mDriverVersion);
                version.setArguments(args);

                fragmentManager.beginTransaction().add(R.id.container, version).addToBackStack(null).commit();
            }
        });
        final View bmsVersion = rootView.findViewById(R.id.bmsVersion);
        bmsVersion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                BmsVersionFragment version = new BmsVersionFragment().create();

                Bundle args = new Bundle();
                args.putString("com.caltalor.ipsapp.EXTRA_DRIVER_VERSION", mBmsVersion);
                version.setArguments(args);

                fragmentManager.beginTransaction().add(R.id.container, version).addToBackStack(null).commit();
            }
        });
        final View rowBalance = rootView.findViewById(R.id.rowBalance);
        rowBalance.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                BalanceAdjustFragment balanceAdjust = new BalanceAdjustFragment().create();
                fragmentManager.beginTransaction().add(R.id.container, balanceAdjust).addToBackStack(null).commit();
            }
        });
        // The pressed-state effect is wired to all five rows, but the top-speed row only responds
        // to clicks after mileage arrives.
        rowDeviceName.setOnTouchListener(rowListener);
        rowTopSpeed.setOnTouchListener(rowListener);
        rowDriverVersion.setOnTouchListener(rowListener);
        bmsVersion.setOnTouchListener(rowListener);
        rowBalance.setOnTouchListener(rowListener);
        return rootView;
    }

    /**
     * Receives BLE results and matches each characteristic by its UUID string, ignoring case.
     * Characteristics with a null value are ignored. Each branch captures the byte array and posts
     * its UI work to the handler, so fields such as bMaxSpeed and setMaxSpeedSelect are only
     * written inside posted Runnables.
     */
    public CharacteristicManagerListener Delegate = new CharacteristicManagerListener() {
        @Override
        public void didUpdateValueForCharacteristic(final BluetoothGattCharacteristic characteristic) {
            final byte [] value=characteristic.getValue();
            if(value != null){
                if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.DEVICE_NAME)){
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Decodes the raw bytes with the platform default charset.
                            mDeviceName.setText(new String(value));
                        }
                    });
                }
                else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_VEHICLE_INFO)){
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            VehicleInfo vehicleInfo=new VehicleInfo(value);
                            ((TextView) mRootView.findViewById(R.id.txtVehicleType)).setText(vehicleInfo.VehicleType);
                            ((TextView) mRootView.findViewById(R.id.txtBattaryWH)).setText(vehicleInfo.BattaryWH+" WH");
                            ((TextView) mRootView.findViewById(R.id.txtSN)).setText(vehicleInfo.SN);
                            ((TextView) mRootView.findViewById(R.id.txtBleVersion)).setText(vehicleInfo.BLEVersion);
                            // Needs a serial number of at least four characters; this prefix later
                            // selects the speed list in getSpeedOptions.
                            setMaxSpeedSelect = vehicleInfo.SN.substring(0, 4);
                        }
                    });
                }
                else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_DRIVER_VERSION)){
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            mDriverVersion = Utils.getVersion(value, 0, 4);
                            ((TextView) mRootView.findViewById(R.id.txtDriverVersion)).setText(mDriverVersion);
                        }
                    });

                }
                else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_BMS_INFO)){
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            mBmsVersion = Utils.getVersion(value, 0, 4);
                            ((TextView) mRootView.findViewById(R.id.txtBmsVersion)).setText(mBmsVersion);
                        }
                    });

                }
                else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_MAX_SPEED)){
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The first byte is the speed. Example: 25 maps to index 2, and that
                            // top_speed entry is shown. The raw byte is kept for preselecting the
                            // dialog.
                            mMaxSpeed.setText(getResources().getStringArray(R.array.top_speed)[speedToOption(value[0])]);
                            bMaxSpeed = value[0];
                        }
                    });
                }
                else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_BATTARY_LEVEL)){
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Byte 0 is shown as the level number (a signed byte), and the voltage
                            // is decoded by Utils.getFloat starting at offset 1.
                            mBattaryLevel.setText("" + value[0]);
                            mBattaryVoltage.setText(Utils.getFloatString(Utils.getFloat(value, 1)));
                        }
                    });
                }
                else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_BATTERIES_VOLTAGE)){
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // This branch decodes the voltage from the whole array, while the
                            // level branch above reads it from offset 1, so whichever update
                            // arrives last sets the label.
                            mBattaryVoltage.setText(Utils.getFloatString(Utils.getFloat(value)));
                        }
                    });
                }
                else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_TOTAL_MILEAGE)){
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Each mileage update replaces the row's click listener with one that
                            // captures the latest odometer, so the offered speed list follows the
                            // newest reading.
                            final float odo = Utils.getFloat(value);
                            mRootView.findViewById(R.id.rowTopSpeed).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    final String [] options = getSpeedOptions(odo);
                                    builder.setTitle(R.string.title_max_speed);
                                    // The checked item comes from the last known speed, whether
                                    // read from the device or chosen earlier.
                                    builder.setSingleChoiceItems(options, speedToOption(bMaxSpeed), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is an index into options, and options is a
                                            // prefix of top_speed, so optionToSpeed gives the
                                            // matching speed. Example: which = 3 sends and stores
                                            // 30. The label and bMaxSpeed are updated before the
                                            // write and do not wait for any acknowledgement.
                                            mMaxSpeed.setText(options[which]);
                                            bMaxSpeed = (byte) optionToSpeed(which);
                                            BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_MAX_SPEED, (byte) optionToSpeed(which));
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton(R.string.button_cancel, null);
                                    builder.show();
                                }
                            });
                        }
                    });
                }
            }
        }

        // Write and descriptor callbacks are left empty; this screen only reacts to read or
        // notified values.
        @Override
        public void didWriteValueForCharacteristic(final BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void didUpdateValueForDescriptor(final BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void didWriteValueForDescriptor(final BluetoothGattDescriptor descriptor) {

        }

        // On disconnect, pending BLE operations are cleared and the connection-lost alert is shown
        // through Utils, both on the handler's thread.
        @Override
        public void disconnectPeripheral() {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    BLEService.clearQueue();
                    Utils.connectionLostalerbox(getActivity(), alert);
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered and the reads are queued only when the fragment currently in
        // R.id.container is a SettingsFragment. Results come back asynchronously through Delegate
        // in whatever order the device answers.
        if(getActivity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment){
            BLEService.registerCharacteristicListener(Delegate);
            // The device name comes from the generic access service; every other read targets the
            // vehicle service.
            BLEService.readCharacteristic(GattAttributes.GENERIC_ACCESS_SERVICE, GattAttributes.DEVICE_NAME); // Device name
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_VEHICLE_INFO); // Vehicle
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_MAX_SPEED); // Max speed
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_BATTARY_LEVEL); // Level
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_DRIVER_VERSION);	// Driver version
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_TOTAL_MILEAGE); // Mileage
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_BMS_INFO); // BMS version
        }
    }

    /**
     * Nothing is unregistered on pause, so Delegate keeps receiving updates while the fragment is
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The listener is removed only when the fragment is destroyed, which matches the single
        // registration made in onResume.
        BLEService.unregisterCharacteristicListener(Delegate);
        super.onDestroy();
    }

}
