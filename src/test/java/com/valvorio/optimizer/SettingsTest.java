package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.time.Duration;

import com.valvorio.optimizer.stubs.PromoConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings page (MainActivity's third page), PrefsActivity and the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Each test gets a fresh folder, removed afterwards, so backup folders made by one test never
	 * reach the next.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Context context;
	private PromoConfigServer promoServer;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The app's startup promo fetches its config from the preference's address: a stand-in here.
		promoServer = new PromoConfigServer("false");
		// Started before any activity is built, because MainActivity fetches the promo config
		// during setup.
		promoServer.start();
		OptimizerUtils.putStringPreference(context, "promo_config_url", promoServer.url() + "/params2.txt");
		// Every test runs with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These are static fields and keep their values across tests in the same JVM; clearing
		// them stops a folder handed back or a Drive flag set in one test from steering the next.
		OptimizerSettings.connectDriveOnOpen = false;
		// The backup-folder test asserts this is null after a pick, so it must start null.
		OptimizerSettings.pickedFolder = null;
		// The opt-out flag lives on a shared singleton; the analytics assertions need it to start
		// false.
		GoogleAnalytics.getInstance(context).setAppOptOut(false);
	}

	@After
	public void tearDown() {
		// Stops the server so each test starts with a new one.
		promoServer.stop();
	}

	/**
	 * Moves the paused main looper's clock forward and runs every task due by then, including
	 * delayed posts.
	 */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Index 2 is the right-hand compound drawable. A row with no right drawable cannot be passed
	 * here; check it with assertNull instead.
	 */
	static int icon(TextView view) {
		return shadowOf(view.getCompoundDrawables()[2]).getCreatedFromResId();
	}

	/** Starts the app and taps the bottom bar's settings button; the page wires its rows when its layout is made. */
	static MainActivity openSettingsPage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets the startup posts run before the bottom bar is tapped.
		idle(2000);
		// The id is used as it is spelled in the layout.
		activity.findViewById(R.id.settings_btn_diabled).performClick();
		idle(1000);
		return activity;
	}

	/**
	 * PrefsActivity as the app opens it: the main screen's app-manager tile, the app manager's
	 * storage control, and the storage-location dialog's Google Drive row, with no account stored.
	 */
	static PrefsActivity openPrefsActivity() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(2000);
		// Drains the launches made during startup, so the next started activity read below is the
		// one the tapped row opened.
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		AppManagerListActivity manager = OptimizeAndAppManagerTest.tapOpens(main, main.findViewById(R.id.app_manager_element),
				AppManagerListActivity.class);
		manager.findViewById(R.id.storage_location_btn).performClick();
		// The storage-location dialog's Google Drive row.
		ShadowDialog.getLatestDialog().findViewById(R.id.textview2).performClick();
		Intent open = shadowOf(manager).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), open.getComponent().getClassName());
		// Built from the captured intent so PrefsActivity gets exactly the extras the app sent.
		return Robolectric.buildActivity(PrefsActivity.class, open).setup().get();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Taps a toggle row twice: each tap flips the stored value and redraws the icon to match. */
	private void assertToggles(TextView row, String key, boolean initial, int iconWhenTrue, int iconWhenFalse) {
		assertEquals(initial ? iconWhenTrue : iconWhenFalse, icon(row));
		row.performClick();
		// The default passed is the old value, so a click that stores nothing fails this assertion
		// instead of passing by default.
		assertEquals(!initial, OptimizerUtils.getBooleanPreference(context, key, initial));
		assertEquals(!initial ? iconWhenTrue : iconWhenFalse, icon(row));
		row.performClick();
		// Same reason: the default is the value the click should have replaced.
		assertEquals(initial, OptimizerUtils.getBooleanPreference(context, key, !initial));
		assertEquals(initial ? iconWhenTrue : iconWhenFalse, icon(row));
	}

	@Test
	public void settingsPageTogglesRedrawAndStoreTheirValues() {
		MainActivity activity = openSettingsPage();
		// Vibration starts off and uses checkbox icons, with checkbox_2 as the checked state; the
		// other rows use toggle icons and start on.
		assertToggles((TextView) activity.findViewById(R.id.textView_1), "enable_vibration", false, R.drawable.checkbox_2, R.drawable.checkbox_1);
		assertToggles((TextView) activity.findViewById(R.id.textView_4), "scan_big_files", true, R.drawable.toggle_btn_on, R.drawable.toggle_btn_off);
		assertToggles((TextView) activity.findViewById(R.id.textView_6), "analytics", true, R.drawable.toggle_btn_on, R.drawable.toggle_btn_off);

		// "Disable Ads": the row is on while the "ads" preference is off; turning it on asks for a restart.
		TextView ads = (TextView) activity.findViewById(R.id.textView_62);
		// Inverted row: the "ads" preference defaults to true, so the "Disable Ads" row starts
		// drawn off.
		assertEquals(R.drawable.toggle_btn_off, icon(ads));
		ads.performClick();
		assertFalse(OptimizerUtils.getBooleanPreference(context, "ads", true));
		assertEquals(R.drawable.toggle_btn_on, icon(ads));
		assertEquals("Ads are disabled. Restart the app.", text(ShadowDialog.getLatestDialog(), R.id.dMessage));

		// Opting out of analytics: the next start of the app opts the app out.
		activity.findViewById(R.id.textView_6).performClick();
		assertFalse(OptimizerUtils.getBooleanPreference(context, "analytics", true));
		// The click only stores the preference; the opt-out itself is applied on the next start.
		assertFalse(GoogleAnalytics.getInstance(context).getAppOptOut());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(GoogleAnalytics.getInstance(context).getAppOptOut());

		// The screen turned is made again: the new page's rows answer at once.
		ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
		idle(2000);
		turned.get().findViewById(R.id.settings_btn_diabled).performClick();
		// Recreated after the settings page was opened; the first click on the new page must
		// already store and redraw.
		turned.recreate();
		TextView vibration = (TextView) turned.get().findViewById(R.id.textView_1);
		vibration.performClick();
		assertTrue(OptimizerUtils.getBooleanPreference(context, "enable_vibration", false));
		assertEquals(R.drawable.checkbox_2, icon(vibration));
	}

	@Test
	public void bigFileThresholdDialogMarksTheStoredSizeAndStoresTheChoice() {
		MainActivity activity = openSettingsPage();
		TextView size = (TextView) activity.findViewById(R.id.textView_5);
		String label = context.getString(R.string.files_larger_than) + ": ";
		// With nothing stored the threshold shows 50 MB.
		assertEquals(label + "50 MB", size.getText().toString());

		size.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.radio_button_selected, icon((TextView) dialog.findViewById(R.id.textView4)));
		// Unselected rows carry no right drawable at all, so icon() would fail on them.
		assertNull(((TextView) dialog.findViewById(R.id.textView1)).getCompoundDrawables()[2]);
		dialog.findViewById(R.id.textView1).performClick();
		// Choosing a size closes the dialog.
		assertFalse(dialog.isShowing());
		assertEquals(10, OptimizerUtils.getIntPreference(context, "files_larger_than", 0));
		assertEquals(label + "10 MB", size.getText().toString());

		// Row and size arrays pair by index; textView1 (10 MB) is checked above.
		int[] rows = {R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5};
		int[] sizes = {20, 30, 50, 100};
		for (int i = 0; i < rows.length; i++) {
			size.performClick();
			ShadowDialog.getLatestDialog().findViewById(rows[i]).performClick();
			assertEquals(sizes[i], OptimizerUtils.getIntPreference(context, "files_larger_than", 0));
			assertEquals(label + sizes[i] + " MB", size.getText().toString());
		}
		// 100 is marked on its own row; a size the list lacks is marked on the 20 MB row.
		size.performClick();
		assertEquals(R.drawable.radio_button_selected, icon((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView5)));
		// 77 matches none of 10, 20, 30, 50 or 100.
		OptimizerUtils.putIntPreference(context, "files_larger_than", 77);
		size.performClick();
		assertEquals(R.drawable.radio_button_selected, icon((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView2)));
	}

	@Test
	public void backupFolderTypedOrPickedInTheFolderBrowserIsStored() throws Exception {
		MainActivity activity = openSettingsPage();
		TextView backup = (TextView) activity.findViewById(R.id.textView_11);
		String defaultPath = OptimizerUtils.getAppDataFolder(activity);
		assertTrue(defaultPath.endsWith("/AndroidOptimizer"));
		assertTrue(backup.getText().toString().contains(defaultPath));

		// Typed: a folder that does not exist yet is made and stored.
		String typed = temp.getRoot() + "/typed/Backups";
		backup.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText path = (EditText) dialog.findViewById(R.id.editText1);
		assertEquals(defaultPath, path.getText().toString());
		path.setText(typed);
		dialog.findViewById(R.id.button1).performClick();
		assertEquals(typed, OptimizerUtils.getStringPreference(context, "backup_path", null));
		assertTrue(backup.getText().toString().contains(typed));
		assertTrue(new File(typed).isDirectory());
		// Saving must leave no tmpFile in the stored folder.
		assertFalse(new File(typed, "tmpFile").exists());

		// Picked: Browse opens the folder browser in pick mode at the typed path (request 50).
		File picked = temp.newFolder("picked");
		new File(picked, "inner").mkdir();
		backup.performClick();
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(picked.getPath());
		dialog.findViewById(R.id.button2).performClick();
		assertFalse(dialog.isShowing());
		ShadowActivity.IntentForResult browse = shadowOf(activity).getNextStartedActivityForResult();
		// Request codes from a support-library fragment carry the fragment's index above the low
		// 16 bits, so only the low 16 are compared with 50.
		assertEquals(50, browse.requestCode & 0xffff);
		assertEquals(FolderFileList.class.getName(), browse.intent.getComponent().getClassName());
		assertEquals(picked.getPath(), browse.intent.getStringExtra("mPath"));
		assertTrue(browse.intent.getBooleanExtra("pickFolder", false));

		FolderFileList browser = Robolectric.buildActivity(FolderFileList.class, browse.intent).setup().get();
		// The browser loads its list off the main thread; this polls up to 100 rounds, about 2 s
		// of real time, until button1 is visible.
		for (int i = 0; i < 100 && browser.findViewById(R.id.button1).getVisibility() != android.view.View.VISIBLE; i++) {
			Thread.sleep(20);
			idle(100);
		}
		browser.findViewById(R.id.button1).performClick();
		assertTrue(browser.isFinishing());
		// The result arrives as cancelled, yet the dialog reopens: the picked folder is handed
		// back through OptimizerSettings.pickedFolder, not the result intent.
		shadowOf(activity).receiveResult(browse.intent, Activity.RESULT_CANCELED, null);

		// The dialog reopens with the picked folder, and the hand-back is cleared.
		assertNull(OptimizerSettings.pickedFolder);
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(picked.getPath(), ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
		dialog.findViewById(R.id.button1).performClick();
		assertEquals(picked.getPath(), OptimizerUtils.getStringPreference(context, "backup_path", null));

		// Cancelling the browser hands nothing back: no dialog reopens.
		backup.performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.button2).performClick();
		browse = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(browse.intent, Activity.RESULT_CANCELED, null);
		// No new dialog was made.
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anUnwritableFolderAsksForStorageAccessAndTheGrantReachesTheSettingsPage() throws Exception {
		MainActivity activity = openSettingsPage();
		TextView backup = (TextView) activity.findViewById(R.id.textView_11);
		// A folder below a plain file can't be made, so the path needs a storage-access grant.
		File file = temp.newFile("plain");
		// A path under a regular file cannot be created as a folder.
		String blocked = file.getPath() + "/Backups";
		backup.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(blocked);
		dialog.findViewById(R.id.button1).performClick();
		// Nothing is stored until access is granted.
		assertNull(OptimizerUtils.getStringPreference(context, "backup_path", null));

		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.lollipop_info), text(ask, R.id.dMessage));
		ask.findViewById(R.id.button1).performClick();
		ShadowActivity.IntentForResult grant = shadowOf(activity).getNextStartedActivityForResult();
		// Compared unmasked, unlike the browser's request code.
		assertEquals(42, grant.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, grant.intent.getAction());

		// %3A is an encoded ':', so the tree's document id is primary:Backups.
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups");
		shadowOf(activity).receiveResult(grant.intent, Activity.RESULT_OK, new Intent().setData(tree));

		// The returned tree is kept as a persisted permission, exactly once.
		assertEquals(1, context.getContentResolver().getPersistedUriPermissions().size());
		assertEquals(tree, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		// The write-permission info names the granted folder; under it, the folder dialog is back with the waiting path.
		Dialog info = ShadowDialog.getLatestDialog();
		// The message ends with the granted folder, /Backups, and a newline.
		assertTrue(text(info, R.id.dMessage), text(info, R.id.dMessage).endsWith("/Backups\n"));
		info.findViewById(R.id.button1).performClick();
		// The info dialog is the latest shown; the reopened folder dialog is the one shown just
		// before it.
		Dialog reopened = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		assertTrue(reopened.isShowing());
		assertEquals(blocked, ((EditText) reopened.findViewById(R.id.editText1)).getText().toString());
	}

	@Test
	public void settingsPageRowsOpenAboutDisclaimerShareAndPrivacyPolicy() {
		MainActivity activity = openSettingsPage();
		activity.findViewById(R.id.textView_7).performClick();
		assertEquals(context.getString(R.string.aboutmessage), text(ShadowDialog.getLatestDialog(), R.id.dMessage));
		activity.findViewById(R.id.textView_61).performClick();
		assertEquals(context.getString(R.string.disclaimermessage), text(ShadowDialog.getLatestDialog(), R.id.dMessage));

		// Clears earlier launches so the share chooser is the next started activity.
		shadowOf(activity).clearNextStartedActivities();
		activity.findViewById(R.id.textView_610).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.valvorio.optimizer", send.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.textView_63).performClick();
		Intent policy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, policy.getAction());
		assertEquals("http://vendor.example/policy/privacy-policy-v5_2.html", policy.getDataString());
	}

	@Test
	public void prefsActivityAboutLongPressOpensTheAdsUnlockDialog() {
		// PrefsActivity is reached the way the app opens it, with the intent it builds.
		PrefsActivity prefs = openPrefsActivity();
		TextView about = (TextView) prefs.findViewById(R.id.textView_7);

		// A wrong code changes nothing.
		about.performLongClick();
		Dialog unlock = ShadowDialog.getLatestDialog();
		((EditText) unlock.findViewById(R.id.editText1)).setText("letmein");
		unlock.findViewById(R.id.button1).performClick();
		assertFalse(unlock.isShowing());
		// A wrong code closes the dialog and leaves "ads" at its default true.
		assertTrue(OptimizerUtils.getBooleanPreference(context, "ads", true));
		assertEquals(R.drawable.toggle_btn_off, icon((TextView) prefs.findViewById(R.id.textView_62)));

		about.performLongClick();
		unlock = ShadowDialog.getLatestDialog();
		((EditText) unlock.findViewById(R.id.editText1)).setText("unlockcode");
		unlock.findViewById(R.id.button1).performClick();
		assertFalse(OptimizerUtils.getBooleanPreference(context, "ads", true));
		// This wording differs from the settings page's ads message.
		assertEquals("Ads are disabled. Please restart your app.", text(ShadowDialog.getLatestDialog(), R.id.dMessage));

		// The rows bound from the layout: about, disclaimer, notification settings.
		about.performClick();
		assertEquals(context.getString(R.string.aboutmessage), text(ShadowDialog.getLatestDialog(), R.id.dMessage));
		prefs.findViewById(R.id.textView_61).performClick();
		assertEquals(context.getString(R.string.disclaimermessage), text(ShadowDialog.getLatestDialog(), R.id.dMessage));
		shadowOf(prefs).clearNextStartedActivities();
		prefs.findViewById(R.id.textView_55).performClick();
		assertEquals(NotificationPrefsActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationSettingsFromTheSettingsPageStoreTheReminderChoices() {
		MainActivity activity = openSettingsPage();
		activity.findViewById(R.id.textView_55).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(NotificationPrefsActivity.class.getName(), open.getComponent().getClassName());
		NotificationPrefsActivity prefs = Robolectric.buildActivity(NotificationPrefsActivity.class, open).setup().get();

		// All three reminders start on.
		assertToggles((TextView) prefs.findViewById(R.id.textView_1), "junk_file_reminder", true, R.drawable.toggle_btn_on, R.drawable.toggle_btn_off);
		assertToggles((TextView) prefs.findViewById(R.id.textView_111), "high_ram_usage_reminder", true, R.drawable.toggle_btn_on, R.drawable.toggle_btn_off);
		assertToggles((TextView) prefs.findViewById(R.id.textView_2), "cpu_temp_reminder", true, R.drawable.toggle_btn_on, R.drawable.toggle_btn_off);

		TextView size = (TextView) prefs.findViewById(R.id.textView_11);
		// The junk-file reminder size starts at 100 MB.
		assertTrue(size.getText().toString(), size.getText().toString().contains(": 100 MB"));
		int[] rows = {R.id.textView2, R.id.textView3, R.id.textView1};
		// Ends on 100 so the loop leaves the starting size stored.
		int[] sizes = {300, 500, 100};
		for (int i = 0; i < rows.length; i++) {
			size.performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			dialog.findViewById(rows[i]).performClick();
			assertFalse(dialog.isShowing());
			assertEquals(sizes[i], OptimizerUtils.getIntPreference(context, "junk_file_reminder_size", 0));
			assertTrue(size.getText().toString().contains(": " + sizes[i] + " MB"));
		}
		// 500 is marked on textView3, the row that stored it.
		OptimizerUtils.putIntPreference(context, "junk_file_reminder_size", 500);
		size.performClick();
		assertEquals(R.drawable.radio_button_selected, icon((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView3)));
	}
}
