package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvorio.optimizer.boost.OKBoostedActivity;
import com.valvorio.optimizer.boostnotif.ScreenOnService;
import com.valvorio.optimizer.settings.MainPagerAdapter;
import com.valvorio.optimizer.settings.PrefsFragment;
import com.valvorio.optimizer.stubs.PromoConfigServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowShellUtils.class)
public class MainActivityTest {

	/**
	 * The device's thermal zone file as ShellUtils reads it ("cat .../thermal_zone0/temp"): the
	 * lines a test sets, or none (no such file) when null. Other commands run for real.
	 */
	@Implements(ShellUtils.class)
	public static class ShadowShellUtils {
		/**
		 * Static, so it carries over between tests. setUp sets it back to null.
		 */
		static ArrayList<String> thermalZone;

		@Implementation
		protected static ArrayList<String> runCommand(String[] command) {
			if (Arrays.toString(command).contains("thermal_zone0")) {
				// A copy, so whatever the caller does to the list leaves the test's lines
				// unchanged.
				return thermalZone == null ? null : new ArrayList<String>(thermalZone);
			}
			// A @Direct call runs ShellUtils' own method and not this shadow again, so other
			// commands do not loop back here.
			return reflector(ShellUtilsReflector.class).runCommand(command);
		}
	}

	@ForType(ShellUtils.class)
	interface ShellUtilsReflector {
		@Static
		@Direct
		ArrayList<String> runCommand(String[] command);
	}

	private PromoConfigServer promoServer;

	@Before
	public void setUp() throws Exception {
		// Animation frames wait for the looper like any delayed task, so idling covers the time asked.
		ShadowChoreographer.setPaused(true);
		// The settings flags are static fields. Each test starts with all four false.
		ShadowShellUtils.thermalZone = null;
		OptimizerSettings.cleanMemory = false;
		OptimizerSettings.cleanCache = false;
		OptimizerSettings.killBackground = false;
		OptimizerSettings.offerAppManager = false;
		// The startup promo fetches its config from the preference's address: a stand-in here.
		promoServer = new PromoConfigServer("false");
		promoServer.start();
		OptimizerUtils.putStringPreference(RuntimeEnvironment.getApplication(), "promo_config_url", promoServer.url() + "/params2.txt");
	}

	@After
	public void tearDown() {
		// Stopped after each test so its server does not stay open into the next test.
		promoServer.stop();
	}

	/** Idles the main looper while the dashboard's count-up threads post their figures. */
	static void waitForText(TextView view, String expected) throws InterruptedException {
		// This waits at most 200 × 20 ms of real time (4 s). The count-up threads run in real time
		// and post their text to the looper, which moves 100 ms per turn.
		for (int i = 0; i < 200 && !expected.equals(view.getText().toString()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(expected, view.getText().toString());
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles frame by frame, so animations run to their end. */
	static void idleFrames(long millis) {
		// Steps of 16 ms, about one frame each. With the choreographer paused, frames only come as
		// looper time passes.
		for (long t = 0; t < millis; t += 16) idle(16);
	}

	static void setMemory(long totalMb, long availMb) {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 0x100000 bytes is 1 MB. For example, 4096 total with 1024 available is 75 % used.
		info.totalMem = totalMb * 0x100000L;
		info.availMem = availMb * 0x100000L;
		shadowOf(am).setMemoryInfo(info);
	}

	/** Not the first start and no update since: no dialog of its own at start. */
	static void notFirstStart() {
		Context c = RuntimeEnvironment.getApplication();
		OptimizerUtils.putBooleanPreference(c, "first_start", false);
		// 33 is the release number a first start stores, so the start sees no update.
		OptimizerUtils.putIntPreference(c, "last_version", 33);
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the view and returns the screen that opened, or null. */
	static Class<?> tapOpens(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Takes one start off the queue. It is null when nothing was started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null) return null;
		// An intent with no component opens a screen outside the app, so it is reported as
		// Intent.class.
		if (next.getComponent() == null) return Intent.class;
		try {
			return Class.forName(next.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog was made or the latest one is no longer showing.
		return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.dMessage)).getText().toString();
	}

	/** Whether a dialog with this message has been shown. */
	static boolean dialogShown(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView text = (TextView) dialog.findViewById(R.id.dMessage);
			if (text != null && text.getText().toString().trim().equals(message)) return true;
		}
		return false;
	}

	static boolean serviceStarted(Class<?> service) {
		Intent intent;
		// Drains the whole queue of started services, so a second call only sees later starts.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) return true;
		}
		return false;
	}

	@Test
	public void startShowsThreePagesAndTheDashboardFromTheDevice() throws Exception {
		setMemory(4096, 1024);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		MainPagerAdapter adapter = (MainPagerAdapter) pager.getAdapter();
		assertEquals(3, adapter.getCount());
		assertTrue(adapter.getItem(2) instanceof PrefsFragment);
		assertTrue(activity.findViewById(R.id.pager2) != null);
		assertTrue(activity.findViewById(R.id.tools_textView_112) != null);

		long total = OptimizerUtils.getTotalStorageSize(activity);
		long free = OptimizerUtils.getFreeStorageSize(activity);
		// Used share is 100 minus the rounded free share. For example, 30 free of 100 gives 70 %.
		int storagePercent = 100 - Math.round(free / (float) total * 100);
		waitForText((TextView) activity.findViewById(R.id.storage_percent_text), storagePercent + " %");
		waitForText((TextView) activity.findViewById(R.id.mem_percent_text), "75 %");
	}

	@Test
	public void bottomNavigationSwitchesPagesAndDotsFollowTheDashboardPage() {
		notFirstStart();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1500);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

		activity.findViewById(R.id.tools_btn_disabled).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tools_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tools_btn_disabled).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.home_btn_disabled).getVisibility());

		activity.findViewById(R.id.settings_btn_diabled).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tools_btn).getVisibility());

		activity.findViewById(R.id.home_btn_disabled).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.home_btn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.settings_btn).getVisibility());

		int selected = 0xFF1E88E5;
		ViewPager pager2 = (ViewPager) activity.findViewById(R.id.pager2);
		pager2.setCurrentItem(1);
		assertEquals(selected, ((GradientDrawable) activity.findViewById(R.id.navi2).getBackground()).getColor().getDefaultColor());
		assertTrue(selected != ((GradientDrawable) activity.findViewById(R.id.navi1).getBackground()).getColor().getDefaultColor());
		pager2.setCurrentItem(0);
		assertEquals(selected, ((GradientDrawable) activity.findViewById(R.id.navi1).getBackground()).getColor().getDefaultColor());
		assertTrue(selected != ((GradientDrawable) activity.findViewById(R.id.navi2).getBackground()).getColor().getDefaultColor());
	}

	@Test
	public void everyToolEntryOpensItsScreen() {
		notFirstStart();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1500);
		// Drops the starts made during startup, so each tapOpens sees only its own tap's screen.
		shadowOf(activity).clearNextStartedActivities();

		assertEquals(AppCacheListActivity.class, tapOpens(activity, R.id.junk_files_element));
		assertEquals(AppMemListActivity.class, tapOpens(activity, R.id.memory_boost_element));
		assertEquals(AppManagerListActivity.class, tapOpens(activity, R.id.app_manager_element));
		assertEquals(CpuCoolDownActivity.class, tapOpens(activity, R.id.cpu_cooler_element));
		assertEquals(AppUsageStatsActivity.class, tapOpens(activity, R.id.tools_textView_112));
		assertEquals(AppGameBoostActivity.class, tapOpens(activity, R.id.tools_textView_5));
		assertEquals(PrivacyCleanerActivity.class, tapOpens(activity, R.id.tools_textView_2));
		assertEquals(BatteryTipsActivity.class, tapOpens(activity, R.id.tools_textView_3));
		assertEquals(SysPhoneInfoActivity.class, tapOpens(activity, R.id.tools_textView_4));
		assertEquals(OptimizeActivity.class, tapOpens(activity, R.id.optimize));
		assertEquals(AppCacheListActivity.class, tapOpens(activity, R.id.storage_percent_text));
		assertEquals(AppMemListActivity.class, tapOpens(activity, R.id.mem_percent_text));
		assertEquals(CpuCoolDownActivity.class, tapOpens(activity, R.id.cpu_percent_text_usage));

		// Share: with no social app installed, the system chooser.
		activity.findViewById(R.id.tools_textView_6).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// Memory boost within 90 s of the last boost: the "already boosted" result instead.
		OptimizerUtils.putStringPreference(activity, "boosted_memory", String.valueOf(System.currentTimeMillis() - 10000));
		activity.findViewById(R.id.memory_boost_element).performClick();
		Intent boosted = shadowOf(activity).getNextStartedActivity();
		assertEquals(OKBoostedActivity.class.getName(), boosted.getComponent().getClassName());
		// The result screen is told which operation ran: 1 here for memory, where the junk clean
		// passes 4.
		assertEquals(1, boosted.getIntExtra("ops", 0));
	}

	@Test
	public void extrasOpenTheirScreensAndAMessageShowsTheOptimizeDialogInsteadOfThePromo() throws Exception {
		notFirstStart();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("message", "Your phone is slow")
				.putExtra("totalJunkSize", "120 MB").putExtra("totalRamSize", "300 MB").putExtra("cpuTemp", "45");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Robolectric hands back the last started first.
		assertEquals(CpuCoolDownActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AppMemListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AppCacheListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dialogMessage().contains("Your phone is slow"));
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertEquals(OptimizeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(OptimizerSettings.cleanMemory);

		// Without a message the startup promo fetches its config; with one it did not.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(promoServer.await("/params2.txt", 5000));
		// Gives a late request from the first start time to arrive before the count. Exactly one
		// request means only the start without a message fetched.
		Thread.sleep(200);
		assertEquals(1, promoServer.requests().size());
	}

	@Test
	public void oneShotPreferencesOpenTheirScreenOnceAndFlagsRefreshTheDashboardOnce() throws Exception {
		notFirstStart();
		setMemory(4096, 1024);
		Context c = RuntimeEnvironment.getApplication();
		OptimizerUtils.putBooleanPreference(c, "apps_usage_granted_p", true);
		OptimizerUtils.putBooleanPreference(c, "accessab_granted_start_junk_C", true);
		OptimizerUtils.putBooleanPreference(c, "accessab_granted_start_optimize", true);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		idle(1100);
		assertEquals(OptimizeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AppCacheListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(AppUsageStatsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		waitForText((TextView) activity.findViewById(R.id.mem_percent_text), "75 %");
		waitForText((TextView) activity.findViewById(R.id.storage_percent_text), "100 %");
		// A cache refresh of the same full storage keeps the bar full, as the entrance filled it.
		OptimizerSettings.cleanCache = true;
		controller.pause().resume();
		idle(1100);
		assertEquals(45, ((ProgressBar) activity.findViewById(R.id.storageProgressBar)).getProgress());

		// Back from a screen that freed memory and cache: the dashboard refreshes at once (not
		// after the 5 s refresh), and only the flagged figures.
		setMemory(4096, 2048);
		// Storage is mounted now, yet storage stays at 100 % below because only memory is flagged
		// this time.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OptimizerSettings.cleanMemory = true;
		controller.pause().resume();
		idle(1100);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// 2048 of 4096 available is 50 % used.
		assertEquals("50 %", text(activity, R.id.mem_percent_text));
		assertEquals("100 %", text(activity, R.id.storage_percent_text));
		// A flag is cleared once its refresh has run.
		assertFalse(OptimizerSettings.cleanMemory);

		OptimizerSettings.cleanCache = true;
		OptimizerSettings.killBackground = true;
		controller.pause().resume();
		idle(1100);
		long total = OptimizerUtils.getTotalStorageSize(activity);
		long free = OptimizerUtils.getFreeStorageSize(activity);
		// With storage mounted and cache flagged, the figure comes from the real sizes.
		assertEquals((100 - Math.round(free / (float) total * 100)) + " %", text(activity, R.id.storage_percent_text));
		assertFalse(OptimizerSettings.cleanCache);
		assertFalse(OptimizerSettings.killBackground);
	}

	@Test
	public void firstStartStoresItsDatesAndOffersTheBoost() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertTrue(serviceStarted(ScreenOnService.class));
		assertFalse(OptimizerUtils.getBooleanPreference(activity, "first_start", true));
		assertEquals(33, OptimizerUtils.getIntPreference(activity, "last_version", 0));
		long installed = Long.parseLong(OptimizerUtils.getStringPreference(activity, "app_installed_date", "0"));
		// The install date is the current time in milliseconds, so it falls within a minute of
		// now.
		assertTrue(Math.abs(System.currentTimeMillis() - installed) < 60000);
		idle(1100);
		assertTrue(dialogShown(activity.getString(R.string.ask_to_boost_memory)));

		// Yes: the memory list; back on the main screen the app manager is offered once.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		assertEquals(AppMemListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		controller.pause().resume();
		idle(1100);
		assertTrue(dialogShown(activity.getString(R.string.ask_to_try_app_manager)));
		assertFalse(OptimizerSettings.offerAppManager);
	}

	@Test
	public void laterStartsCountTowardTheRateAndSharePrompts() {
		Context c = RuntimeEnvironment.getApplication();
		notFirstStart();
		// The first start below raises both counts by one, to 6 and 10, without asking.
		OptimizerUtils.putIntPreference(c, "run_count_rate", 5);
		OptimizerUtils.putIntPreference(c, "run_count_share", 9);
		Robolectric.buildActivity(MainActivity.class).setup();
		idle(1100);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertEquals(6, OptimizerUtils.getIntPreference(c, "run_count_rate", 0));
		assertEquals(10, OptimizerUtils.getIntPreference(c, "run_count_share", 0));

		// The next start asks both questions and marks each as asked. The rate count stays at 6.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertFalse(OptimizerUtils.getBooleanPreference(c, "not_asked_rate", true));
		assertFalse(OptimizerUtils.getBooleanPreference(c, "not_asked_share", true));
		assertTrue(dialogShown(c.getString(R.string.ask_to_rate_app)));
		assertTrue(dialogShown(c.getString(R.string.ask_to_share_app)));
		assertEquals(6, OptimizerUtils.getIntPreference(c, "run_count_rate", 0));

		// After an update (another release number) the rate dialog comes once, 1 s in.
		OptimizerUtils.putIntPreference(c, "last_version", 32);
		Robolectric.buildActivity(MainActivity.class).setup();
		idle(1100);
		assertTrue(dialogShown(c.getString(R.string.ask_to_rate_app_2)));
		assertEquals(33, OptimizerUtils.getIntPreference(c, "last_version", 0));
	}

	@Test
	public void sharePanelOpensAndClosesAndBackNeedsTwoPressesWithinTwoSeconds() {
		notFirstStart();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1500);

		activity.findViewById(R.id.imageButton1).performClick();
		idleFrames(500);
		assertTrue(OptimizerUtils.shareContainer.expanded);
		assertEquals(View.VISIBLE, OptimizerUtils.shareContainer.getVisibility());
		assertEquals(View.VISIBLE, OptimizerUtils.shareContainer.getFaceBookItem().getVisibility());
		// While the panel is open, back only closes it: no exit toast and no finish.
		activity.onBackPressed();
		idleFrames(500);
		assertFalse(OptimizerUtils.shareContainer.expanded);
		assertEquals(View.GONE, OptimizerUtils.shareContainer.getVisibility());
		assertFalse(activity.isFinishing());
		assertNull(ShadowToast.getLatestToast());

		// The panel's own close button does the same.
		activity.findViewById(R.id.imageButton1).performClick();
		idleFrames(500);
		assertTrue(OptimizerUtils.shareContainer.expanded);
		OptimizerUtils.shareContainer.findViewById(R.id.img_cancel).performClick();
		idleFrames(500);
		assertFalse(OptimizerUtils.shareContainer.expanded);
		assertEquals(View.GONE, OptimizerUtils.shareContainer.getVisibility());

		activity.onBackPressed();
		assertEquals(activity.getString(R.string.tap_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// After 2.1 s the first press has lapsed, so the next press counts as a first press again.
		idle(2100);
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		idle(1000);
		// This press is 1 s after the last one, within 2 s, so the screen finishes.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cpuPanelShowsTheThermalZoneAndRefreshesEveryFiveSecondsUntilPaused() throws Exception {
		notFirstStart();
		setMemory(4000, 1500);
		// 45000 shows as 45 °C and, later, 60 as 60 °C, so both scales are read. Fahrenheit is C ×
		// 9 / 5 + 32: 45 gives 113, 60 gives 140.
		ShadowShellUtils.thermalZone = new ArrayList<String>(Arrays.asList("45000"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		idle(1100);
		waitForText((TextView) activity.findViewById(R.id.cpu_text_usage), "113 °F");
		assertEquals("45 °C", text(activity, R.id.cpu_percent_text_usage));
		assertEquals(activity.getString(R.string.cpu_temp), text(activity, R.id.cpu_text));
		// 1500 free of 4000 is 37.5 %, which rounds to 38, so 62 % is used.
		waitForText((TextView) activity.findViewById(R.id.mem_percent_text), "62 %");

		ShadowShellUtils.thermalZone = new ArrayList<String>(Arrays.asList("60"));
		setMemory(4000, 1000);
		// These new readings only show after the 5 s refresh.
		waitForText((TextView) activity.findViewById(R.id.cpu_percent_text_usage), "60 °C");
		assertEquals("140 °F", text(activity, R.id.cpu_text_usage));
		assertEquals("75 %", text(activity, R.id.mem_percent_text));

		controller.pause();
		ShadowShellUtils.thermalZone = new ArrayList<String>(Arrays.asList("50"));
		setMemory(4000, 2000);
		// 11 s covers two refresh periods. Paused, neither the temperature nor memory changes.
		idle(11000);
		assertEquals("60 °C", text(activity, R.id.cpu_percent_text_usage));
		assertEquals("75 %", text(activity, R.id.mem_percent_text));
	}

	@Test
	public void cpuPanelFallsBackToTheSensorThenToStorage() throws Exception {
		notFirstStart();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		// Added after setup but before the 1100 ms idle, the sensor is still found by the
		// temperature lookup.
		shadowOf(sm).addSensor(sensor);
		idle(1100);
		assertTrue(shadowOf(sm).hasListener(activity, sensor));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {30f}).build());
		waitForText((TextView) activity.findViewById(R.id.cpu_text_usage), "86 °F");
		assertEquals("30 °C", text(activity, R.id.cpu_percent_text_usage));
		// The listener is removed after its first reading.
		assertFalse(shadowOf(sm).hasListener(activity, sensor));

		// No thermal zone and no sensor: the CPU panel shows the storage panel's figures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(1000);
		TextView storageUsage = (TextView) second.findViewById(R.id.storage_text_usage);
		// The storage text shows only once its figures are in. The CPU panel copies them, so this
		// waits for them first.
		for (int i = 0; i < 200 && storageUsage.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			idle(100);
		}
		waitForText((TextView) second.findViewById(R.id.cpu_text), second.getString(R.string.storage));
		assertEquals(text(second, R.id.storage_percent_text), text(second, R.id.cpu_percent_text_usage));
		// Keeps the "/total" part of the "used/total" text.
		String total = storageUsage.getText().toString().replaceAll(".*/", "/");
		assertTrue(text(second, R.id.cpu_text_usage).endsWith(total));
		// Storage is mounted, so the total is not zero.
		assertFalse(total.equals("/0 KB"));
		assertEquals(View.VISIBLE, second.findViewById(R.id.optimize).getVisibility());
	}
}
