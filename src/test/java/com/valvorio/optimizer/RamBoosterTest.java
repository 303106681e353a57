package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.optimizer.boost.BoostMemoryActivity;
import com.valvorio.optimizer.boost.OKBoostedActivity;
import com.valvorio.optimizer.testing.ShadowProcessActivityManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The RAM booster: process list, boost, result screen, exception list, row dialog and hint overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowProcessActivityManager.class, RamBoosterTest.ShadowPs.class,
		RamBoosterTest.ShadowRefusingWindowManager.class })
public class RamBoosterTest {

	// Settings and shadow records are static, so setUp resets them before each test; otherwise one
	// test's skipped packages, kills or ps output would leak into the next.
	private Context context;
	private ActivityManager activityManager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		OptimizerSettings.skippedPackages = new HashMap<String, String>();
		OptimizerSettings.reloadOnReturn = false;
		OptimizerSettings.boostAtOnce = false;
		// The shadow keeps its kill log and pss table in static fields, which outlive a single
		// test.
		ShadowProcessActivityManager.resetRecords();
		// With no ps lines set, ps yields null, as on a device where the command gives nothing.
		ShadowPs.psLines = null;
		ShadowRefusingWindowManager.refuse = false;
		// a frame every 250 ms: the animated screens idle with fewer frames to run
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(250));
		// no network, so the main screen's startup promo fetches nothing
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** Installs packages and runs them as processes: {package, label, pid, pss kB} each. */
	private void runProcesses(Object[]... rows) {
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		for (Object[] row : rows) {
			// A null label leaves the package uninstalled while its process still runs, as with
			// the app's own process, which the list must leave out.
			if (row[1] != null) {
				install((String) row[0], (String) row[1]);
			}
			processes.add(ShadowProcessActivityManager.process((String) row[0], (Integer) row[2]));
			// The pss is given in kB, so 51200 becomes the "50.0 MB" the row shows.
			ShadowProcessActivityManager.pssKbByPid.put((Integer) row[2], (Integer) row[3]);
		}
		shadowOf(activityManager).setProcesses(processes);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Sleeps a little and idles the main looper until the view is shown, within a bound. */
	private static void waitVisible(View view) throws InterruptedException {
		// The real sleep gives other threads time to finish their work, since idling only moves
		// the main looper. The bound is 300 rounds: at most 15 s of looper time and about 3 s of
		// wall time.
		for (int i = 0; i < 300 && view.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			idle(50);
		}
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	/** Opens the list as the main screen's memory entry does, and waits until it is loaded. */
	private static AppMemListActivity openListFrom(MainActivity main) throws InterruptedException {
		idle(1100);
		main.findViewById(R.id.memory_boost_element).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AppMemListActivity.class.getName(), intent.getComponent().getClassName());
		// The list is built from the intent the main screen started, so it sees the same extras a
		// real launch would.
		return loaded(Robolectric.buildActivity(AppMemListActivity.class, intent).setup()).get();
	}

	private static ActivityController<AppMemListActivity> loaded(ActivityController<AppMemListActivity> controller)
			throws InterruptedException {
		// The clean button appearing is taken as the sign the scan has ended; the extra 100 ms
		// lets the list lay out its rows.
		waitVisible(controller.get().findViewById(R.id.clean_btn));
		idle(100);
		return controller;
	}

	private static AppMemListActivity openList() throws InterruptedException {
		return loaded(Robolectric.buildActivity(AppMemListActivity.class).setup()).get();
	}

	/** What the rows show in one of their fields, from the list's adapter. */
	private static List<String> column(Activity activity, int id) {
		ListView listView = (ListView) activity.findViewById(R.id.app_check_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// Rows are built fresh from the adapter, so rows scrolled off screen are read too.
			// getChildAt would only reach the visible ones.
			View row = listView.getAdapter().getView(i, null, listView);
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static void assertUpTime(Activity list, long activeSince) {
		// The third row's start field is read as three colon-separated fields, hours first; e.g.
		// 00:01:05 gives 65 s.
		String[] clock = column(list, R.id.process_start_time).get(2).split(":");
		long shown = Long.parseLong(clock[0]) * 3600 + Long.parseLong(clock[1]) * 60 + Long.parseLong(clock[2]);
		long upTime = (SystemClock.elapsedRealtime() - activeSince) / 1000;
		// The 2 s tolerance absorbs a clock that ticks once a second while idling moves time on.
		assertTrue(shown + " s shown, up " + upTime + " s", Math.abs(upTime - shown) <= 2);
	}

	private static List<String> labels(Activity activity) {
		return column(activity, R.id.app_name);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static View row(Activity activity, int position) {
		ListView listView = (ListView) activity.findViewById(R.id.app_check_list);
		idle(100);
		// getChildAt counts only the attached children, so the position is shifted by the first
		// visible one. The row comes back null if it is off screen.
		return listView.getChildAt(position - listView.getFirstVisiblePosition());
	}

	private static void clickRow(Activity activity, int position) {
		ListView listView = (ListView) activity.findViewById(R.id.app_check_list);
		// The position doubles as the item id.
		listView.performItemClick(row(activity, position), position, position);
	}

	private static void tick(Activity activity, int position) {
		row(activity, position).findViewById(R.id.checkfile).performClick();
	}

	private static void openSideMenuItem(AppMemListActivity list, int id) {
		ViewGroup titleBar = (ViewGroup) list.findViewById(R.id.maintitlebar);
		// The side menu opens from the title bar's last child; the item can only be clicked once
		// the menu is open.
		titleBar.getChildAt(titleBar.getChildCount() - 1).performClick();
		list.findViewById(id).performClick();
	}

	/** Idles the looper while the boost screen counts down, and returns the screen it opens. */
	private static Intent waitForResult(Activity boost) throws InterruptedException {
		Intent result = null;
		long end = System.currentTimeMillis() + 30000;
		// This is capped at 30 s of wall time, after which it returns null. Each poll consumes the
		// started intent, so it is read only once.
		while (result == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			idle(50);
			result = shadowOf(boost).getNextStartedActivity();
		}
		return result;
	}

	private static List<View> windowViews(Service service) {
		WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
	}

	/** The window manager; while refuse is set, it refuses windows as a device without the overlay permission. */
	@Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
	public static class ShadowRefusingWindowManager extends ShadowWindowManagerImpl {
		static boolean refuse;

		@Implementation
		@Override
		public void addView(View view, ViewGroup.LayoutParams params) {
			if (refuse) {
				// Thrown as a device does when it refuses the overlay window; OverlayWindowService
				// must catch it (see anOverlayTheDeviceRefusesIsReportedNotThrown).
				throw new WindowManager.BadTokenException("permission denied for window type 2003");
			}
			super.addView(view, params);
		}
	}

	/** The shell: ps prints the lines a test sets (none by default), other commands fail; nothing runs on the host. */
	@Implements(ShellUtils.class)
	public static class ShadowPs {
		static List<String> psLines;

		@Implementation
		protected static ArrayList<String> runCommand(String[] command) {
			// Any command other than a bare ps, or ps with no lines set, yields null.
			if (!Arrays.equals(new String[] { "ps" }, command) || psLines == null) {
				return null;
			}
			// A copy is returned, so whatever the caller does to the list leaves psLines as it
			// was.
			return new ArrayList<String>(psLines);
		}
	}

	@Test
	public void freeMemoryFromTheMainScreenKillsTheSelectedProcessesAndShowsTheResult() throws Exception {
		// The app's own process, pid 100, is not installed and must not appear in the list.
		runProcesses(new Object[] { "com.example.alpha", "Alpha", 101, 51200 },
				new Object[] { "com.example.beta", "Beta", 102, 20480 },
				new Object[] { "com.valvorio.optimizer", null, 100, 40960 });
		// Gamma runs a started service, up for 65 s
		install("com.example.gamma", "Gamma");
		// Gamma has no process entry; it shows up only through its started service on pid 103.
		ShadowProcessActivityManager.pssKbByPid.put(103, 10240);
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.pid = 103;
		service.process = "com.example.gamma";
		service.started = true;
		service.activeSince = SystemClock.elapsedRealtime() - 65000;
		shadowOf(activityManager).setServices(Collections.singletonList(service));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppMemListActivity list = openListFrom(main);
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(list));
		// Rows show pss over 1024, e.g. 51200 kB is 50.0 MB.
		assertEquals(Arrays.asList("50.0 MB", "20.0 MB", "10.0 MB"), column(list, R.id.app_memory));
		assertEquals(Arrays.asList("", "", context.getString(R.string.running)), column(list, R.id.running_info));
		// the running time is shown as a clock and moves on with the time, once a second
		assertUpTime(list, service.activeSince);
		idle(3000);
		assertUpTime(list, service.activeSince);
		// All rows start ticked: 50 + 20 + 10 = 80. Unticking Beta leaves 60.
		assertEquals("80", text(list, R.id.textView1));
		tick(list, 1);
		assertEquals("60", text(list, R.id.textView1));
		assertTrue(text(list, R.id.clean_btn).endsWith("(60 MB)"));

		list.findViewById(R.id.clean_btn).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(BoostMemoryActivity.class.getName(), intent.getComponent().getClassName());
		BoostMemoryActivity boost = Robolectric.buildActivity(BoostMemoryActivity.class, intent).setup().get();
		Intent result = waitForResult(boost);
		assertEquals(OKBoostedActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(1, result.getIntExtra("ops", 0));
		assertEquals("0", text(boost, R.id.textView1));
		// Only the ticked packages are killed, in list order; Beta stays.
		assertEquals(Arrays.asList("com.example.alpha", "com.example.gamma"), ShadowProcessActivityManager.killedPackages);
		OKBoostedActivity ok = Robolectric.buildActivity(OKBoostedActivity.class, result).setup().get();
		assertEquals("60 MB", text(ok, R.id.textView41));

		// opening the booster again within 90 s goes straight to the result
		main.findViewById(R.id.memory_boost_element).performClick();
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(OKBoostedActivity.class.getName(), again.getComponent().getClassName());
		ok = Robolectric.buildActivity(OKBoostedActivity.class, again).setup().get();
		assertEquals("RAM released", text(ok, R.id.textView4));
	}

	@Test
	public void withNoProcessListThePsOutputIsMatchedToTheInstalledApps() throws Exception {
		ShadowPs.psLines = Arrays.asList(
				"USER      PID   PPID  VSIZE  RSS   WCHAN            PC  NAME",
				"root      1     0     9700   1200  SyS_epoll_ 0000000000 S /init",
				"root      210   1     9700   1200  SyS_epoll_ 0000000000 S com.example.beta",
				"u0_a61    2345  180   1048576 51200 SyS_epoll_ 0000000000 S com.example.alpha",
				"u0_a62    2346  180   1048576 51200 SyS_epoll_ 0000000000 S com.example.notinstalled",
				"u0_a99    2400  180   1048576 40960 SyS_epoll_ 0000000000 S com.valvorio.optimizer");
		install("com.example.alpha", "Alpha");
		install("com.example.beta", "Beta");
		// The size comes from this pss (30720 kB = 30 MB), not from the 51200 in the RSS column.
		ShadowProcessActivityManager.pssKbByPid.put(2345, 30720);
		AppMemListActivity list = openList();
		assertEquals(Arrays.asList("Alpha"), labels(list));
		assertEquals("30", text(list, R.id.textView1));
	}

	@Test
	public void theExceptionListLeavesProcessesOutAndTheTotalFollowsTheTicks() throws Exception {
		// 50.5, 20.5 and 9.5 MB: the selected total keeps the fractions through ticks and unticks
		runProcesses(new Object[] { "com.example.alpha", "Alpha", 101, 51712 },
				new Object[] { "com.example.beta", "Beta", 102, 20992 },
				new Object[] { "com.example.gamma", "Gamma", 103, 9728 });

		// no saved list: the default skipped packages are left out
		OptimizerSettings.skippedPackages.put("com.example.gamma", "skip");
		AppMemListActivity list = openList();
		assertEquals(Arrays.asList("Alpha", "Beta"), labels(list));

		// ticking a row again adds its memory back; with nothing ticked, free memory only asks
		tick(list, 1);
		tick(list, 1);
		// 50.5 + 20.5 = 71. Rounding each row first would give 72 or 70.
		assertEquals("71", text(list, R.id.textView1));
		assertTrue(text(list, R.id.clean_btn).endsWith("(71 MB)"));
		tick(list, 0);
		// Unticking both rows leaves 0.
		tick(list, 1);
		assertEquals("0", text(list, R.id.textView1));
		list.findViewById(R.id.clean_btn).performClick();
		assertEquals(context.getString(R.string.please_select), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(list).getNextStartedActivity());

		// a saved list wins over the default one
		HashMap<String, String> saved = new HashMap<String, String>();
		saved.put("com.example.alpha", "skip");
		OptimizerUtils.saveStringMap(saved, context, "exception_list");
		list = openList();
		assertEquals(Arrays.asList("Beta", "Gamma"), labels(list));
		// With Alpha saved as skipped and the default skip of Gamma ignored: 20.5 + 9.5 = 30.
		assertEquals("30", text(list, R.id.textView1));
	}

	@Test
	public void rowDialogAddsToTheExceptionListFreesOneProcessAndShowsTheAppInfoHint() throws Exception {
		runProcesses(new Object[] { "com.example.alpha", "Alpha", 101, 51200 },
				new Object[] { "com.example.beta", "Beta", 102, 20480 },
				new Object[] { "com.example.gamma", "Gamma", 103, 10240 });
		ActivityController<AppMemListActivity> controller = loaded(Robolectric.buildActivity(AppMemListActivity.class).setup());
		AppMemListActivity list = controller.get();

		// add Alpha to the exception list (none saved before)
		clickRow(list, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Alpha", ((TextView) dialog.findViewById(R.id.app_name)).getText().toString());
		dialog.findViewById(R.id.add_to_exc_list).performClick();
		idle(1000);
		// Each added package is stored with the value "skip".
		assertEquals(Collections.singletonMap("com.example.alpha", "skip"), OptimizerUtils.loadStringMap(context, "exception_list"));
		assertEquals(Arrays.asList("Beta", "Gamma"), labels(list));
		// Adding to the exception list only hides the row; nothing is killed.
		assertTrue(ShadowProcessActivityManager.killedPackages.isEmpty());

		// free Beta alone
		clickRow(list, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.free).performClick();
		idle(1000);
		assertEquals(Arrays.asList("com.example.beta"), ShadowProcessActivityManager.killedPackages);
		assertEquals(Arrays.asList("Gamma"), labels(list));

		// app info, then the hint overlay over the settings screen, and its OK button
		clickRow(list, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.app_info).performClick();
		Intent settings = shadowOf(list).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.example.gamma", settings.getDataString());
		// Leaving the list for the settings screen is what starts the hint overlay service.
		controller.pause().stop();
		Intent service = shadowOf(list).getNextStartedService();
		assertEquals(OverlayWindowService.class.getName(), service.getComponent().getClassName());
		OverlayWindowService overlay = Robolectric.buildService(OverlayWindowService.class, service).create().get();
		List<View> views = windowViews(overlay);
		// The hint is the last window the service added.
		View hint = views.get(views.size() - 1);
		assertEquals(context.getString(R.string.tap_on_force_stop), ((TextView) hint.findViewById(R.id.dMessage)).getText().toString());
		hint.findViewById(R.id.ok_btn).performClick();
		assertFalse(windowViews(overlay).contains(hint));
		// OK both removes the window and stops the service.
		assertTrue(shadowOf(overlay).isStoppedBySelf());
	}

	@Test
	public void theOverlayShowsTheMessageThatOverlayMessSelects() {
		String[][] cases = { { "1", context.getString(R.string.tap_on_clear_cache) },
				{ "7", "Tap \"Cached data\" to clear the cache of all apps" } };
		for (String[] c : cases) {
			// The saved value of "overlay_mess" picks which message the overlay shows.
			OptimizerUtils.saveStringList(new ArrayList<String>(Arrays.asList(c[0])), context, "overlay_mess");
			OverlayWindowService overlay = Robolectric.buildService(OverlayWindowService.class).create().get();
			List<View> views = windowViews(overlay);
			assertEquals(c[1], ((TextView) views.get(views.size() - 1).findViewById(R.id.dMessage)).getText().toString());
		}
	}

	@Test
	public void anOverlayTheDeviceRefusesIsReportedNotThrown() {
		ShadowRefusingWindowManager.refuse = true;
		OverlayWindowService overlay = Robolectric.buildService(OverlayWindowService.class).create().get();
		// Creating the service must not throw, and no window is left behind.
		assertTrue(windowViews(overlay).isEmpty());
	}

	@Test
	public void sideMenuOpensTheExceptionListWhoseTicksAreSavedOnBack() throws Exception {
		runProcesses(new Object[] { "com.example.alpha", "Alpha", 101, 51200 },
				new Object[] { "com.example.beta", "Beta", 102, 20480 });
		HashMap<String, String> saved = new HashMap<String, String>();
		saved.put("com.example.alpha", "skip");
		OptimizerUtils.saveStringMap(saved, context, "exception_list");
		ActivityController<AppMemListActivity> controller = loaded(Robolectric.buildActivity(AppMemListActivity.class).setup());
		AppMemListActivity list = controller.get();
		assertEquals(Arrays.asList("Beta"), labels(list));

		openSideMenuItem(list, R.id.exc_list);
		// Choosing an item closes the side menu, so its items leave the view tree.
		assertTrue(list.findViewById(R.id.exc_list) == null);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ExceptionAppMemListActivity.class.getName(), intent.getComponent().getClassName());
		controller.pause().stop();

		ExceptionAppMemListActivity exceptions = Robolectric.buildActivity(ExceptionAppMemListActivity.class, intent).setup().get();
		// The title switching to the exception list string marks the end of loading; the loop is
		// bounded like waitVisible.
		for (int i = 0; i < 300 && !text(exceptions, R.id.titletext).equals(context.getString(R.string.exc_list)); i++) {
			Thread.sleep(10);
			idle(50);
		}
		assertEquals(Arrays.asList("Alpha", "Beta"), labels(exceptions));
		// Saved exceptions start ticked; the other running apps start unticked.
		assertTrue(((CheckBox) row(exceptions, 0).findViewById(R.id.checkfile)).isChecked());
		assertFalse(((CheckBox) row(exceptions, 1).findViewById(R.id.checkfile)).isChecked());
		clickRow(exceptions, 0);
		// Each click flips a tick: Alpha off, Beta on.
		clickRow(exceptions, 1);
		exceptions.onBackPressed();
		assertEquals(Collections.singletonMap("com.example.beta", "skip"), OptimizerUtils.loadStringMap(context, "exception_list"));

		// back on the list, it scans again with the new exception list
		loaded(controller.restart());
		// Alpha is listed again and Beta is now skipped.
		assertEquals(Arrays.asList("Alpha"), labels(list));
	}

	@Test
	public void sideMenuSortsSharesRatesAndTellsAbout() throws Exception {
		runProcesses(new Object[] { "com.example.alpha", "Alpha", 101, 51200 },
				new Object[] { "com.example.beta", "Beta", 102, 20480 },
				new Object[] { "com.example.gamma", "Gamma", 103, 30720 });
		AppMemListActivity list = openList();
		openSideMenuItem(list, R.id.menu_sort);
		ShadowDialog.getLatestDialog().findViewById(R.id.sort_by_size).performClick();
		idle(100);
		// Sorting by size is ascending: 20, 30, 50 MB.
		assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), labels(list));
		openSideMenuItem(list, R.id.menu_sort);
		ShadowDialog.getLatestDialog().findViewById(R.id.sort_by_name).performClick();
		idle(100);
		assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), labels(list));

		openSideMenuItem(list, R.id.menu_share);
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		openSideMenuItem(list, R.id.menu_five_star);
		assertEquals(Uri.parse("market://details?id=com.valvorio.optimizer"), shadowOf(list).getNextStartedActivity().getData());
		openSideMenuItem(list, R.id.menu_feedback);
		Intent feedback = (Intent) shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", feedback.getType());
		openSideMenuItem(list, R.id.menu_about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
