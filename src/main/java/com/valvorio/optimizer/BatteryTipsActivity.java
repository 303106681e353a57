/*
 * Shows a list of battery-saving tips built from the device's current settings, and opens a detail
 * dialog when a row is tapped. TipsLoader reads brightness, screen timeout, Bluetooth, mobile
 * data, Wi-Fi, location and live wallpaper state on a worker thread. It posts each finished row to
 * the UI thread through addTip into the shared tips list, then builds the TipsAdapter over that
 * list and wires the row clicks. Each dialog lets the user mark a tip as ignored through a boolean
 * preference, or jump to the matching settings screen; both set OptimizerSettings.tipsChanged.
 * Closing the dialog, or coming back in onStart, starts a fresh TipsLoader when that flag is set.
 * A banner ad is added once, after the first load, and follows the activity's pause, resume and
 * destroy calls.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lint's NewApi and UseSparseArrays checks are silenced for the whole class; calls that need newer
 * APIs are guarded by Build.VERSION.SDK_INT checks further down.
 */
@SuppressLint({"NewApi", "UseSparseArrays"})
public class BatteryTipsActivity extends Activity{

	// Static, so it is shared by every instance of the activity; onPreExecute of each load sets it
	// back to 0.
	protected static double loadProgress;
	
	// Created anew on each load's first progress update and bound to tipsList over whatever list
	// tips held at that moment.
	private TipsAdapter adapter;
	private ListView tipsList;
	// Replaced on the UI thread at the start of each load; addTip appends to whichever list this
	// points at when its runnable runs, and the adapter reads that same list object.
	private ArrayList<TipItem> tips;

	// Stays null until loadAds creates the banner, and the lifecycle methods below touch it only
	// when it is not null.
	private AdView adView;
	// Static and recreated empty in every onCreate, so it outlives any single activity instance.
	protected static HashMap <Integer, String> tipNames;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold battery_tips_list, titletext, progress_loader and placeforads,
		// which the loader and loadAds later look up by id.
		setContentView(R.layout.battery_tips_list);
		tipNames = new HashMap<Integer, String>();
		// The first load starts right after the layout is set, so the views it looks up on the UI
		// thread already exist.
		new TipsLoader().execute(new Void[0]);
  		// Only fetches the app tracker; any exception, including a ClassCastException when the
  		// application is of another type, is swallowed so the screen still opens.
  		try{
  			
  			((AppAndroidOptimizer) getApplication()).getTracker(
  					AppAndroidOptimizer.TrackerId.APP_TRACKER);
  		}catch(Exception e){}
	}
	
	
	// Each run computes the tips in doInBackground, builds the adapter in its single progress
	// update and hooks up row clicks in onPostExecute. Every reload creates a new instance,
	// because an AsyncTask can only be executed once.
	@SuppressLint("NewApi")
	class TipsLoader extends AsyncTask<Void, Integer, Void>{
		
		/**
		 * Both views are found in updateProgress, and showTips relies on them having been set by
		 * then.
		 */
		TextView titleText;
		ProgressBar progressBar;
		/**
		 * Starts at 0 for every new loader, so the one publishProgress call in doInBackground
		 * always sends 0 and takes the adapter-building branch.
		 */
		int progressValue;
		/**
		 * Null when the device reports no adapter or the lookup threw; case 1 shows that as not
		 * supported.
		 */
		BluetoothAdapter bluetoothAdapter;
		 @Override
		 protected void onPreExecute() {
			 try{
				 // BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth,
				 // so null is an expected result here as well as in the catch.
				 bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			 }catch(Exception e){
				 bluetoothAdapter = null;
			 }
			 loadProgress = 0;
		 }
		
		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	    	// Both icons are loaded once per run and shared by every row: okIcon marks a setting
	    	// that needs nothing, infoIcon one that carries a suggestion.
	    	Drawable infoIcon = getResources().getDrawable(R.drawable.battery_tips_info);
	    	Drawable okIcon = getResources().getDrawable(R.drawable.battery_tips_ok);
	    	String detailHtml, tipText;
	    	// The list is replaced on each run, so every reload starts from an empty list rather
	    	// than appending to the tips already shown. It is swapped on the UI thread, behind any
	    	// tips still queued from an earlier run, so those do not land in the new list.
	    	final ArrayList<TipItem> newTips = new ArrayList<TipItem>();
	    	runOnUiThread(new Runnable() {
	    		public void run() {
	    			tips = newTips;
	    		}
	    	});
	    	// An exception anywhere in the loop ends it early and is swallowed. Rows already
	    	// posted stay in the list, but publishProgress below is then skipped, so no adapter is
	    	// built for that run.
	    	try{
	    		 String[] titles = {
	    				 				getString(R.string.screen_brightness),
	    				 				getString(R.string.bluetooth),
	    				 				getString(R.string.mobile_data),
	    				 				getString(R.string.wi_fi),
	    				 				getString(R.string.gps),
	    				 				getString(R.string.live_wallpaper),
	    				 				getString(R.string.battery_info)};
	    	    // The index i picks the branch for each title, so the order of titles decides which
	    	    // check runs for which row. The adapter also stores the row position as
	    	    // holder.tipType, which the dialog uses to choose the ignore preference and the
	    	    // settings screen. Reordering titles therefore breaks both.
	    	    int i = 0; 
	    	    for(String tipTitle: titles){
	    	    	switch(i){
			    	    	case 0:{
			    	    		/////////////////////Tip: 0////////////////////////
				    			//tip - screen brightness 
				    			//In Adittion to setting the brightness, we need to make sure that timetou is set correctly
				    			float screenBrightness;
				    			// SCREEN_BRIGHTNESS is read on a 0 to 255 scale and turned into a
				    			// percentage. For example, 204 gives 80.0, which still counts as
				    			// fine, while 230 gives about 90.2 and triggers the suggestion.
				    			try {
				    				//pull values
				    			    screenBrightness = android.provider.Settings.System
				    			    	       .getInt(getContentResolver(), 
				    			            		android.provider.Settings.System.SCREEN_BRIGHTNESS);
				    			    //transform to percents 
				    			    screenBrightness = (100 * (screenBrightness / 255.0f));
				    			} catch (Settings.SettingNotFoundException e) {
				    			    // A missing setting counts as 0 %, so brightness alone then
				    			    // never triggers a suggestion.
				    			    screenBrightness = 0;
				    			}
				    			int screenTimeOut; 
					    		// SCREEN_OFF_TIMEOUT is stored in milliseconds; integer division
					    		// by 1000 gives seconds, so 30000 becomes 30 and 120000 becomes
					    		// 120.
					    		try{
					    			//pull values
					    			screenTimeOut = android.provider.Settings.System.getInt(getContentResolver(),
					    					Settings.System.SCREEN_OFF_TIMEOUT) / 1000;
					    		}catch(Settings.SettingNotFoundException e1){
					    			// A missing timeout is taken as 60 s, exactly the limit, so on
					    			// its own it never triggers a suggestion.
					    			screenTimeOut = 60;
					    		}
					    		//building html text to set to the tv
					    		detailHtml = "<br><b>" + getString(R.string.brightness) + ":</b> " + (int)screenBrightness + " %" + 
			    					"<br><b>" + getString(R.string.screen_timeout) + ":</b> " + 
			    					OptimizerUtils.formatSeconds(screenTimeOut) + "<br>";
					    		// Keeps the status lines without any suggestion, so the combined
					    		// case below can rebuild detailHtml instead of stacking two
					    		// suggestion lines.
					    		String statusHtml = detailHtml;
				    			//set defaults (if screen brightness or screen timetou is OK)
				    			tipText = getString(R.string.suggestion);
				    			Drawable icon = okIcon;
				    			// Brightness above 80 % adds the lower-brightness suggestion to
				    			// both the row text and the detail, and switches the row to
				    			// infoIcon.
				    			if(screenBrightness > 80){ 
				    				//if not low brightness
				    				tipText += ": " + getString(R.string.lower_brightness);
				    				detailHtml += "<br><b>" + getString(R.string.suggestion) + ":</b> " +
				    						getString(R.string.lower_brightness) + "<br>";
				    				icon = infoIcon; 
				    			}
				    			// When brightness is also high, the text gets a comma-joined
				    			// second suggestion and the detail is rebuilt from statusHtml with
				    			// one combined line. For 90 % and 120 s, the row reads:
				    			// suggestion: lower brightness, set screen timeout.
				    			if(screenTimeOut > 60){
				    					icon = infoIcon; 
				    					if(screenBrightness > 80){
				    						tipText += ", " + getString(R.string.set_screen_timeout);
				    						detailHtml = statusHtml + "<br><b>" + getString(R.string.suggestion) + ":</b> " +
				    								getString(R.string.lower_brightness) + 
				    								". " + getString(R.string.set_screen_timeout) + "<br>";	
				    					}else{
				    						tipText += ": " + getString(R.string.set_screen_timeout);
				    						detailHtml += "<br><b>" + getString(R.string.suggestion) + ":</b> " + 
				    								getString(R.string.set_screen_timeout) + "<br>";	
				    					}
				    				
				    			}
				    			// && binds tighter than ||, so this reads as (both values fine) or
				    			// (tip ignored). An ignored tip shows the plain status with okIcon
				    			// whatever the values are.
				    			if(screenBrightness <= 80 && (screenTimeOut <= 60) || 
				    					OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this, "ignore_brightness", false)){ 
				    					//if booth brightness and timetou is ok, adapt the icon and text
				    					tipText = getString(R.string.brightness) + ": " + (int)screenBrightness + " %" + " , "+
				    							getString(R.string.screen_timeout) + ": " + 
				    							OptimizerUtils.formatSeconds(screenTimeOut);
				    					detailHtml = "<br><b>" + getString(R.string.brightness) + ":</b> " + (int)screenBrightness + " %" + 
				    							"<br><b>" + getString(R.string.screen_timeout) + ":</b> " + 
				    							OptimizerUtils.formatSeconds(screenTimeOut) + "<br>";
				    					icon = okIcon;
				    			}
				    			//add tip
				    			addTip(tipTitle, tipText, icon, detailHtml);
			    	    		break;
			    	    	}case 1:{
			    	    		/////////////////////Tip: 1////////////////////////
				    			//tip - bluetooth
				    			tipText = getString(R.string.suggestion) + ": ";
				    			Drawable icon = okIcon;
				    			detailHtml = "<br><b>" + getString(R.string.bluetooth) + ":</b> ";
				    			// A null adapter means no Bluetooth, so the row shows not
				    			// supported with okIcon, and the ignore preference is not read.
				    			if(bluetoothAdapter == null){
				    				//check if the device has BT adapter
				    				detailHtml += getString(R.string.not_supported);
				    				tipText = getString(R.string.bluetooth) + ": " + getString(R.string.not_supported);
				    			}else{
				    				if(bluetoothAdapter.isEnabled()){
				    					//if bluetooth is on swith it off
				    					tipText += getString(R.string.swith_off_bluetooth);
				    					detailHtml += getString(R.string.on) + "<br><br><b>" + getString(R.string.suggestion) + ":</b> " +
				    							getString(R.string.swith_off_bluetooth);
				    					icon = infoIcon;
				    					// The ignore preference is only consulted while Bluetooth
				    					// is on, because that is the only state that carries a
				    					// suggestion.
				    					if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this, "ignore_bluetooth", false)) {
				    						//ignore the tip
				    						icon = okIcon;
				    						tipText = getString(R.string.bluetooth) + ": " + getString(R.string.on);
				    						detailHtml = "<br><b>" + getString(R.string.bluetooth) + ":</b> " + getString(R.string.on);
				    					}
				    				}else{
				    					//if bluetooth if off, leave it as it is
				    					tipText = getString(R.string.bluetooth) + ": " + getString(R.string.off);
				    					detailHtml += getString(R.string.off) + "<br>";
				    				}
				    			}
				    			//add tip
				    			addTip(tipTitle, tipText, icon, detailHtml);
			    	    		break;
			    	    	}case 2:{
			    	    		/////////////////////Tip: 2////////////////////////
				    			//tip mobile data
				    			tipText = getString(R.string.suggestion) + ": ";
				    			Drawable icon = okIcon;
				    			detailHtml = "<br><b>" + getString(R.string.mobile_data) + ":</b> ";
				    			//determine mobile data and wifi statuses
				    			boolean isMobileOn = OptimizerUtils.isMobileDataEnabled(BatteryTipsActivity.this);
				    			boolean isWifiOn = OptimizerUtils.isWifiConnected(BatteryTipsActivity.this);
				    			//building text according to the statuses
				    			if(isMobileOn){
				    				if(isWifiOn){
				    					tipText += getString(R.string.turn_off) + " " + getString(R.string.mobile_data);
				    					detailHtml += getString(R.string.on) + "<br><b>" + getString(R.string.wi_fi) + ":</b> " + 
				    							getString(R.string.on) + "<br><br><b>" + getString(R.string.suggestion) + ":</b> " + 
				    							getString(R.string.turn_off) + " " + getString(R.string.mobile_data);
				    					icon = infoIcon;
				    					if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this, "ignore_mobiledata", false)) {
				    						//ignore the tip
				    						icon = okIcon;
				    						tipText = getString(R.string.mobile_data) + ": " + getString(R.string.on);
				    						detailHtml = "<br><b>" + getString(R.string.mobile_data) + ":</b> " + getString(R.string.on);
				    					}
				    				}else{
				    					//mobile data if on but the user has no wifi
				    					tipText = getString(R.string.mobile_data) + ": " + getString(R.string.on);
				    					detailHtml += getString(R.string.on);
				    				}
				    			}else{
				    				//if mobile data if off
				    				tipText = getString(R.string.mobile_data) + ": " + getString(R.string.off);
				    				detailHtml += getString(R.string.off);
				    			}
				    			//add tip
				    			addTip(tipTitle, tipText, icon, detailHtml);
				    			break;
			    	    	}case 3:{
			    	    		/////////////////////Tip: 3////////////////////////
				    			//tip - wifi
				    			tipText = getString(R.string.suggestion) + ": ";
				    			Drawable icon = okIcon;
				    			detailHtml = "<br><b>" + getString(R.string.wi_fi) + ":</b> ";
				    			//obtain wifi status
				    			boolean isConnected = OptimizerUtils.isWifiConnected(BatteryTipsActivity.this);
				    			//obtain wifi sleep police
				    			int wifiSleep = OptimizerUtils.getWifiSleepPolicy(BatteryTipsActivity.this);
				    			//according to the statuses building text
				    			if(isConnected){
				    				// The "never sleep" policy is treated as already correct. Any other
				    				// value produces a suggestion.
				    				if(wifiSleep == Settings.Global.WIFI_SLEEP_POLICY_NEVER){
				    					//if ii is set already to the values that we need
				    					tipText = getString(R.string.wi_fi) + ": " + getString(R.string.on);
				    					detailHtml += getString(R.string.on);
				    				}else{
				    					//else instruct the user
				    					if(android.os.Build.VERSION.SDK_INT <= 10){
					    					tipText += getString(R.string.wifi_sleep_policy);
					    					detailHtml += getString(R.string.on) + "<br><br><b>" + getString(R.string.suggestion) + ":</b> " +
					    							getString(R.string.wifi_sleep_policy);
				    					}else{
					    					tipText += getString(R.string.keep_wifi_on_sleep);
					    					detailHtml += getString(R.string.on) + "<br><br><b>" + getString(R.string.suggestion) + ":</b> " +
					    							getString(R.string.keep_wifi_on_sleep);				    				
				    					}
				    					icon = infoIcon;
				    					if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this, "ignore_wifi", false)) {
				    						//ignore the tip
				    						icon = okIcon;
				    						tipText = getString(R.string.wi_fi) + ": " + getString(R.string.on);
				    						detailHtml = "<br><b>" + getString(R.string.wi_fi) + ":</b> " + getString(R.string.on);
				    					}
				    				}
				    			}else{
				    				//if wifi is off
				    				tipText = getString(R.string.wi_fi) + ": " + getString(R.string.off);
				    				detailHtml += getString(R.string.off);
				    			}
				    			//add tip
				    			addTip(tipTitle, tipText, icon, detailHtml);
				    			break;
			    	    	}case 4:{
			    	    		/////////////GPS//////////////////////
			    	    		tipText = getString(R.string.suggestion) + ": ";
			    	    		detailHtml = "<br><b>" + getString(R.string.gps) + ":</b> ";
			    	    		Drawable icon = okIcon;
			    	    		//if gps is ON
			    	    		if(OptimizerUtils.isGpsEnabled(BatteryTipsActivity.this)){
			    	    			//if api level > 18 we do not sugget to disable the GPS, but instruct to set the loccation mode
			    	    			//to battery saving
			    	    			if(Build.VERSION.SDK_INT >= 19){
			    	    				// Location modes exist from API 19, so only there can the
			    	    				// tip be satisfied without turning GPS off. The
			    	    				// battery-saving mode gives the plain on status.
			    	    				if(OptimizerUtils.getLocationMode(BatteryTipsActivity.this) != 
			    	    						Settings.Secure.LOCATION_MODE_BATTERY_SAVING){
			    	    					tipText += getString(R.string.set_location_mode);
			    	    					detailHtml += getString(R.string.on) + "<br><br><b>" + getString(R.string.suggestion) + ":</b> " +
			    	    							getString(R.string.set_location_mode);	
			    	    					icon = infoIcon;
			    	    				}else{
			    	    					tipText = getString(R.string.gps) + ": " + getString(R.string.on);
			    	    					detailHtml = "<br><b>" + getString(R.string.gps) + ":</b> " + getString(R.string.on);
			    	    				}
			    	    			}else{
			    	    				tipText += getString(R.string.swith_off_gps);
			    	    				detailHtml += getString(R.string.on) + "<br><br><b>" + getString(R.string.suggestion) + ":</b> " +
			    	    						getString(R.string.swith_off_gps);
			    	    				icon = infoIcon;
			    	    			}
			    	    			// The ignore check sits after both version branches, so it
			    	    			// overrides the suggestion on any API level and resets the row
			    	    			// to the plain on status.
			    	    			if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this, "ignore_gps", false)) {
			    	    				//ignore the tip
			    	    				icon = okIcon;
			    	    				tipText = getString(R.string.gps) + ": " + getString(R.string.on);
			    	    				detailHtml = "<br><b>" + getString(R.string.gps) + ":</b> " + getString(R.string.on);
			    	    			}
			    	    		}else{
			    	    			//gps OFF
			    	    			tipText = getString(R.string.gps) + ": " + getString(R.string.off);
			    	    			detailHtml = "<br><b>" + getString(R.string.gps) + ":</b> " + getString(R.string.off);
			    	    		}
			    	    		//add tips
			    	    		addTip(tipTitle, tipText, icon, detailHtml);
			    	    		break;
			    	    	}case 5:{
			    	    		/////////////Live Wallpaper//////////////////
			    	    		tipText = getString(R.string.suggestion) + ": ";
			    	    		detailHtml = "<br><b>" + getString(R.string.live_wallpaper) + ":</b> ";
			    	    		Drawable icon = okIcon;
			    	    		//check if it has any live wallpaper
			    	    		if(OptimizerUtils.hasLiveWallpaper(BatteryTipsActivity.this)){
			    	    			//if has
			    	    			tipText += getString(R.string.turn_off_live_wallpaper);
			    	    			detailHtml += getString(R.string.on) + "<br><br><b>" + getString(R.string.suggestion) + ":</b> " +
			    	    					getString(R.string.turn_off_live_wallpaper);
			    	    			icon = infoIcon;
			    	    			if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this, "ignore_live_wallpaper", false)) {
			    	    				//ignore the tip
			    	    				icon = okIcon;
			    	    				tipText = getString(R.string.live_wallpaper) + ": " + getString(R.string.on);
			    	    				detailHtml = "<br><b>" + getString(R.string.live_wallpaper) + ":</b> " + getString(R.string.on);
			    	    			}
			    	    		}else{
			    	    			//if without livew wallpaper
			    	    			tipText = getString(R.string.live_wallpaper) + ": " + getString(R.string.off);
			    	    			detailHtml = "<br><b>" + getString(R.string.live_wallpaper) + ":</b> " + getString(R.string.off);
			    	    		}
			    	    		addTip(tipTitle, tipText, icon, detailHtml);
			    	    		break;
			    	    	}case 6:{
			    	    		/////////////Battery information please//////////////////
			    	    		//only instruct the user to go to the battery use summary
			    	    		tipText = getString(R.string.find_what_drain_battery);
			    	    		// The detail is empty because tapping this row opens the system
			    	    		// battery usage screen instead of a dialog.
			    	    		detailHtml = "";
			    	    		Drawable icon = okIcon;
			    	    		addTip(tipTitle, tipText, icon, detailHtml);
			    	    		break;
			    	    	}case 7:{
			    	    		/////////////Top apps by CPU//////////////////
			    	    		addTip(tipTitle, getString(R.string.top_apps_by_cpu),
			    	    				getResources().getDrawable(R.drawable.transparent), "");
			    	    		break;
			    	    	}
	    	    	}
	    	    	
	    	    	// i advances after every title, so the next title reaches the next case.
	    	    	i++;
	    	    }
	    	    
	    	    // Sent once, after all rows have been queued through addTip. The update is handled
	    	    // on the UI thread behind those queued adds, so the adapter it builds sees the
	    	    // full list.
	    	    publishProgress(progressValue++);
	    	    
	    	}catch(Exception e){}
	    	return null;
		}

		/**
		 * With 0, finds the views, shows the spinner and binds a new TipsAdapter to the current
		 * tips list; any other value only asks the existing adapter to redraw. Errors such as a
		 * missing view are swallowed.
		 */
		protected void updateProgress(Integer... progress) {
    		try{
	    			if(progress[0] == 0){
	    				tipsList = (ListView) findViewById(R.id.battery_tips_list);
		    			titleText = (TextView) findViewById(R.id.titletext);
 		    			progressBar = (ProgressBar) findViewById(R.id.progress_loader);
		    			// The spinner is made visible here and hidden again at the end of
		    			// showTips.
		    			progressBar.setVisibility(View.VISIBLE);
		                adapter = new TipsAdapter(BatteryTipsActivity.this, R.layout.battery_row_list, tips);
		                // A transparent cache colour hint lets the background show through while
		                // scrolling.
		                tipsList.setCacheColorHint(Color.TRANSPARENT);
		                tipsList.setAdapter(adapter);
	    			}else{
	    				if(adapter != null)
		                adapter.notifyDataSetChanged();	
	    			}
    		}catch(Exception ignore){}
    	}
		
		
		  @Override
		  protected void onProgressUpdate(Integer... progress) {
		      // onProgressUpdate runs on the UI thread, which is why the view work in
		      // updateProgress can happen here.
		      updateProgress(progress);
		  }

		  @Override
		  protected void onPostExecute(Void result) {
		      // Runs on the UI thread after doInBackground returns, including when its loop
		      // stopped early.
		      showTips();
		  }

		/**
		 * Wraps its work in runOnUiThread; when it is called from onPostExecute, that is already
		 * the UI thread, so the runnable runs immediately.
		 */
		protected void showTips() {
			runOnUiThread(new Runnable() {
		    public void run() {
		    	try{
					// Row clicks are wired only when at least one row exists. The title, spinner
					// and ad steps after this block run either way.
					if(tips != null && !tips.isEmpty())
					{
						if(tipsList != null){
							
							// Replays the list's layout animation, if its layout defines one, on
							// the next layout pass.
							tipsList.scheduleLayoutAnimation();
							tipsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									
									// A fresh dialog is built on every click, so its listeners
									// capture this row's holder and tip.
									final Dialog dialog = new Dialog(BatteryTipsActivity.this);
	                	    		try{							   
	                	    			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                	    		}catch(Exception e){}
	                	    		try{
		                	    		// The row view carries its ViewHolder as tag and the title
		                	    		// view carries the TipItem; both are set in
		                	    		// TipsAdapter.getView.
		                	    		ViewHolder holder = (ViewHolder) view.getTag();
		            					TipItem tip = (TipItem) holder.titleView.getTag();
		            					dialog.setContentView(R.layout.custom_dialog_15);
		            					dialog.getWindow().setBackgroundDrawableResource(R.drawable.transp_backgr);
		            					TextView dMessage = (TextView) dialog.findViewById(R.id.dMessage);
		            					CheckBox currentCheckBox = (CheckBox) dialog.findViewById(R.id.ignore);
		            					if(holder != null && tip != null){
		            					try{
		            						// tipType is the row position, so 0 to 5 pick the
		            						// preference key in title order: brightness,
		            						// bluetooth, mobile data, Wi-Fi, GPS and live
		            						// wallpaper.
		            						if(holder.tipType == 0){
		            							// The listener is attached before the box is
		            							// checked, so checking it below also fires the
		            							// listener, which stores true again and sets
		            							// tipsChanged.
		            							currentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            								@Override
		            								public void onCheckedChanged(CompoundButton buttonView,
		            										boolean isChecked) {
		            									if(isChecked)
		            										OptimizerUtils.putBooleanPreference(BatteryTipsActivity.this, "ignore_brightness", true);
		            									else
		        											OptimizerUtils.putBooleanPreference(BatteryTipsActivity.this, "ignore_brightness", false);
		            									
		            									// Marks the list as stale; the dialog's close paths
		            									// and onStart start a new TipsLoader when they see
		            									// this flag.
		            									OptimizerSettings.tipsChanged = true;
		            								}
		            							});
				            					if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this,
				            							"ignore_brightness", false))
				            						currentCheckBox.setChecked(true);
		            						}
		                        			if(holder.tipType == 1){
		            							currentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            								@Override
		            								public void onCheckedChanged(CompoundButton buttonView,
		            										boolean isChecked) {
		            									if(isChecked)
		            										OptimizerUtils.putBooleanPreference(BatteryTipsActivity.this, "ignore_bluetooth", true);
		            									else
		        											OptimizerUtils.putBooleanPreference(BatteryTipsActivity.this, "ignore_bluetooth", false);
		            									
		            									OptimizerSettings.tipsChanged = true;
		            								}
		            							});
				            					if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this,
				            							"ignore_bluetooth", false))
				            						currentCheckBox.setChecked(true);
		            						}
		        							if(holder.tipType == 2){
		            							currentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            								@Override
		            								public void onCheckedChanged(CompoundButton buttonView,
		            										boolean isChecked) {
		            									if(isChecked)
		            										OptimizerUtils.putBooleanPreference(
		            												BatteryTipsActivity.this, "ignore_mobiledata", true);
		            									else
		        											OptimizerUtils.putBooleanPreference(
		        													BatteryTipsActivity.this, "ignore_mobiledata", false);
		            									
		            									OptimizerSettings.tipsChanged = true;
		            								}
		            							});
				            					if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this,
				            							"ignore_mobiledata", false))
				            						currentCheckBox.setChecked(true);
		            						}
		        							if(holder.tipType == 3){
		            							currentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            								@Override
		            								public void onCheckedChanged(CompoundButton buttonView,
		            										boolean isChecked) {
		            									if(isChecked)
		            										OptimizerUtils.putBooleanPreference(BatteryTipsActivity.this, "ignore_wifi", true);
		            									else
		        											OptimizerUtils.putBooleanPreference(BatteryTipsActivity.this, "ignore_wifi", false);
		            									
		            									OptimizerSettings.tipsChanged = true;
		            								}
		            							});
				            					if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this,
				            							"ignore_wifi", false))
				            						currentCheckBox.setChecked(true);
				            				}
		        							if(holder.tipType == 4){
		            							currentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            								@Override
		            								public void onCheckedChanged(CompoundButton buttonView,
		            										boolean isChecked) {
		            									if(isChecked)
		            										OptimizerUtils.putBooleanPreference(BatteryTipsActivity.this, "ignore_gps", true);
		            									else
		        											OptimizerUtils.putBooleanPreference(BatteryTipsActivity.this, "ignore_gps", false);
		            									
		            									OptimizerSettings.tipsChanged = true;
		            								}
		            							});
				            					if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this,
				            							"ignore_gps", false))
				            						currentCheckBox.setChecked(true);
		            						}
		        							if(holder.tipType == 5){
		            							currentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		            								@Override
		            								public void onCheckedChanged(CompoundButton buttonView,
		            										boolean isChecked) {
		            									if(isChecked)
		            										OptimizerUtils.putBooleanPreference(BatteryTipsActivity.this, "ignore_live_wallpaper", true);
		            									else
		        											OptimizerUtils.putBooleanPreference(BatteryTipsActivity.this, "ignore_live_wallpaper", false);
		            									
		            									OptimizerSettings.tipsChanged = true;
		            								}
		            							});
				            					if(OptimizerUtils.getBooleanPreference(BatteryTipsActivity.this,
				            							"ignore_live_wallpaper", false))
				            						currentCheckBox.setChecked(true);
		            						}
		            						// The dialog body shows the detail HTML that
		            						// doInBackground built for this tip.
		            						dMessage.setText(Html.fromHtml(tip.detailHtml));
		            					}
		        						catch(Exception ignore){}
		            					}
		            					//setting the button listener
		            					//button ok 2
		            					((Button)dialog.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
		            						@Override
		            					    public void onClick(View v) {
		            							// The flag is cleared before the reload, so the same
		            							// change does not start a second load from onStart.
		            							dialog.dismiss();
		            							if(OptimizerSettings.tipsChanged){
		                							OptimizerSettings.tipsChanged = false;
		                							new TipsLoader().execute(new Void[0]);
		            							}
		            					    }
		            					});
										//button info 1
		            					((Button)dialog.findViewById(R.id.button1)).setOnClickListener(new View.OnClickListener() {
		            						@Override
		            					    public void onClick(View v) {
		            							try{
		            								// Set before leaving, so that onStart reloads the
		            								// tips when the user comes back from the settings
		            								// screen.
		            								OptimizerSettings.tipsChanged = true;
			            							if(holder.tipType == 0){
			            							Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS );
			            								startActivity(intent);
			            							}
			            							if(holder.tipType == 1){
				            							Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
				            							startActivity(intent);
			            							}
			            							if(holder.tipType == 2){
				            							// Mobile data has no dedicated action here, so the
				            							// general settings screen is opened.
				            							Intent intent = new Intent(
				            									Settings.ACTION_SETTINGS);
				            							startActivity(intent);
			            							}
			            							if(holder.tipType == 3){
				            							// The Wi-Fi row opens the Wi-Fi IP settings screen.
				            							Intent intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
				            							startActivity(intent);
			            							}
			            							if(holder.tipType == 4){
				            							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				            							startActivity(intent);
			            							}
			            							if(holder.tipType == 5){
				            							Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
				            							startActivity(intent);
			            							}
			            							
		            							}catch(Exception ignore){}
		            							// The dialog is dismissed whether or not an intent
		            							// started, because a failed startActivity is
		            							// swallowed above.
		            							dialog.dismiss();
		            					    }
		            					});
		            					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
										@Override
										public boolean onKey(DialogInterface dialogInterface, int keyCode,
												KeyEvent event) {
											
											 // Reacts only to the release of a back press that was
											 // not canceled, so each press is handled once;
											 // returning true consumes the key.
											 if ((keyCode ==  KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !event.isCanceled()) {
												 	dialogInterface.cancel();
												 	if(OptimizerSettings.tipsChanged){
					                					OptimizerSettings.tipsChanged = false;
					                					new TipsLoader().execute(new Void[0]);
					                				}
					 		                        return true;
					 		                    }
					 		                    return false;
											}
		            					});
		            					//set custom fonts
		            					Button tmp;
		            					// Both buttons, the title and the message get the app's
		            					// typefaces through OptimizerUtils before the dialog can
		            					// be shown.
		            					tmp = (Button) dialog.findViewById(R.id.button1);
		            					OptimizerUtils.applyButtonTypeface(tmp, BatteryTipsActivity.this);
		            					tmp = (Button) dialog.findViewById(R.id.button2);
		            					OptimizerUtils.applyButtonTypeface(tmp, BatteryTipsActivity.this);
		            					TextView appNameView = (TextView) dialog.findViewById(R.id.app_name);
		            					OptimizerUtils.applyTypeface(appNameView, BatteryTipsActivity.this);
		            					OptimizerUtils.applyTypeface(dMessage, BatteryTipsActivity.this);
		            		            
		            					// Row 6 goes straight to the system battery usage summary
		            					// instead of the dialog. The dialog built above is shown
		            					// only when neither this branch nor row 6 applies.
		            					if(holder.tipType == 7){
		            						//no need to show it
		            					}
		        						else if(holder.tipType == 6)
		            						try{
		            							Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
		        	            				startActivity(intent);
		            						}
		            						catch(Exception ignore){}
		            					else
		            						dialog.show();
	                	    		
	                	    		}
		                	    	catch(Exception e){}	
								}
							});
						}
					}
					// Lets the title text start marquee scrolling, if its layout enables it; then
					// the spinner is hidden and the banner is requested.
					titleText.setSelected(true);
		    	    progressBar.setVisibility(View.GONE);
		    	    loadAds();
		    		}catch(Exception e){ 
		    		}
	    	    }
			});
	    	 	}
		}
		
	    // Renders TipItem rows from the list object that tips referred to when the adapter was
	    // built, reusing row views through ViewHolder.
	    protected class TipsAdapter extends ArrayAdapter<TipItem> {

	    	private Drawable defaultIcon;
	    	private ArrayList<TipItem> items;
	    	
	        /**
	         * ArrayAdapter keeps a reference to the given list rather than a copy, and this class
	         * keeps one too, so later adds through addTip appear after notifyDataSetChanged.
	         */
	        public TipsAdapter(Context context, int textViewResourceId, ArrayList<TipItem> items) {
	                super(context, textViewResourceId, items);
	                this.defaultIcon = getResources().getDrawable(R.drawable.battery_tips_icon);
	                this.items = items;
	        }
	        
	        /**
	         * One field shared by every getView call and overwritten each time, so only the value
	         * set in the current call is meaningful.
	         */
	        private ViewHolder holder;
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            try{
	            	// A recycled row already carries its ViewHolder as tag, so only new rows are
	            	// inflated and have their views looked up.
	            	if(convertView != null)
	            		holder = (ViewHolder) convertView.getTag();
	            	else{
		                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		                convertView = inflater.inflate(R.layout.battery_row_list, parent, false);
		                holder = new ViewHolder();
		                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
		                holder.titleView = (TextView) convertView.findViewById(R.id.tips_name);
		                holder.descriptionView = (TextView) convertView.findViewById(R.id.tips_description);
		                // The description is selected so that a marquee setting in the row layout
		                // can scroll it.
		                holder.descriptionView.setSelected(true);
		                holder.infoImage = (ImageView) convertView.findViewById(R.id.tips_image_info);
		                holder.row = (LinearLayout) convertView.findViewById(R.id.app_row);
		                convertView.setTag(holder);
		            }
	                
	                TipItem tip = items.get(position);
	                if (tip != null) {
	                	
	                    // The tip is stored on the title view so the click handler in showTips can
	                    // read it back.
	                    holder.titleView.setTag(tip);
	                    // The row position serves as the tip type, so the dialog logic relies on
	                    // the list order matching the order of titles.
	                    holder.tipType = position;
	                    // setBackground exists from API 16; older versions fall back to
	                    // setBackgroundDrawable. Position 7 gets the top_apps image, and every
	                    // other row gets the shared default icon.
	                    if(Build.VERSION.SDK_INT > 15){
	                    	if(position == 7)
	                    		holder.icon.setBackground(getResources().getDrawable(R.drawable.top_apps));
	                    	else
	                    		holder.icon.setBackground(defaultIcon);
	                    }
	                    else{
	                    	if(position == 7)
	                    		holder.icon.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_apps));
	                    	else
	                    		holder.icon.setBackgroundDrawable(defaultIcon);
	                    }
	                    // The status image is set only when the tip has an icon.
	                    if(tip.icon != null)
	                    	if(Build.VERSION.SDK_INT > 15)
	                    		holder.infoImage.setBackground(tip.icon);
	                    	else
	                    		holder.infoImage.setBackgroundDrawable(tip.icon);
	                    // Titles and descriptions pass through Html.fromHtml, so any markup in
	                    // them is rendered rather than shown as text.
	                    holder.titleView.setText(Html.fromHtml(tip.title));
	                    holder.descriptionView.setText(Html.fromHtml(tip.description));
	                }

	            }catch (Exception e){ }
	            return convertView;
	        }
	   }	
	    
	    
	    // Caches a row's views together with tipType, the row position that the click dialog reads
	    // back from the view tag.
	    class ViewHolder {
            TextView titleView;
            TextView descriptionView;
	        ImageView icon;
	        ImageView infoImage;
            LinearLayout row;
            int tipType;
		}
    
    // One row of the list: title and description are shown in the row, detailHtml in the dialog,
    // and icon as the status image.
    protected class TipItem {
        protected String title;
        protected String description;
        protected String detailHtml;
        protected Drawable icon;
    }
    

    // Builds the TipItem on the UI thread and appends it to whichever list tips points to at that
    // moment. The swap to a new list is posted earlier in the same load, so these rows land in
    // that load's list. Any failure is swallowed and the row is dropped.
    private void addTip(final String name, final String description, final Drawable icon, final String detailHtml) {
    	runOnUiThread(new Runnable() {
		    public void run() {
		    	try{
			        TipItem tip = new TipItem();
			        tip.title = name;
			        tip.description = description;
			        tip.icon = icon;
			        tip.detailHtml = detailHtml;
			        tips.add(tip);
		    	}catch(Exception ignore){}
    		}
    	});
    }
	
	// Finishes and plays the same slide pair as onBackPressed.
	public void goBack(View v){
		finish();
	    overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
	}
	
	@Override
	public void onBackPressed()
	{
		// The transition is overridden after the default back handling, so leaving slides with
		// these animations.
		super.onBackPressed();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
	}    

	@Override
	protected void onStart() {
		super.onStart();
	    // Analytics reporting is on unless the analytics preference is false; onStop uses the same
	    // check.
	    if(OptimizerUtils.getBooleanPreference(this, "analytics", true)){
	    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    }
	    try{
				// Edits made in a dialog or in a settings screen reach the list this way: coming
				// back with the flag set clears it and runs a new load.
				if(OptimizerSettings.tipsChanged){
					OptimizerSettings.tipsChanged = false;
					new TipsLoader().execute(new Void[0]);
				}
			}catch(Exception e){}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(OptimizerUtils.getBooleanPreference(this, "analytics", true)){
			   GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
	
	// The banner is added once; later reloads of the tips keep it.
	private void loadAds() {
		// Ads are shown unless the ads preference is false, and only when no banner exists yet.
		if(adView == null && OptimizerUtils.getBooleanPreference(this, "ads", true)){
			try{
				 RelativeLayout  adContainer = (RelativeLayout)findViewById(R.id.placeforads);
		
				 adView = new AdView(this);
				 adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				 adView.setAdSize(AdSize.SMART_BANNER);
				
				 adView.setAdListener(new AdListener() {
				          @Override
				          public void onAdLoaded() {
				          }

				          @Override
				          public void onAdFailedToLoad(int errorCode) {
				        	   //collapse the ad container when no ad could be loaded
				        	   try{
				        		   // The container becomes full width and 1 px high, pinned to the
				        		   // bottom of its parent.
				        		   RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					        			        RelativeLayout.LayoutParams.MATCH_PARENT, 1);
				        		   params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				        		   adContainer.setLayoutParams(params);
				        	   }
				        	   catch(Exception ignore){}
				          }
				 });
				
				// The banner keeps its natural size and is centred horizontally inside the
				// container.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				adContainer.addView(adView, params);

				 // The request is built by OptimizerUtils.buildAdRequest and loaded into the
				 // banner just added.
				 AdRequest adRequest = OptimizerUtils.buildAdRequest(); 
				 adView.loadAd(adRequest);
			}catch(Exception ignore){}
		}
	}
	
	 @Override
	 public void onResume() {
	     super.onResume();
	     try{
	         // Only a banner that loadAds created is resumed.
	         if (adView != null) {
	             adView.resume();
	         }
	     }catch(Exception ignore){}
	 }

	 @Override
	 public void onPause() {
		 try{
		     // The banner is paused before super.onPause, and destroyed below before
		     // super.onDestroy, so it follows the activity's lifecycle.
		     if (adView != null) {
		         adView.pause();
		     }
		 }catch (Exception ignore){}
	     super.onPause();
	 }

	 @Override
	 public void onDestroy() {
		 try{
			 if (adView != null) {
			     adView.destroy();
			 }
		 }catch(Exception ignore){ }
	     super.onDestroy();
	 }
	 
	 
}
