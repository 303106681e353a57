package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.valvorio.optimizer.testing.ShadowProcessActivityManager;
import com.valvorio.optimizer.widget.WidgetDarkProvider;
import com.valvorio.optimizer.widget.WidgetWhiteProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home-screen widgets (white, dark, legacy) as a launcher hosts them, and the one-tap
 * boost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProcessActivityManager.class, WidgetsTest.ShadowLauncherWidgets.class})
public class WidgetsTest {

	/**
	 * The launcher's part of AppWidgetManager.updateAppWidget(ComponentName, views): every widget of
	 * that provider gets the views (Robolectric's shadow only handles updates by widget id).
	 */
	@Implements(AppWidgetManager.class)
	public static class ShadowLauncherWidgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private Application app;
	private AppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = AppWidgetManager.getInstance(app);
		// Each push replaces the widget's views, as a launcher does: nothing survives from before.
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
		// 4096 MB total with 1024 MB free, so each widget starts at 75 % used, "Total: 4 GB" and
		// "Free: 1 GB".
		memory(4096, 1024);
		// Static settings outlive a test, and the boost test expects this to turn true, so it
		// starts false here.
		OptimizerSettings.cleanMemory = false;
		// The shadow's static records also outlive a test, as its class comment says.
		ShadowProcessActivityManager.resetRecords();
		install("com.example.game");
		install("com.example.keep");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Every test expects only com.example.game to be killed out of these four: keep is an
		// exception, "system" is not installed, and the last is this app's own pid.
		shadowOf(am).setProcesses(Arrays.asList(
				ShadowProcessActivityManager.process("com.example.game", 201),
				ShadowProcessActivityManager.process("com.example.keep", 202),
				ShadowProcessActivityManager.process("system", 203),
				ShadowProcessActivityManager.process("com.valvorio.optimizer", Process.myPid())));
		HashMap<String, String> exceptions = new HashMap<String, String>();
		exceptions.put("com.example.keep", "Keep");
		// Saves com.example.keep as an exception, which every clear must leave running.
		OptimizerUtils.saveStringMap(exceptions, app, "exception_list");
	}

	private void install(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	private void memory(long totalMb, long availMb) {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 0x100000 bytes is 1 MB, so 4096 gives 4 GB.
		info.totalMem = totalMb * 0x100000L;
		info.availMem = availMb * 0x100000L;
		shadowOf(am).setMemoryInfo(info);
	}

	/** The system's part: delivers pending broadcasts and runs each service they start, in order. */
	@SuppressWarnings("unchecked")
	private List<Intent> runServices() throws Exception {
		List<Intent> ran = new ArrayList<Intent>();
		// Idle first so broadcasts sent before this call, from widget creation or taps, reach the
		// providers and start their services.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// A service started while another is handled is picked up by the same loop, so one call
		// runs a clear and the refresh it starts.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The started intent must name its IntentService class; an intent with no component
			// fails here.
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
			ran.add(intent);
			// Idle again so work the service posted to the main thread lands before the next
			// service runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ran;
	}

	private String text(int widgetId, int viewId) {
		// getViewFor gives the last views pushed, and with recreate on they hold only that push.
		return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	private int progress(int widgetId) {
		return ((ProgressBar) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widgetProgressBar1)).getProgress();
	}

	private void tap(int widgetId, int viewId) {
		shadowOf(widgets).getViewFor(widgetId).findViewById(viewId).performClick();
	}

	private List<String> killed() {
		// Locked like the shadow's writer, because the boost kills from a background thread while
		// the test reads.
		synchronized (ShadowProcessActivityManager.killedPackages) {
			return new ArrayList<String>(ShadowProcessActivityManager.killedPackages);
		}
	}

	private void assertOpensMainActivity(int widgetId) throws Exception {
		tap(widgetId, R.id.launch_app_button);
		// The click fires a PendingIntent, and idling delivers it before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// An activity started from outside an activity needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void whiteWidgetShowsMemoryAndItsClearKillsBackgroundAppsThenRefreshes() throws Exception {
		int id = shadowOf(widgets).createWidget(WidgetWhiteProvider.class, R.layout.widget_layout);
		runServices();
		assertEquals("Memory: 75 %", text(id, R.id.textview1));
		assertEquals(75, progress(id));
		assertEquals("Total: 4 GB", text(id, R.id.textview2));
		assertEquals("Free: 1 GB", text(id, R.id.textview3));

		tap(id, R.id.clear_button);
		// 2048 of 4096 MB free gives 50 % used and "Free: 2 GB". It is set before runServices so
		// the refresh reads the new figures.
		memory(4096, 2048);
		List<Intent> ran = runServices();
		// The clear runs first, and the refresh it starts runs second.
		assertEquals(Arrays.asList("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR", "com.valvorio.optimizer.UPDATE_WIDGET_REFRESH"),
				Arrays.asList(ran.get(0).getAction(), ran.get(1).getAction()));
		assertEquals(Arrays.asList("com.example.game"), killed());
		assertEquals("Memory: 50 %", text(id, R.id.textview1));
		assertEquals("Free: 2 GB", text(id, R.id.textview3));
		assertOpensMainActivity(id);
	}

	@Test
	public void darkWidgetShowsMemoryInItsOwnLayoutAndClearsWithItsTheme() throws Exception {
		int id = shadowOf(widgets).createWidget(WidgetDarkProvider.class, R.layout.widget_layout_2);
		List<Intent> ran = runServices();
		// The dark provider passes theme 1, and 0 is what a missing extra reads as.
		assertEquals(1, ran.get(0).getIntExtra("theme", 0));
		assertEquals("Memory: 75 %", text(id, R.id.textview1));
		assertEquals("Total: 4 GB", text(id, R.id.textview2));

		tap(id, R.id.clear_button);
		memory(4096, 2048);
		ran = runServices();
		assertEquals(2, ran.size());
		assertEquals(1, ran.get(1).getIntExtra("theme", 0));
		assertEquals(Arrays.asList("com.example.game"), killed());
		assertEquals("Memory: 50 %", text(id, R.id.textview1));
		assertOpensMainActivity(id);
	}

	@Test
	public void legacyWidgetUpdatesASecondLaterAndClearsThroughItsOwnService() throws Exception {
		int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
		// The legacy provider starts nothing at once. Its service starts only after the one-second
		// delay idled below.
		assertTrue(runServices().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		List<Intent> ran = runServices();
		assertEquals(WidgetIntentService.class.getName(), ran.get(0).getComponent().getClassName());
		assertEquals("Memory: 75 %", text(id, R.id.textview1));
		assertEquals(75, progress(id));
		assertEquals("Free: 1 GB", text(id, R.id.textview3));

		tap(id, R.id.clear_button);
		memory(4096, 2048);
		assertEquals(2, runServices().size());
		assertEquals(Arrays.asList("com.example.game"), killed());
		assertEquals("Memory: 50 %", text(id, R.id.textview1));
		// busy must be false again once the clear is over, or later taps are dropped.
		assertFalse(WidgetIntentService.busy);
		assertOpensMainActivity(id);
	}

	@Test
	public void oneTapBoostFreesMemoryRefreshesBothWidgetsAndToastsTheFreedAmount() throws Exception {
		int white = shadowOf(widgets).createWidget(WidgetWhiteProvider.class, R.layout.widget_layout);
		int dark = shadowOf(widgets).createWidget(WidgetDarkProvider.class, R.layout.widget_layout_2);
		runServices();

		// The boost's background work starts once the screen is up (setup alone may idle long enough
		// for a fast worker to finish before the device's memory figures change).
		final List<Runnable> background = new ArrayList<Runnable>();
		// Paused AsyncTask work is queued in this list instead of running, so the test decides
		// when it starts.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				background.add(command);
			}
		});
		// the launcher's entry for the one-tap boost, under its own label
		PackageManager pm = app.getPackageManager();
		Intent launch = null;
		for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
			// Several launcher entries belong to the package, and only the label tells the boost's
			// entry apart.
			if (app.getString(R.string.one_tap_boost).equals(info.loadLabel(pm).toString())) {
				launch = new Intent(Intent.ACTION_MAIN).setClassName(app, info.activityInfo.name);
			}
		}
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The work runs on a thread of its own while this thread idles the main looper.
		new Thread(background.get(0)).start();
		// Waits up to 5 s (250 × 20 ms) for the first kill. Free memory then rises from 1024 to
		// 2048 MB, so the toast reads "1 GB RAM freed".
		for (int i = 0; i < 250 && killed().isEmpty(); i++) {
			Thread.sleep(20);
		}
		memory(4096, 2048);
		// Waits up to 8 s (400 × 20 ms), idling so the result the task posts to the main thread
		// can run and finish the activity.
		for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("com.example.game"), killed());
		assertTrue(OptimizerSettings.cleanMemory);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasttext);
		assertEquals("1 GB RAM freed", toast.getText().toString());

		// The boost is expected to start two widget services, one refresh for each widget kind.
		assertEquals(2, runServices().size());
		assertEquals("Memory: 50 %", text(white, R.id.textview1));
		assertEquals("Memory: 50 %", text(dark, R.id.textview1));
	}

	@Test
	public void usedPercentIsRoundedFromTheDeviceFiguresAndZeroWhenAllIsFree() throws Exception {
		memory(4000, 1500);
		int id = shadowOf(widgets).createWidget(WidgetWhiteProvider.class, R.layout.widget_layout);
		runServices();
		// 1500 of 4000 free is 37.5 %, rounded to 38: 62 % used.
		assertEquals("Memory: 62 %", text(id, R.id.textview1));
		assertEquals(62, progress(id));

		// With everything free the reading must be exactly 0 %.
		memory(4000, 4000);
		tap(id, R.id.refresh_button);
		runServices();
		assertEquals("Memory: 0 %", text(id, R.id.textview1));
		assertEquals(0, progress(id));
	}

	@Test
	public void clearAndRefreshAreDroppedWhileARunIsBusyButOpenStillWorks() throws Exception {
		int legacy = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widget_layout);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		runServices();
		int white = shadowOf(widgets).createWidget(WidgetWhiteProvider.class, R.layout.widget_layout);
		runServices();

		// Both flags are static: the legacy service's busy flag and the widget package service's
		// private "updating" field, set by reflection.
		WidgetIntentService.busy = true;
		ReflectionHelpers.setStaticField(com.valvorio.optimizer.widget.WidgetIntentService.class, "updating", true);
		try {
			for (int id : new int[] {legacy, white}) {
				tap(id, R.id.clear_button);
				tap(id, R.id.refresh_button);
				shadowOf(Looper.getMainLooper()).idle();
				// While a run is busy, neither tap may start a service.
				assertNull(shadowOf(app).getNextStartedService());
				assertOpensMainActivity(id);
			}
		} finally {
			// Reset even when an assertion fails, because these statics would leak into later
			// tests.
			WidgetIntentService.busy = false;
			ReflectionHelpers.setStaticField(com.valvorio.optimizer.widget.WidgetIntentService.class, "updating", false);
		}

		// Once the run is over, the same taps start the services again.
		tap(legacy, R.id.refresh_button);
		tap(white, R.id.refresh_button);
		assertEquals(2, runServices().size());
	}
}
