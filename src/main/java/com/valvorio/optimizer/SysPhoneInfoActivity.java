/*
 * Gathers device, processor, mobile network, Wi-Fi and display details and shows them as HTML text
 * on one screen, followed by a live CPU usage reading. onCreate starts InfoLoader, which registers
 * SignalListener on the UI thread, builds the section strings in the background into shared
 * fields, and then lets showResults fill and fade in the views. showResults starts cpuRefresher,
 * which re-posts itself on the main-thread handler every two seconds and writes a usage percentage
 * computed from two CPU stat samples. SignalListener keeps rewriting the network section as signal
 * readings arrive. stopLoader and onDestroy cancel the task, end the refresh loop and unregister
 * the listener.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class SysPhoneInfoActivity extends Activity {
	
	// The layout must be set before any findViewById call. handler and cpuMonitor are created
	// before the task starts, because showResults posts cpuRefresher on handler and cpuRefresher
	// reads through cpuMonitor.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_info);

		// The returned tracker is discarded. Any failure is swallowed so the screen still opens,
		// including a ClassCastException when the Application is not AppAndroidOptimizer.
		try {
			
			// Get tracker.
	    	((AppAndroidOptimizer)getApplication()).getTracker(
	    		AppAndroidOptimizer.TrackerId.APP_TRACKER);
			
		} catch (Exception e) { }

		// Setup cpu usage indicator text and update logic
		cpuUsageView = (TextView)findViewById(R.id.textView6_1);

		// Created on the main thread, so it is bound to the main looper and every Runnable posted
		// to it runs on the UI thread.
		handler = new Handler();
		cpuMonitor = new CpuStatReader();

		// Launch main info gathering
		loadTask = (new InfoLoader()).execute();
		
	}

	// Ends the CPU refresh loop first, then cancels the loader only while it is RUNNING. A PENDING
	// or FINISHED task is left as is. Exceptions are ignored so that leaving the screen never
	// fails here.
	private void stopLoader() {

		try {
			stopRefresh();
			if (loadTask != null)
				if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
					// A cancelled AsyncTask does not get onPostExecute, so showResults never runs
					// and cpuRefresher is not posted again. The spinner is hidden by hand because
					// nothing else would hide it.
					loadTask.cancel(true);
					if (progressBar != null)
						progressBar.setVisibility(View.INVISIBLE);
				}
		} catch (Exception e) { }

	}

	private void stopRefresh() {

		try {
			// Removes only pending posts of this Runnable. If nothing is queued the call has no
			// effect, so it is harmless before showResults has started the loop.
			handler.removeCallbacks(cpuRefresher);
		} catch (Exception e) { }

	}
		
	// Close this screen
	public void goBack(View v) {
		
		// Stops background work before finish so that no refresh tick or result update targets a
		// finishing activity. The transition override has to follow finish to apply to this exit.
		stopLoader();
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
		
	}	
	
	// External IP address; always empty
	private String getExternalIp() {
		
        return "";
        
    }
	
    // Views
    private TextView deviceInfoView;
    // The view fields stay null until showResults looks them up. SignalListener checks
    // signalInfoView for that reason.
    private TextView processorInfoView;
    private TextView signalInfoView;
    private TextView wifiInfoView;
    private TextView displayInfoView;
    private ProgressBar progressBar;
    private TextView cpuUsageView;
    
    // System information strings
    private String deviceInfo;
    // These HTML fragments are written in doInBackground and read on the UI thread in showResults.
    // wifiInfo and wifiStatusInfo can stay null when no matching access point is found, so
    // showResults replaces null with an empty string.
    private String processorInfo;
    private String networkInfo;
    private String wifiInfo;
    private String wifiStatusInfo;
    private String displayInfo;

	// Variable to store signal strength
	private int signalDbm;

	// Signal strength listener, registered while info is gathered
	private SignalListener signalListener;

	// Async task for information gathering
	private AsyncTask<Void, Void, Void> loadTask; 

	@Override
	public void onBackPressed() {

		// Same shutdown order as goBack: stop the loader, leave, then override the exit animation.
		stopLoader();
		super.onBackPressed();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);

	}

	// The CPU refresh loop and the signal listener end with the screen, however it is left.
	@Override
	protected void onDestroy() {
		// The listener is unregistered here and not in stopLoader, so signal updates continue
		// until the activity is destroyed. LISTEN_NONE with a null listener, when onPreExecute
		// never ran, is absorbed by the catch.
		stopLoader();
		try {
			((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(signalListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) { }
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics preference defaults to true. Start and stop are gated by the same key so
		// reports stay paired, unless the setting changes while the screen is visible.
		if (OptimizerUtils.getBooleanPreference(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (OptimizerUtils.getBooleanPreference(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	// Signal strength listener	
	class SignalListener extends PhoneStateListener {
			
	    @Override
	    public void onSignalStrengthsChanged(SignalStrength ss) {
	           
	            super.onSignalStrengthsChanged(ss);
	            
	            // Get signal strength in dBm
	            try {
	            
	            	signalDbm = ss.getGsmSignalStrength();
					// getGsmSignalStrength returns an ASU value in 0..31, or 99 when unknown (as on
					// LTE or CDMA); dBm = 2*ASU - 113, so ASU 20 gives -73 dBm. An unknown value has
					// no dBm, and the network section is then shown without a signal row.
					signalDbm = signalDbm * 2 - 113;
					
		            // signalInfoView is null until showResults assigns it, so earlier readings
		            // only update signalDbm. Each update rebuilds the text from the unchanged
		            // networkInfo base, so signal rows replace each other instead of piling up.
		            if (signalInfoView != null)
		            	signalInfoView.setText(Html.fromHtml(networkInfo + (ss.getGsmSignalStrength() == 99 ? ""
									: "<b>" + getString(R.string.signal_strength) + ":</b> &nbsp;&nbsp;" 
									+ signalDbm + " dBm<br>")));
	            
	            } catch (Exception e) { }
	            
	    }

	};
	
	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	class InfoLoader extends AsyncTask<Void, Void, Void> {

		// Set in onPreExecute on the UI thread and reused by doInBackground for device ID,
		// operator names and network type.
		TelephonyManager telephony;

		// Runs on the UI thread before doInBackground, so the spinner appears and the listener is
		// registered before any gathering starts.
		protected void onPreExecute() {

			// Get loading progress bar
			if (progressBar == null)
				progressBar = (ProgressBar)findViewById(R.id.progress_loader);
			progressBar.setVisibility(View.VISIBLE);

			telephony =	(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

			// Prepare signal strength listener
			try {
				// The listener pushes each later signal reading into the network section until
				// onDestroy unregisters it.
				signalListener = new SignalListener();
				// Registration only asks for signal strength callbacks, and those arrive on the
				// main thread.
				telephony.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			} catch (Exception e) { }

		}

		// Every section is built inside one try, so an exception stops all later sections. For
		// example, a missing brightness setting leaves processorInfo and the Wi-Fi strings unset.
		// Nothing is passed to onPostExecute; results travel through the fields.
		protected Void doInBackground(Void...params) {

			try {

				// Load system info
				try {


					// Try to parse uptime
					String uptimeText = "";
					try {

						ArrayList<String> output = OptimizerUtils.readFileLines("/proc/uptime");
						// The first space-separated field of /proc/uptime is seconds as a decimal.
						// Casting truncates it: "93784.56 …" becomes 93784. A parse failure gives
						// 0, which shows as "0 day, 00:00:00".
						int uptimeSeconds = (int)OptimizerUtils.parseFloatOrDefault((output.get(0)).split(" ")[0], 0);

						long days = TimeUnit.SECONDS.toDays(uptimeSeconds);
						// Each unit subtracts the whole larger units. 93784 s gives days 1, hours
						// 26−24=2, minutes 1563−26·60=3, seconds 93784−1563·60=4, which renders as
						// "1 day, 02:03:04".
						long hours = TimeUnit.SECONDS.toHours(uptimeSeconds) - (TimeUnit.SECONDS.toDays(uptimeSeconds) *24);
						long minutes = TimeUnit.SECONDS.toMinutes(uptimeSeconds) - (TimeUnit.SECONDS.toHours(uptimeSeconds)* 60);
						long seconds = TimeUnit.SECONDS.toSeconds(uptimeSeconds) - (TimeUnit.SECONDS.toMinutes(uptimeSeconds) *60);

						// Only counts above one take the plural string, so 0 and 1 both use the
						// singular.
						if (days > 1)
							uptimeText += days + " " + getString(R.string.days);
						else
							uptimeText += days + " " + getString(R.string.day);

						// If reading or parsing fails anywhere above, uptimeText keeps whatever
						// was added so far, possibly empty, and the device info still renders.
						uptimeText += ", " + String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);

					} catch(Exception e) { }

					// Newer Android refuses the device ID; its row then stays empty.
					String deviceId = "";
					try {
						// Called off the UI thread through the telephony field captured in
						// onPreExecute.
						deviceId = telephony.getDeviceId();
					} catch (Exception e) { }

					// Define device info
					deviceInfo = "<b>IMEI:</b> &nbsp;&nbsp;"
							+ deviceId + "<br>"
							+ "<b>" + getString(R.string.device) + ":</b> &nbsp;&nbsp;"
							+ OptimizerUtils.capitalize(android.os.Build.DEVICE) + "<br>"
							+ "<b>" + getString(R.string.model) + ":</b> &nbsp;&nbsp;"
							+ android.os.Build.MODEL + "<br>"
							+ "<b>" + getString(R.string.product) + ":</b> &nbsp;&nbsp;"
							+ OptimizerUtils.capitalize(android.os.Build.PRODUCT) + "<br>"
							+ "<b>" + getString(R.string.manufacturer) + ":</b> &nbsp;&nbsp;"
							+ OptimizerUtils.capitalize(android.os.Build.MANUFACTURER) + "<br>"
							+ "<b>Android:</b> &nbsp;&nbsp;"
							+ OptimizerUtils.getAndroidVersionName() + ", API level " + Build.VERSION.SDK_INT + "<br>" +
							"<b>Android " + getString(R.string.version) + ":</b> &nbsp;&nbsp;"
							+ OptimizerUtils.capitalize(Build.VERSION.RELEASE) + "<br>"
							+ "<b>" + getString(R.string.build_number) + ":</b> &nbsp;&nbsp;"
							+ Build.DISPLAY + "<br>"
							+ "<b>" + getString(R.string.up_time) + ":</b> &nbsp;&nbsp;"
							+ uptimeText;

					// Try to parse kernel version
					try {

						// Only the first output line of uname -a is shown. An empty result throws
						// on get(0), and the kernel row is then left out.
						ArrayList<String> output = ShellUtils.runCommand(new String[] { "sh", "-c", "uname -a" });

						deviceInfo += "<br><b>Kernel:</b> &nbsp;&nbsp;"
								+ output.get(0) + "<br>";

					} catch(Exception e) { }

					String enabled = getString(R.string.disabled);
					// Mobile data state comes from OptimizerUtils. The string stays "disabled"
					// unless that check returns true.
					if (OptimizerUtils.isMobileDataEnabled(SysPhoneInfoActivity.this))
						enabled = getString(R.string.enabled);

					networkInfo = "<b>" + getString(R.string.network_operator) + ":</b> &nbsp;&nbsp;"
							+ telephony.getNetworkOperatorName()
							+ " / " + telephony.getSimOperatorName() + "<br>" +
							"<b>" + getString(R.string.mobile_data) + ":</b> &nbsp;&nbsp;"
							+ enabled + "<br>" +
							"<b>" + getString(R.string.network_type) + ":</b> &nbsp;&nbsp;"
							+ OptimizerUtils.getNetworkTypeName(telephony) + "<br>";
					
					// Get screen resolution, brightness and refresh rate
					DisplayMetrics metrics = getResources().getDisplayMetrics();
					// SCREEN_BRIGHTNESS is stored as 0–255 and scaled to a percentage: 128/255·100
					// = 50.19, shown as 50 %. Automatic brightness is not considered. A missing
					// setting throws into the outer catch.
					float brightness = Settings.System.getInt(getContentResolver(), 
							Settings.System.SCREEN_BRIGHTNESS) / (float)255.0;
					brightness *= 100;
					
					float refreshRate = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRefreshRate();
					displayInfo =   "<b>" + getString(R.string.width)  + ":</b> &nbsp;&nbsp;" + metrics.widthPixels + " " + getString(R.string.pixels) + "<br>" 
							   	  + "<b>" + getString(R.string.height) + ":</b> &nbsp;&nbsp;" + metrics.heightPixels + " " + getString(R.string.pixels) + "<br>"
							   	  + "<b>" + getString(R.string.brightness) + ":</b>  &nbsp;&nbsp;" + (int)brightness + " %<br>"
							   	  + "<b>" + getString(R.string.refresh_rate) + ":</b> &nbsp;&nbsp;" + refreshRate + "<br>";

					// Get CPU information
					ArrayList<String> output = OptimizerUtils.readFileLines("/proc/cpuinfo");
					// Counts lines starting with "bogomips", which is one per core block that
					// lists that key. Kernels that print it once give 1.
					int processorNo = 0;
					String model = "";
					String bogomips = "";
					String features = "";
					String hardware = "";
					String revision = "";
					String serial = "";

					for(String str:output) {

						if (str.toLowerCase(Locale.US).startsWith("bogomips"))
							++processorNo;

						// Only the first match of each field is kept, since per-core blocks repeat
						// the same keys. A line with no text after the colon gives an empty value.
						if (model.contentEquals("") && str.toLowerCase(Locale.US).startsWith("model"))
							model = str.split(":", -1)[1];

						if (bogomips.contentEquals("") && str.toLowerCase(Locale.US).startsWith("bogomips"))
							bogomips = str.split(":", -1)[1];

						if (features.contentEquals("") && str.toLowerCase(Locale.US).startsWith("features"))
							features = str.split(":", -1)[1];

						if (hardware.contentEquals("") && str.toLowerCase(Locale.US).startsWith("hardware"))
							hardware = str.split(":", -1)[1];

						if (revision.contentEquals("") && str.toLowerCase(Locale.US).startsWith("revision"))
							revision = str.split(":", -1)[1];

						if (serial.contentEquals("") && str.toLowerCase(Locale.US).startsWith("serial"))
							serial = str.split(":", -1)[1];

					}

					// When no "model" line exists, the text after the colon on the first line is
					// used if that line starts with "processor". A line without a colon would
					// throw here and abort the remaining sections.
					if (model.contentEquals("") && output.size() > 0)
						if (output.get(0).toLowerCase(Locale.US).startsWith("processor"))
							model = output.get(0).split(":", -1)[1];
					output.clear();

					int curFreq = 0;
					int minFreq = 0;
					// maxFreq has no initial value, so the catch must assign it to satisfy
					// definite assignment. curFreq and minFreq already start at 0.
					int maxFreq;

					try {
			        
						// All three files must be readable before any value is parsed, so a
						// failure on any read leaves all three at 0.
						output = OptimizerUtils.readFileLines("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
						String cpuCurFreq = output.get(0);
				        output = OptimizerUtils.readFileLines("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
						String cpuMinFreq = output.get(0);
						output = OptimizerUtils.readFileLines("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
						String cpuMaxFreq = output.get(0);

						// cpufreq reports kHz. Integer division by 1000 below gives MHz, for
						// example 1800000 → 1800 MHz and 999 → 0 MHz. Only cpu0 is read.
						curFreq = OptimizerUtils.parseIntOrDefault(cpuCurFreq, 0);
						minFreq = OptimizerUtils.parseIntOrDefault(cpuMinFreq, 0);
						maxFreq = OptimizerUtils.parseIntOrDefault(cpuMaxFreq, 0);

					} catch (Exception e) { 

						maxFreq = 0;

					}

					processorInfo = 
							"<b>" + getString(R.string.processor_number) + ":</b> &nbsp;&nbsp;" + processorNo + "<br>" +
							"<b>" + getString(R.string.model) + ":</b> &nbsp;&nbsp;" + model + "<br>" +
						   	"<b>" + getString(R.string.features) + ":</b> &nbsp;&nbsp;" + features + "<br>" +
							"<b>" + getString(R.string.hardware) + ":</b> &nbsp;&nbsp;" + hardware + "<br>" +
							"<b>" + getString(R.string.revision) + ":</b> &nbsp;&nbsp;" + revision + "<br>" +
							"<b>" + getString(R.string.serial) + ":</b> &nbsp;&nbsp;" + serial + "<br>" + 
							"<b> " + getString(R.string.frequency) + ":</b><br>" 
						   	+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getString(R.string.current) + ": " + (curFreq/ 1000) + " MHz<br>" 
						   	+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getString(R.string.minimum) + ": " + (minFreq/ 1000) + " MHz<br>" 
						   	+ "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + getString(R.string.maximum) + ": " + (maxFreq/ 1000) + " MHz<br>";

					// Get WiFi info
				    WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					// getConnectionInfo describes the current association. Its BSSID is matched
					// against the scan list to find the full record for that access point.
					WifiInfo cur = wifiManager.getConnectionInfo();

					String ssid = cur.getSSID();
					String notSecure = getString(R.string.open);
					String external = "";

					// getSSID wraps the name in double quotes, which are stripped here so it can
					// match ScanResult.SSID. A name returned without quotes (hex digits) is kept.
					if (ssid != null)
						ssid = ssid.replaceAll("^\"(.*)\"$", "$1");
					else
						ssid = "";

					// Scan results are the cached list from the last scan; no new scan is started.
					// An empty list leaves found false.
					List<ScanResult> scanResults = wifiManager.getScanResults();
					boolean found = false;

					// The ENABLING state also counts as on, so a radio that is just turning on is
					// reported as disconnected instead of off.
					if (wifiManager.isWifiEnabled()
						|| wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {

						for (int i = 0; i < scanResults.size(); ++i) {

							ScanResult result = scanResults.get(i);

							// found becomes true on the first scan entry with the connected BSSID,
							// provided the connection is not the placeholder "0x" SSID or the
							// all-zero BSSID. It is never reset inside the loop.
							if (cur != null)
								if (cur.getBSSID() != null
										&& cur.getBSSID().contentEquals(result.BSSID)) {

									if ((cur.getSSID() != null
											&& !cur.getSSID().contentEquals("0x"))
										|| (cur.getBSSID() != null
										&& !cur.getBSSID().contentEquals("00:00:00:00:00:00")))
										found = true;

								}

							// A section is built only for an entry whose SSID equals the unquoted
							// current SSID, and only once found is already true. If found is set
							// but no SSID matches, wifiInfo stays null and nothing prints.
							if (result.SSID != null)
								if (result.SSID.contentEquals(ssid) && found) {

									try {
									
										int dbm = result.level;
										String details = result.capabilities;
										// When capabilities are exactly "[ESS]", no encryption
										// flags are listed, so the localized "open" text is shown
										// instead.
										if (details != null)
											if (details.contentEquals("[ESS]"))
												details = notSecure;

										wifiInfo = "<b>" + getString(R.string.network) + ":</b> &nbsp;&nbsp;"
												+ result.SSID + "<br>" +
												"<b>BSSID:</b> &nbsp;&nbsp;"
												+ result.BSSID + "<br>" +
												"<b>" + getString(R.string.security) + ":</b> &nbsp;&nbsp;"
												+ details + "<br>" +
												"<b>" + getString(R.string.channel) + ":</b> &nbsp;&nbsp;"
												+ OptimizerUtils.frequencyToChannel(result.frequency) + "<br>" +
												"<b>" + getString(R.string.frequency) + ":</b> &nbsp;&nbsp;"
												+ result.frequency + " MHz<br>" +
												"<b>" + getString(R.string.signal_strength) + ":</b> &nbsp;&nbsp;"
												+ result.level + " dBm<br>";

										// leaseDuration is in seconds and integer division gives
										// whole hours: 86400 gives 24 h and 1800 gives 0 h. All
										// addresses are formatted by intToIpAddress.
										wifiStatusInfo = "<b>" + getString(R.string.status) + ":</b> &nbsp;&nbsp;" +
												getString(R.string.connected) + "<br>" +
												"<b>" + getString(R.string.ip_address) + ":</b> &nbsp;&nbsp;" +
												OptimizerUtils.intToIpAddress(wifiManager.getConnectionInfo().getIpAddress()) + "<br>" +
												"<b>DNS:</b> &nbsp;&nbsp;" +
												OptimizerUtils.intToIpAddress(wifiManager.getDhcpInfo().dns1) + ", " +
												OptimizerUtils.intToIpAddress(wifiManager.getDhcpInfo().dns2) + "<br>" +
												"<b>" + getString(R.string.link_speed) + ":</b> &nbsp;&nbsp;" +
												wifiManager.getConnectionInfo().getLinkSpeed() + " Mbps<br>" +
												"<b>" + getString(R.string.dhcp_server) + ":</b> &nbsp;&nbsp;" +
												OptimizerUtils.intToIpAddress(wifiManager.getDhcpInfo().serverAddress) + "<br>" +
												"<b>" + getString(R.string.dhcp_lease) + ":</b> &nbsp;&nbsp;" +
												(wifiManager.getDhcpInfo().leaseDuration / 3600) + " h<br>";

										// The external IP row is always added, even though the
										// value comes from getExternalIp.
										external = getExternalIp();
										wifiStatusInfo += 	"<b>" + getString(R.string.external_ip_address) + ":</b> &nbsp;&nbsp;" +
												external + "<br>";

										// Proxy rows are added only when a host/port pair is
										// returned: index 0 is the host and index 1 the port.
										String[] proxy = OptimizerUtils.getProxySettings(SysPhoneInfoActivity.this);

										if (proxy != null) {

											wifiStatusInfo += "<b>" + getString(R.string.proxy_host_name) + ":</b> &nbsp;&nbsp;" +
													proxy[0] + "<br>";
											wifiStatusInfo += "<b>" + getString(R.string.proxy_port) + ":</b> &nbsp;&nbsp;" +
													proxy[1] + "<br>";

										}
									
									} catch (Exception e) { }

									// Stops after the first matching access point, so only one
									// Wi-Fi section is ever built.
									break;

								}

						}

						// With Wi-Fi on but no BSSID match, the section shows only the
						// disconnected line. wifiStatusInfo stays null and becomes an empty string
						// in showResults.
						if (!found)
							wifiInfo = "<b>WiFi:</b> &nbsp;&nbsp;" + getString(R.string.disconnected) + "<br>";

					} else {
						wifiInfo = "<b>WiFi:</b> &nbsp;&nbsp;" + getString(R.string.off) + "<br>";
					}						

				} catch(Exception e) { }

			} catch(Exception e) { }

			// Always null. The sections reach the UI through the shared fields.
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute already runs on the UI thread, so the runOnUiThread inside showResults
			// executes its Runnable at once.
			showResults(result);
		}

		protected void showResults(Void result) {
			
			// Skips all view work when the activity is finishing, so the refresh loop is not
			// started for a screen that is closing.
			if (!isFinishing()) {
				
				runOnUiThread(new Runnable() {
				       
					@Override
					public void run() {


						try {

							// Get loading progress bar
							if (progressBar == null)
								progressBar = (ProgressBar)findViewById(R.id.progress_loader);
							// The spinner is looked up again if onPreExecute never set it. It is
							// hidden before the sections appear.
							progressBar.setVisibility(View.INVISIBLE);

							// Show system info data and view
							TextView deviceTitle = (TextView)findViewById(R.id.textView3_1);
							deviceTitle.setVisibility(View.VISIBLE);
							deviceTitle.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							deviceInfoView = (TextView)findViewById(R.id.textView3);	
							deviceInfoView.setText(Html.fromHtml(deviceInfo));
							deviceInfoView.setVisibility(View.VISIBLE);
							deviceInfoView.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							// Show processor info data and view
							TextView processorTitle = (TextView)findViewById(R.id.textView6_1); 
							processorTitle.setVisibility(View.VISIBLE);
							processorTitle.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							processorInfoView = (TextView)findViewById(R.id.textView6);
							processorInfoView.setText(Html.fromHtml(processorInfo));
							processorInfoView.setVisibility(View.VISIBLE);
							processorInfoView.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							// Show wireless info data and view
							TextView wifiTitle = (TextView)findViewById(R.id.textView2_1);
							wifiTitle.setVisibility(View.VISIBLE);
							wifiTitle.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));
							
							// Null means the Wi-Fi loop built nothing. Concatenating a null would
							// print the word "null".
							if (wifiInfo == null)
								wifiInfo = "";
							if (wifiStatusInfo == null)
								wifiStatusInfo = "";
							wifiInfoView = (TextView)findViewById(R.id.textView2);
							wifiInfoView.setText(Html.fromHtml(wifiInfo + wifiStatusInfo));
							wifiInfoView.setVisibility(View.VISIBLE);
							wifiInfoView.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							// Show network info data and view
							TextView networkTitle = (TextView)findViewById(R.id.textView4_1);
							networkTitle.setVisibility(View.VISIBLE);
							networkTitle.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							// Assigning signalInfoView here is what lets SignalListener start
							// rewriting this section. Until then its updates change only
							// signalDbm.
							signalInfoView = (TextView)findViewById(R.id.textView4);
							signalInfoView.setText(Html.fromHtml(networkInfo));
							signalInfoView.setVisibility(View.VISIBLE);
							signalInfoView.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							// Show display info data and view
							TextView displayTitle = (TextView)findViewById(R.id.textView5_1);
							displayTitle.setVisibility(View.VISIBLE);
							displayTitle.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							displayInfoView = (TextView)findViewById(R.id.textView5);
							displayInfoView.setText(Html.fromHtml(displayInfo));
							displayInfoView.setVisibility(View.VISIBLE);
							displayInfoView.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							// Show other views
							View line3_1 = findViewById(R.id.line3_1);
							line3_1.setVisibility(View.VISIBLE);
							line3_1.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							View line4_1 = findViewById(R.id.line4_1);
							line4_1.setVisibility(View.VISIBLE);
							line4_1.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							View line5_1 = findViewById(R.id.line5_1);
							line5_1.setVisibility(View.VISIBLE);
							line5_1.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

							View line6_1 = findViewById(R.id.line6_1);
							line6_1.setVisibility(View.VISIBLE);
							line6_1.startAnimation(AnimationUtils.loadAnimation(SysPhoneInfoActivity.this, 
									R.anim.fade_in));

				    		// The CPU loop starts only after results are shown. It is the last
				    		// step in the try, so an earlier view failure means no live CPU
				    		// reading.
				    		handler.postDelayed(cpuRefresher, 100);

						} catch (Exception e) { }

					}
					
				});
				
			}
	   
		}
		
	}

	// CPU usage auto update routine
	CpuStatReader cpuMonitor;
    // Raw CPU stat snapshots. A usage figure needs two of them: sample1 from the end of the
    // previous tick and sample2 from the start of the current one.
    String cpuSample1;
    String cpuSample2;
    private Handler handler;
    // Runs on the main looper through handler and re-posts itself every two seconds until
    // stopRefresh removes it. Each tick reads /proc-style stats on the UI thread.
    private Runnable cpuRefresher = new Runnable() {
        
        public void run() {
            
        	runOnUiThread(new Runnable() {
			       
				@Override
				public void run() {
					
					try {
						 
						cpuSample2 = cpuMonitor.readCpuStat();
						// On the first tick there is no earlier sample, so only a baseline is
						// taken and the percentage appears about two seconds later.
						if (cpuSample1 != null) {
							
		                	float cpuUsagePercent = 0;
		                	cpuUsagePercent = cpuMonitor.getCpuUsage(cpuSample1, cpuSample2);
		                    cpuUsageView.setText("CPU  (" + (int)cpuUsagePercent + " %)");
		                    
						}
						
			            // Re-sampled right after computing, so the next tick measures roughly the
			            // two-second gap between ticks and not the time spent here.
			            cpuSample1 = cpuMonitor.readCpuStat();
						
					} catch (Exception e) { }
				
				}
				
			});

            // Scheduled outside the try, so one failing read does not end the loop.
            handler.postDelayed(this, 2000);  // 2 seconds
            
        }
        
    };

}
