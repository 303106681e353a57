package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valvorio.optimizer.animations.RippleBackground;
import com.valvorio.optimizer.boost.CleanJunkOverlayService;
import com.valvorio.optimizer.boost.OKBoostedActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The junk cleaner: AppCacheListActivity's scan of app caches, APK files and big files,
 * the choice in its four groups, the clean with CleanJunkOverlayService's count-down and the
 * result screen OKBoostedActivity (ops=4), on packages and files the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class JunkCleanerTest {

	private Application app;
	private File storage;
	private File dataDir;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		// Two levels above the app's external cache folder. install() puts each package's cache
		// file under this folder, and the tests check those folders by package name.
		dataDir = new File(app.getExternalCacheDir().getParentFile().getParentFile().getPath());
	}

	private void install(String packageName, String label, int versionCode, long cacheBytes, long externalCacheBytes) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.versionName = "v" + versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		PackageStats stats = new PackageStats(packageName);
		stats.cacheSize = cacheBytes;
		stats.externalCacheSize = externalCacheBytes;
		shadowOf(app.getPackageManager()).addPackage(info, stats);
		// The cache file on disk has the external cache size, so the clean has something to
		// delete. Beta's 51,200-byte file stays, because Beta is never listed.
		file(new File(dataDir, packageName + "/cache/c.bin"), externalCacheBytes);
	}

	/**
	 * The archive info registered for the file decides the APK row's status. The same version as
	 * installed shows "installed", a lower one "old version", and an unknown package "not
	 * installed". Only old versions start selected.
	 */
	private File apk(String name, String packageName, String label, int versionCode, long bytes) throws Exception {
		File apk = file(new File(storage, "Download/" + name), bytes);
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		info.versionName = "v" + versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), info);
		return apk;
	}

	/** A sparse file of the given length. */
	private static File file(File file, long bytes) throws Exception {
		// Folders such as Download and Movies may not exist yet under the test storage.
		file.getParentFile().mkdirs();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		out.setLength(bytes);
		out.close();
		return file;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper while the scan's threads and timer work in real time, until the list is shown. */
	private static void waitForList(AppCacheListActivity activity) throws InterruptedException {
		View button = activity.findViewById(R.id.clean_btn);
		// This waits at most 900 × 50 ms of real time (45 s) while the looper moves 100 ms per
		// turn. The scan threads run in real time, but the list is posted to the looper.
		for (int i = 0; i < 900 && button.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			idle(100);
		}
		assertEquals(View.VISIBLE, button.getVisibility());
		// Lets the list's remaining delayed work run after the button shows.
		idle(1500);
	}

	/** The rows of each group as the list binds them: name to the row view. */
	private static Map<String, View> rows(ExpandableListView list, int group) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		Map<String, View> rows = new LinkedHashMap<String, View>();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			// Binds a fresh row for each child, so the checkbox and text show the adapter's
			// current state and not a recycled view.
			View row = adapter.getChildView(group, i, false, null, list);
			rows.put(((TextView) row.findViewById(R.id.app_name)).getText().toString(), row);
		}
		return rows;
	}

	/**
	 * The last start of the given activity or service, past those of others (the main screen starts
	 * some); Activity.class stands for a screen outside the app (an intent without a component).
	 */
	private Intent started(Class<?> component) {
		Intent found = null;
		// Each next() call takes one start off the queue, so this drains every queued start of
		// that kind. A later call only sees starts made after this one.
		for (Intent intent = next(component); intent != null; intent = next(component)) {
			// An intent with no component opens a screen outside the app, so it is filed under
			// Activity's name.
			String name = intent.getComponent() == null ? Activity.class.getName() : intent.getComponent().getClassName();
			if (component.getName().equals(name)) {
				found = intent;
			}
		}
		assertNotNull(found);
		return found;
	}

	private Intent next(Class<?> component) {
		// Services and activities are queued apart, so the queue is chosen by the type asked for.
		return Service.class.isAssignableFrom(component) ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStartedActivity();
	}

	private static String memory(View row) {
		return ((TextView) row.findViewById(R.id.app_memory)).getText().toString();
	}

	private static boolean checked(View row) {
		return ((CheckBox) row.findViewById(R.id.checkfile)).isChecked();
	}

	private AppCacheListActivity scan(boolean fromMainScreen) throws Exception {
		Intent open = new Intent(app, AppCacheListActivity.class);
		if (fromMainScreen) {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Lets the main screen's startup work queue its own starts before the tap; started()
			// passes over those.
			idle(2000);
			main.findViewById(R.id.junk_files_element).performClick();
			open = started(AppCacheListActivity.class);
		}
		AppCacheListActivity activity = Robolectric.buildActivity(AppCacheListActivity.class, open).setup().get();
		// the search animation starts 2.5 s in, while the scan runs (which may end as soon, in real time)
		idle(2600);
		RippleBackground ripple = (RippleBackground) activity.findViewById(R.id.ripple);
		assertTrue(ripple.isAnimating());
		assertEquals(View.VISIBLE, ripple.getChildAt(0).getVisibility());
		// Robolectric has no GIF decoder (Movie.decodeStream gives null), so the still picture shows
		assertNotNull(activity.findViewById(R.id.gifImageView).getBackground());
		waitForList(activity);
		assertEquals(View.GONE, ripple.getVisibility());
		return activity;
	}

	private static String cleanText(AppCacheListActivity activity) {
		return ((Button) activity.findViewById(R.id.clean_btn)).getText().toString();
	}

	@Test
	public void scanChooseAndCleanFromTheMainScreen() throws Exception {
		install("com.example.alpha", "Alpha", 3, 300000, 2000000);
		// 51,200 bytes is 50 KB: not above the 50 KB a cache must pass to be listed
		install("com.example.beta", "Beta", 7, 20000, 51200);
		File same = apk("alpha-v3.apk", "com.example.alpha", "Alpha", 3, 100 * 1024);
		File old = apk("beta-v5.apk", "com.example.beta", "Beta", 5, 200 * 1024);
		File other = apk("gamma.apk", "com.example.gamma", "Gamma", 1, 300 * 1024);
		File big = file(new File(storage, "Movies/big.mp4"), 12L * 1024 * 1024);
		File small = file(new File(storage, "Movies/small.mp4"), 5L * 1024 * 1024);
		// With 10 here, the 12 MB file is listed as a big file and the 5 MB one is not.
		OptimizerUtils.putIntPreference(app, "files_larger_than", 10);

		AppCacheListActivity activity = scan(true);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.app_check_explist);
		assertEquals(4, list.getExpandableListAdapter().getGroupCount());
		assertEquals("[Alpha]", rows(list, 0).keySet().toString());
		Map<String, View> external = rows(list, 1);
		assertEquals("[Alpha]", external.keySet().toString());
		assertTrue(checked(external.get("Alpha")));
		Map<String, View> apks = rows(list, 2);
		assertEquals("200 KB | v5 | " + activity.getString(R.string.old_version), memory(apks.get("Beta")));
		assertTrue(checked(apks.get("Beta")));
		assertEquals("100 KB | v3 | " + activity.getString(R.string.installed), memory(apks.get("Alpha")));
		assertFalse(checked(apks.get("Alpha")));
		assertEquals("300 KB | v1 | " + activity.getString(R.string.not_installed), memory(apks.get("Gamma")));
		assertFalse(checked(apks.get("Gamma")));
		Map<String, View> bigFiles = rows(list, 3);
		assertEquals("[big.mp4]", bigFiles.keySet().toString());
		assertFalse(checked(bigFiles.get("big.mp4")));
		// external cache 1953 KB + old APK 200 KB + all internal caches 312 KB
		assertEquals(activity.getString(R.string.clean) + "   (2.41 MB)", cleanText(activity));

		bigFiles.get("big.mp4").findViewById(R.id.checkfile).performClick();
		// ... + the big file's 12288 KB
		assertEquals(activity.getString(R.string.clean) + "   (14.41 MB)", cleanText(activity));
		// Cleared before the clean so the assertion after it shows the clean sets it again.
		OptimizerSettings.cleanCache = false;
		activity.findViewById(R.id.clean_btn).performClick();
		Intent service = started(CleanJunkOverlayService.class);
		// Selected size in KB: 1953 external cache + 200 old APK + 312 internal caches + 12288 big
		// file = 14753.
		assertEquals(14753, OptimizeActivity.selectedSize);
		// Deleting the files runs off the main thread. This waits up to 100 × 50 ms of real time
		// for the old APK to go.
		for (int i = 0; i < 100 && old.exists(); i++) {
			Thread.sleep(50);
			idle(10);
		}
		// Robolectric's own view-animation runner casts an animated view's parent to View; the
		// overlay's root (whose parent is the window) is given a fade-out as it goes, which Android
		// never steps. Here Android's own View animation code takes it, as on a device.
		ServiceController<CleanJunkOverlayService> overlay;
		// Turned back off in finally, so later tests keep Robolectric's own view-animation runner.
		ShadowView.setUseRealViewAnimations(true);
		try {
			// 2000 ms plus 100 × 70 ms is 9000 ms. The 9500 ms idle leaves 500 ms for the overlay
			// to stop and the result screen to start.
			overlay = Robolectric.buildService(CleanJunkOverlayService.class, service).create();
			// 2 s, then 100 ticks of 70 ms (internal cache is part of the clean)
			idle(9500);
		} finally {
			ShadowView.setUseRealViewAnimations(false);
		}
		List<View> windows = windowViews(overlay.get());
		// The count-down's view is the last window the service added.
		View countDown = windows.get(windows.size() - 1);
		assertTrue(activity.isFinishing());
		Intent result = started(OKBoostedActivity.class);
		assertEquals(4, result.getIntExtra("ops", 0));
		OKBoostedActivity done = Robolectric.buildActivity(OKBoostedActivity.class, result).setup().get();
		// Time for the result screen's count-up to reach its figure: 14753 KB shows as "14 MB".
		idle(3300);
		assertEquals("14 MB", ((TextView) done.findViewById(R.id.textView41)).getText().toString());
		// the count-down has stopped itself; its window goes with it
		assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
		overlay.destroy();
		assertFalse(windowViews(overlay.get()).contains(countDown));
		assertTrue(OptimizerSettings.cleanCache);

		// Only the selected items are gone. Alpha's cache folder and the old APK are deleted. The
		// installed and not-installed APKs were left unselected and stay. Beta's cache and the
		// small file were never listed and stay too.
		assertFalse(new File(dataDir, "com.example.alpha").exists());
		assertTrue(new File(dataDir, "com.example.beta/cache/c.bin").exists());
		assertFalse(old.exists());
		assertTrue(same.exists());
		assertTrue(other.exists());
		assertFalse(big.exists());
		assertTrue(small.exists());
	}

	private static List<View> windowViews(Service service) {
		return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	@Config(shadows = RamBoosterTest.ShadowRefusingWindowManager.class)
	public void aCountDownTheDeviceRefusesToShowStopsItself() {
		// A static flag, reset in finally so later tests get a window manager that accepts
		// windows.
		RamBoosterTest.ShadowRefusingWindowManager.refuse = true;
		try {
			CleanJunkOverlayService overlay = Robolectric.buildService(CleanJunkOverlayService.class,
					new Intent(app, CleanJunkOverlayService.class)).create().get();
			assertTrue(shadowOf(overlay).isStoppedBySelf());
		} finally {
			RamBoosterTest.ShadowRefusingWindowManager.refuse = false;
		}
	}

	/** Taps a group's header checkbox as the user does. */
	private static void tapGroup(ExpandableListView list, int group) {
		list.getExpandableListAdapter().getGroupView(group, false, null, list).findViewById(R.id.checkfile).performClick();
	}

	/** Taps the named row of a group and returns the dialog it opens. */
	private static Dialog tapRow(ExpandableListView list, int group, String name) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Expanding gives the child row a place in the flat list, which performItemClick needs.
		list.expandGroup(group);
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			View row = adapter.getChildView(group, i, false, null, list);
			if (name.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
				// The child's packed position is turned into its flat list position, the index the
				// list's own click handling works with.
				list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, i)), i);
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError(name + " not in group " + group);
	}

	@Test
	public void groupTogglesSelectedTotalAndRowDialogs() throws Exception {
		install("com.example.alpha", "Alpha", 3, 300000, 2000000);
		install("com.example.beta", "Beta", 7, 0, 0);
		File old = apk("beta-v5.apk", "com.example.beta", "Beta", 5, 200 * 1024);
		File other = apk("gamma.apk", "com.example.gamma", "Gamma", 1, 300 * 1024);
		File big = file(new File(storage, "Movies/big.mp4"), 12L * 1024 * 1024);
		OptimizerUtils.putIntPreference(app, "files_larger_than", 10);
		AppCacheListActivity activity = scan(false);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.app_check_explist);
		String clean = activity.getString(R.string.clean) + "   (";
		// external cache 1953 KB + old APK 200 KB + internal cache 292 KB
		assertEquals(clean + "2.39 MB)", cleanText(activity));

		// big files start unselected: the first tap selects them all (+12288 KB)
		tapGroup(list, 3);
		assertEquals(clean + "14.39 MB)", cleanText(activity));
		assertTrue(checked(rows(list, 3).get("big.mp4")));
		tapGroup(list, 1);
		// Worked totals: 2445 KB is 2.39 MB. Adding 12288 KB gives 14733 KB, 14.39 MB. Removing
		// the external cache (1953 KB) leaves 12780 KB, 12.48 MB.
		assertEquals(clean + "12.48 MB)", cleanText(activity));
		assertFalse(checked(rows(list, 1).get("Alpha")));
		tapGroup(list, 0);
		// Removing the internal cache (292 KB) leaves 12488 KB, 12.2 MB. Clearing the old APK (200
		// KB) next leaves exactly 12288 KB, "12 MB".
		assertEquals(clean + "12.2 MB)", cleanText(activity));
		// some APKs selected: the tap clears them
		tapGroup(list, 2);
		assertEquals(clean + "12 MB)", cleanText(activity));
		tapGroup(list, 3);
		assertEquals(clean + "0 KB)", cleanText(activity));
		activity.findViewById(R.id.clean_btn).performClick();
		// With nothing selected, the clean only shows a toast and deletes nothing.
		assertEquals(activity.getString(R.string.please_select), ShadowToast.getTextOfLatestToast());
		assertTrue(old.exists() && big.exists());

		tapRow(list, 0, "Alpha").findViewById(R.id.textView1).performClick();
		Intent info = started(Activity.class);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
		assertEquals("package:com.example.alpha", info.getDataString());

		tapRow(list, 1, "Alpha").findViewById(R.id.button2).performClick();
		assertEquals(new File(dataDir, "com.example.alpha").getPath(), started(FolderFileList.class).getStringExtra("mPath"));
		tapRow(list, 1, "Alpha").findViewById(R.id.button1).performClick();
		idle(1000);
		assertFalse(new File(dataDir, "com.example.alpha").exists());
		// Deleting from the row's dialog also removes the row from its group.
		assertEquals(0, rows(list, 1).size());

		tapRow(list, 2, "Gamma").findViewById(R.id.button3).performClick();
		Intent install = started(Activity.class);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(other), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		tapRow(list, 2, "Gamma").findViewById(R.id.button1).performClick();
		assertEquals(other.getPath(), started(FolderFileList.class).getStringExtra("mPath"));
		tapRow(list, 2, "Gamma").findViewById(R.id.button2).performClick();
		idle(1000);
		assertFalse(other.exists());
		assertEquals("[Beta]", rows(list, 2).keySet().toString());
		// Deleting one APK leaves the other APK files in place.
		assertTrue(old.exists());

		tapRow(list, 3, "big.mp4").findViewById(R.id.button2).performClick();
		assertEquals(big.getPath(), started(FolderFileList.class).getStringExtra("mPath"));
		tapRow(list, 3, "big.mp4").findViewById(R.id.button1).performClick();
		idle(1000);
		assertFalse(big.exists());
		assertEquals(0, rows(list, 3).size());
	}
}
