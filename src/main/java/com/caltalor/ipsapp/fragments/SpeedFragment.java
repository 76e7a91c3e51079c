/*
 * Shows live readings from a Bluetooth LE wheel device (speed, power, battery, trip and total
 * distance, light mode and error status) and lets the user change the light mode. onCreateView
 * inflates the layout, wires the buttons and builds a ViewPager of light mode pages whose selected
 * index is written to the device. onResume registers Delegate with BLEService, issues one-off
 * reads and calls startMonitor. startMonitor turns on speed and power notifications and starts a
 * timer that polls the other values every 3 seconds. Each value that arrives in Delegate is
 * matched by UUID and posted through handler to update the views. The monitoring state is static,
 * so every instance shares one timer and one on/off flag.
 */
package com.caltalor.ipsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.caltalor.ipsapp.R;
import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.caltalor.ipsapp.utils.Constants;
import com.caltalor.ipsapp.utils.GattAttributes;
import com.caltalor.ipsapp.utils.Utils;
import com.caltalor.ipsapp.view.BattaryBar;
import com.caltalor.ipsapp.view.GradientProgressBar;
import com.caltalor.ipsapp.view.ImageButton;
import com.caltalor.ipsapp.view.MoveStateDisplay;
import com.caltalor.ipsapp.view.PowerBar;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SpeedFragment extends Fragment {


	/**
	 * Returns a new instance, not this one, so the instance it is called on is left unused.
	 */
	public SpeedFragment create() {
        return new SpeedFragment();
        
    }
	/**
	 * While true, the polling task skips all its reads; being static it affects every instance.
	 */
	static boolean mFlag=false;
	 Activity mContext;
	 GradientProgressBar mSpeed;
	 BattaryBar mBattary;
	 View mRootView;
	 ViewGroup mContainer;
	 PowerBar mPower;
	 TextView mTotalMileage, mDistance, mMaxSpeed, mAverageSpeed;
	 MoveStateDisplay mMoveStateDisplay;
	 /**
	  * Last nonzero status code already shown, so the same error is not toasted again on every
	  * poll.
	  */
	 byte mStatus = 0;
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    		
	    	mContext = this.getActivity();
	    	
	   
	    			mContext.getActionBar().hide();
	    
	         
	    	 View rootView = inflater.inflate(R.layout.fragment_speed, container, false);
	    	 mRootView = rootView;
	    	 mContainer = container;

	    	    
	    		View parent = rootView.findViewById(R.id.parent);
	    		
	    		// swallow clicks so they don't reach views underneath
	    		parent.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View view) {
	    			}
	    		});
	    		
	    	
	            mSpeed = (GradientProgressBar)rootView.findViewById(R.id.gradient_progress_bar);
	            mMoveStateDisplay = (MoveStateDisplay) rootView.findViewById(R.id.moveStateDisplay);
	            mPower = (PowerBar) rootView.findViewById(R.id.pgrPower);
	            mBattary = (BattaryBar) rootView.findViewById(R.id.pgrBattary);
	            mDistance = (TextView) rootView.findViewById(R.id.txtCurrentMileage);
	            mTotalMileage = (TextView) rootView.findViewById(R.id.txtTotalMileage);
	            mMaxSpeed = (TextView) rootView.findViewById(R.id.txtlblMaxSpeed);
	            mAverageSpeed = (TextView) rootView.findViewById(R.id.txtlblAverageSpeed);
	            ImageButton btn = (ImageButton)rootView.findViewById(R.id.btnSettings);
	            btn.setOnClickListener(new View.OnClickListener() {
				
				
						@Override
						public void onClick(View view) {
							// The settings page is added over this fragment rather than replacing
							// it, so this fragment is not paused and polling is stopped here
							// explicitly.
							stopMonitor();
							
							FragmentManager fm = getFragmentManager();
						  	SettingsFragment f = new SettingsFragment().create();
						  	
						    	// The back stack entry lets the back key remove the settings page
						    	// and show this view again.
						    	fm.beginTransaction().add(R.id.container, f, 
						    			Constants.GATT_MAIN_PAGE_FRAGMENT_TAG ).addToBackStack(null).commit();
						    	
						}
						
					});
	            ImageButton btnBackKey = (ImageButton)rootView.findViewById(R.id.btnBackKey);
	            btnBackKey.setOnClickListener(new View.OnClickListener() {
				
				
						@Override
						public void onClick(View view) {
							getActivity().onBackPressed();
						}
						
					});
	            
	        // The pager with this id holds one page per light mode, and its current index is the
	        // mode number sent to the device.
	        this.viewPager = (ViewPager)rootView.findViewById(R.id.btnLights);
			
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
				    
				    viewPager.setCurrentItem((viewPager.getCurrentItem()+1)%pageview.size(), true);
				    BLEService.writeCharacteristicImmed(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_LIGHTS_MODE, (byte)viewPager.getCurrentItem());
				}
			};

			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int i) {
					  // This also fires when setCurrentItem changes the page, as on a tap or a
					  // mode read from the device, so each of these writes the index back as one
					  // byte.
					  BLEService.writeCharacteristicImmed(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_LIGHTS_MODE, (byte)viewPager.getCurrentItem());
				}
				
				@Override
				public void onPageScrolled(int i, float v, int i2) {}
				
				@Override
				public void onPageScrollStateChanged(int i) {}
			});
	        
	       
	             
			
			// tap switches to the next light mode, long press opens the color settings
			View.OnTouchListener pageTouchListener = new View.OnTouchListener() {
				
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					// ACTION_DOWN schedules mLongPress for 1000 ms later; a release before then
					// cancels it and advances the page, while cancel, outside or scroll events
					// just cancel it.
					switch (event.getAction()) {
				       case MotionEvent.ACTION_DOWN:
				    		 mHandlerFlag = true;
				    		 handler.postDelayed(mLongPress, 1000);
				           break;

				       case MotionEvent.ACTION_UP:

				    	   if(mHandlerFlag)
				    	   {
				    		   handler.removeCallbacks(mLongPress);
							    // The index wraps around: with 3 pages, page 2 gives (2+1)%3 = 0,
							    // the first page.
							    viewPager.setCurrentItem((viewPager.getCurrentItem()+1)%pageview.size(), true);
							    mHandlerFlag=false;
				    	   }
				           break;

				    case MotionEvent.ACTION_OUTSIDE:
				    case MotionEvent.ACTION_CANCEL:
				    case MotionEvent.ACTION_SCROLL:
				    	{
				    		
				    		if(mHandlerFlag)
					    	   {
					    		    handler.removeCallbacks(mLongPress);
					    		   mHandlerFlag=false;
					    	   }
				    	}
				        break;

				    default:
				        break;
				    }
					// Returning false leaves the event unconsumed, so the pager still gets it and
					// swiping keeps working.
					return false;
				}
			};
			
	        // init the light mode pages
	        this.pageview = new ArrayList<View>();	    	
	    	// Page i takes its label from light_mode[i] and its icon from light_mode_icon[i]; if
	    	// the icon array is shorter, getResourceId gives -1 for the extra pages.
	    	String[] items = getResources().getStringArray(R.array.light_mode);
	    	TypedArray icons = getResources().obtainTypedArray(R.array.light_mode_icon);
	    	for(int i=0; i<items.length; i++){
	    		pageview.add(new ImageButton(getActivity(), items[i], icons.getResourceId(i, -1), ImageButton.ButtonState.Active));
	    		
	    	}
	    	// The TypedArray is recycled only after every resource id has been read from it.
	    	icons.recycle();
	    	for(View v : pageview){
	    		v.setOnTouchListener(pageTouchListener);	    		
	    	}

	        // init PagerAdapter
	        PagerAdapter mPagerAdapter = new PagerAdapter(){
	            @Override
	            public int getCount() {
	                return pageview.size();
	            }

	            @Override
	            public boolean isViewFromObject(View view, Object object) {
	                // Each page object is the page view itself, so identity comparison is enough.
	                return view == object;
	            }

	            // Views come from pageview and are never recreated, so removing one only detaches
	            // it, and instantiateItem reattaches the same view later.
	            @Override
	            public void destroyItem(View container, int position, Object object) {
	                ((ViewPager) container).removeView(pageview.get(position));
	            }

	            @Override
	            public Object instantiateItem(View container, int position) {
	                ((ViewPager) container).addView(pageview.get(position));
	                return pageview.get(position);
	            }
	        };
	        viewPager.setAdapter(mPagerAdapter);
	        
	        // share button
            View btnShare = rootView.findViewById(R.id.btnShare);      
            btnShare.setOnClickListener(new View.OnClickListener() {				
				
						@Override
						public void onClick(View view) {
							// The share intent sends the file the screenshot is written to in external
							// storage, so it must be written before the chooser opens.
							Utils.screenShotMethod(rootView);
							Intent share = new Intent();			
				        	share.setAction(Intent.ACTION_SEND);
				        	
				        	// The file has to sit in the external storage root under this name for
				        	// the stream to match the screenshot.
				        	share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temporary_file.jpg")));

				        	share.setType("image/jpeg");
				        	startActivity(Intent.createChooser(share,  getResources().getText(R.string.send_to))); 
						}
						
					});

		
		return rootView;
	    }
	    /**
	     * Static, so a second startMonitor call from any instance is a no-op until stopMonitor
	     * clears mMonitor.
	     */
	    private static Timer mTimer;
	    private static TimerTask mTimerTask;
	    private static boolean mMonitor = false;
	    public static void startMonitor(){
	    	if(!mMonitor){
	    		// enable auto report value
			BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_SPEED, true);
	    	BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_POWER, true);
	    	
	    	// timer tasks to monitor the value change
	    	mTimerTask = new TimerTask()
			{
			@Override
			public void run()
			{
				if(!mFlag){

					BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_DISTANCE);
					BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_BATTARY_LEVEL);
					BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_TOTAL_MILEAGE);
					BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_STATUS);
					
				}
			}
			};
		   	// A daemon timer, so it never keeps the process alive; the first run comes after 10 ms
		   	// and then one every 3000 ms.
		   	mTimer = new Timer(true);
			mTimer.schedule(mTimerTask, 10, 3000);
			
	    	mMonitor = true;
	    	}
	    }
	    public static void stopMonitor(){
	        
	    	if(mMonitor){
	    		
	    		BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_SPEED, false);
	    		BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_POWER, false);
	    		// A cancelled Timer cannot be scheduled again, which is why startMonitor builds a
	    		// new Timer and task each time.
	    		mTimer.cancel();
	    		mMonitor = false;
	    	}
	    }
	    
	    AlertDialog alert;
	    public CharacteristicManagerListener Delegate = new CharacteristicManagerListener() {
			@Override
			public void didWriteValueForDescriptor(
					BluetoothGattDescriptor descriptor) {
				
				
			}

			@Override
			public void didWriteValueForCharacteristic(
					BluetoothGattCharacteristic characteristic) {
				
				
			}

			@Override
			public void didUpdateValueForDescriptor(
					BluetoothGattDescriptor descriptor) {
				
				

			}
			// One formatter shared by all speed updates, used only on the UI thread; the pattern
			// gives two decimals, e.g. 12.5 becomes "12.50".
			DecimalFormat df = new DecimalFormat("0.00");
	    	@Override
			public void didUpdateValueForCharacteristic(
					BluetoothGattCharacteristic characteristic) {
	    		
				// Declared final so the posted runnables can use the bytes after this callback
				// returns.
				final byte[] value = characteristic.getValue();
				if(value!=null)
				{

					// UUID strings are compared without regard to case, and each update takes at
					// most one branch.
					if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_SPEED))//speed
					{
						handler.post(new Runnable() {
				            
				            @Override
				            public void run() {	
				            	
				               
				               // The same float drives the gauge and the chart, and the chart's
				               // running max and average then fill the two labels.
				               mSpeed.setSpeed(Utils.getFloat(value));
				               mMoveStateDisplay.updateChart(Utils.getFloat(value));
				               mMaxSpeed.setText(df.format(mMoveStateDisplay.thisTimeMaxSpeed)+" km/h");
					           mAverageSpeed.setText(df.format(mMoveStateDisplay.thisTimeAverageSpeed)+" km/h");
				               
				               
				               
				            }
				        });
					}
					else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_POWER))//Power
					{
						handler.post(new Runnable() {
				            
				            @Override
				            public void run() {	
				               mPower.setPower(Utils.getFloat(value, 1));
				            }
				        });
					}
					else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_BATTARY_LEVEL))//Charging
					{
						handler.post(new Runnable() {
				            
				            @Override
				            public void run() {	
				               // Only the first byte is used as the level, and it is a signed Java
				               // byte.
				               mBattary.setLevel(value[0]);
				             
				            }
				        });
					}

					else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_DISTANCE))//Distance
					{handler.post(new Runnable() {
			            
			            @Override
			            public void run() {	
			               mDistance.setText(Utils.getFloatString(Utils.getFloat(value))+" km");
			            }
			        });}
					else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_TOTAL_MILEAGE))
					{							
					
					handler.post(new Runnable() {
			            
			            @Override
			            public void run() {	
			               mTotalMileage.setText(Utils.getFloatString(Utils.getFloat(value))+" km");
			            }
			        });
					}
					else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_LIGHTS_MODE))
					{							
					
					handler.post(new Runnable() {
			            
			            @Override
			            public void run() {	
			               // The first byte is used directly as the page index; changing the page
			               // fires onPageSelected, which writes the mode back to the device.
			               viewPager.setCurrentItem(value[0]);
			            }
			        });
					}	
				
				else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_STATUS))
				{							
				
				handler.post(new Runnable() {
		            
		            @Override
		            public void run() {	
		            	// A zero status or a repeat of the last code shows nothing. Otherwise the
		            	// code is matched by prefix: code 5 looks for an entry starting with
		            	// "005", and code 12 for one starting with "0012".
		            	if(value[0]!=0 && value[0]!=mStatus)
		            	{
		            		mStatus = value[0];
		            		String[] items = getResources().getStringArray(R.array.err_message);
		            		for(int i=0; i<items.length; i++){
		            			if(items[i].startsWith("00"+String.valueOf(value[0])))
		            			{
		            				// Only the first matching message is shown.
		            				Toast.makeText(getActivity(), items[i], Toast.LENGTH_LONG).show();
		            				break;
		            			}
		            		}
		            	}
		               
		            }
		        });
				}	
				}
				
					
			}
					
				
			

			@Override
			public void disconnectPeripheral() {

				// The work runs on handler's thread, then polling stops, pending BLE requests are
				// dropped and the connection-lost alert appears.
				handler.post(new Runnable() {
		            
		            @Override
		            public void run() {	
		            	stopMonitor();
		            	BLEService.clearQueue();
		            	Utils.connectionLostalerbox(getActivity(),alert);
		            }
		        });
				
			}
	    	
	    	
	    };
	    private ArrayList<View> pageview;
	    private ViewPager viewPager;
	    
	    
	    @Override
	    public void onResume() {
	    	
	    	super.onResume();
	    	
			// Reads and polling start only when the container reports this fragment, not when
			// another fragment added over it is found there.
			if (getActivity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof SpeedFragment)
			{
				BLEService.registerCharacteristicListener(Delegate);
				// One-off reads fill every field right away instead of waiting for the first poll.
				// Delegate has no branch for vehicle info or run mode, so those replies are
				// ignored here.
				BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_TOTAL_MILEAGE);
				BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_DISTANCE );
				BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_BATTARY_LEVEL );
				BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_SPEED );
				BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_POWER );
				BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_VEHICLE_INFO );
				BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_LIGHTS_MODE );
				BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_RUN_MODE );
				startMonitor();
				
			}
	    

	  }
	    
	    @Override
	    public void onPause() {
	    	super.onPause();

	    	// The same container check as in onResume, so pausing while another fragment is on top
	    	// does not stop monitoring.
	    	if(getActivity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof SpeedFragment)
			{
				
	    		stopMonitor();
				
			}
	    }
	    
	    @Override
	    public void onDestroy() {
	    	// The listener stays registered while paused and is removed only here, so updates can
	    	// still reach the views until the fragment is destroyed.
	    	BLEService.unregisterCharacteristicListener(Delegate);
	    	
	    	super.onDestroy();
	    }
	    
	    @Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

		}
	   
	    /**
	     * True from ACTION_DOWN until the long press fires or the touch is released or cancelled;
	     * it tells ACTION_UP whether a tap is still pending.
	     */
	    boolean mHandlerFlag=false;
	    /**
	     * Created when the fragment is built, so posted runnables run on that thread's looper.
	     */
	    Handler handler = new Handler();
	    // long press on a light mode page opens the light color settings
	    Runnable mLongPress = new Runnable() {			
			@Override
			public void run() {				
				// The flag is cleared first so the following ACTION_UP does not also advance the
				// page after a long press.
				mHandlerFlag=false;
				// Page 0 has no colour settings, so a long press there only swallows the tap.
				if(viewPager.getCurrentItem()!=0)
				{
					
				FragmentManager fm = getFragmentManager();
				LightColorFragment f = new LightColorFragment().create();
				
		    		// The colour page is added over this fragment with fade animations and can be
		    		// removed with the back key.
		    		fm.beginTransaction().setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out).add(R.id.container, f, 
		    				Constants.GATT_MAIN_PAGE_FRAGMENT_TAG ).addToBackStack(null).commit();
				}
			}
		};
   }
