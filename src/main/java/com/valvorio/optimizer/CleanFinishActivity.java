/*
 * Shows the result screen after a memory boost or CPU cool-down. onCreate may place a banner or
 * native ad between the header shadow and the bottom buttons, and it reads the mode from the
 * intent. It then starts CleanupTask, which, only when OptimizerSettings.boostAtOnce is set, picks
 * processes into the static AppMemListActivity.selectedPids. The task animates the bar and kills
 * every pid in that map. showResult must run before updateCpuCooldown because it assigns
 * resultText. The ambient sensor listener registered there is removed after a dozen readings or in
 * onDestroy.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class CleanFinishActivity extends Activity implements SensorEventListener {
	/**
	 * Temperature passed in by the caller, used as the baseline from which every drop is computed;
	 * it stays 0 when the extra is absent.
	 */
	private int cpuTemperature;
	private ProgressBar progressBar;
	private TextView statusText;
	private TextView resultText;
	/**
	 * Number of ambient readings handled so far; onSensorChanged uses it to stop listening.
	 */
	private int sensorEventCount;
	private TextView titleText;
	/**
	 * True only when the intent carries coolDownCpu=true; it selects the title and the result text
	 * shown at the end.
	 */
	private boolean coolDownCpu;
	private SensorManager sensorManager;
	private Sensor tempSensor;
	private AdView adView;
	private NativeExpressAdView nativeAdView;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clean_finish);
		// Ads are on unless the "ads" preference is false. "ad_type_3" equal to "1" picks the
		// native ad; any other value picks the medium rectangle.
		if (OptimizerUtils.getBooleanPreference(this, "ads",true)) {
			RelativeLayout rl = (RelativeLayout)findViewById(R.id.clean_finish_layout);
			View shadow = findViewById(R.id.clean_finish_shadow);
			if(OptimizerUtils.getStringPreference(this, "ad_type_3", "0").contentEquals("1")){
				DisplayMetrics outMetrics = new DisplayMetrics (); 
		    	getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		    	float density  = getResources().getDisplayMetrics().density;
		    	// Converts the screen width to dp so the native ad fills it less 10 dp. For
		    	// example, 1080 px at density 3.0 gives 360 dp and an ad 350 dp wide.
		    	float dpWidth  = outMetrics.widthPixels / density;
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Both ad variants use the same rules, which keep the ad centred between the
				// shadow view and the bottom button row.
				params.addRule(RelativeLayout.ABOVE, ((LinearLayout)findViewById(R.id.buttons_bottom)).getId());
				params.addRule(RelativeLayout.BELOW,  shadow.getId());
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				nativeAdView = new NativeExpressAdView(this);
				nativeAdView.setAdSize(new AdSize((int)dpWidth-10, 300));
				nativeAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				nativeAdView.setAdListener(new AdListener() {
					
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						
					}
					
					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						// A failed load hides the native ad view so its empty 300 dp slot does not
						// stay on screen.
						try {
							if(nativeAdView != null){
								nativeAdView.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							
						}
						
					}
					
				});
				rl.addView(nativeAdView, params);
				nativeAdView.loadAd(OptimizerUtils.buildAdRequest());
			
			}else {
				adView = new AdView(this);
				adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
				adView.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
				RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ABOVE, ((LinearLayout)findViewById(R.id.buttons_bottom)).getId());
				params.addRule(RelativeLayout.BELOW,  shadow.getId());
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				rl.addView(adView, params);
				adView.loadAd(OptimizerUtils.buildAdRequest());
			}
		}
		try {
			// getExtras returns null when the intent has no extras, and the catch then leaves
			// cooling mode off with temperature 0.
			Bundle extras = getIntent().getExtras();
			if(extras.getBoolean("coolDownCpu", false)){
				coolDownCpu = true;
				cpuTemperature = extras.getInt("cpuTemperature", 0);
			}
		} catch (Exception ex) {
			//No extras
		}
		
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		statusText = (TextView) findViewById(R.id.textView1);
		titleText = (TextView)findViewById(R.id.titletext);
		OptimizerUtils.applyBoldTypeface(titleText, this);
		OptimizerUtils.applyTypeface(statusText, this);
		
		
		if(coolDownCpu)
			titleText.setText(R.string.cpu_cooler);
		else
			titleText.setText(R.string.memory_bost);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		tempSensor =  sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
       
        // The work runs off the UI thread; its onPostExecute fills in the result views afterwards.
        new CleanupTask().execute();
	}
	

	/**
	 * Takes a View so the layout can use it as a click handler; it simply closes this screen.
	 */
	public void goBack(View v){
		finish();
	}
	public void shareApp(View v){
		OptimizerUtils.shareApp(CleanFinishActivity.this,"https://play.google.com/store/apps/details?id=com.valvorio.optimizer", getString(R.string.app_name));
	}

	/**
	 * Called only from showResult, after resultText has been found. A drop from 1 to 8 °C is shown
	 * as a number, for example 45 → 40 gives "5 °C". Zero, a negative value or anything above 8
	 * shows "just optimized" in 20 sp text. Both paths store the current time under
	 * "cpu_cooldown".
	 */
	private void updateCpuCooldown() {
		try {
			// A reading of 0 means no CPU temperature is available, so the ambient sensor is used
			// instead through onSensorChanged, unless the screen is already closing. tempSensor may
			// be null on devices without that sensor, and the catch absorbs any failure.
			if(OptimizerUtils.getCpuTemperature()==0 && !isFinishing()){
				
		        sensorManager.registerListener(this, tempSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
			int drop= cpuTemperature - OptimizerUtils.getCpuTemperature();
			if(drop>0 && drop <=8){
				statusText.setText(getString(R.string.temp_dropped_by)+":");
				
				resultText.setText(drop+" °C");
				OptimizerUtils.putLongPreference(this, "cpu_cooldown", System.currentTimeMillis());
			}else{
				statusText.setText("");
				resultText.setTextSize(20);
				resultText.setText(R.string.just_optimized);
				OptimizerUtils.putLongPreference(this, "cpu_cooldown", System.currentTimeMillis());
			}
		} catch (Exception e) {
			
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
				// Stores the ambient reading in a shared static so other code can read it.
				OptimizerSettings.ambientTemperature = event.values[0];
				// The post-increment lets readings counted 0 to 10 update the text, which makes 11
				// updates. The reading taken when the count is 11 unregisters the listener.
				if(sensorEventCount++>10){
					if(sensorManager!=null){
						sensorManager.unregisterListener(this);
					}
				}else{
					// Same scheme as updateCpuCooldown but with an upper bound of 10 °C. For
					// example, a baseline of 42 and an ambient reading of 35.7 truncate to 35,
					// giving 7.
					int drop= cpuTemperature -(int) OptimizerSettings.ambientTemperature ;
					if(drop>0 && drop <=10){
						statusText.setText(getString(R.string.temp_dropped_by)+":");
						
						resultText.setText(drop+" °C");
						OptimizerUtils.putLongPreference(this, "cpu_cooldown", System.currentTimeMillis());
					}else{
						statusText.setText("");
						resultText.setTextSize(20);
						resultText.setText(R.string.just_optimized);
						OptimizerUtils.putLongPreference(this, "cpu_cooldown", System.currentTimeMillis());
					}
				}
			}

		} catch (Exception e) {
			
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@SuppressLint("UseSparseArrays")
	class CleanupTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected void onPreExecute()
		{
		
		}
		/**
		 * When boostAtOnce is set, this collects the processes to kill into
		 * AppMemListActivity.selectedPids and adds up their memory. It then animates the progress
		 * for about 7.5 s and kills every selected pid.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try{
				ActivityManager activityManager=(ActivityManager)getSystemService(ACTIVITY_SERVICE);

				if(OptimizerSettings.boostAtOnce ){
					// Cleared at once, so the selection below runs once per request. Later runs
					// kill whatever pids AppMemListActivity.selectedPids already holds.
					OptimizerSettings.boostAtOnce = false;
					AppMemListActivity.selectedPids = new HashMap<Integer, String>();
					// A saved "exception_list" map takes precedence; the default set in
					// OptimizerSettings is used only when none is stored.
					HashMap<String, String> skippedPackages = OptimizerUtils.loadStringMap(CleanFinishActivity.this, "exception_list");
					if(skippedPackages == null){
						skippedPackages = OptimizerSettings.skippedPackages;
					}
					HashMap<String,String> processList = new HashMap<String, String>();
					HashMap<String, Long> serviceMap  = new HashMap<String, Long>();
					PackageManager pm = getPackageManager();
					//get the list of running processes using the ps command
					ArrayList<String> runningProcesses = ShellUtils.runCommand(new String[]{"ps"});
					if(runningProcesses!=null){
						// Drops the first line of the ps output, which is the column header.
						runningProcesses.remove(0);
					}
					List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
					for(int i=0; i < runningServices.size();i++){
						try {
							ActivityManager.RunningServiceInfo rsInfo = runningServices.get(i);
							if(rsInfo.started){
								serviceMap.put( rsInfo.process, SystemClock.elapsedRealtime() - rsInfo.activeSince  );
							}
						} catch (Exception e) {
								
						}
					}
					
					List<ActivityManager.RunningAppProcessInfo> procInfo = activityManager.getRunningAppProcesses();
					// Maps pid to process name. The TreeMap keeps pids in ascending order, and
					// this app's own processes are left out.
					Map<Integer, String> realProcessList = new TreeMap<Integer, String>();
					for( ActivityManager.RunningAppProcessInfo rap: procInfo){
						if(!rap.processName.startsWith("com.valvorio.optimizer")){
							realProcessList.put(rap.pid, rap.processName);
						}
					}
					//if realProcessList is empty, use alternative
					try {
						// The fallback applies only when the system call returns no other
						// processes. It parses non-root ps lines, using the last column as the
						// name and the second as the pid. It then keeps only names that match an
						// installed package.
						if(realProcessList.size() == 0 ){
							//get process list using ps command
							HashMap<String, Integer> processes = new HashMap<String, Integer>();
							for(String process: runningProcesses ){
								try {
									if(!process.startsWith("root")){
										String[] details = process.split("\\s+");
										processes.put(details[details.length -1],Integer.valueOf(details[1]) );
									}
								} catch (Exception e) {
								}
								
							}

							List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
							for (ApplicationInfo app : installedApps) {
								try {
									if(processes.get(app.packageName) != null  ){
										realProcessList.put(processes.get(app.packageName),app.packageName );
									}
								} catch (Exception e) {
						
								}
							}
						}//if no running process found using getRunningAppProcesses
					} catch (Exception e) {
					
					}
					try {
						//ps command
						for(String process: runningProcesses ){
							if(!process.startsWith("root")){
								String[] details = process.split("\\s+");
								// A ps line counts only when its pid and name agree with
								// realProcessList. The entry maps the name to the first column,
								// the owning user.
								if(realProcessList.get(Integer.valueOf(details[1]))!= null	&& details[details.length -1].contentEquals(realProcessList.get( Integer.valueOf(details[1]) ))){
									processList.put(details[details.length -1], details[0] );
								}
								
							}
						}
					} catch (Exception e) {
						
					}
					
					Iterator<Integer> processIterator = realProcessList.keySet().iterator();
					
					while (processIterator.hasNext()){
						Integer pid = processIterator.next();
						//if the temp process is skipped, continue
						if((realProcessList.get(pid)!=null && skippedPackages != null && skippedPackages.get(realProcessList.get(pid)) != null )
								|| 
								(realProcessList.get(pid)!=null && 
									(
											(processList != null && processList.size() > 0 && processList.get(realProcessList.get(pid)) == null) 
											|| realProcessList.get(pid).startsWith("com.valvorio.optimizer")
									)
								) 
								
							){
							continue;
						}
						String appName="";
						Debug.MemoryInfo mi;
						int[] pids=new int[1];
						pids[0]=pid;
						mi= activityManager.getProcessMemoryInfo(pids)[0];
						PackageInfo pi = null;
						try {
							pi = pm.getPackageInfo(realProcessList.get(pids[0]), 0);
						} catch (Exception e) {
							try {
								// A process with no package info is still selected unless its name
								// is "system" or the lookup itself fails.
								if((realProcessList.get(pids[0])).contentEquals("system")){
									continue;
								}
							} catch (Exception er) {
								continue;
							}
						}
						try {
							if (pi != null) {
								appName = pi.applicationInfo.loadLabel(pm).toString();
								
							}
							// getTotalPss is in kB, so dividing by 1024 gives MB, for example
							// 51200 kB → 50.0 MB. The sum is added to the static totalMemory,
							// which this method does not reset.
							AppMemListActivity.totalMemory+=mi.getTotalPss()/1024.0;
							AppMemListActivity.selectedPids.put(pids[0], realProcessList.get(pids[0]) );
						} catch (Exception e) {
							
						}
					}
					if(serviceMap!=null){
						serviceMap.clear();
					}
					if(processList!=null){
						processList.clear();
					}
					if(runningProcesses!=null){
						runningProcesses.clear();
					}
				}
				// 100 steps of 75 ms give about 7.5 s. publishProgress sits in finally so the bar
				// still advances when a sleep is interrupted.
				for (int i = 0; i < 100; i++) {
					try {
						Thread.sleep(75);
					}catch (Exception e){
										
					}
					finally{
						publishProgress(i+1);
					}
				}
				
				if(AppMemListActivity.selectedPids!=null){
					Iterator<Integer> processIterator = AppMemListActivity.selectedPids.keySet().iterator();
					while (processIterator.hasNext()){
						Integer pid = processIterator.next();
				
						try{
							//start killing process
							android.os.Process.sendSignal( pid, android.os.Process.SIGNAL_KILL);
							activityManager.killBackgroundProcesses(AppMemListActivity.selectedPids.get(pid));
						}catch (Exception e){
								
						}
					}//end while
				}
			}catch (Exception e){
					
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			try{
				progressBar.setProgress(progress[0]);
				// The secondary bar runs one eighth ahead using integer division, for example 40 →
				// 45 and 7 → 7.
				progressBar.setSecondaryProgress(progress[0]+ progress[0]/8);
			}catch (Exception e){
												
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		protected void showResult(Void result) {
			CleanFinishActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						progressBar.setVisibility(View.GONE);
						Animation fadeAnimation = AnimationUtils.loadAnimation(CleanFinishActivity.this, R.anim.fade_out);
						progressBar.startAnimation(fadeAnimation);
						statusText.setVisibility(View.VISIBLE);
						// resultText is looked up here for the first time, so the cool-down path
						// must come after this line.
						resultText = (TextView) findViewById(R.id.textView2);
						resultText.setVisibility(View.VISIBLE);
						OptimizerUtils.applyTypeface(statusText, CleanFinishActivity.this);
						OptimizerUtils.applyTypeface(resultText, CleanFinishActivity.this);
						OptimizerUtils.applyButtonTypeface((Button) findViewById(R.id.share_btn), CleanFinishActivity.this);
						OptimizerUtils.applyButtonTypeface((Button) findViewById(R.id.done_btn), CleanFinishActivity.this);
						
						if(coolDownCpu)
							updateCpuCooldown();
						else{	
							statusText.setText(getString(R.string.memory_released)+":");
							// Shows the total released memory rounded to whole MB, for example
							// 123.6 → 124 MB.
							resultText.setText(( (int) Math.round(  AppMemListActivity.totalMemory) )  + " MB");
						}
						fadeAnimation = AnimationUtils.loadAnimation(CleanFinishActivity.this, R.anim.fade_in);
						statusText.startAnimation(fadeAnimation);
						resultText.startAnimation(fadeAnimation);
						LinearLayout ll = (LinearLayout) findViewById(R.id.buttons_bottom);
						ll.setVisibility(View.VISIBLE);
						ll.startAnimation(fadeAnimation);
						
						if(AppMemListActivity.selectedPids!=null){
							// Empties the shared pid map so a later run does not kill the same
							// pids again.
							AppMemListActivity.selectedPids.clear();
						}
						if(OptimizerUtils.getBooleanPreference(CleanFinishActivity.this,"enable_vibration", false)){
							OptimizerUtils.vibrate(100,CleanFinishActivity.this);
						}
						
					} catch (Exception e) {
						
					}
				}
			});
		} 
	}


	@Override
	protected void onStop() {
		super.onStop();
		
	}
	 /** Called when the activity is about to resume processing user input */
	  @Override
	 public void onResume() {
	    super.onResume();  // Always call the superclass method first
	    try {
	    	// Ad views need the activity's resume and pause calls passed on to them. Each view is
	    	// null when ads are off or the other variant was chosen.
	    	if(adView != null )
	    		adView.resume();
	    	if(nativeAdView != null )
	    		nativeAdView.resume();
			
		} catch (Exception e) {
		
		}
	    
	  }
	  /** Called when the system is about to start resuming another activity */
	  @Override
	 public void onPause() {
	    // Pauses the ads before super.onPause to match the usual lifecycle order.
	    try {
	    	if(adView != null )
	    		adView.pause();
	    	if(nativeAdView != null )
	    		nativeAdView.pause();
			
		} catch (Exception e) {
		
		}
	    super.onPause();
	    
	    
	   
	  }
	  
	  @Override
	  public void onDestroy(){
		  try {
			  if(adView != null ){
		    		adView.destroy();
			  }
			  if(nativeAdView != null ){
		    		nativeAdView.destroy();
			  }
			  // Removes the ambient listener so readings stop once the screen is destroyed, even
			  // if fewer than a dozen have arrived.
			  if(sensorManager != null ){
				  sensorManager.unregisterListener(this);
			  }
			
		} catch (Exception e) {
		
		}
		  super.onDestroy();
	  }
}
