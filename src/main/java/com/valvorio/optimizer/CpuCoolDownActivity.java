/*
 * Shows the processes running on the device with their memory use and the CPU temperature, and
 * lets the user pick which ones to stop. If the last cool-down is at most five minutes old, the
 * screen skips scanning and shows a done state with ads. The last cool-down is stored as a
 * wall-clock time in the "cpu_cooldown" preference. Otherwise LoadAppsTask builds the process list
 * on a background thread, passing rows to the UI thread through addAppItem and publishProgress;
 * onPostExecute then wires the row dialogs, reads the temperature and starts a five-second
 * refresh. The selection lives in the static AppMemListActivity.selectedPids map and the static
 * totalSelectedMb, which the task, the adapter's checkbox listener and the clean button all read
 * or write. The clean button hands off to CleanFinishActivity, and the lifecycle methods stop and
 * restart the refresh and the ad views.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * NewApi is suppressed for calls such as setBackground that sit behind SDK_INT checks, and
 * UseSparseArrays covers the Integer-keyed HashMap and TreeMap of pids.
 */
@SuppressLint({"NewApi", "UseSparseArrays"})
public class CpuCoolDownActivity extends Activity {
 
    // One list row. startTime holds the milliseconds the process's started service has been
    // active, or 0 when it has none. memoryMb is total PSS in megabytes. processName doubles as
    // the package name for icon lookup, dialog actions and exception-list entries. icon starts
    // null and is filled in by the adapter's icon task.
    protected class AppItem {
        protected Drawable icon;
        protected String label;
        protected String summary;
        protected long startTime;
        protected double memoryMb;
        protected int pid;
        protected String processName;
    }

    // Megabytes of all checked rows, kept static. onPreExecute resets it to 0, doInBackground adds
    // each listed process because every listed row starts checked, and onCheckedChanged adds or
    // subtracts a row's memoryMb as its box changes.
    protected static double totalSelectedMb;
    private PackageManager packageManager;
    private ArrayList<AppItem> appList;
    private AppListAdapter adapter;
    private ListView listView;
    // Process names to leave out of the list, read from the "exception_list" preference with
    // OptimizerSettings.skippedPackages as the fallback; only the keys are checked.
    private HashMap<String,String> exceptionList;
    private Button cleanButton;
    // Set once an icon load runs out of memory. Because it is static, it stops getView from
    // starting icon tasks for the rest of the process, not just on this screen.
    private static boolean lowMemory; 
    // Orders rows by label, ignoring case, for the sort dialog. "apps" sorts before "Browser" even
    // though plain String order would put the uppercase letter first.
    private static Comparator<AppItem> nameComparator = new Comparator() {    
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareByName((AppItem) obj1, (AppItem) obj2);
        }

        public int compareByName(AppItem item1, AppItem item2) {
            return item1.label.compareToIgnoreCase(item2.label);
        }
    };

    // Orders rows by memory, smallest first, for the sort dialog, so a 12.5 MB process lists
    // before a 40 MB one.
    private static Comparator<AppItem> sizeComparator = new Comparator() {    
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareBySize((AppItem) obj1, (AppItem) obj2);
        }

        public int compareBySize(AppItem item1, AppItem item2) {
            // Smaller sizes first; equal sizes compare as equal.
            return Double.compare(item1.memoryMb, item2.memoryMb);
        }
    };
    
    // Set when the app-info action opens the system settings. onStop then saves the overlay
    // message and starts OverlayWindowService. After that overlayMessage is non-null, so later
    // stops on this instance start no more services.
    private boolean overlayPending;
    private ArrayList<String> overlayMessage;
    // Created in onPostExecute, so it stays null until the first scan ends; goBack, onStart and
    // onStop check it before touching refreshTask.
    private Handler handler;
    private RelativeLayout sideMenu;
    private TextView temperatureValue,temperatureLabel;
    // Last reading in degrees Celsius from readTemperature, passed to CleanFinishActivity as
    // "cpuTemperature"; it stays 0 when no reading was parsed.
    private int temperature;
    // Milliseconds since the stored cool-down time; onCreate compares it with five minutes to
    // choose between scanning and the done state.
    private long timeSinceCoolDown;
    private AdView adView;
    private NativeExpressAdView nativeAdView;

    // Picks one of two states, scan or done; both leave OptimizerSettings.killBackground set.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        this.setContentView(R.layout.app_cpu_cooldown);
		
		// Getting the analytics tracker is optional. A failure here, such as a failed cast of the
		// Application, is ignored so the screen still opens.
		try{
			AppAndroidOptimizer application = (AppAndroidOptimizer) getApplication();
			application.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
    	}
    	catch (Exception e) {
    	}
         
        // A fresh selection map for each screen. The scan fills it with pid to process name for
        // each listed row, and the adapter reads it to set the check boxes.
        AppMemListActivity.selectedPids = new HashMap<Integer,String>();
        temperatureLabel = (TextView) this.findViewById(R.id.textView1);
        temperatureValue = (TextView) this.findViewById(R.id.textView2);
                
        try{
        	// The default of 0 passed here makes the difference equal to the whole current epoch
        	// time, which is far over the limit. Example: a cool-down saved 2 minutes ago gives
        	// 120000 ms, which is under the limit, so the done state shows.
        	timeSinceCoolDown = System.currentTimeMillis() - OptimizerUtils.getLongPreference(this, "cpu_cooldown", 0);
        	// 1000*60*5 is 300000 ms, or five minutes; only an older cool-down triggers a new
        	// scan.
        	if (timeSinceCoolDown > 1000*60*5){
        		new LoadAppsTask().execute();
        	}
        	else{        		
        		// Ads load only in this done state; the scan path never calls loadAds.
        		loadAds();
        		
        		ProgressBar progressLoader = (ProgressBar) this.findViewById(R.id.progress_loader);
        		progressLoader.setVisibility(View.GONE);
        		
        		cleanButton = (Button) this.findViewById(R.id.clean_btn);
        		// The button now reads done. Because selectedPids is set to null below,
        		// onClickCleanBtnCpu takes its goBack branch.
        		cleanButton.setText(R.string.done);
        		OptimizerUtils.applyButtonTypeface(cleanButton, this);
        		cleanButton.setVisibility(View.VISIBLE);
        		
        		// The value view shows the just-optimized text in place of a temperature, at 20
        		// sp.
        		temperatureValue.setTextSize(20);
        		temperatureValue.setText(R.string.just_optimized);
        		
        		Animation animFadeIn = AnimationUtils.loadAnimation(CpuCoolDownActivity.this, R.anim.fade_in);
        		cleanButton.startAnimation(animFadeIn);     		
        		
        		temperatureValue.setVisibility(View.VISIBLE);
        		temperatureValue.startAnimation(animFadeIn);
        		// Null marks the done state. onClickCleanBtnCpu then goes back, and onStart's
        		// reload check, which needs a non-null map, stays off.
        		AppMemListActivity.selectedPids = null; 
        		
        	}
        }
        catch (Exception e){
        	// Any failure while reading the preference or building the done state falls back to a
        	// normal scan.
        	new LoadAppsTask().execute();
        }
        
        OptimizerSettings.killBackground = true;
    }
    
    // Adds one ad between the shadow view and the clean button, centred, unless the "ads"
    // preference (default true) is off. An "ad_type_2" value of "1" picks a native express ad with
    // a loading spinner. Any other value, including the default "0", picks a medium-rectangle
    // banner. Any exception leaves the screen without an ad.
    private void loadAds(){
    	try{
    		
    		if (OptimizerUtils.getBooleanPreference(this, "ads", true)){
     			
    			View shadow = findViewById(R.id.shadow); 			    			
				RelativeLayout appBoostLayout = (RelativeLayout) this.findViewById(R.id.app_list_cooldown);
				
										
				if(OptimizerUtils.getStringPreference(this, "ad_type_2", "0").contentEquals("1")){
									
					// Declared final so the ad listener below can hide it once loading ends.
					final ProgressBar adLoader  = (ProgressBar) findViewById(R.id.ad_loader);					
					adLoader.setVisibility(View.VISIBLE);
										
					DisplayMetrics displaymetrics = new DisplayMetrics();
					this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			        float scale = getResources().getDisplayMetrics().density;
			        // Ad sizes are in dp, so the pixel width is divided by density. For example,
			        // 1080 px at density 3.0 gives 360 dp and an ad of 350 by 300 dp.
			        int screenWidthDp = (int) (displaymetrics.widthPixels / scale);
			    	
			        /* add AdMob native ad */
		        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        	Button clean = (Button) findViewById(R.id.clean_btn);
		        	params.addRule(RelativeLayout.BELOW, shadow.getId());
		        	params.addRule(RelativeLayout.ABOVE, clean.getId());
		        	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		        	
		        	nativeAdView = new NativeExpressAdView(this);	        	
		        	nativeAdView.setAdSize(new AdSize(screenWidthDp-10, 300));
		        	nativeAdView.setAdUnitId("YOUR_NATIVE_AD_UNIT_ID");
		        	// The spinner hides on either outcome; on failure the empty ad view is hidden
		        	// too, so it takes no space.
		        	nativeAdView.setAdListener(new AdListener(){
		            	
		                @Override
		                public void onAdFailedToLoad(int errorCode) 
		                {
		                	super.onAdFailedToLoad(errorCode);
		                	adLoader.setVisibility(View.GONE);
		                	try{
		                		if (nativeAdView != null){
		                			nativeAdView.setVisibility(View.GONE);	
		                		}
		                	}
		                	catch (Exception e)
		                	{}
		                	
		                }
		                @Override
		                public void onAdLoaded() 
		                {                    
		                    super.onAdLoaded();
		                    adLoader.setVisibility(View.GONE);		                    
		                }
		            });
		        	
		        	appBoostLayout.addView(nativeAdView, params);	        	
		    		AdRequest adRequest = OptimizerUtils.buildAdRequest();
		        	nativeAdView.loadAd(adRequest);  
				}
				else{				
					// Banner path: a fixed medium-rectangle size with the same placement rules as
					// the native ad.
					adView = new AdView(this);		    		
		    		adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		    		adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
		    		
		    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        	Button clean = (Button) findViewById(R.id.clean_btn);
		        	params.addRule(RelativeLayout.BELOW, shadow.getId());
		        	params.addRule(RelativeLayout.ABOVE, clean.getId());
		        	params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		    		appBoostLayout.addView(adView, params);		    		
		    		
		    		AdRequest adRequest = OptimizerUtils.buildAdRequest();
		    		adView.loadAd(adRequest);	    		
				}
    		}
		}
		catch (Exception e)
		{}
    }
    
    // Called from the scan's background thread. The item is built and appended on the UI thread
    // because appList backs the adapter. Because the append is posted, appList can briefly be
    // shorter than the scan's count. It is posted before the matching publishProgress, so the row
    // is in place when that update runs. The icon is left null for the adapter to load.
    private void addAppItem(final String label, final String summary, final double memory, final String process, final long startTime, final int pid) {
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                    	AppItem item = new AppItem();
                        item.label = label;
                        item.summary = summary;
                        item.startTime = startTime;
                        item.memoryMb = memory;
                        item.processName = process;
                        item.pid = pid;
                        appList.add(item);
                    }
                    catch (Exception e) {
						
					}
                }
            });
    }
    
    // Reads the CPU temperature through a shell cat of thermal_zone0, and tries a second sysfs
    // path when the first read returns null. Only the first output line is used, parsed with 0 as
    // the default. It is called on the UI thread from onPostExecute, after the list is shown. Any
    // failure leaves the temperature views as they were.
    private void readTemperature()
    {
    	try 
    	{
    		final String commandRead = "cat /sys/class/thermal/thermal_zone0/temp";		
    		String[] fullCommand = new String[] {"sh", "-c", commandRead};
    		ArrayList<String> results = ShellUtils.runCommand(fullCommand);
    		
    		// The second path is tried only on a null result. An empty list from the first read
    		// skips both the retry and the display.
    		if (results == null)
    		{
    			final String commandRead2 = "cat /sys/devices/virtual/thermal/thermal_zone0/temp";		
     			String[] fullCommand2 = new String[] {"sh", "-c", commandRead2};
    			results = ShellUtils.runCommand(fullCommand2);
    		}
    			   		
    		if(results != null && results.size() > 0){
				
				String output = results.get(0);	
				int value = 0;
							
				value = OptimizerUtils.parseIntOrDefault(output,0);
				
				// values above 1000 are reported in millidegrees
				if (value > 1000){
					// Integer division drops the fraction, so 45800 becomes 45; a reading of
					// exactly 1000 is left as it is.
					value = value / 1000;
				}
				// Kept for the clean button, which passes it to CleanFinishActivity.
				temperature = value;
				
				temperatureLabel.setText(getString(R.string.cpu_temperature)+":");				
				
				temperatureValue.setText(value+" \u00b0C");
				
				temperatureLabel.setVisibility(View.VISIBLE);
	    		temperatureValue.setVisibility(View.VISIBLE);
	    		
	    		// Both views share one fade-in animation so they appear together.
	    		Animation animFadeIn = AnimationUtils.loadAnimation(CpuCoolDownActivity.this, R.anim.fade_in_3);
	    		temperatureLabel.startAnimation(animFadeIn);  
	    		temperatureValue.startAnimation(animFadeIn);
			}
    		
		} 
    	catch (Exception e) {
    		
		}
   	
    }
    
    // Leaves the screen with a slide transition. The refresh callbacks are removed first so
    // refreshTask does not keep rescheduling itself on the handler after finish. It is also called
    // directly with null.
    public void goBack(View v)
    {
         try{  
        	 if (handler != null){
 	    		handler.removeCallbacks(refreshTask);
 	    	}
         }
         catch (Exception e){}
         this.finish();
         this.overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
        
    }
    
    // Three outcomes. A null selection map (the done state) goes back. An empty map shows a
    // please-select toast. Any selection sets the clean and kill flags, opens CleanFinishActivity
    // and finishes this screen, leaving the selection map filled.
    public void onClickCleanBtnCpu(View view) {    	
    	
    	try{
	    	
    		if (AppMemListActivity.selectedPids != null){
		    	if (AppMemListActivity.selectedPids.size() == 0){
		    		Toast toast=Toast.makeText(this, getString(R.string.please_select), Toast.LENGTH_SHORT);
			    	toast.show();    		    	
		    	}
		    	else{		    		
		    	
		    		OptimizerSettings.cleanMemory = true;
		    		OptimizerSettings.killBackground = true;
                    
                    Intent freeActivityIntent = new Intent(this, CleanFinishActivity.class);
                    // The extras tell the next screen this is a CPU cool-down and carry the last
                    // temperature, which is 0 if none was read.
                    freeActivityIntent.putExtra("coolDownCpu", true);
                    freeActivityIntent.putExtra("cpuTemperature", this.temperature);
                    
                    this.startActivity(freeActivityIntent);
                    // Finishing after startActivity keeps back on the finish screen from returning
                    // here.
                    this.finish();
		    		
		    	}
    	
    		}
	    	else
	    	{
	    		goBack(null);
	    	}	
    	}
    	catch (Exception e){}
    }
    
    // Scans running processes off the UI thread. doInBackground collects pids, filters them,
    // measures each one's PSS and posts rows. The first progress update builds the adapter, later
    // ones show a percentage, and onPostExecute completes the UI. progressCount counts each pid
    // handled, listed or skipped except own processes; totalCount is the pid total.
    class LoadAppsTask extends AsyncTask<Void, Integer, Void> {
        TextView titleView;
        ProgressBar progressBar;
		int progressCount,totalCount;
		/**
		 * The row a dialog action last matched; the animation callbacks remove it from the adapter
		 * when they end.
		 */
		AppItem selectedItem;

        @Override
        protected void onPreExecute() 
        {  
        	
            // Reset before the scan adds the memory of each listed row.
            totalSelectedMb = 0;
            titleView = (TextView) CpuCoolDownActivity.this.findViewById(R.id.titletext);
            progressBar = (ProgressBar) CpuCoolDownActivity.this.findViewById(R.id.progress_loader);
        }

        /**
         * Builds candidate pids from started services (API 24 and above) and running app
         * processes. When both give none, it uses ps output matched to installed packages. It then
         * skips filtered pids and posts one row per remaining process with its PSS. Exceptions are
         * caught, so the task can end with a partial or empty list.
         */
        @Override
        protected Void doInBackground(Void... params) {
        	
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            try{
	            String summary = "";
	 
	            // A null result falls back to the built-in skip list.
	            exceptionList = OptimizerUtils.loadStringMap(CpuCoolDownActivity.this, "exception_list");
	            
	            if (exceptionList == null){
	            	exceptionList = OptimizerSettings.skippedPackages;
	            }
	            
	            // Localised "running" summary, shown only for processes with a started service.
	            String running = CpuCoolDownActivity.this.getString(R.string.running);
	            
	            appList =new ArrayList<AppItem>();
	            // userMap maps a process name to the user column from ps; startTimeMap maps a
	            // process name to the milliseconds its started service has been active.
	            HashMap<String,String> userMap = new HashMap<String,String>();
	            HashMap<String,Long> startTimeMap = new HashMap<String,Long>();
	 
	            // get the Package Manager
	            packageManager = CpuCoolDownActivity.this.getPackageManager();
	 
	            // read ps
	            ArrayList<String> procList = ShellUtils.runCommand(
	                    new String[] { "ps" });
	            if (procList != null) {
	            	
	                // The first line of ps output is the column header.
	                procList.remove(0);// remove the title
	            }
	 
	            // hold the pids
	            TreeMap<Integer,String> pidsMap = new TreeMap<Integer,String>();
	 
	            // read running services
	            ActivityManager activityManager = (ActivityManager) CpuCoolDownActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
	            // At most 100 services are read.
	            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
	 
	            for (int i = 0; i < runningServices.size(); i++) {
	                try {
	                    ActivityManager.RunningServiceInfo serviceInfo = runningServices
	                            .get(i);
	                    if (serviceInfo.started) {
	            			// elapsedRealtime minus activeSince gives how long the service has
	            			// been active. At 500000 ms uptime with activeSince 380000, this
	            			// stores 120000, shown as running time. Only started services count.
	            			startTimeMap.put(serviceInfo.process, SystemClock.elapsedRealtime() - serviceInfo.activeSince);
	                    }
	                    // On API 24 and above, the services' pids also join the candidate list.
	                    if (Build.VERSION.SDK_INT > 23){
	                        pidsMap.put(serviceInfo.pid, serviceInfo.process);
	                    }
	                } catch (Exception e) {
	 
	                }
	            }

	            // Each app process except this app's own is added; its name replaces any name a
	            // service entry gave the same pid.
	            for(ActivityManager.RunningAppProcessInfo runningApp : activityManager.getRunningAppProcesses()){
	            	if (!runningApp.processName.startsWith("com.valvorio.optimizer")){
	            		pidsMap.put(runningApp.pid, runningApp.processName);
	            	}
	            }
	 
	            // read running processes
	            {	
	                try {
	                	// Fallback used only when neither platform list gave a pid. ps lines not
	                	// starting with "root" are split on whitespace, taking the second column
	                	// as the pid and the last as the name. For example, "u0_a12 1234 ...
	                	// com.example.app" gives com.example.app mapped to 1234. Only names equal
	                	// to an installed package name are kept.
	                	if (pidsMap.size()==0){
	                		ShellUtils.runCommand(
		                            new String[] { "ps" });
		                    HashMap<String,Integer> pidsByName = new HashMap<String,Integer>();
		                    for (String processApp : procList) {
		                        try {
		                        	if (!processApp.startsWith("root")){
			                            String[] procInfo = processApp.split("\\s+");
			                            pidsByName.put(procInfo[procInfo.length - 1],Integer.valueOf(procInfo[1]));
		                        	}
		                        } catch (Exception e) {
		 
		                        }
		                    }
		                    
		                    
		                    List<ApplicationInfo> installedApps =  CpuCoolDownActivity.this.packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
		         	        for (ApplicationInfo app : installedApps) {	
		         	        	try{
		         	        		if (pidsByName.get(app.packageName) != null){
		         	        			pidsMap.put(pidsByName.get(app.packageName), app.packageName);
		         	        			
		         	        		}
		         	        	}
		         	        	catch (Exception e) {
		 							
		 						}       	                
		                    }
	                	}
	                } catch (Exception e) {
	 
	                }
	                
	                try {
		                // Records the ps user of each non-root line whose pid and name both match
		                // pidsMap; a mismatch leaves that name out of userMap.
		                for (String processApp : procList) {
		                	if (!processApp.startsWith("root")){
		                		String[] procInfo = processApp.split("\\s+");
		                		
		                		if (pidsMap.get(Integer.valueOf(procInfo[1])) != null){
		                			if (procInfo[procInfo.length - 1].contentEquals(pidsMap.get(Integer.valueOf(procInfo[1])))){	                                
		                				userMap.put(procInfo[procInfo.length - 1],procInfo[0]);
		                			}
		                		}
		                	}
		                }
	                } catch (Exception e) {
	 
	                }
	                
	                // keySet is a live view of the TreeMap, iterated in ascending pid order.
	                final Collection<Integer> pids = pidsMap.keySet();
	                
	                // The denominator for the percentage in onProgressUpdate.
	                totalCount = pids.size();
	                for (int  pid: pids){
	                	// On API 23 and below, once ps gave any users, a pid whose name got no
	                	// user entry is skipped but still counted.
	                	if (Build.VERSION.SDK_INT <= 23 && pidsMap.get(pid) != null && userMap != null && userMap.size() > 0 && userMap.get(pidsMap.get(pid)) == null){
	                		publishProgress(progressCount++);
	                	}
	                	else if (pidsMap.get(pid) != null && exceptionList != null && exceptionList.get(pidsMap.get(pid)) != null){
	                		publishProgress(progressCount++);
	                	}
	                	else if (pidsMap.get(pid) != null && pidsMap.get(pid).startsWith("com.valvorio.optimizer")){
	                		// skip this app's own processes
	                	}
	                	else{		        				
	                		int[] pidArray = new int[] { pid };
	                		long startTime = 0;
	                		// Only processes with a started service get the running summary and a
	                		// start time; others show an empty summary and 0.
	                		if (startTimeMap.get(pidsMap.get(pid)) == null){
	                			summary = "";
	                		}
	                		else{
	                			startTime = startTimeMap.get(pidsMap.get(pid));
	                			summary = running;
	                		}
	                		
	                		// The call takes an array of pids and returns one MemoryInfo per pid,
	                		// so index 0 belongs to this pid.
	                		android.os.Debug.MemoryInfo mi = activityManager.getProcessMemoryInfo(pidArray)[0];
	                		String name = "";
	                		
	                		PackageInfo packageInfo = null;
	                		// Looks up the process name as a package; names that are not package
	                		// names throw here.
	                		try {    
	                			packageInfo = CpuCoolDownActivity.this.packageManager
	                					.getPackageInfo(pidsMap.get(pidArray[0]), 0);
	                			
	                		} catch (Exception e) {
	                			// Without package info, the raw process name becomes the label,
	                			// except "system", which is dropped; a null name throws and that
	                			// pid is dropped too.
	                			try{
	                				name = pidsMap.get(pidArray[0]);
	                				if (!name.contentEquals("system")){
	                					packageInfo = null;
	                				}
	                				else{
	                					continue;
	                				}
	                			}
	                			catch (Exception e3){
	                				continue;
	                			}    
	                			
	                		}
	                		if (packageInfo != null) {
	                			try{
	                				// The app label replaces the process name; a failure to load
	                				// it drops the pid.
	                				name = packageInfo.applicationInfo.loadLabel(CpuCoolDownActivity.this.packageManager).toString();
	                			}
	                			catch (Exception e){
	                				continue;
	                			}
	                		}
	                		try{
	                			// getTotalPss is in kilobytes, so dividing by 1024.0 gives
	                			// megabytes: 51200 kB becomes 50.0 MB.
	                			double memory=mi.getTotalPss()/1024.0;					        
	                			totalSelectedMb += memory;					            
	                			
	                			addAppItem(name,summary, memory,pidsMap.get(pidArray[0]),startTime,pidArray[0]);
	                			publishProgress(progressCount++);
	                			
	                			// Putting the pid in the selection map is what makes the new row
	                			// start checked in getView.
	                			AppMemListActivity.selectedPids.put(pidArray[0], pidsMap.get(pidArray[0]));
	                		}
	                		catch (Exception e) {
	                		}
	                	}
	                }
	            }
	            
	            // Empties the working maps and ps output once all rows are posted.
	            if (startTimeMap != null){
	            	startTimeMap.clear();
	            }
	            
	            if (userMap != null){
	            	userMap.clear();
	            }
	            
	            if (procList != null){
	            	procList.clear();
	            }
            }
            catch (Exception e) {
				
			}
            return null;
        }
 
        @Override
        protected void onProgressUpdate(Integer... values) {
            try{
            	// Progress values start at 0, so the first update builds the adapter over appList
            	// and attaches it. Later updates refresh the list and show a percentage; for
            	// example, 7 of 20 pids gives 7*100/20 = 35 %. If no pid publishes progress, the
            	// adapter is never built.
            	if (values[0] == 0){
            		listView = (ListView) CpuCoolDownActivity.this
	                        .findViewById(R.id.app_check_list);
                    titleView = (TextView) CpuCoolDownActivity.this
                            .findViewById(R.id.titletext);
                    
                    progressBar = (ProgressBar) CpuCoolDownActivity.this
                            .findViewById(R.id.progress_loader);
                    progressBar.setVisibility(View.VISIBLE);
                    
 
                    titleView.setText(CpuCoolDownActivity.this.getString(R.string.loading));
                    // The adapter shares appList, so items posted by addAppItem show after
                    // notifyDataSetChanged.
                    adapter = new AppListAdapter(
                            CpuCoolDownActivity.this, R.layout.app_row_list, appList);
                    
                    listView.setCacheColorHint(Color.TRANSPARENT);
                    listView.setAdapter(adapter);
            	}
            	else{
            		if (adapter != null){
            			adapter.notifyDataSetChanged();
                        long ratio = values[0]*100L/totalCount;
                        titleView.setText(CpuCoolDownActivity.this.getString(R.string.loading)+ "  " + String.valueOf(Math.round(ratio))+" %");
            		}
            	}
            }
            catch (Exception e) {
				
			}
        }
 
        @Override
        protected void onPostExecute(Void result)
        {
            // onPostExecute already runs on the UI thread, so this runnable runs at once.
            runOnUiThread(new Runnable() {
                public void run() {
                	
                	try{
	                    // Row taps get a dialog only when at least one row exists and the list
	                    // view was found.
	                    if (appList != null && !appList.isEmpty() && listView != null){
		                	
		                	listView.scheduleLayoutAnimation();
		                    
		                	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		                        @Override
		                        public void onItemClick(final AdapterView<?> parent, final View view,
		                                                final int position, final long rowId) {
		                            // The tag is the RowHolder set in getView, carrying the row's
		                            // current pid and process name.
		                            final RowHolder holder = (RowHolder) view.getTag();
		                            
		                            if (holder != null){	                               
		                            	// Any row tap sets the clean-memory flag.
		                            	OptimizerSettings.cleanMemory = true;
		        	                		
		                            	final Dialog appDialog = OptimizerUtils.createDialog(CpuCoolDownActivity.this,R.layout.custom_dialog_1,true);
		                            	try{
			                            	((TextView) appDialog.findViewById(R.id.app_name)).setText(holder.nameView.getText().toString());
			                            	((TextView) appDialog.findViewById(R.id.app_name)).setSelected(true);
			                            	
			                            	// The check box's tag is the row's AppItem; its icon
			                            	// may still be null if the icon task has not finished.
			                            	AppItem item = (AppItem) holder.checkBox.getTag();
		                					
		                				 	if(Build.VERSION.SDK_INT>15){
		                				 		((ImageView) appDialog.findViewById(R.id.app_icon)).setBackground(item.icon);
		                				 	} else  {
		                				 		((ImageView) appDialog.findViewById(R.id.app_icon)).setBackgroundDrawable(item.icon);
		                				    }			                			
		                				 	
		                				 	OptimizerUtils.applyTypeface((TextView) appDialog.findViewById(R.id.app_name),CpuCoolDownActivity.this);			                				 	
		                				 	OptimizerUtils.applyTypeface((TextView) appDialog.findViewById(R.id.free),CpuCoolDownActivity.this);
		                				 	OptimizerUtils.applyTypeface((TextView) appDialog.findViewById(R.id.add_to_exc_list),CpuCoolDownActivity.this);
		                				 	OptimizerUtils.applyTypeface((TextView) appDialog.findViewById(R.id.app_info),CpuCoolDownActivity.this);	
		                								                				 	
		                				 	((TextView)appDialog.findViewById(R.id.free)).setOnClickListener(new View.OnClickListener() 
		    				                {  	                	
		    				                    @Override
		    				                    public void onClick(final View v) 
		    				                    {                   	
		    				                    	
		                					    		try{							    			
		                					    			// Free action: finds the first adapter item whose
		                					    			// process name equals the row's, then unchecks the
		                					    			// box. Through onCheckedChanged, that drops the pid
		                					    			// from the selection and subtracts its memory.
		                					    			for (int i=0;i<adapter.getCount();i++){
		                						    			
			                					    			AppItem item = adapter.getItem(i);
			                					    			if (item.processName.contentEquals(holder.packageName)){
			                					    				selectedItem = item;
			                					    				break;
			                					    			}
		                					    			}
		                					    			holder.checkBox.setChecked(false);
				                					    }
		                					    		catch (Exception e)
		                					    		{}
				                					    finally
				                					    {
				                					    	// The exit animation runs on the tapped row view.
				                					    	// The process is killed and its item removed only
				                					    	// when the animation ends, while the dialog closes
				                					    	// right away below.
				                					    	try{
				                					    		if (adapter != null){
				                					    			Animation animPopDown = OptimizerUtils.getRandomExitAnimation(CpuCoolDownActivity.this);
				                					    			animPopDown.setAnimationListener(new Animation.AnimationListener() {
				                					    				@Override
				                					    				public void onAnimationStart(Animation animation) {
				                					    					
				                					    				}
				                					    				@Override
				                					    				public void onAnimationRepeat(Animation animation) {    						    							
				                					    				}    					
				                					    				@Override
				                					    				public void onAnimationEnd(Animation animation) {
				                					    					runOnUiThread(new Runnable() {
				                					    						public void run() {
				                					    							ActivityManager am = (ActivityManager) CpuCoolDownActivity.this.getSystemService(ACTIVITY_SERVICE);
				                					    							try
				                					    							{
				                					    								// Sends SIGKILL to the row's pid and also asks the
				                					    								// platform to kill the package's background
				                					    								// processes; any failure here, including one from
				                					    								// remove, is swallowed.
				                					    								android.os.Process.sendSignal(holder.pid, android.os.Process.SIGNAL_KILL);
				                					    								am.killBackgroundProcesses(holder.packageName);
				                					    								adapter.remove(selectedItem);
				                					    								adapter.notifyDataSetChanged();
				                					    							}
				                					    							catch (Exception e){}
				                					    							
				                					    						}
				                					    					});
				                					    				}
				                					    			});
				                					    			view.startAnimation(animPopDown);
				                					    		}
				                					    	}
				                					    	catch (Exception e){}
			            					    	}
				                					    	
		    				                    	
		    				                    	appDialog.dismiss();
		    				                    }
		    				                });
		    				                		    				                
		                                              		
		                					((TextView)appDialog.findViewById(R.id.add_to_exc_list)).setOnClickListener(new View.OnClickListener() 
		    				                {  
		    				                    @Override
		    				                    public void onClick(final View v) 
		    				                    {                         	
		                					    	try{ 
		                						    	// Exception-list action: the same lookup and uncheck
		                						    	// as the free action, followed by an exit animation.
		                						    	for (int i=0;i<adapter.getCount();i++){
		                						    			
		                					    			AppItem item = adapter.getItem(i);
		                					    			if (item.processName.contentEquals(holder.packageName)){
		                					    				selectedItem = item;
		                					    				break;
		                					    			}
		                					    		}
		                						    	holder.checkBox.setChecked(false);
		            					    				
			            					    		Animation animPopDown = OptimizerUtils.getRandomExitAnimation(CpuCoolDownActivity.this);						    				
						    				    		animPopDown.setAnimationListener(new Animation.AnimationListener() {
						    				    					@Override
						    				    					public void onAnimationStart(Animation animation) {
						    				    						
						    				    					}
						    				    					@Override
						    				    					public void onAnimationRepeat(Animation animation) {    						    							
						    				    					}    					
						    				    					@Override
						    				    					public void onAnimationEnd(Animation animation) {
						    				    						runOnUiThread(new Runnable() {
							    				    						public void run() {
							    				    							try{ 
										    				    					// At animation end, the saved list is reloaded,
										    				    					// falling back to a copy of the built-in skip list
										    				    					// so that list itself is not changed. The package is
										    				    					// added with the value "skip" and saved. The
										    				    					// in-memory exceptionList field is not touched, so
										    				    					// the change applies from the next scan.
										    				    					HashMap<String,String> excList = OptimizerUtils.loadStringMap(CpuCoolDownActivity.this, "exception_list");					    				    					
										    				    					if (excList == null) excList = new HashMap<String,String>(OptimizerSettings.skippedPackages);
										    						    			excList.put(holder.packageName, "skip");
								    				                        	OptimizerUtils.saveStringMap(excList, CpuCoolDownActivity.this, "exception_list");
								    				                        	adapter.remove(selectedItem);
							                    		    					adapter.notifyDataSetChanged();
							    				                        }
							    				                        catch (Exception e){}
								    				                    	
								    				                    }
								    							});
						    				    					}
						    				    				});
			            					    				view.startAnimation(animPopDown);
			            					    				
		                					    			}
		                					    			catch (Exception e){}
				                					    			                					    	
		    				                    	
		    				                    	appDialog.dismiss();
		    				                  
		    				                    }
		    				                });		                					
		                					
		                                    ((TextView)appDialog.findViewById(R.id.app_info)).setOnClickListener(new View.OnClickListener() 
		                                    {  
		                                        @Override
		                                        public void onClick(View v) 
		                                        {   
		                                        	// Opens the system settings page for the package;
		                                        	// overlayPending makes onStop start the overlay
		                                        	// service when this screen goes to the background.
		                                        	OptimizerUtils.openAppSettings(CpuCoolDownActivity.this, holder.packageName);
		                                        	overlayPending = true;
		                                        	appDialog.dismiss();
		                                        }
		                                    });                					
		                					
		                            	}
		                            	catch (Exception e){}
		                            	
		                            	// The dialog is shown even if setting up its views failed.
		                            	appDialog.show();
		                            }
		                        }
		                    });
	                    }
	                    //this block is executed on the UI thread
	                    titleView.setText(R.string.cpu_cooler);
	                    
	                    OptimizerUtils.applyBoldTypeface(titleView,CpuCoolDownActivity.this);	                    
	                    // The scan is done: the spinner hides and the clean button appears with
	                    // its cool-down label.
	                    progressBar.setVisibility(View.GONE);                    
	                    cleanButton = (Button) CpuCoolDownActivity.this.findViewById(R.id.clean_btn);
	                    cleanButton.setText(R.string.cool_down);
	                    OptimizerUtils.applyButtonTypeface(cleanButton,CpuCoolDownActivity.this);
	                    
	                    cleanButton.setVisibility(View.VISIBLE);
	                    
	                    Animation animFadeIn = AnimationUtils.loadAnimation(CpuCoolDownActivity.this, R.anim.fade_in);
	                    cleanButton.startAnimation(animFadeIn);                    
	                    
	                    // The temperature is read only after the list is shown.
	                    readTemperature(); 
	                    
	                    // Each finished scan creates a new handler that starts refreshTask five
	                    // seconds later; refreshTask then reposts itself.
	                    handler = new Handler();
	                    handler.postDelayed(refreshTask, 5000); 
                	}
                	catch (Exception e) {

        			}
                }
            });
            
        }
    }
     
    // View cache for one list row, stored as the row's tag. position, pid and packageName are
    // rewritten on each bind, so dialog actions and icon tasks see what the row shows now.
    class RowHolder {
        TextView nameView,memoryView,infoView,startTimeView;
        LinearLayout rowLayout;
        CheckBox checkBox;
        ImageView iconView;
        int position;
        int pid;
        String packageName;
    }
    
    // Binds AppItems to rows and listens to each row's check box. The holder field is only a
    // scratch slot for the row being bound; the icon task keeps its own reference. items is the
    // same list as appList.
    protected class AppListAdapter extends ArrayAdapter<AppItem> implements
            CheckBox.OnCheckedChangeListener {
        private ArrayList<AppItem> items;
        /**
         * Loaded once per adapter and used until a row's real icon arrives.
         */
        private Drawable defaultIcon = getResources().getDrawable(
                R.drawable.default_app_icon);
        RowHolder holder;
        Drawable loadedIcon;
        PackageInfo packageInfo; 
        public AppListAdapter(Context context, int textViewResourceId,
                              ArrayList<AppItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
 
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	View row = convertView;
            try{
	            // A recycled row already carries its holder; a new row is inflated and its views
	            // are looked up once.
	            if (row != null) {
	                holder = (RowHolder) row.getTag();
	            } else {
	                LayoutInflater inflater = (LayoutInflater) CpuCoolDownActivity.this
	                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                row = inflater.inflate(R.layout.app_row_list, parent, false);
	                holder = new RowHolder();
	                holder.iconView = (ImageView) row.findViewById(R.id.app_icon);
	                holder.nameView = (TextView) row.findViewById(R.id.app_name);
	                holder.infoView = (TextView) row.findViewById(R.id.running_info);
	                holder.startTimeView = (TextView) row.findViewById(R.id.process_start_time);	               
	                holder.memoryView = (TextView) row.findViewById(R.id.app_memory);
	                holder.checkBox = (CheckBox) row.findViewById(R.id.checkfile);
	                holder.rowLayout = (LinearLayout) row.findViewById(R.id.app_row);
	                row.setTag(holder);                
	            }
	
	            final AppItem item = items.get(position);
	            if (item != null) {
	            	// The listener is detached while the check state is set from selectedPids.
	            	// This keeps binding a row from running onCheckedChanged and changing
	            	// totalSelectedMb. The listener is reattached at the end.
	            	holder.checkBox.setOnCheckedChangeListener(null);
	            	
	            	if (AppMemListActivity.selectedPids.get(item.pid) != null) {
	            		holder.checkBox.setChecked(true);
	            	}
	                else {
	                	holder.checkBox.setChecked(false);
	                } 
	                
	                // The tag lets onCheckedChanged and the row dialog get the item from the check
	                // box.
	                holder.checkBox.setTag(item);
	                // Stored so the icon task can tell whether this row was rebound to another
	                // position before the icon arrived.
	                holder.position = position;	                
	                holder.pid = item.pid;
	                holder.packageName = item.processName;
	                
	                if (item.icon != null) {	                    
	                	if(Build.VERSION.SDK_INT>15){
		                	holder.iconView.setBackground(item.icon);
		                } else  {
		                	holder.iconView.setBackgroundDrawable(item.icon);
		                }
	                } else {
	                	if(Build.VERSION.SDK_INT>15){
		                	holder.iconView.setBackground(defaultIcon);
		                } else  {
		                	holder.iconView.setBackgroundDrawable(defaultIcon);
		                }
	                }	
	                
	                holder.nameView.setText(item.label);
	                holder.infoView.setText(item.summary);	
	                // startTime is an elapsed duration in milliseconds, not a wall-clock time.
	                holder.startTimeView.setText(OptimizerUtils.formatMillisAsClock(item.startTime));	                
	                // Rounds to one decimal: 123.456 MB gives round(1234.56) = 1235, then 123.5
	                // MB.
	                holder.memoryView.setText((double)(Math.round(item.memoryMb*10))/10+ " MB");
	                // Icons load lazily per row, off the UI thread, unless an earlier load ran out
	                // of memory.
	                if (item.icon == null && lowMemory == false) {
	                	new AsyncTask<RowHolder,Void,Drawable>() {
	                		private RowHolder holder;
	                        @Override
	                        protected Drawable doInBackground(RowHolder... params) {
	                            holder = params[0];                            
	                            try{ 
		                            packageInfo = packageManager.getPackageInfo(holder.packageName, 0);
	                            } 
		                        catch (PackageManager.NameNotFoundException e) {
		                        	// A package that cannot be found gets the default icon.
		                        	return defaultIcon;
		                        }
	                            
	                            try{
	                            	loadedIcon = packageInfo.applicationInfo.loadIcon(packageManager);
	                            }
	                            catch (Exception e)
	                            {
	                            	// A failed load returns null. That clears the icon view's
	                            	// background and leaves the item's icon null, so a later bind
	                            	// tries again.
	                            	loadedIcon = null;
	                            }
	                            
	                            return loadedIcon;
	                        }
	 
	                        @Override
	                        protected void onPostExecute(Drawable result) {
	                            super.onPostExecute(result);
	                            try{
		                            // The icon applies only if the holder still shows the
		                            // requested position. Otherwise the result is dropped, and a
		                            // later bind loads it again. Once applied, the icon is cached
		                            // on the item.
		                            if (holder.position == position) {	                                
		                                if(Build.VERSION.SDK_INT>15){
		                                	holder.iconView.setBackground(result);
		                                } else  {
		                                	holder.iconView.setBackgroundDrawable(result);
		                                }  
		                                item.icon = result;
		                            }
	                            } catch (OutOfMemoryError e)
	                            {
	                            	// Running out of memory while setting an icon stops later icon
	                            	// loads in the process and closes the screen.
	                            	lowMemory = true;
	                            	CpuCoolDownActivity.this.finish();
	                            }
	                        }
	 
	                    }.execute(holder);
	                }
	                // Reattached after binding so only real check changes reach onCheckedChanged.
	                holder.checkBox.setOnCheckedChangeListener(AppListAdapter.this);
	            }
	        }
	        catch (Exception e) {
				  
			}
            return row;
        }
 
        /**
         * Keeps selectedPids and totalSelectedMb in step with a box. The button label shows the
         * total after the change, rounded: with 120.4 MB selected, checking a 30.3 MB row shows
         * round(150.7) = 151 MB. It also runs when dialog actions uncheck a box.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            	try{
	            	final AppItem item = (AppItem) buttonView.getTag();            	
	                if (buttonView.isChecked()) { 
	                	AppMemListActivity.selectedPids.put(item.pid,item.processName); 
	                    cleanButton.setText(CpuCoolDownActivity.this.getString(R.string.free_memory)+"   "
	                            +"("+String.valueOf(Math.round(totalSelectedMb+item.memoryMb))+" MB)");
	                    totalSelectedMb = totalSelectedMb + item.memoryMb;
	                } 
	                else {
                        AppMemListActivity.selectedPids.remove(item.pid);                       
	                    cleanButton.setText(CpuCoolDownActivity.this.getString(R.string.free_memory)+"   "
	                            +"("+String.valueOf(Math.round(totalSelectedMb-item.memoryMb))+" MB)");
	                    totalSelectedMb = totalSelectedMb - item.memoryMb;
	                }
            	}
            	catch (Exception e){}
        }
    }

    // Handles a side-menu item by its view id, then toggles the side menu. An open menu is hidden;
    // otherwise a new one is inflated over the content. So each item click also closes the menu,
    // and a null view, as onCreateOptionsMenu passes, only toggles it.
    public void OnClickShowPrefs(View view)
    {
    	if (view != null){
	    	switch (view.getId()){
	    		case R.id.menu_share :
	    			// Shares the app's store listing link, with the app name as the text.
	    			OptimizerUtils.shareApp(this,"https://play.google.com/store/apps/details?id=com.valvorio.optimizer",getString(R.string.app_name));
	    			break;
	    		case R.id.menu_about :	    		
	    			OptimizerUtils.showAboutDialog(this);
	    			break;
	    		case R.id.exc_list :
	    			Intent skipListIntent = new Intent(this, ExceptionAppMemListActivity.class);
					this.startActivity(skipListIntent);	
	    			break;
	    		// Sort dialog: either choice sorts appList in place and refreshes the list.
	    		// runOnUiThread runs at once, since clicks arrive on the UI thread. Nothing
	    		// changes if no scan has built the list, because the exception is swallowed.
	    		case R.id.menu_sort :	    			
	    			try{ 
			    		final Dialog sortDialog = OptimizerUtils.createDialog(this, R.layout.custom_dialog_4, true);
			    		OptimizerUtils.applyTypeface((TextView) sortDialog.findViewById(R.id.sort_by_name),CpuCoolDownActivity.this);
			    		OptimizerUtils.applyTypeface((TextView) sortDialog.findViewById(R.id.sort_by_size),CpuCoolDownActivity.this);
			    		
			    		((TextView)sortDialog.findViewById(R.id.sort_by_name)).setOnClickListener(new View.OnClickListener() 
			                {  	                	
			                    @Override
			                    public void onClick(View v) 
			                    {                	  
			                    	
			                    	runOnUiThread(new Runnable() {
									    public void run() {   
									    	try{ 
												Collections.sort(appList,nameComparator);
												adapter.notifyDataSetChanged();							    			
						                    }
						                    catch (Exception e){}
					                	}
									});			                    	
			                    	sortDialog.dismiss();                               		                	
			                    }
			                });	
			    		
			    		((TextView)sortDialog.findViewById(R.id.sort_by_size)).setOnClickListener(new View.OnClickListener() 
			                {  	                	
			                    @Override
			                    public void onClick(View v) 
			                    {                   	
			                    	
			                    	runOnUiThread(new Runnable() {
									    public void run() {   
									    	try 
									    	{ 
												Collections.sort(appList,sizeComparator);
												adapter.notifyDataSetChanged();							    			
						                    }
						                    catch (Exception e){}
					                	}
									});
			                    	
			                    	sortDialog.dismiss();                               		                	
			                    }
			                });			    		
			    		
			    		sortDialog.show();
	    	    	}
	    	    	catch (Exception e){}
	    			break;	    			
	    		case R.id.menu_five_star :
	    			try{
	    			// Opens the store page for this package; if no app handles market links, the
	    			// exception is ignored.
	    			Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valvorio.optimizer"));		    			
	
	  			      	// NO_HISTORY keeps the store page off the back stack once the user leaves
	  			      	// it; NEW_DOCUMENT opens it as its own task in recents.
	  			      	rateIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY 
	  			      			| Intent.FLAG_ACTIVITY_NEW_DOCUMENT );
	    				startActivity(rateIntent);
	    			}
    				catch (Exception e){}
	    			break;
	    		case R.id.menu_feedback :    			
	    			OptimizerUtils.sendFeedbackEmail(this);	    			
	    			break;
	    	}
    	}
    			
    	try{
			RelativeLayout titleBar = (RelativeLayout) this.findViewById(R.id.maintitlebar);
				
	    	// A menu with a parent is on screen, so this call closes it.
	    	if (sideMenu != null && sideMenu.getParent() != null){
	    		hideMenu(null);
	    	}
	    	else{    		
	    		
	    		// The menu is inflated fresh each time it opens, and its items get the app
	    		// typeface.
	    		sideMenu = (RelativeLayout) View.inflate(this, R.layout.side_menu_2, null);
	    		
	    		OptimizerUtils.applyTypeface((TextView) sideMenu.findViewById(R.id.exc_list),this);
	    		OptimizerUtils.applyTypeface((TextView) sideMenu.findViewById(R.id.menu_sort),this);
	    		OptimizerUtils.applyTypeface((TextView) sideMenu.findViewById(R.id.menu_share),this);
	    		OptimizerUtils.applyTypeface((TextView) sideMenu.findViewById(R.id.menu_five_star),this);
	    		OptimizerUtils.applyTypeface((TextView) sideMenu.findViewById(R.id.menu_about),this);	    		
	    		
	    		// The menu covers the whole content frame, with top padding equal to the title bar
	    		// height so it starts below the bar.
	    		FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
	    		RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    		sideMenu.setPadding(0, titleBar.getHeight(), 0, 0);
	    		layout.addView(sideMenu, frameLayoutParams);
	    		
	    		Animation animFadeIn = AnimationUtils.loadAnimation(CpuCoolDownActivity.this, R.anim.fade_in);
	    		sideMenu.startAnimation(animFadeIn);
	    	}   	
    	}
    	catch (Exception e){}
    }

    // Starts a fade-out, then removes the menu at once and clears the field so the next toggle
    // inflates a new one; on any error the field is still cleared.
    public void hideMenu(View view) {
    	try{
	    	if (sideMenu != null && sideMenu.getParent() != null){
	    		Animation animFadeOut = AnimationUtils.loadAnimation(CpuCoolDownActivity.this, R.anim.fade_out_2);
	    		sideMenu.startAnimation(animFadeOut);
	    		
	    		((ViewManager)sideMenu.getParent()).removeView(sideMenu);
	    		sideMenu = null;
	    	}
    	}
    	catch (Exception e) {
    		sideMenu = null;
		}
    }

    @Override
    public void onBackPressed() {
    	try{
	    	// Back closes an open side menu first; only when no menu is open does it leave the
	    	// screen with the slide transition.
	    	if (sideMenu != null && sideMenu.getParent() != null){
	    		hideMenu(null);
	    	}
	    	else{
	    		super.onBackPressed();
	    		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
	    	}
    	}
    	catch (Exception e) {
			super.onBackPressed();
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
         
        // Each request for the options menu toggles the side menu instead; returning false keeps
        // the standard menu from showing.
        OnClickShowPrefs(null);
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No options items are handled here.
        return false;
    }
    
    // Every five seconds, adds 5000 ms to each row that has a running time, so the shown durations
    // advance without a rescan: 120000 becomes 125000. Rows with no running time stay at 0. It
    // reposts itself before the refresh in finally. If adapter or handler is null, it throws
    // before reposting and the loop stops.
    private Runnable refreshTask = new Runnable() { 
		public void run() {
		    try{
		    	
		    	for (int i=0;i<adapter.getCount();i++){
			    			
	    			AppItem item = adapter.getItem(i);
	    			if (item.startTime > 0){
	    				item.startTime+=5000; 
	    			}
    			}
		    	handler.postDelayed(this, 5000); 
		    }
			catch (Exception e) {}
			finally
			{
				try{
					if (adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
				catch (Exception e)
				{}
			}
		}
	};
    
	// Reports to analytics when allowed, then either rescans or resumes the refresh that onStop
	// removed.
	@Override
    protected void onStart() {
        super.onStart();
        
        if (OptimizerUtils.getBooleanPreference(this, "analytics", true)){
        	GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    	try{ 
			
			// reloadOnReturn set elsewhere requests a fresh scan when this screen returns; the flag is
			// cleared first so the scan runs once.
			if (OptimizerSettings.reloadOnReturn == true && AppMemListActivity.selectedPids != null){    			
				OptimizerSettings.reloadOnReturn = false;
				// The button stays hidden during the rescan until onPostExecute shows it again.
				if (cleanButton != null)
					cleanButton.setVisibility(View.GONE);
				
				// Clearing the map lets the rescan refill it with only the processes still
				// running.
				AppMemListActivity.selectedPids.clear();
				new LoadAppsTask().execute();
    		}
			else{
				
				// handler is null until a scan finishes, so the first onStart after onCreate posts
				// nothing here.
				if (handler != null){
	    			handler.postDelayed(refreshTask, 5000);
	    		}
			}
    	}
    	catch (Exception e){}
    }
    
    // Stops the refresh while the screen is hidden and, once per instance, starts the overlay
    // service after the app-info action.
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	if (OptimizerUtils.getBooleanPreference(this, "analytics", true)){
        	GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    	
    	try{ 
    		
	    	if (handler != null){
	    		handler.removeCallbacks(refreshTask);
	    	}
    	
	    	// The overlayMessage null check lets this run only once per activity instance.
	    	if (overlayPending && overlayMessage == null){
				overlayPending = false;	    		
				
				// A one-item list is saved under "overlay_mess" before the service starts.
				overlayMessage = new ArrayList<String>();
				overlayMessage.add("0");
		    	OptimizerUtils.saveStringList(overlayMessage,this,"overlay_mess");
				startService(new Intent(this, OverlayWindowService.class));
			}
		}
		catch (Exception e){
		}
    }
    
    // The ad views resume along with the activity.
    @Override
    public void onResume() {
    	super.onResume();
    	
    	try{
	        if (adView != null){
	            adView.resume();
	        }
	        if (nativeAdView != null){
	            nativeAdView.resume();
	        }
    	}
    	catch (Exception e)
    	{}
    }
    
    // The ads pause before the superclass onPause runs.
    @Override
    public void onPause() {
    	try{
	        if (adView != null){
	            adView.pause();
	        }
	        if (nativeAdView != null){
	            nativeAdView.pause();
	        }
    	}
    	catch (Exception e)
    	{}
    	super.onPause();
    }
    
    // The ad views are destroyed before the activity itself.
    @Override
    public void onDestroy() {
    	try{
	        if (adView != null){
	            adView.destroy();
	        }
	        if (nativeAdView != null){
	            nativeAdView.destroy();
	        }
    	}
    	catch (Exception e)
    	{}
        super.onDestroy();
    }
}
