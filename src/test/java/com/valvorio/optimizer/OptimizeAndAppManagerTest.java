package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.optimizer.boost.ForceStopOverlayService;
import com.valvorio.optimizer.boost.HibernateListActivity;
import com.valvorio.optimizer.boost.OKBoostedActivity;
import com.valvorio.optimizer.testing.ShadowProcessActivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * One-tap optimize (main screen's optimize button to the "junk cleaned" result), the app manager
 * (main screen's entry) and the hibernate list (started by its intent).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OptimizeAndAppManagerTest.ShadowFreeingActivityManager.class)
public class OptimizeAndAppManagerTest {

	/** The process shadow, where each process killed gives its 100 MB back to the device. */
	@Implements(ActivityManager.class)
	public static class ShadowFreeingActivityManager extends ShadowProcessActivityManager {
		/**
		 * Every kill adds 100 MB to available memory, which is what the optimize screen measures
		 * as freed.
		 */
		@Override
		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			super.killBackgroundProcesses(packageName);
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			getMemoryInfo(info);
			// 0x100000 is 1 MB, so this adds 100 MB.
			info.availMem += 100L * 0x100000L;
			setMemoryInfo(info);
		}
	}

	private Context context;
	private ActivityManager am;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 4096 MB total, 1024 MB available before any kill.
		info.totalMem = 4096L * 0x100000L;
		info.availMem = 1024L * 0x100000L;
		shadowOf(am).setMemoryInfo(info);
		// Mounted, so external cache directories exist and cache cleaning runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Static state lives across tests in the same JVM; each test starts from zero.
		OptimizeActivity.selectedSize = 0;
		ShadowProcessActivityManager.resetRecords();
		OptimizerSettings.skippedPackages.clear();
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A user app (or a system one, by flags), with its label and apk. */
	PackageInfo app(String packageName, String label, int flags, String apk) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		info.applicationInfo.sourceDir = apk;
		info.applicationInfo.publicSourceDir = apk;
		return info;
	}

	void install(PackageInfo info) {
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** The main screen, with its delayed start done; the activities it opened so far dropped. */
	MainActivity mainScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the main screen's delayed start.
		idle(1600);
		// Drains activities already started, so the next one read is what a tap opened.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		return main;
	}

	/** Taps the view and returns the activity it opened, built from that intent. */
	static <T extends Activity> T tapOpens(Activity from, View view, Class<T> screen) {
		assertTrue(view.performClick());
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The screen is built from the captured intent, with the extras the caller gave it.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void optimizeFromMainScreenFreesMemoryAndCacheAndShowsJunkCleaned() throws Exception {
		PackageInfo notes = app("com.example.notes", "Notes", ApplicationInfo.FLAG_INSTALLED, null);
		PackageStats stats = new PackageStats("com.example.notes");
		// 3 MB internal plus 1 MB external, 4 MB of cache in all.
		stats.cacheSize = 3 * 1024 * 1024;
		stats.externalCacheSize = 1024 * 1024;
		shadowOf(context.getPackageManager()).addPackage(notes, stats);
		install(app("com.example.keep", "Keep", 0, null));
		HashMap<String, String> exceptions = new HashMap<String, String>();
		exceptions.put("com.example.keep", "");
		// The saved exception list spares com.example.keep.
		OptimizerUtils.saveStringMap(exceptions, context, "exception_list");
		shadowOf(am).setProcesses(Arrays.asList(
				ShadowProcessActivityManager.process("com.example.notes", 101),
				ShadowProcessActivityManager.process("com.example.keep", 102),
				ShadowProcessActivityManager.process("com.valvorio.optimizer", 103),
				ShadowProcessActivityManager.process("system", 104)));
		// Two levels up from this app's external cache is the directory holding every app's data
		// directory.
		File appData = context.getExternalCacheDir().getParentFile().getParentFile();
		File junk = new File(appData, "com.example.notes/cache/thumbs/a.jpg");
		junk.getParentFile().mkdirs();
		new FileOutputStream(junk).close();
		File ownCache = new File(context.getExternalCacheDir(), "own.tmp");
		new FileOutputStream(ownCache).close();

		MainActivity main = mainScreen();
		View optimize = main.findViewById(R.id.optimize);
		// the button shows once the dashboard's count-up is done
		for (int i = 0; i < 200 && optimize.getVisibility() != View.VISIBLE; i++) {
			// The optimize button appears only when the dashboard's count-up ends; up to 200
			// ticks.
			Thread.sleep(20);
			idle(100);
		}
		assertEquals(View.VISIBLE, optimize.getVisibility());
		OptimizeActivity optimizing = tapOpens(main, optimize, OptimizeActivity.class);
		Intent result = null;
		for (int i = 0; i < 300 && result == null; i++) {
			Thread.sleep(20);
			idle(100);
			result = shadowOf(optimizing).getNextStartedActivity();
		}
		assertTrue(optimizing.isFinishing());
		assertEquals(OKBoostedActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(3, result.getIntExtra("ops", 0));

		// the running process not excepted is killed: 100 MB, and 4 MB of cache, freed
		assertEquals(Arrays.asList("com.example.notes"), ShadowProcessActivityManager.killedPackages);
		// Counted in KB: 100 MB from the killed process plus 4 MB of cache.
		assertEquals(100 * 1024 + 4 * 1024, OptimizeActivity.selectedSize);
		assertFalse(junk.exists());
		assertTrue(ownCache.exists());

		OKBoostedActivity done = Robolectric.buildActivity(OKBoostedActivity.class, result).setup().get();
		idle(3300);
		assertEquals(context.getString(R.string.clean_junk_files), text(done, R.id.titletext));
		// 104 MB is the 100 MB freed memory plus the 4 MB cache.
		assertEquals(OptimizerUtils.formatSize(104L * 1024 * 1024), text(done, R.id.textView41));
		assertEquals(context.getString(R.string.released), text(done, R.id.textView51));
		assertEquals(View.VISIBLE, done.findViewById(R.id.rlayout22).getVisibility());
		assertEquals(View.GONE, done.findViewById(R.id.rlayout4).getVisibility());
	}

	@Test
	public void optimizeSparesTheBuiltInExceptionsAndKillsAProcessByItsPackage() throws Exception {
		// Installed so the package it kills is a known app.
		install(app("com.example.notes", "Notes", 0, null));
		OptimizerSettings.skippedPackages.put("com.example.keep", "");
		// Both are processes named package:suffix; each is matched, excepted and killed by the
		// package part.
		shadowOf(am).setProcesses(Arrays.asList(
				ShadowProcessActivityManager.process("com.example.keep:remote", 101),
				ShadowProcessActivityManager.process("com.example.notes:sync", 102)));

		OptimizeActivity optimizing = Robolectric.buildActivity(OptimizeActivity.class).setup().get();
		for (int i = 0; i < 300 && !optimizing.isFinishing(); i++) {
			Thread.sleep(20);
			idle(100);
		}
		assertTrue(optimizing.isFinishing());
		assertEquals(Arrays.asList("com.example.notes"), ShadowProcessActivityManager.killedPackages);
		// Only the freed memory; no cache stats are set here.
		assertEquals(100 * 1024, OptimizeActivity.selectedSize);
	}

	@Test
	public void appManagerFromMainScreenListsTheInstalledUserApps() {
		install(app("com.example.notes", "Notes", 0, null));
		install(app("com.example.camera", "camera", 0, null));
		install(app("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM, null));

		MainActivity main = mainScreen();
		AppManagerListActivity manager = tapOpens(main, main.findViewById(R.id.app_manager_element),
				AppManagerListActivity.class);
		ListView list = (ListView) manager.findViewById(R.id.app_check_list);
		String own = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		// Sorted by label ignoring case, with this app itself and without the system app.
		assertEquals(Arrays.asList("camera", own, "Notes").toString(), items(list).toString());

		// the storage control's dialog: local storage shows its indicator and reloads the list
		assertEquals(View.INVISIBLE, manager.findViewById(R.id.googledrive_ind).getVisibility());
		// Installed after the list loaded, so it only shows once picking storage reloads the list.
		install(app("com.example.maps", "Maps", 0, null));
		manager.findViewById(R.id.storage_location_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textview1).performClick();
		assertEquals(View.VISIBLE, manager.findViewById(R.id.sdcard_ind).getVisibility());
		assertEquals(Arrays.asList("camera", "Maps", own, "Notes").toString(), items(list).toString());
		// Local storage is stored as 0.
		assertEquals(0, OptimizerUtils.getIntPreference(context, "storage_location", -1));

		// Google Drive, with an account saved: its indicator shows, then and on the next visit
		OptimizerUtils.putStringPreference(context, "google_drive_username", "user@example.com");
		// The account is saved first, so choosing the second option holds.
		manager.findViewById(R.id.storage_location_btn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textview2).performClick();
		assertEquals(View.INVISIBLE, manager.findViewById(R.id.sdcard_ind).getVisibility());
		assertEquals(View.VISIBLE, manager.findViewById(R.id.googledrive_ind).getVisibility());
		// A fresh screen reads the stored choice back.
		manager = tapOpens(main, main.findViewById(R.id.app_manager_element), AppManagerListActivity.class);
		assertEquals(View.INVISIBLE, manager.findViewById(R.id.sdcard_ind).getVisibility());
		assertEquals(View.VISIBLE, manager.findViewById(R.id.googledrive_ind).getVisibility());
	}

	static List<String> items(ListView list) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			result.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		return result;
	}

	/** The hibernate list, started by its intent, once it has loaded. */
	HibernateListActivity hibernateList() throws InterruptedException {
		HibernateListActivity hibernate = Robolectric.buildActivity(HibernateListActivity.class,
				new Intent(context, HibernateListActivity.class)).setup().get();
		String title = context.getString(R.string.hibernate);
		// Loaded once the title reads the hibernate text and the button shows; up to 200 ticks.
		for (int i = 0; i < 200 && !(title.equals(text(hibernate, R.id.titletext))
				&& hibernate.findViewById(R.id.button1).getVisibility() == View.VISIBLE); i++) {
			Thread.sleep(20);
			idle(10);
		}
		assertEquals(View.VISIBLE, hibernate.findViewById(R.id.button1).getVisibility());
		return hibernate;
	}

	/** An apk file of the given size (sparse, so nothing is written). */
	static File apk(long size) throws IOException {
		File apk = File.createTempFile("app", ".apk");
		apk.deleteOnExit();
		RandomAccessFile file = new RandomAccessFile(apk, "rw");
		// setLength makes a sparse file: the reported size without writing the bytes.
		file.setLength(size);
		file.close();
		return apk;
	}

	/** Each row of the list as "label: size | version", with its checkbox as [x] or [ ]. */
	static List<String> rows(ListView list) {
		List<String> result = new ArrayList<String>();
		View row = null;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The previous row is passed back in as the view to reuse, the way a ListView recycles
			// rows.
			row = list.getAdapter().getView(i, row, list);
			result.add((((CheckBox) row.findViewById(R.id.checkbox1)).isChecked() ? "[x] " : "[ ] ")
					+ ((TextView) row.findViewById(R.id.textview1)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.textview3)).getText());
		}
		return result;
	}

	/** Opens the side menu from the title bar's menu button and taps the item. */
	static void tapSideMenu(Activity activity, int item) {
		assertTrue(clickMenuButton(activity));
		assertTrue(activity.findViewById(item).performClick());
		// The menu closes after the tap, so the item is no longer found.
		assertNull(activity.findViewById(item));
	}

	static boolean clickMenuButton(Activity activity) {
		android.view.ViewGroup bar = (android.view.ViewGroup) activity.findViewById(R.id.maintitlebar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			View child = bar.getChildAt(i);
			// The menu button is found by its "Menu" text among the title bar's children.
			if (child instanceof TextView && "Menu".equals(((TextView) child).getText().toString())) {
				return child.performClick();
			}
		}
		return false;
	}

	@Test
	public void hibernateListStartedByItsIntentListsTheRunningUserApps() throws Exception {
		// 1572864 bytes is 1.5 MB, as the row shows.
		String apk = apk(1572864).getPath();
		install(app("com.example.notes", "Notes", 0, apk));
		install(app("com.example.idle", "Idle", ApplicationInfo.FLAG_STOPPED, apk));
		install(app("com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM, apk));
		install(app("com.whatsapp", "Chat", 0, apk));
		install(app("com.example.split", "Split", 0, apk + ".split"));

		ListView list = (ListView) hibernateList().findViewById(R.id.app_check_list);
		// Of the five only Notes is listed: the stopped app, the system app and the other two are
		// left out.
		assertEquals(Arrays.asList("[ ] Notes: 1.5 MB | 1.0"), rows(list));
	}

	@Test
	public void hibernateListSelectsRowsAndSelectsAllFromItsSideMenu() throws Exception {
		String apk = apk(1048576).getPath();
		install(app("com.example.notes", "Notes", 0, apk));
		install(app("com.example.maps", "Maps", 0, apk));
		HibernateListActivity hibernate = hibernateList();
		ListView list = (ListView) hibernate.findViewById(R.id.app_check_list);

		// nothing selected: the button applies nothing
		OptimizerSettings.reloadOnReturn = false;
		// reloadOnReturn is reset so the button leaves it false when it has nothing to apply.
		hibernate.findViewById(R.id.button1).performClick();
		assertFalse(OptimizerSettings.reloadOnReturn);

		// a row tap selects its app, a second tap unselects it
		View row = list.getAdapter().getView(1, null, list);
		// Row 1 is Maps; the same row is tapped twice to toggle.
		list.performItemClick(row, 1, 1);
		assertEquals(Arrays.asList("[ ] Notes: 1.0 MB | 1.0", "[x] Maps: 1.0 MB | 1.0"), rows(list));
		list.performItemClick(row, 1, 1);
		assertEquals(Arrays.asList("[ ] Notes: 1.0 MB | 1.0", "[ ] Maps: 1.0 MB | 1.0"), rows(list));

		// select all, then the menu offers deselect all, which empties the selection
		tapSideMenu(hibernate, R.id.exc_list);
		// The item the menu showed first selects every row.
		assertEquals(Arrays.asList("[x] Notes: 1.0 MB | 1.0", "[x] Maps: 1.0 MB | 1.0"), rows(list));
		clickMenuButton(hibernate);
		assertEquals(context.getString(R.string.deselect_all), text(hibernate, R.id.exc_list));
		assertTrue(hibernate.findViewById(R.id.exc_list).performClick());
		assertEquals(Arrays.asList("[ ] Notes: 1.0 MB | 1.0", "[ ] Maps: 1.0 MB | 1.0"), rows(list));
		clickMenuButton(hibernate);
		assertEquals(context.getString(R.string.select_all), text(hibernate, R.id.exc_list));
		// Everything selected again before applying.
		hibernate.findViewById(R.id.exc_list).performClick();

		// with a selection the button applies it
		hibernate.findViewById(R.id.button1).performClick();
		assertTrue(OptimizerSettings.reloadOnReturn);
	}

	@Test
	public void hibernateListSortsBySizeAndByNameFromItsSideMenu() throws Exception {
		// 64 apps whose sizes (1 to 4 MB) repeat, in an order where a comparator that never
		// calls two sizes equal makes the sort give up half done
		String sizes = "3431114231321433214321432144112333411431341444111322131434141222";
		File[] apks = {apk(1048576), apk(2097152), apk(3145728), apk(4194304)};
		// Each digit '1' to '4' picks the 1 to 4 MB apk.
		for (int i = 0; i < sizes.length(); i++) {
			// Labels count down, so name order is the reverse of install order.
			String label = String.format("App %02d", 63 - i);
			install(app("com.example.app" + i, label, 0, apks[sizes.charAt(i) - '1'].getPath()));
		}
		HibernateListActivity hibernate = hibernateList();
		ListView list = (ListView) hibernate.findViewById(R.id.app_check_list);
		assertEquals(64, list.getAdapter().getCount());

		tapSideMenu(hibernate, R.id.menu_sort);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sort_by_size).performClick());
		List<String> bySize = rows(list);
		for (int i = 1; i < bySize.size(); i++) {
			// The size text compares as a string, which holds with single-digit sizes of the same
			// unit.
			String before = bySize.get(i - 1).replaceAll(".*: ", "");
			String after = bySize.get(i).replaceAll(".*: ", "");
			assertTrue(bySize.toString(), before.compareTo(after) <= 0);
		}

		tapSideMenu(hibernate, R.id.menu_sort);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.sort_by_name).performClick());
		List<String> byName = rows(list);
		for (int i = 0; i < byName.size(); i++) {
			// By name the rows run App 00 to App 63, none checked.
			assertTrue(byName.get(i), byName.get(i).startsWith(String.format("[ ] App %02d: ", i)));
		}
	}

	@Test
	public void forceStopOverlayShowsEachAppThenStopsWhenDismissed() throws Exception {
		install(app("com.example.notes", "Notes", 0, null));
		install(app("com.example.maps", "Maps", 0, null));
		OptimizerUtils.saveStringList(new ArrayList<String>(Arrays.asList("com.example.notes", "com.example.maps")),
				context, "apps_to_fstop");
		// The marker that accessibility was asked for; dismissing the overlay must remove it.
		OptimizerUtils.saveStringList(new ArrayList<String>(Arrays.asList("1")), context, "asked_for_accessibility");
		ServiceController<ForceStopOverlayService> controller = Robolectric.buildService(ForceStopOverlayService.class).create();
		ForceStopOverlayService service = controller.get();
		ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		List<View> overlays = windows.getViews();
		// Creating the service adds exactly one overlay window.
		assertEquals(1, overlays.size());
		View overlay = overlays.get(0);

		// The broadcast moves the overlay to the first app of the saved list, as 1 of 2.
		context.sendBroadcast(new Intent("valvorio.FSOVERLAY"));
		idle(10);
		assertEquals("1/2", ((TextView) overlay.findViewById(R.id.textView1)).getText().toString());
		assertEquals("Notes", ((TextView) overlay.findViewById(R.id.textView2)).getText().toString());
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.ripple).getVisibility());

		assertTrue(overlay.findViewById(R.id.button2).performClick());
		assertEquals(context.getString(R.string.please_wait),
				((TextView) overlay.findViewById(R.id.textView2)).getText().toString());
		// The stop list is cleared at once on dismiss; the service itself stops after a delay.
		assertNull(OptimizerUtils.loadStringList(context, "apps_to_fstop"));
		assertFalse(shadowOf(service).isStoppedBySelf());
		idle(1000);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(View.GONE, overlay.getVisibility());
		assertNull(OptimizerUtils.loadStringList(context, "asked_for_accessibility"));
		controller.destroy();
		// Destroying the service removes its window.
		assertFalse(windows.getViews().contains(overlay));
	}

	@Test
	public void forceStopOverlayWithNothingToStopTellsTheHibernateListWhichStopsIt() throws Exception {
		HibernateListActivity hibernate = hibernateList();
		ForceStopOverlayService service = Robolectric.buildService(ForceStopOverlayService.class).create().get();
		// With no stop list saved the service stops itself on create.
		assertTrue(shadowOf(service).isStoppedBySelf());
		idle(10);
		// The hibernate list also stops the service when told.
		Intent stopped = shadowOf(hibernate).getNextStoppedService();
		assertEquals(ForceStopOverlayService.class.getName(), stopped.getComponent().getClassName());

		// back while the accessibility marker is there: wait, stop the overlay, drop the marker
		OptimizerUtils.saveStringList(new ArrayList<String>(Arrays.asList("1")), context, "asked_for_accessibility");
		hibernate.onBackPressed();
		assertEquals(context.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
		assertFalse(hibernate.isFinishing());
		// Back waits about 1.6 s before finishing.
		idle(1600);
		assertTrue(hibernate.isFinishing());
		assertNotNull(shadowOf(hibernate).getNextStoppedService());
		assertNull(OptimizerUtils.loadStringList(context, "asked_for_accessibility"));
	}

	@Test
	public void forceStopOverlayAfterCanceledAccessibilityKillsTheProcessesNotExcepted() throws Exception {
		install(app("com.example.notes", "Notes", 0, null));
		install(app("com.example.keep", "Keep", 0, null));
		HashMap<String, String> exceptions = new HashMap<String, String>();
		exceptions.put("com.example.keep", "");
		OptimizerUtils.saveStringMap(exceptions, context, "exception_list");
		shadowOf(am).setProcesses(Arrays.asList(
				ShadowProcessActivityManager.process("com.example.notes", 101),
				ShadowProcessActivityManager.process("com.example.keep", 102),
				ShadowProcessActivityManager.process("com.valvorio.optimizer", 103),
				ShadowProcessActivityManager.process("system", 104),
				ShadowProcessActivityManager.process("com.example.gone", 105)));
		OptimizerUtils.saveStringList(new ArrayList<String>(Arrays.asList("com.example.notes")), context, "apps_to_fstop");
		OptimizerUtils.saveStringList(new ArrayList<String>(Arrays.asList("1")), context,
				"asked_for_accessibility_canceled");
		// Reset so the loop below sees the background kill complete.
		OptimizerSettings.cleanMemory = false;

		Robolectric.buildService(ForceStopOverlayService.class).create();
		// The canceled marker is removed at create, before any kill.
		assertNull(OptimizerUtils.loadStringList(context, "asked_for_accessibility_canceled"));
		for (int i = 0; i < 200 && !OptimizerSettings.cleanMemory; i++) {
			Thread.sleep(20);
			idle(10);
		}
		assertTrue(OptimizerSettings.cleanMemory);
		List<String> killed = new ArrayList<String>(ShadowProcessActivityManager.killedPackages);
		Collections.sort(killed);
		// Excepted, own and "system" processes are spared; an uninstalled package is still killed.
		assertEquals(Arrays.asList("com.example.gone", "com.example.notes"), killed);
	}
}
