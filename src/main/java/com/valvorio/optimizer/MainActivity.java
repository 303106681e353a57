/*
 * Runs the app's main screen, a three-page ViewPager whose page changes update the shared
 * navigation buttons and, on page 1, load a native ad. onCreate wires the pager, applies the
 * analytics opt-out, and sends launch-intent extras either to message display or to a cleanup
 * screen. onResume delays its work by 1000 ms; that work wires the inner pager2 found through the
 * current fragment, refreshes the panel figures flagged in OptimizerSettings, and opens screens
 * flagged by one-shot preferences. onPause cancels any delayed work not yet run and stops the
 * panel's updates, while the ambient-temperature callback feeds OptimizerSettings and hands off to
 * the panel.
 */
package com.valvorio.optimizer;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.valvorio.optimizer.boost.OverlayTipsButton;
import com.valvorio.optimizer.settings.MainPagerAdapter;
import com.valvorio.optimizer.settings.TwoPagerAdapter;

public class MainActivity  extends FragmentActivity implements SensorEventListener {		
	
	/**
	 * Created in onCreate only when the launch intent carried no "message" extra.
	 */
	private NativeAdHelper startupHelper;	
	private MainScreenPanel panel;
	/**
	 * Set at most once, the first time page 1 is selected while online with the "ads" preference
	 * on; once it is non-null, later visits to page 1 load nothing.
	 */
	private NativeExpressAdView adView;
	
	private MainPagerAdapter firstPagerAdapter;	
	private TwoPagerAdapter secondPagerAdapter;	

	/**
	 * True when the launch intent had a "message" extra; it then suppresses the startup ad helper.
	 */
	private boolean showMessage;
	/**
	 * Armed by the first back press and cleared 2000 ms later; a second press inside that window
	 * exits.
	 */
	private boolean exitPending;

	private LinearLayout naviLayout1;	
	private LinearLayout naviLayout2;
	
	private ViewPager pager;
	/**
	 * Looked up and wired only by the first delayed resume task that finds it null; later resumes
	 * reuse it.
	 */
	private ViewPager pager2;

	// Runs the delayed resume task; onPause drops it if it has not run yet.
	private Handler resumeHandler = new Handler();
	
	/**
	 * Caps crash reports from the resume task at one per process: the post-increment lets only the
	 * exception seen at count 0 through.
	 */
	public static int crashReportCount = 0;
		
	public static ImageButton homeButton;
	public static ImageButton homeButtonDisabled;
	public static ImageButton toolsButton;
	
	public static ImageButton toolsButtonDisabled;
	public static ImageButton settingsButton;
	public static ImageButton settingsButtonDisabled;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {       
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main_activity);
        
        pager = (ViewPager)findViewById(R.id.pager);		
        
		firstPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());        
        pager.setAdapter(firstPagerAdapter);
		// Keeps up to three pages on each side of the current one loaded, so fragments for
		// positions 0 to 2 are not destroyed while paging.
		pager.setOffscreenPageLimit(3);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {			
				
			}

			@Override
			public void onPageSelected(int position) {
				
				// Each case marks exactly one of the three navigation flags; exceptions are
				// swallowed so a failed update never breaks paging.
				switch (position) {					
					case 0:			
						try {
							OptimizerUtils.setNavigationState(true,false,false);						
						} catch (Exception e){}
						break;
					case 1:					
						try {
							OptimizerUtils.setNavigationState(false,true,false);
							
							if (adView==null && OptimizerUtils.hasNetworkConnection(MainActivity.this) && OptimizerUtils.getBooleanPreference(MainActivity.this,"ads",true)) {										
								adView = OptimizerUtils.loadNativeAd(MainActivity.this);																
							}
						} catch (Exception e){}
						break;
					case 2:
						try {
							OptimizerUtils.setNavigationState(false,false,true);
						} catch (Exception e){}
						break;		
				}
			}	        	
	    });
		
		try {
			AppAndroidOptimizer application = (AppAndroidOptimizer)getApplication();						
			// The tracker is requested only for its side effect; the returned value is discarded.
			application.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
			// With "analytics" (default true) turned off, the app-wide opt-out is set, and it is
			// written only when not already set.
			if (!OptimizerUtils.getBooleanPreference(this,"analytics",true)){
				if (!GoogleAnalytics.getInstance(this).getAppOptOut()){
					GoogleAnalytics.getInstance(this).setAppOptOut(true);
				}			
			}
		} catch (Exception e){}		
		
		try{
			Bundle extras = getIntent().getExtras();
			// Each key is tested on its own: "message" shows the message, and each of
			// "totalJunkSize", "totalRamSize" and "cpuTemp" opens its screen, so several keys
			// start several activities in that order.
			if (extras!=null) {
				
				if (extras.getString("message")!=null) {
					showMessage = true;
					OptimizerUtils.showMessageFromBundle(this,extras);	
				}
				
				if (extras.getString("totalJunkSize")!=null) {
					startActivity(new Intent(this,AppCacheListActivity.class));
					overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
				}
				
				if (extras.getString("totalRamSize")!=null) {
					startActivity(new Intent(this,AppMemListActivity.class));
					overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
				}
				
				if (extras.getString("cpuTemp")!=null) {
					startActivity(new Intent(this,CpuCoolDownActivity.class));
					overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
				}
			}			
		} catch (Exception e) {}
		
		// Runs whether or not the extras handling threw, since that block swallows its exceptions.
		OptimizerUtils.setupMainNavigation(this,pager);				
		OptimizerUtils.initMainScreen(this);
		
        if (showMessage == false) {
		    startupHelper = new NativeAdHelper(this);
		    startupHelper.fetchParams();
        }
        
    }
    
    @Override
    public void onBackPressed() { 
    	try {    	
	    	// An expanded share container takes the back press and is refreshed instead of
	    	// leaving.
	    	if (OptimizerUtils.shareContainer!=null && OptimizerUtils.shareContainer.expanded){   	
	    		OptimizerUtils.refreshShareAnimation();
	    	}
	    	else{			
				if (exitPending) {
	                super.onBackPressed();
	                return;
				}
				else {
					// The first press arms the exit and shows a toast; a press within 2000 ms
					// calls super and returns before the service stop below.
					exitPending = true;
					Toast.makeText(this, getString(R.string.tap_again_to_exit) ,Toast.LENGTH_SHORT).show();
					new Handler().postDelayed(new Runnable() {				    
						@Override
						public void run() {
							exitPending = false;							
						}		
					},2000);
				}			
	    	}    		
    		// Reached after a share refresh or a first press, so the overlay tips service stops
    		// while the activity stays open.
    		stopService(new Intent(this, OverlayTipsButton.class));    	
	    } catch (Exception e) { 
	    	// Any exception falls back to the default back behaviour.
	    	super.onBackPressed();
	    }
    }
    
    @Override
	public void onResume(){        
		super.onResume();
		       
		// The task runs 1000 ms after resume on the main thread; any exception inside ends it
		// early and skips the steps after the failure.
		resumeHandler.postDelayed(new Runnable() {		    
            @Override
            public void run() {
            	
                try {
                	                	
                	if (pager2==null){					
						// pager2 is searched first in the current fragment's view, then in the
						// activity's whole window; a null fragment or view throws and ends the
						// task.
						View v = firstPagerAdapter.getCurrentFragment().getView();
						pager2 = (ViewPager)v.findViewById(R.id.pager2);
						
						if (pager2==null) {
						
						    pager2 = 
						    (ViewPager)firstPagerAdapter.getCurrentFragment().
						                getActivity().
						                     findViewById(R.id.pager2);
						}
						
						secondPagerAdapter = new TwoPagerAdapter(getSupportFragmentManager());						
						pager2.setAdapter(secondPagerAdapter);
						pager2.setOffscreenPageLimit(2);
						
						naviLayout1 = (LinearLayout)findViewById(R.id.navi1);						    
						naviLayout2 = (LinearLayout)findViewById(R.id.navi2);	
						
						pager2.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
								
							}

							@Override
							public void onPageScrollStateChanged(int state) {
								
							}

							@Override
							public void onPageSelected(int position) {
								
								try{
									
									// Both branches of each case set the same backgrounds, so the
									// outer page has no effect: inner position 0 highlights navi1
									// and position 1 highlights navi2.
									int curItem = pager.getCurrentItem();									
									
									switch (position) {
										case 0: 
											if (curItem==0) {
												naviLayout1.setBackgroundResource(R.drawable.background_navi_selected);													
											    naviLayout2.setBackgroundResource(R.drawable.background_navi);	    
											}
											else {
												naviLayout1.setBackgroundResource(R.drawable.background_navi_selected);													
											    naviLayout2.setBackgroundResource(R.drawable.background_navi);	    
											}											
										break;								
										case 1:
											if (curItem==0) {
											    naviLayout1.setBackgroundResource(R.drawable.background_navi);													
											    naviLayout2.setBackgroundResource(R.drawable.background_navi_selected);	    
											}
											else {
												naviLayout1.setBackgroundResource(R.drawable.background_navi);													
											    naviLayout2.setBackgroundResource(R.drawable.background_navi_selected);	 
											}	
										break;	
										
									}
								    
								} 
								catch (Exception e){
								}
							}														
					    });									
						
					}
                
                	// Built lazily once and reused on every later resume.
                	if (panel==null){
                        panel = new MainScreenPanel(MainActivity.this);
                	}
					
                	panel.startEntranceAnimations();
					
					// Each OptimizerSettings flag is cleared before its refresh, so each set flag
					// triggers one refresh even if a later step throws.
					if (OptimizerSettings.cleanMemory) {
						OptimizerSettings.cleanMemory = false;
						panel.refreshMemoryUsage();						
					}
					
					if (OptimizerSettings.cleanCache) {
						OptimizerSettings.cleanCache = false;
						panel.refreshStorageUsage();							
					}
					
					// killBackground leads to unregistering the sensor rather than to a usage
					// refresh.
					if (OptimizerSettings.killBackground) {
						OptimizerSettings.killBackground = false;
						panel.unregisterSensor();							
					}
					
					// One-shot flags: each is reset to false before its screen starts, so each set
					// flag opens its screen once, and if several are set all of them start in this
					// order.
					if (OptimizerUtils.getBooleanPreference(MainActivity.this,"apps_usage_granted_p",false)) {
						OptimizerUtils.putBooleanPreference(MainActivity.this,"apps_usage_granted_p",false);
						startActivity(new Intent(MainActivity.this,AppUsageStatsActivity.class));
					    overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);					
					}
					
					if (OptimizerUtils.getBooleanPreference(MainActivity.this,"accessab_granted_start_junk_C",false)) {
						OptimizerUtils.putBooleanPreference(MainActivity.this,"accessab_granted_start_junk_C",false);
						startActivity(new Intent(MainActivity.this,AppCacheListActivity.class));
					    overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);					
					}
					
					if (OptimizerUtils.getBooleanPreference(MainActivity.this,"accessab_granted_start_optimize",false)) {
						OptimizerUtils.putBooleanPreference(MainActivity.this,"accessab_granted_start_optimize",false);
						startActivity(new Intent(MainActivity.this,OptimizeActivity.class));
					    overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);					
					}
					
				} 
				catch (Exception e){
					if (crashReportCount++ < 1) {
					    FirebaseCrash.report(e);    
					}
				}	            	
            }
        },1000);        
	}
	
    @Override
	public void onPause(){
    	try{
    		// A resume task that has not run yet is dropped, so it cannot start the updates while
    		// paused; the next onResume posts it again. panel may still be null then; the catch
    		// covers that case.
    		resumeHandler.removeCallbacksAndMessages(null);
    		panel.stopUpdates();
    	} catch (Exception e){
    	}
    	super.onPause();
	}
    
	@Override
    public void onDestroy() {
		try{
			if (OptimizerUtils.getBooleanPreference(this,"analytics",true)) {
                GoogleAnalytics.getInstance(this).reportActivityStop(this);
			}
		} catch (Exception e){}
	    super.onDestroy();	    
	}
	
	@Override
	public void onStart(){
	    super.onStart();
	    if (OptimizerUtils.getBooleanPreference(this,"analytics",true)) {		
	        GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    }
	}
	
	@Override
	public void onStop(){
	    super.onStop();
	    if (OptimizerUtils.getBooleanPreference(this,"analytics",true)) {
	        GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    }
	}
	
	// The settings page asks for the storage-access grant (42) through this activity; its result goes to that page.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other request codes reach only the superclass handler.
		if (requestCode == 42) firstPagerAdapter.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		try{	    
		    if (event.sensor.getType()==Sensor.TYPE_AMBIENT_TEMPERATURE){	    
		    	// values[0] is stored on each ambient reading, even before the threshold below is
		    	// reached.
		    	OptimizerSettings.ambientTemperature = event.values[0];
    		    // The count is incremented on every reading, so after the count passes 20 every
    		    // later reading unregisters the sensor and refreshes the temperature.
    		    if (OptimizerSettings.sensorReadingCount++>20) {
    		    	// A null panel throws here and the catch drops the reading's follow-up.
    		    	panel.unregisterSensor();
    		    	panel.refreshCpuTemperature();
                }
		    }
		} catch (Exception e){}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {		
		
	}
}
