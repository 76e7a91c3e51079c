package com.caltalor.ipsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * SplashPage
 * IPS SplashPage activity appears at the beginning of the activation. 
 * SplashPage moves from one activity to another.
 * 
 */
public class SplashPage extends Activity {

	//Finite value to depict the Intent splash
	private final int SPLASH_DISPLAY_LENGTH = 1000;
	
	/* Boolean to check the Handler */
	private boolean mHandlerFlag=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		
		//postdelayed of the handler
		handler.postDelayed(mOpenHomePage, SPLASH_DISPLAY_LENGTH);
	}
	
	Handler handler = new Handler();
	
	Runnable mOpenHomePage = new Runnable() {

		@Override
		public void run() {
			/* Create an intent that will start the home page activity. */
			if(mHandlerFlag)
			{
				Intent mainIntent = new Intent(SplashPage.this,HomePageActivity.class);
				SplashPage.this.startActivity(mainIntent);
				// Finishing keeps the splash off the back stack, so back from the home page skips
				// it.
				SplashPage.this.finish();
			}
		}

	};

	@Override
	public void onBackPressed() {
		// Stops the queued runnable from opening the home page after the user has backed out; the
		// post is not removed and still runs.
		mHandlerFlag=false;
		super.onBackPressed();
	}
}
