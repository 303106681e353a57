package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.optimizer.testing.ShadowProcessActivityManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The game booster, from the tools page through Add/Remove to a boost that launches the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessActivityManager.class)
public class GameBoosterTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// These settings are static and outlive a test, so each one is reset before every test.
		OptimizerSettings.reloadOnReturn = false;
		OptimizerSettings.cleanMemory = false;
		OptimizerSettings.skippedPackages.clear();
		ShadowProcessActivityManager.resetRecords();
	}

	/** Idles the main looper while the screen's background tasks run, until the condition holds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// This waits at most 1000 rounds of 20 ms sleep plus 100 ms idle. The assertion fails if
		// the condition never holds.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.call());
	}

	/** Opens MainActivity, waits for the tools page's listeners and taps the entry. */
	static Intent tapToolEntry(int entryId) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Two idle seconds let the tools page set its listeners. The loop below drains activities
		// started during startup, so the returned intent is the one the tap started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		main.findViewById(entryId).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	/** Installs a user app; a launchable one gets a MAIN/LAUNCHER activity. */
	private void install(String pkg, boolean launchable, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		// The version depends on the name's length. "com.example.alpha" has 17 characters, giving
		// "1.0.17".
		info.versionName = "1.0." + pkg.length();
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		// The label is "Label " plus the last name segment, for example "Label game".
		info.applicationInfo.nonLocalizedLabel = "Label " + pkg.substring(pkg.lastIndexOf('.') + 1);
		shadowOf(context.getPackageManager()).installPackage(info);
		if (launchable) {
			ResolveInfo resolve = new ResolveInfo();
			resolve.activityInfo = new ActivityInfo();
			resolve.activityInfo.packageName = pkg;
			resolve.activityInfo.name = pkg + ".Main";
			resolve.activityInfo.applicationInfo = info.applicationInfo;
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
			// The launcher entry is registered both for the general launcher query and for the
			// same query limited to the package.
			shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(launcher).setPackage(pkg), resolve);
		}
	}

	private void runProcesses(String... names) {
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			// Process ids count up from 4100 in the order given.
			list.add(ShadowProcessActivityManager.process(names[i], 4100 + i));
		}
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
	}

	private static View tile(GridView grid, int position) {
		// The grid creates tile views only after measure and layout. getChildAt works only for
		// positions that fit on the 480x800 area.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		return grid.getChildAt(position);
	}

	private static String tileTitle(GridView grid, int position) {
		return ((TextView) tile(grid, position).findViewById(R.id.textView1)).getText().toString();
	}

	private static void tapTile(GridView grid, int position) {
		grid.performItemClick(tile(grid, position), position, position);
	}

	@Test
	public void gridAddRemoveAndBoostLaunchTheChosenGame() throws Exception {
		install("com.example.game", true, 0);
		install("com.example.chess", true, 0);
		// "settings" is a system app and "music" has no launcher entry, so neither may appear in
		// the picker.
		install("com.example.settings", true, ApplicationInfo.FLAG_SYSTEM);
		install("com.example.music", false, 0);
		runProcesses("com.example.music", "com.example.game", "com.valvorio.optimizer");

		Intent intent = tapToolEntry(R.id.tools_textView_5);
		assertEquals(AppGameBoostActivity.class.getName(), intent.getComponent().getClassName());
		final ActivityController<AppGameBoostActivity> boost = Robolectric.buildActivity(AppGameBoostActivity.class, intent).setup();
		final GridView grid = (GridView) boost.get().findViewById(R.id.game_boost);
		waitUntil(() -> grid.getAdapter() != null && grid.getVisibility() == View.VISIBLE);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Add/Remove", tileTitle(grid, 0));

		// The Add/Remove tile opens the picker with the launchable user apps.
		tapTile(grid, 0);
		Intent pick = shadowOf(boost.get()).getNextStartedActivity();
		assertEquals(AppAddBoostListActivity.class.getName(), pick.getComponent().getClassName());
		// The grid is paused and stopped, so restart() later brings it back the way returning from
		// the picker does.
		boost.pause().stop();
		// The activity is only created here, so the watcher is attached before start() and
		// resume() run the load and it records every progress title.
		final ActivityController<AppAddBoostListActivity> add = Robolectric.buildActivity(AppAddBoostListActivity.class, pick).create();
		final TextView title = (TextView) add.get().findViewById(R.id.titletext);
		final List<String> titles = new ArrayList<>();
		title.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}
			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}
			public void afterTextChanged(Editable s) {
				titles.add(s.toString());
			}
		});
		add.start().resume();
		waitUntil(() -> "Game Booster".equals(title.getText().toString()));
		// the second user app of five launcher entries (the app's own two, MainActivity and 1-Tap Boost, included)
		assertTrue(titles.toString(), titles.contains("Loading  20 %"));
		ListView list = (ListView) add.get().findViewById(R.id.app_check_list);
		List<View> rows = PrivacyCleanerTest.laidOut(list);
		assertEquals(2, rows.size());
		// The order of the two rows is not fixed, so the game's row is found by its label.
		int gameRow = "Label game".equals(PrivacyCleanerTest.text(rows.get(0), R.id.app_name)) ? 0 : 1;
		View row = rows.get(gameRow);
		list.performItemClick(row, gameRow, gameRow);
		assertTrue(((CheckBox) row.findViewById(R.id.checkfile)).isChecked());
		add.get().onBackPressed();
		assertTrue(add.get().isFinishing());
		// Going back saves the ticked packages under "boosted_apps".
		assertEquals(Arrays.asList("com.example.game"), OptimizerUtils.loadStringList(context, "boosted_apps"));

		// Back on the grid: it reloads with the chosen game before the Add/Remove tile.
		boost.restart().resume();
		waitUntil(() -> grid.getAdapter().getCount() == 2 && grid.getVisibility() == View.VISIBLE);
		assertEquals("Label game", tileTitle(grid, 0));
		assertEquals("Add/Remove", tileTitle(grid, 1));

		// Tapping the game shows the overlay, kills the others and launches the game.
		final ViewGroup area = (ViewGroup) boost.get().findViewById(R.id.app_list);
		final int before = area.getChildCount();
		tapTile(grid, 0);
		// The boost adds one overlay view to the area and removes it once the game is launched.
		assertEquals(before + 1, area.getChildCount());
		waitUntil(() -> area.getChildCount() == before);
		Intent launched = shadowOf(boost.get()).getNextStartedActivity();
		assertEquals("com.example.game", launched.getComponent().getPackageName());
		assertTrue(OptimizerSettings.cleanMemory);
		assertTrue(ShadowProcessActivityManager.killedPackages.contains("com.example.music"));
		// The app's own process is never killed.
		assertFalse(ShadowProcessActivityManager.killedPackages.contains("com.valvorio.optimizer"));
	}

	/** Opens the grid on the saved games, taps the first and waits for the launch. */
	private Intent boostFirstGame() throws Exception {
		// The kill record is cleared so each boost's kills are checked alone.
		ShadowProcessActivityManager.killedPackages.clear();
		final AppGameBoostActivity activity = Robolectric.buildActivity(AppGameBoostActivity.class).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.game_boost);
		waitUntil(() -> grid.getAdapter() != null && grid.getVisibility() == View.VISIBLE);
		tapTile(grid, 0);
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void boostKillsOthersButKeepsExceptionsOwnProcessesAndSystem() throws Exception {
		install("com.example.game", true, 0);
		install("com.example.music", false, 0);
		install("com.example.keep", false, 0);
		OptimizerUtils.saveStringList(new ArrayList<>(Arrays.asList("com.example.game")), context, "boosted_apps");
		// This mixes a protected package, the app's own process names (one with a ":widget"
		// suffix), "system", and a name that is no installed package.
		runProcesses("com.example.music", "com.example.keep", "com.valvorio.optimizer:widget", "system",
				"com.example.daemon", "com.valvorio.optimizer");
		HashMap<String, String> exceptions = new HashMap<>();
		exceptions.put("com.example.keep", "skip");
		OptimizerUtils.saveStringMap(exceptions, context, "exception_list");

		// The saved exception list protects its packages; a name that is no installed package
		// is killed, unless it is "system".
		assertEquals("com.example.game", boostFirstGame().getComponent().getPackageName());
		assertEquals(new HashSet<>(Arrays.asList("com.example.music", "com.example.daemon")),
				new HashSet<>(ShadowProcessActivityManager.killedPackages));
		assertTrue(OptimizerSettings.cleanMemory);

		// With no saved exception list, the built-in skipped packages protect theirs.
		assertTrue(new File(context.getDir("store", Context.MODE_PRIVATE), "exception_list").delete());
		// With no saved list, "music" is now the protected one and "keep" is killed.
		OptimizerSettings.skippedPackages.put("com.example.music", "skip");
		boostFirstGame();
		assertEquals(new HashSet<>(Arrays.asList("com.example.keep", "com.example.daemon")),
				new HashSet<>(ShadowProcessActivityManager.killedPackages));
	}

	@Test
	public void pickerListsUserAppsTickedFromTheSavedListAndSavesChanges() throws Exception {
		install("com.example.zeta", true, 0);
		install("com.example.alpha", true, 0);
		// An updated system app is left out of the picker, as is "plain", which has no launcher
		// entry. This leaves two rows.
		install("com.example.updated", true, ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		install("com.example.plain", false, 0);
		OptimizerUtils.saveStringList(new ArrayList<>(Arrays.asList("com.example.zeta")), context, "boosted_apps");

		AppAddBoostListActivity activity = Robolectric.buildActivity(AppAddBoostListActivity.class).setup().get();
		final TextView title = (TextView) activity.findViewById(R.id.titletext);
		waitUntil(() -> "Game Booster".equals(title.getText().toString()));
		ListView list = (ListView) activity.findViewById(R.id.app_check_list);
		// Sorting by name puts "alpha" before "zeta".
		activity.OnClickSort(null);
		List<View> rows = PrivacyCleanerTest.laidOut(list);
		assertEquals(2, rows.size());
		assertEquals("Label alpha", PrivacyCleanerTest.text(rows.get(0), R.id.app_name));
		assertEquals("Label zeta", PrivacyCleanerTest.text(rows.get(1), R.id.app_name));
		assertEquals("1.0.17", PrivacyCleanerTest.text(rows.get(0), R.id.textView2));
		CheckBox alpha = (CheckBox) rows.get(0).findViewById(R.id.checkfile);
		CheckBox zeta = (CheckBox) rows.get(1).findViewById(R.id.checkfile);
		assertFalse(alpha.isChecked());
		assertTrue(zeta.isChecked());

		// Unticking zeta and ticking alpha changes the selection, which sets reloadOnReturn so the
		// grid reloads.
		zeta.performClick();
		alpha.performClick();
		assertTrue(OptimizerSettings.reloadOnReturn);
		activity.goBack(null);
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("com.example.alpha"), OptimizerUtils.loadStringList(context, "boosted_apps"));
	}
}
