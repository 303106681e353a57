package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.optimizer.stubs.PromoConfigServer;
import com.valvorio.optimizer.testing.ShadowProcessActivityManager;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * CPU cooler: CpuCoolDownActivity lists the running processes with the CPU temperature,
 * Cool down opens CleanFinishActivity, which kills them and shows the temperature drop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProcessActivityManager.class, CpuCoolerTest.ShadowShell.class})
public class CpuCoolerTest {

	/**
	 * The device's shell: answers the commands a test gives (e.g. the thermal zone's
	 * "cat .../temp"); any other command fails, as on a device where it cannot run. No host
	 * process is started.
	 */
	@Implements(ShellUtils.class)
	public static class ShadowShell {
		/**
		 * Static, and so shared by all tests. setUp clears it.
		 */
		static final Map<String, List<String>> outputs = new HashMap<String, List<String>>();

		@Implementation
		public static ArrayList<String> runCommand(String[] command) {
			// Matched on the command's last element only, so any shell prefix before it does not
			// matter. An unknown command gives null, as a failed run does.
			List<String> lines = outputs.get(command[command.length - 1]);
			return lines == null ? null : new ArrayList<String>(lines);
		}
	}

	static final String THERMAL = "cat /sys/class/thermal/thermal_zone0/temp";

	private Context context;
	private ActivityManager activityManager;

	private PromoConfigServer promoServer;

	@Before
	public void setUp() {
		// These statics persist from one test to the next. Each test starts from these values.
		OptimizerSettings.reloadOnReturn = false;
		context = RuntimeEnvironment.getApplication();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ShadowShell.outputs.clear();
		ShadowProcessActivityManager.resetRecords();
		OptimizerSettings.ambientTemperature = 0f;
		OptimizerSettings.boostAtOnce = false;
		AppMemListActivity.totalMemory = 0;
	}

	@After
	public void tearDown() {
		if (promoServer != null) {
			promoServer.stop();
		}
	}

	/** The startup promo fetches its config from the preference's address: a stand-in here. */
	static PromoConfigServer startPromoStandIn(Context context) throws Exception {
		// Each test that opens the main screen starts one of these; tearDown stops it.
		PromoConfigServer server = new PromoConfigServer("false");
		server.start();
		OptimizerUtils.putStringPreference(context, "promo_config_url", server.url() + "/params2.txt");
		return server;
	}

	private void installApp(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** Two running apps with their PSS (KB). */
	private void runProcesses() {
		installApp("com.example.game", "Game");
		installApp("com.example.music", "Music");
		shadowOf(activityManager).setProcesses(Arrays.asList(
				ShadowProcessActivityManager.process("com.example.game", 2001),
				ShadowProcessActivityManager.process("com.example.music", 2002)));
		// PSS of 51200 KB is 50 MB for Game and 20480 KB is 20 MB for Music, 70 MB together.
		// Sorting by size puts Music first.
		ShadowProcessActivityManager.pssKbByPid.put(2001, 51200);
		ShadowProcessActivityManager.pssKbByPid.put(2002, 20480);
	}

	/** Sleeps a little and idles the main looper until the condition holds (at most 20 s). */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Sleeping for real lets background threads progress, while the looper is advanced in fake
		// time. On timeout the final assertion fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !condition.call()) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.call());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the CPU cooler as the user does: the main screen's CPU cooler tile. */
	private CpuCoolDownActivity openFromMainScreen() throws Exception {
		promoServer = startPromoStandIn(context);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the main screen's posted startup work run before the tile is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		main.findViewById(R.id.cpu_cooler_element).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CpuCoolDownActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CpuCoolDownActivity.class, intent).setup().get();
	}

	private CleanFinishActivity follow(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(CleanFinishActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CleanFinishActivity.class, intent).setup().get();
	}

	@Test
	public void coolDownFromTheMainScreenKillsTheListedProcessesAndShowsTheDrop() throws Exception {
		runProcesses();
		// A reading of 47000 shows as "47 °C".
		ShadowShell.outputs.put(THERMAL, Arrays.asList("47000"));

		final CpuCoolDownActivity cooler = openFromMainScreen();
		final ListView list = (ListView) cooler.findViewById(R.id.app_check_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cooler.findViewById(R.id.clean_btn).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("47 \u00b0C", text(cooler, R.id.textView2));
		assertEquals(context.getString(R.string.cool_down), text(cooler, R.id.clean_btn));

		// The reading changes before the tap, so the finish screen reads 43 and shows a drop of 47
		// - 43 = 4.
		ShadowShell.outputs.put(THERMAL, Arrays.asList("43000"));
		cooler.findViewById(R.id.clean_btn).performClick();
		assertTrue(cooler.isFinishing());
		final CleanFinishActivity finish = follow(cooler);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return finish.findViewById(R.id.textView2).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(context.getString(R.string.cpu_cooler), text(finish, R.id.titletext));
		assertEquals("4 \u00b0C", text(finish, R.id.textView2));
		assertTrue(ShadowProcessActivityManager.killedPackages.containsAll(
				Arrays.asList("com.example.game", "com.example.music")));
		// The cool-down time is stored, which is what starts the five-minute "just optimized"
		// window.
		long stored = PreferenceManager.getDefaultSharedPreferences(context).getLong("cpu_cooldown", 0);
		assertTrue(System.currentTimeMillis() - stored < 60000);
	}

	/** Opens the cooler as its entries do (no extras) and waits for the scan to end. */
	private CpuCoolDownActivity openScanned() throws Exception {
		final CpuCoolDownActivity cooler = Robolectric.buildActivity(CpuCoolDownActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cooler.findViewById(R.id.clean_btn).getVisibility() == View.VISIBLE;
			}
		});
		return cooler;
	}

	private static List<String> labels(ListView list) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			result.add(((CpuCoolDownActivity.AppItem) list.getAdapter().getItem(i)).label);
		}
		return result;
	}

	@Test
	public void withinFiveMinutesOfTheLastCoolDownItShowsJustOptimizedAndDoneCloses() throws Exception {
		runProcesses();
		ShadowShell.outputs.put(THERMAL, Arrays.asList("47000"));
		// Four minutes ago falls inside the five-minute window, so no scan runs and no list is
		// set.
		OptimizerUtils.putLongPreference(context, "cpu_cooldown", System.currentTimeMillis() - 4 * 60 * 1000);

		ActivityController<CpuCoolDownActivity> controller = Robolectric.buildActivity(CpuCoolDownActivity.class).setup();
		CpuCoolDownActivity cooler = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context.getString(R.string.just_optimized), text(cooler, R.id.textView2));
		assertEquals(context.getString(R.string.done), text(cooler, R.id.clean_btn));
		assertEquals(null, ((ListView) cooler.findViewById(R.id.app_check_list)).getAdapter());
		// A list change elsewhere (reloadOnReturn) leaves this state as it is.
		OptimizerSettings.reloadOnReturn = true;
		controller.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, cooler.findViewById(R.id.clean_btn).getVisibility());
		OptimizerSettings.reloadOnReturn = false;
		cooler.findViewById(R.id.clean_btn).performClick();
		assertTrue(cooler.isFinishing());
		assertEquals(null, shadowOf(cooler).getNextStartedActivity());

		// Six minutes ago falls outside the window, so the cooler scans and lists again.
		OptimizerUtils.putLongPreference(context, "cpu_cooldown", System.currentTimeMillis() - 6 * 60 * 1000);
		CpuCoolDownActivity later = openScanned();
		assertEquals(Arrays.asList("Game", "Music"), labels((ListView) later.findViewById(R.id.app_check_list)));
		assertEquals("47 \u00b0C", text(later, R.id.textView2));
	}

	// No thermal output is registered, so the shell returns null and the temperature has to come
	// from the sensor.
	@Test
	public void withNoThermalReadingTheDropComesFromTheAmbientSensor() throws Exception {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor ambient = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		shadowOf(sensors).addSensor(ambient);

		Intent intent = new Intent(context, CleanFinishActivity.class);
		intent.putExtra("coolDownCpu", true);
		intent.putExtra("cpuTemperature", 35);
		ActivityController<CleanFinishActivity> controller = Robolectric.buildActivity(CleanFinishActivity.class, intent).setup();
		final CleanFinishActivity finish = controller.get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return finish.findViewById(R.id.textView2).getVisibility() == View.VISIBLE;
			}
		});
		// No reading yet: 35 - 0 is out of the 1..8 range.
		assertEquals(context.getString(R.string.just_optimized), text(finish, R.id.textView2));
		assertTrue(shadowOf(sensors).hasListener(finish, ambient));

		// With an ambient reading of 31, the drop is 35 - 31 = 4, which is within range.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ambient).setValues(new float[] {31f}).build());
		assertEquals(31f, OptimizerSettings.ambientTemperature, 0f);
		assertEquals(context.getString(R.string.temp_dropped_by) + ":", text(finish, R.id.textView1));
		assertEquals("4 \u00b0C", text(finish, R.id.textView2));

		// Done before the readings stop: the listener goes with the screen.
		finish.findViewById(R.id.done_btn).performClick();
		controller.pause().stop().destroy();
		assertFalse(shadowOf(sensors).hasListener(finish, ambient));
	}

	@Test
	public void startedWithoutCoolDownItFreesTheRunningProcessesAndShowsTheMemoryReleased() throws Exception {
		runProcesses();
		// boostAtOnce is cleared once used, as the last assertion checks.
		OptimizerSettings.boostAtOnce = true;

		final CleanFinishActivity finish = Robolectric.buildActivity(CleanFinishActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return finish.findViewById(R.id.textView2).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(context.getString(R.string.memory_bost), text(finish, R.id.titletext));
		assertEquals(context.getString(R.string.memory_released) + ":", text(finish, R.id.textView1));
		// 51200 + 20480 = 71680 KB, and 71680 / 1024 = 70 MB.
		assertEquals("70 MB", text(finish, R.id.textView2));
		assertTrue(ShadowProcessActivityManager.killedPackages.containsAll(
				Arrays.asList("com.example.game", "com.example.music")));
		assertFalse(OptimizerSettings.boostAtOnce);
	}

	/** Taps a row of the list and returns the row dialog it opens. */
	static Dialog tapRow(ListView list, int position) {
		// Idles first so the list has laid out its rows. getChildAt takes the visible row, so
		// position must be on screen.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void rowDialogFreesExceptsAndOpensAppInfo() throws Exception {
		runProcesses();
		ShadowShell.outputs.put(THERMAL, Arrays.asList("47000"));
		CpuCoolDownActivity cooler = openScanned();
		final ListView list = (ListView) cooler.findViewById(R.id.app_check_list);
		assertEquals(Arrays.asList("Game", "Music"), labels(list));

		// Excepting Game removes it from the list, stores it as "skip" and drops it from the
		// selection.
		tapRow(list, 0).findViewById(R.id.add_to_exc_list).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertEquals(Arrays.asList("Music"), labels(list));
		assertEquals("skip", OptimizerUtils.loadStringMap(context, "exception_list").get("com.example.game"));
		assertFalse(AppMemListActivity.selectedPids.containsKey(2001));

		tapRow(list, 0).findViewById(R.id.free).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
		// Only Music was killed; the excepted Game was left running.
		assertEquals(Arrays.asList("com.example.music"), ShadowProcessActivityManager.killedPackages);

		// The next scan skips the excepted app; app info opens the system details, then the overlay.
		ActivityController<CpuCoolDownActivity> controller = Robolectric.buildActivity(CpuCoolDownActivity.class).setup();
		final CpuCoolDownActivity again = controller.get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return again.findViewById(R.id.clean_btn).getVisibility() == View.VISIBLE;
			}
		});
		ListView againList = (ListView) again.findViewById(R.id.app_check_list);
		assertEquals(Arrays.asList("Music"), labels(againList));
		tapRow(againList, 0).findViewById(R.id.app_info).performClick();
		Intent details = shadowOf(again).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.music", details.getDataString());
		// Leaving the screen after opening app info starts the hint overlay and records it in
		// overlay_mess.
		controller.pause().stop();
		Intent overlay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(OverlayWindowService.class.getName(), overlay.getComponent().getClassName());
		assertEquals(Arrays.asList("0"), OptimizerUtils.loadStringList(context, "overlay_mess"));
	}

	@Test
	public void sideMenuSortsTheListAndAChangedExceptionListRescansOnReturn() throws Exception {
		runProcesses();
		ActivityController<CpuCoolDownActivity> controller = Robolectric.buildActivity(CpuCoolDownActivity.class).setup();
		final CpuCoolDownActivity cooler = controller.get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cooler.findViewById(R.id.clean_btn).getVisibility() == View.VISIBLE;
			}
		});
		final ListView list = (ListView) cooler.findViewById(R.id.app_check_list);

		cooler.OnClickShowPrefs(null);
		cooler.findViewById(R.id.menu_sort).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sort_by_size).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// By size: Music (20 MB) before Game (50 MB).
		assertEquals(Arrays.asList("Music", "Game"), labels(list));

		cooler.OnClickShowPrefs(null);
		cooler.findViewById(R.id.menu_sort).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sort_by_name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Game", "Music"), labels(list));

		// The exception list opens from the menu; an edit there (reloadOnReturn) rescans on return.
		cooler.OnClickShowPrefs(null);
		cooler.findViewById(R.id.exc_list).performClick();
		assertEquals(ExceptionAppMemListActivity.class.getName(),
				shadowOf(cooler).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop();
		HashMap<String, String> excepted = new HashMap<String, String>();
		excepted.put("com.example.music", "skip");
		OptimizerUtils.saveStringMap(excepted, context, "exception_list");
		OptimizerSettings.reloadOnReturn = true;
		controller.restart().resume();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cooler.findViewById(R.id.clean_btn).getVisibility() == View.VISIBLE
						&& labels(list).equals(Arrays.asList("Game"));
			}
		});
		assertFalse(OptimizerSettings.reloadOnReturn);
		// After the rescan only Game is listed, and it is the one selected.
		assertEquals(1, AppMemListActivity.selectedPids.size());
	}

	@Test
	public void aScanThatFindsNothingStillShowsTheButtonAndTemperature() throws Exception {
		// A plain 52 with no thousands shows as "52 °C" unchanged. No processes are installed, so
		// the scan finds nothing.
		ShadowShell.outputs.put(THERMAL, Arrays.asList("52"));
		CpuCoolDownActivity cooler = openScanned();
		assertEquals(context.getString(R.string.cool_down), text(cooler, R.id.clean_btn));
		assertEquals(context.getString(R.string.cpu_cooler), text(cooler, R.id.titletext));
		assertEquals("52 \u00b0C", text(cooler, R.id.textView2));
		assertEquals(View.GONE, cooler.findViewById(R.id.progress_loader).getVisibility());

		cooler.findViewById(R.id.clean_btn).performClick();
		// With nothing selected, the tap only shows a toast: no screen opens and the cooler stays.
		assertEquals(context.getString(R.string.please_select), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(cooler).getNextStartedActivity());
		assertFalse(cooler.isFinishing());
	}
}

