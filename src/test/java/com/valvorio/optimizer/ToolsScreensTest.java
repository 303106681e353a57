package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvorio.optimizer.boost.OverlayTips;
import com.valvorio.optimizer.stubs.PromoConfigServer;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The tools page's screens: battery tips from the device's settings, phone info from
 * the device's files and services, app usage from the usage-stats records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CpuCoolerTest.ShadowShell.class, ToolsScreensTest.ShadowDeviceFiles.class,
		ToolsScreensTest.ShadowCpuStat.class, ToolsScreensTest.ShadowWallpaper.class})
public class ToolsScreensTest {

	/** The device's files (/proc, /sys) as a test gives them; a missing file reads as no lines. */
	@Implements(OptimizerUtils.class)
	public static class ShadowDeviceFiles {
		static final Map<String, List<String>> files = new HashMap<String, List<String>>();

		@Implementation
		protected static ArrayList<String> readFileLines(String path) {
			List<String> lines = files.get(path);
			// A copy, so the screen cannot change the test's lines; a path the test did not give
			// reads as an empty list.
			return lines == null ? new ArrayList<String>() : new ArrayList<String>(lines);
		}
	}

	/** /proc/stat of the device: its first line, from the test's files. */
	@Implements(CpuStatReader.class)
	public static class ShadowCpuStat {
		@Implementation
		public String readCpuStat() {
			List<String> lines = ShadowDeviceFiles.files.get("/proc/stat");
			// Null when the test gave no /proc/stat.
			return lines == null ? null : lines.get(0);
		}
	}

	/**
	 * The device's wallpaper: a live one when the test sets it. (Robolectric's own WallpaperManager
	 * shadow names a class that android-all 35 lacks, so the class cannot load with it.)
	 */
	@Implements(WallpaperManager.class)
	public static class ShadowWallpaper {
		/**
		 * Static because Robolectric makes the shadow instance itself; setUp resets it to no live
		 * wallpaper.
		 */
		static WallpaperInfo liveWallpaper;

		@Implementation
		protected WallpaperInfo getWallpaperInfo() {
			return liveWallpaper;
		}
	}

	// 86,400,000 ms.
	private static final long DAY = 24L * 3600 * 1000;

	private Context context;
	private ContentResolver resolver;
	/** The time the usage records are made at. */
	private long now;

	private PromoConfigServer promoServer;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		now = System.currentTimeMillis();
		// Shadow and settings state is static and outlives a test, so each test starts from none.
		CpuCoolerTest.ShadowShell.outputs.clear();
		ShadowDeviceFiles.files.clear();
		ShadowWallpaper.liveWallpaper = null;
		OptimizerSettings.tipsChanged = false;
		OptimizerSettings.reloadOnReturn = false;
	}

	@After
	public void tearDown() {
		if (promoServer != null) {
			promoServer.stop();
		}
	}

	/** A view's text, its no-break spaces (the screens' &nbsp;) as plain spaces. */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().replace('\u00a0', ' ');
	}

	/** Opens a screen as the user does: its entry on the main screen's tools page. */
	private Intent openFromToolsPage(int entryId, Class<?> screen) throws Exception {
		promoServer = CpuCoolerTest.startPromoStandIn(context);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the main looper 1.1 s ahead so work the main screen posts with a delay has run
		// before the entry is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		main.findViewById(entryId).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	// ---------------------------------------------------------------- battery tips

	/** The rows' status or suggestion texts, in order. */
	private static List<String> tipTexts(BatteryTipsActivity tips) {
		ListView list = (ListView) tips.findViewById(R.id.battery_tips_list);
		List<String> result = new ArrayList<String>();
		// Reads the adapter's items, so rows scrolled off screen count too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			result.add(((BatteryTipsActivity.TipItem) list.getAdapter().getItem(i)).description);
		}
		return result;
	}

	/** Waits for the tips list to be (re)built with its seven rows. */
	private static void waitForTips(final BatteryTipsActivity tips, final Object previousAdapter) throws Exception {
		final ListView list = (ListView) tips.findViewById(R.id.battery_tips_list);
		CpuCoolerTest.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Comparing with the previous adapter makes a reload wait for the new list rather
				// than accept the old one, which also has seven rows.
				return list.getAdapter() != null && list.getAdapter() != previousAdapter
						&& list.getAdapter().getCount() == 7
						&& tips.findViewById(R.id.progress_loader).getVisibility() == View.GONE;
			}
		});
		// Lets the rebuilt list lay out its rows before they are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BatteryTipsActivity loadedTips(Intent intent) throws Exception {
		BatteryTipsActivity tips = Robolectric.buildActivity(BatteryTipsActivity.class, intent).setup().get();
		waitForTips(tips, null);
		return tips;
	}

	private void wifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private void gpsOn(int locationMode) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Settings.Secure.putInt(resolver, Settings.Secure.LOCATION_MODE, locationMode);
	}

	private String suggestion(int... parts) {
		// For example "Suggestion: Turn off Mobile data": the parts joined by single spaces after
		// the prefix.
		StringBuilder text = new StringBuilder(context.getString(R.string.suggestion) + ": ");
		for (int i = 0; i < parts.length; i++) {
			text.append(i == 0 ? "" : " ").append(context.getString(parts[i]));
		}
		return text.toString();
	}

	private String status(int name, int value) {
		return context.getString(name) + ": " + context.getString(value);
	}

	@Test
	public void batteryTipsFromTheToolsPageSuggestFromTheDeviceSettings() throws Exception {
		// Brightness 230 of 255 (90 %) and a 2 min timeout both give the first suggestion; 204 (80
		// %) and 1 min give status only.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 230);
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 120000);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The mobile data reading goes through the default data subscription's manager; mapping id
		// 1 back to this manager makes setDataEnabled count.
		ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
		shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
		shadowOf(tm).setDataEnabled(true);
		wifiConnected();
		// Policy 0 is the default, which gives the keep-Wi-Fi-on suggestion;
		// WIFI_SLEEP_POLICY_NEVER gives status only.
		Settings.Global.putInt(resolver, Settings.Global.WIFI_SLEEP_POLICY, 0);
		gpsOn(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		// Any non-null WallpaperInfo counts as a live wallpaper.
		ShadowWallpaper.liveWallpaper = Shadow.newInstanceOf(WallpaperInfo.class);

		BatteryTipsActivity tips = loadedTips(openFromToolsPage(R.id.tools_textView_3, BatteryTipsActivity.class));
		assertEquals(Arrays.asList(
				suggestion(R.string.lower_brightness) + ", " + context.getString(R.string.set_screen_timeout),
				suggestion(R.string.swith_off_bluetooth),
				suggestion(R.string.turn_off, R.string.mobile_data),
				suggestion(R.string.keep_wifi_on_sleep),
				suggestion(R.string.set_location_mode),
				suggestion(R.string.turn_off_live_wallpaper),
				context.getString(R.string.find_what_drain_battery)), tipTexts(tips));
	}

	@Test
	public void settingsWithinTheLimitsGiveStatusOnly() throws Exception {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 204);
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		wifiConnected();
		Settings.Global.putInt(resolver, Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
		gpsOn(Settings.Secure.LOCATION_MODE_BATTERY_SAVING);

		BatteryTipsActivity tips = loadedTips(new Intent(context, BatteryTipsActivity.class));
		List<String> texts = tipTexts(tips);
		// The status row keeps a space before the comma: "80 % , ".
		assertEquals(context.getString(R.string.brightness) + ": 80 % , " + context.getString(R.string.screen_timeout)
				+ ": 1 min", texts.get(0));
		assertEquals(status(R.string.bluetooth, R.string.off), texts.get(1));
		assertEquals(status(R.string.mobile_data, R.string.off), texts.get(2));
		assertEquals(status(R.string.wi_fi, R.string.on), texts.get(3));
		assertEquals(status(R.string.gps, R.string.on), texts.get(4));
		assertEquals(status(R.string.live_wallpaper, R.string.off), texts.get(5));
	}

	@Test
	public void ignoringATipInItsDialogReloadsTheListWithoutTheSuggestion() throws Exception {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 230);
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 120000);
		BatteryTipsActivity tips = loadedTips(new Intent(context, BatteryTipsActivity.class));
		ListView list = (ListView) tips.findViewById(R.id.battery_tips_list);

		Dialog dialog = CpuCoolerTest.tapRow(list, 0);
		assertTrue(((TextView) dialog.findViewById(R.id.dMessage)).getText().toString()
				.contains(context.getString(R.string.lower_brightness)));
		((CheckBox) dialog.findViewById(R.id.ignore)).setChecked(true);
		// Checking the box stores the choice at once, before either dialog button is pressed.
		assertTrue(OptimizerUtils.getBooleanPreference(context, "ignore_brightness", false));
		// Kept so waitForTips can tell the rebuilt list from this one.
		Object shown = list.getAdapter();
		dialog.findViewById(R.id.button2).performClick();
		assertFalse(dialog.isShowing());
		waitForTips(tips, shown);
		assertEquals(context.getString(R.string.brightness) + ": 90 % , " + context.getString(R.string.screen_timeout)
				+ ": 2 min", tipTexts(tips).get(0));
		// The reload keeps the one banner.
		assertEquals(1, ((ViewGroup) tips.findViewById(R.id.placeforads)).getChildCount());

		// The ignore box shows the stored choice; the settings button opens the display settings.
		dialog = CpuCoolerTest.tapRow(list, 0);
		assertTrue(((CheckBox) dialog.findViewById(R.id.ignore)).isChecked());
		dialog.findViewById(R.id.button1).performClick();
		assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(tips).getNextStartedActivity().getAction());

		// The last row opens the battery usage screen instead of a dialog.
		list.setSelection(6);
		shadowOf(Looper.getMainLooper()).idle();
		// Child views are numbered from the first visible row, not from the top of the list.
		int last = 6 - list.getFirstVisiblePosition();
		list.performItemClick(list.getChildAt(last), 6, list.getItemIdAtPosition(6));
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(tips).getNextStartedActivity().getAction());
	}

	// ---------------------------------------------------------------- phone info

	private void provideDeviceFiles() {
		CpuCoolerTest.ShadowShell.outputs.put("uname -a", Arrays.asList("Linux localhost 5.10.0 aarch64"));
		// 93784 s is 86400 s (1 day) plus 7384 s, which is 02:03:04; the second figure is ignored.
		ShadowDeviceFiles.files.put("/proc/uptime", Arrays.asList("93784.52 180000.00"));
		// Only the lowercase "processor" lines count as cores (two here); the capitalised
		// "Processor" line is the model name.
		ShadowDeviceFiles.files.put("/proc/cpuinfo", Arrays.asList(
				"Processor\t: AArch64 Processor rev 4 (aarch64)",
				"processor\t: 0",
				"BogoMIPS\t: 38.40",
				"Features\t: fp asimd",
				"processor\t: 1",
				"BogoMIPS\t: 38.40",
				"Hardware\t: Qualcomm SDM845",
				"Revision\t: 0001",
				"Serial\t: 00000000"));
		String freq = "/sys/devices/system/cpu/cpu0/cpufreq/";
		// The cpufreq files are in kHz: 1200000 shows as 1200 MHz.
		ShadowDeviceFiles.files.put(freq + "scaling_cur_freq", Arrays.asList("1200000"));
		ShadowDeviceFiles.files.put(freq + "cpuinfo_min_freq", Arrays.asList("300000"));
		ShadowDeviceFiles.files.put(freq + "cpuinfo_max_freq", Arrays.asList("2800000"));
		ShadowDeviceFiles.files.put("/proc/stat", Arrays.asList("cpu  100 0 100 800 0 0 0 0 0 0"));
	}

	private SysPhoneInfoActivity shownPhoneInfo(Intent intent) throws Exception {
		final SysPhoneInfoActivity info = Robolectric.buildActivity(SysPhoneInfoActivity.class, intent).setup().get();
		CpuCoolerTest.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return info.findViewById(R.id.textView5).getVisibility() == View.VISIBLE;
			}
		});
		return info;
	}

	private static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text + " lacks " + part, text.contains(part));
		}
	}

	@Test
	public void phoneInfoFromTheToolsPageShowsTheDeviceAndTheCpuLoad() throws Exception {
		// Brightness is out of 255: 128 shows as 50 %, and 255 elsewhere shows as 100 %.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		provideDeviceFiles();
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setSSID("HomeNet");
		shadowOf(connection).setBSSID("aa:bb:cc:dd:ee:ff");
		shadowOf(connection).setLinkSpeed(72);
		shadowOf(connection).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setConnectionInfo(connection);
		ScanResult network = new ScanResult();
		network.SSID = "HomeNet";
		network.BSSID = "aa:bb:cc:dd:ee:ff";
		network.capabilities = "[WPA2-PSK-CCMP][ESS]";
		// 2437 MHz is 2.4 GHz channel 6: (2437 - 2407) / 5.
		network.frequency = 2437;
		network.level = -55;
		shadowOf(wifi).setScanResults(Arrays.asList(network));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.dns1 = 0x0101A8C0;
		dhcp.dns2 = 0x0808A8C0;
		dhcp.serverAddress = 0x0101A8C0;
		// The lease is in seconds: 7200 shows as 2 h.
		dhcp.leaseDuration = 7200;
		shadowOf(wifi).setDhcpInfo(dhcp);

		SysPhoneInfoActivity info = shownPhoneInfo(openFromToolsPage(R.id.tools_textView_4, SysPhoneInfoActivity.class));
		// Labels and values are split by three spaces once the no-break spaces become plain ones.
		assertContains(text(info, R.id.textView3), "IMEI:   356938035643809", "1 day, 02:03:04",
				"Kernel:   Linux localhost 5.10.0 aarch64");
		assertContains(text(info, R.id.textView6), context.getString(R.string.processor_number) + ":   2",
				"AArch64 Processor rev 4", "fp asimd", "Qualcomm SDM845",
				context.getString(R.string.current) + ": 1200 MHz", context.getString(R.string.minimum) + ": 300 MHz",
				context.getString(R.string.maximum) + ": 2800 MHz");
		assertContains(text(info, R.id.textView2), "HomeNet", context.getString(R.string.channel) + ":   6",
				"-55 dBm", "192.168.1.23", "192.168.1.1, 192.168.8.8", "72 Mbps", "2 h");
		DisplayMetrics metrics = info.getResources().getDisplayMetrics();
		assertContains(text(info, R.id.textView5), metrics.widthPixels + " " + context.getString(R.string.pixels),
				context.getString(R.string.brightness) + ":   50 %");
		// Signal readings: ASU 20 is -73 dBm; an unknown one (as on LTE) shows no figure.
		shadowOf(tm).setSignalStrength(gsmSignal(-73));
		assertContains(text(info, R.id.textView4), context.getString(R.string.signal_strength) + ":   -73 dBm");
		// A default SignalStrength holds only unknown readings, so the dBm figure has to go.
		shadowOf(tm).setSignalStrength(new SignalStrength());
		assertFalse(text(info, R.id.textView4).contains("dBm"));

		// The processor title: the load between two /proc/stat samples, 2 s apart.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Against the first sample: busy (user + nice + system) goes from 200 to 400 and idle plus
		// iowait from 800 to 1100, so 200 of 500 is 40 %.
		ShadowDeviceFiles.files.put("/proc/stat", Arrays.asList("cpu  250 0 150 1000 100 0 0 0 0 0"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("CPU  (40 %)", text(info, R.id.textView6_1));
		// iowait is idle time, steal is busy time, guest time is already in the user time: 90 of 150.
		ShadowDeviceFiles.files.put("/proc/stat", Arrays.asList("cpu  310 0 150 1030 130 0 0 30 50 0"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("CPU  (60 %)", text(info, R.id.textView6_1));
	}

	@Test
	public void phoneInfoWithWifiOffAndLeavingStopsTheCpuRefresh() throws Exception {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
		provideDeviceFiles();
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off and no scan results the Wi-Fi block is only its off line.
		wifi.setWifiEnabled(false);
		shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());

		SysPhoneInfoActivity info = shownPhoneInfo(new Intent(context, SysPhoneInfoActivity.class));
		assertEquals("WiFi:   " + context.getString(R.string.off), text(info, R.id.textView2).trim());
		assertContains(text(info, R.id.textView5), context.getString(R.string.brightness) + ":   100 %");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String title = text(info, R.id.textView6_1);

		// After going back the 2 s refresh must stop: a changed /proc/stat over two periods leaves
		// the title as it was.
		info.goBack(null);
		assertTrue(info.isFinishing());
		ShadowDeviceFiles.files.put("/proc/stat", Arrays.asList("cpu  250 0 150 1000 100 0 0 0 0 0"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(title, text(info, R.id.textView6_1));
	}

	private static SignalStrength gsmSignal(int rssi) {
		return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, 0),
				new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
				new CellSignalStrengthNr());
	}

	@Test
	public void phoneInfoWithoutTheDeviceIdShowsTheRestAndStopsWhenDestroyed() throws Exception {
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
		provideDeviceFiles();
		// Newer Android refuses the device ID; this kernel gives a cpuinfo line with no value.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without the phone-state permission the IMEI label still shows, with no number.
		shadowOf(tm).setReadPhoneStatePermission(false);
		// One core and a "Hardware" line with nothing after the colon; the rest of the screen must
		// still fill in.
		ShadowDeviceFiles.files.put("/proc/cpuinfo", Arrays.asList("processor\t: 0", "BogoMIPS\t: 38.40", "Hardware\t:"));

		ActivityController<SysPhoneInfoActivity> controller = Robolectric.buildActivity(SysPhoneInfoActivity.class).setup();
		final SysPhoneInfoActivity info = controller.get();
		CpuCoolerTest.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return info.findViewById(R.id.textView5).getVisibility() == View.VISIBLE;
			}
		});
		assertContains(text(info, R.id.textView3), "IMEI:", "Kernel:   Linux localhost 5.10.0 aarch64");
		assertContains(text(info, R.id.textView6), context.getString(R.string.processor_number) + ":   1");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		String title = text(info, R.id.textView6_1);
		String network = text(info, R.id.textView4);

		// Destroyed without going back (as on rotation): no more CPU figures or signal readings.
		controller.pause().stop().destroy();
		ShadowDeviceFiles.files.put("/proc/stat", Arrays.asList("cpu  250 0 150 1000 100 0 0 0 0 0"));
		// A new signal reading after destroy must not reach the screen either.
		shadowOf(tm).setSignalStrength(gsmSignal(-73));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
		assertEquals(title, text(info, R.id.textView6_1));
		assertEquals(network, text(info, R.id.textView4));
	}

	// ---------------------------------------------------------------- app usage

	private void installApp(String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
		info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	private void usage(int interval, String packageName, long lastUsedAgo, long foregroundMillis) {
		UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
		// Every record starts 1 s before its last use; last use and last time stamp are the same.
		shadowOf(usm).addUsageStats(interval, UsageStatsBuilder.newBuilder().setPackageName(packageName)
				.setFirstTimeStamp(now - lastUsedAgo - 1000).setLastTimeStamp(now - lastUsedAgo)
				.setLastTimeUsed(now - lastUsedAgo).setTotalTimeInForeground(foregroundMillis).build());
	}

	private void usageAccess(int mode) {
		AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
				context.getPackageName(), mode);
	}

	/** Waits for the usage list to be loaded (the spinner hidden, the header set). */
	private static void waitForUsage(final AppUsageStatsActivity usage, final String header) throws Exception {
		CpuCoolerTest.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return usage.findViewById(R.id.progressBar1).getVisibility() == View.GONE
						&& text(usage, R.id.info_textview1).equals(header);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Each row as "name | time | last used". */
	private static List<String> usageRows(AppUsageStatsActivity usage) {
		ListView list = (ListView) usage.findViewById(R.id.app_check_list);
		List<String> rows = new ArrayList<String>();
		// Only rows laid out as child views count, so this suits short lists that fit the screen;
		// tipTexts reads the adapter instead.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.textview1)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.textview2)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.textview3)).getText());
		}
		return rows;
	}

	private String lastUsed(long ago) {
		return context.getString(R.string.last_used) + ": "
				+ DateFormat.format("yyyy-MM-dd kk:mm", now - ago);
	}

	@Test
	public void appUsageFromTheToolsPageListsTheDaysUsageByTimeSpent() throws Exception {
		installApp("com.example.game", "Game", 0);
		installApp("com.example.music", "Music", 0);
		usageAccess(AppOpsManager.MODE_ALLOWED);
		usage(UsageStatsManager.INTERVAL_DAILY, "com.example.music", 3600 * 1000, 30 * 60 * 1000);
		usage(UsageStatsManager.INTERVAL_DAILY, "com.example.game", 2 * 3600 * 1000, 2 * 3600 * 1000);

		AppUsageStatsActivity usage = Robolectric.buildActivity(AppUsageStatsActivity.class,
				openFromToolsPage(R.id.tools_textView_112, AppUsageStatsActivity.class)).setup().get();
		waitForUsage(usage, context.getString(R.string.time_spent_past_day) + ": 2h 30m 01s");
		assertEquals(Arrays.asList(
				"Game | 2h 0m 01s | " + lastUsed(2 * 3600 * 1000),
				"Music | 30m 01s | " + lastUsed(3600 * 1000)), usageRows(usage));
		assertTrue(OptimizerUtils.getBooleanPreference(context, "apps_usage_tried", false));
	}

	@Test
	public void appsInSeveralDailyRecordsAddUpTheirTimeAndShowTheLatestUse() throws Exception {
		installApp("com.example.game", "Game", 0);
		usageAccess(AppOpsManager.MODE_ALLOWED);
		usage(UsageStatsManager.INTERVAL_DAILY, "com.example.game", 20 * 3600 * 1000, 30 * 60 * 1000);
		// Two daily records for one app: the times add up (30 + 60 min) and the later use (1 h
		// ago, not 20 h) is shown.
		usage(UsageStatsManager.INTERVAL_DAILY, "com.example.game", 3600 * 1000, 60 * 60 * 1000);

		AppUsageStatsActivity usage = Robolectric.buildActivity(AppUsageStatsActivity.class).setup().get();
		waitForUsage(usage, context.getString(R.string.time_spent_past_day) + ": 1h 30m 01s");
		assertEquals(Arrays.asList("Game | 1h 30m 01s | " + lastUsed(3600 * 1000)), usageRows(usage));
	}

	@Test
	public void eachSpanListsItsRecordsSortedAsItSays() throws Exception {
		installApp("com.example.game", "Game", 0);
		installApp("com.example.music", "Music", 0);
		installApp("com.example.atlas", "atlas", 0);
		installApp("com.android.system", "System", ApplicationInfo.FLAG_SYSTEM);
		usageAccess(AppOpsManager.MODE_ALLOWED);
		usage(UsageStatsManager.INTERVAL_DAILY, "com.example.game", 3600 * 1000, 60 * 1000);
		// Over the week the system app has the most time but is not listed; the daily header
		// counts only the daily record (1m 01s).
		usage(UsageStatsManager.INTERVAL_WEEKLY, "com.example.game", 3 * DAY, 10 * 60 * 1000);
		usage(UsageStatsManager.INTERVAL_WEEKLY, "com.example.music", 2 * DAY, 20 * 60 * 1000);
		usage(UsageStatsManager.INTERVAL_WEEKLY, "com.android.system", DAY, 90 * 60 * 1000);
		usage(UsageStatsManager.INTERVAL_YEARLY, "com.example.music", 100 * DAY, 1000);
		usage(UsageStatsManager.INTERVAL_YEARLY, "com.example.atlas", 40 * DAY, 1000);
		usage(UsageStatsManager.INTERVAL_YEARLY, "com.example.game", 5 * DAY, 1000);

		final AppUsageStatsActivity usage = Robolectric.buildActivity(AppUsageStatsActivity.class).setup().get();
		waitForUsage(usage, context.getString(R.string.time_spent_past_day) + ": 1m 01s");
		Spinner span = (Spinner) usage.findViewById(R.id.spinner1);

		span.setSelection(1);
		waitForUsage(usage, context.getString(R.string.time_spent_past_week) + ": 30m 01s");
		assertEquals(Arrays.asList("Music | 20m 01s | " + lastUsed(2 * DAY), "Game | 10m 01s | " + lastUsed(3 * DAY)),
				usageRows(usage));

		// Over this span only apps unused for a while are listed, with no time: game (last used 5
		// days ago) is left out.
		span.setSelection(2);
		// The header of this span is a fixed text that does not change between reloads, so the
		// wait is on the rows themselves.
		waitForRows(usage, Arrays.asList("atlas |  | " + lastUsed(40 * DAY), "Music |  | " + lastUsed(100 * DAY)));
		assertEquals(context.getString(R.string.consider_uninstall), text(usage, R.id.info_textview1));

		// This span needs a longer idle time: atlas at 40 days drops out, Music at 100 days stays.
		span.setSelection(3);
		waitForRows(usage, Arrays.asList("Music |  | " + lastUsed(100 * DAY)));
	}

	private static void waitForRows(final AppUsageStatsActivity usage, final List<String> rows) throws Exception {
		CpuCoolerTest.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Runs what the loader posts to the main thread on each poll; without this the
				// rows would never change while waiting.
				shadowOf(Looper.getMainLooper()).idle();
				return usageRows(usage).equals(rows);
			}
		});
	}

	@Test
	public void rowDialogUninstallsOrOpensAppInfo() throws Exception {
		installApp("com.example.game", "Game", 0);
		usageAccess(AppOpsManager.MODE_ALLOWED);
		usage(UsageStatsManager.INTERVAL_DAILY, "com.example.game", 3600 * 1000, 60 * 1000);
		AppUsageStatsActivity usage = Robolectric.buildActivity(AppUsageStatsActivity.class).setup().get();
		waitForUsage(usage, context.getString(R.string.time_spent_past_day) + ": 1m 01s");
		ListView list = (ListView) usage.findViewById(R.id.app_check_list);

		Dialog dialog = CpuCoolerTest.tapRow(list, 0);
		assertEquals("Game", ((TextView) dialog.findViewById(R.id.app_name)).getText().toString());
		dialog.findViewById(R.id.install).performClick();
		Intent uninstall = shadowOf(usage).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.game", uninstall.getDataString());
		// Set so the list reloads when the uninstall screen returns.
		assertTrue(OptimizerSettings.reloadOnReturn);
		assertFalse(dialog.isShowing());

		// The button with id delete opens the app's details; the one with id install starts the
		// uninstall.
		CpuCoolerTest.tapRow(list, 0).findViewById(R.id.delete).performClick();
		Intent details = shadowOf(usage).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.game", details.getDataString());
	}

	@Test
	public void withoutUsageAccessItAsksForItAndReturnsToTheListOnceGranted() throws Exception {
		installApp("com.example.game", "Game", 0);
		// MODE_DEFAULT gives no usage access, so the screen sends the user to the usage access
		// settings.
		usageAccess(AppOpsManager.MODE_DEFAULT);
		final AppUsageStatsActivity usage = Robolectric.buildActivity(AppUsageStatsActivity.class).setup().get();
		CpuCoolerTest.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(usage).peekNextStartedActivity() != null;
			}
		});
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(usage).getNextStartedActivity().getAction());
		assertEquals(OverlayTips.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// The hint shows over the settings until the service stops.
		ServiceController<OverlayTips> hint = Robolectric.buildService(OverlayTips.class).create();
		ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
		View overlay = null;
		for (View view : windows.getViews()) {
			// The hint's window is the one holding the ok button.
			if (view.findViewById(R.id.ok_btn) != null) {
				overlay = view;
			}
		}
		assertTrue(overlay != null);
		hint.destroy();
		assertFalse(windows.getViews().contains(overlay));

		// Access granted in the settings: the poller sees it within a second.
		usageAccess(AppOpsManager.MODE_ALLOWED);
		usage(UsageStatsManager.INTERVAL_DAILY, "com.example.game", 3600 * 1000, 60 * 1000);
		// One second is enough for the poller to see the grant, stop the hint service and go back
		// to the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(OverlayTips.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// The usage screen leaves the grant for the main screen; the main screen clears it once it
		// has reopened the list.
		assertTrue(OptimizerUtils.getBooleanPreference(context, "apps_usage_granted_p", false));
		Intent back = shadowOf(usage).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

		// The main screen takes the grant once and reopens the list.
		promoServer = CpuCoolerTest.startPromoStandIn(context);
		// Built from the intent the usage screen sent back, the way the user returns.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent reopened = shadowOf(main).getNextStartedActivity();
		assertEquals(AppUsageStatsActivity.class.getName(), reopened.getComponent().getClassName());
		assertFalse(OptimizerUtils.getBooleanPreference(context, "apps_usage_granted_p", true));
		AppUsageStatsActivity list = Robolectric.buildActivity(AppUsageStatsActivity.class, reopened).setup().get();
		waitForUsage(list, context.getString(R.string.time_spent_past_day) + ": 1m 01s");
		assertEquals(1, usageRows(list).size());
	}
}
