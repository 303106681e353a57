package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valvorio.optimizer.SettingsTest.idle;
import static com.valvorio.optimizer.SettingsTest.openSettingsPage;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.valvorio.optimizer.stubs.DriveServer;
import com.valvorio.optimizer.stubs.PromoConfigServer;
import com.valvorio.optimizer.stubs.StubServer;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Connecting and disconnecting a Google Drive account from the settings page and PrefsActivity. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {

	private static final String NAME = "user@example.com";
	/** The token type GoogleAccountCredential asks the AccountManager for (its OAuth2 scope). */
	private static final String SCOPE = "oauth2: https://www.googleapis.com/auth/drive";

	private DriveServer server;
	private PromoConfigServer promoServer;
	private Context context;
	private Account account;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Static flags survive between tests, so both start cleared.
		OptimizerSettings.finishOnDriveConnect = false;
		OptimizerSettings.connectDriveOnOpen = false;
		// The app's startup promo fetches its config from the preference's address: a stand-in here.
		promoServer = new PromoConfigServer("false");
		promoServer.start();
		OptimizerUtils.putStringPreference(context, "promo_config_url", promoServer.url() + "/params2.txt");
		server = new DriveServer();
		server.start();
		// Drive API and revoke requests go to the local server started above.
		OptimizerUtils.putStringPreference(context, "drive_root_url", server.rootUrl());
		OptimizerUtils.putStringPreference(context, "drive_revoke_url", server.revokeUrl());
		account = new Account(NAME, "com.google");
		// The chooser result later names this account, so the AccountManager must already hold it.
		shadowOf(AccountManager.get(context)).addAccount(account);
	}

	@After
	public void tearDown() {
		server.stop();
		promoServer.stop();
	}

	/** More root folders than one files.list page holds (100), plus entries the query must leave out. */
	private void addRootFolders(int count) {
		// With 150 folders, the root is listed in two pages, 100 and 50. The trashed folder, the
		// plain file and the subfolder of "f1" match none of the query's three conditions.
		for (int i = 0; i < count; i++) server.addFolder("root", "f" + i, "Folder " + i);
		server.addFile("root", "t1", "Trashed", DriveServer.FOLDER, true);
		server.addFile("root", "d1", "notes.txt", "text/plain", false);
		server.addFolder("f1", "s1", "Sub");
	}

	/** Lets the Drive task's thread run and its result reach the main thread, until the text shows, with a bound. */
	static void waitForText(TextView view, String part) throws InterruptedException {
		// This waits at most 250 rounds of 20 ms sleep plus 100 ms idle.
		for (int i = 0; i < 250 && !view.getText().toString().contains(part); i++) {
			Thread.sleep(20);
			idle(100);
		}
		assertTrue(view.getText().toString(), view.getText().toString().contains(part));
	}

	static int icon(TextView view) {
		// Index 2 is the right-hand drawable (left, top, right, bottom). It shows the connected or
		// unconnected checkbox.
		return shadowOf(view.getCompoundDrawables()[2]).getCreatedFromResId();
	}

	/** The activity the screen started for a result, checking its request code (a fragment's carries its index above bit 16). */
	static ShadowActivity.IntentForResult startedFor(Activity activity, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(started);
		// Only the low 16 bits hold the request code. For example, 0x10002 & 0xffff is 2.
		assertEquals(requestCode, started.requestCode & 0xffff);
		return started;
	}

	static Intent chosen(String name) {
		return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
	}

	private void assertBothPagesListed() {
		List<StubServer.Request> lists = server.requests("/drive/v2/files");
		assertEquals(lists.toString(), 2, lists.size());
		assertEquals("'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false",
				lists.get(0).fields.get("q"));
		assertNull(lists.get(0).fields.get("pageToken"));
		// The second request repeats the query with the page token "100" and asks for the rest
		// after the first page.
		assertEquals("100", lists.get(1).fields.get("pageToken"));
		assertEquals(lists.get(0).fields.get("q"), lists.get(1).fields.get("q"));
	}

	@Test
	public void connectFromSettingsPageChecksEveryPageAndStoresTheAccount() throws Exception {
		// The server accepts only tokens it was told to accept. This one is returned for the Drive
		// scope.
		AccountManager.get(context).setAuthToken(account, SCOPE, "tok-1");
		server.acceptToken("tok-1");
		addRootFolders(150);
		MainActivity activity = openSettingsPage();
		TextView drive = (TextView) activity.findViewById(R.id.textView_111);
		assertTrue(drive.getText().toString().contains(context.getString(R.string.not_connected)));

		drive.performClick();
		// Request code 2 is the account chooser. The consent screen below uses 1.
		ShadowActivity.IntentForResult chooser = startedFor(activity, 2);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, chosen(NAME));
		waitForText(drive, context.getString(R.string.connected_as) + ": " + NAME);

		assertEquals(NAME, OptimizerUtils.getStringPreference(context, "google_drive_username", null));
		assertEquals(R.drawable.checkbox_2, icon(drive));
		assertEquals("Bearer tok-1", server.requests("/drive/v2/files").get(0).headers.getFirst("Authorization"));
		assertBothPagesListed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void disconnectFromSettingsPageRevokesTheTokenAndClearsTheAccount() throws Exception {
		AccountManager.get(context).setAuthToken(account, SCOPE, "tok-2");
		server.acceptToken("tok-2");
		OptimizerUtils.putStringPreference(context, "google_drive_username", NAME);
		MainActivity activity = openSettingsPage();
		TextView drive = (TextView) activity.findViewById(R.id.textView_111);
		assertTrue(drive.getText().toString().contains(NAME));

		drive.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(context.getString(R.string.disconnect_msg), ((TextView) dialog.findViewById(R.id.dMessage)).getText().toString());
		dialog.findViewById(R.id.button1).performClick();
		waitForText(drive, context.getString(R.string.not_connected));

		assertEquals("tok-2", server.requests("/o/oauth2/revoke").get(0).fields.get("token"));
		assertFalse(server.isTokenAccepted("tok-2"));
		assertNull(OptimizerUtils.getStringPreference(context, "google_drive_username", null));
		assertEquals(R.drawable.checkbox_1, icon(drive));
		assertEquals(context.getString(R.string.completed_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void consentNeededOpensTheConsentScreenWhoseOkStoresTheAccount() throws Exception {
		// The account has no token yet: its authenticator answers with the consent screen.
		shadowOf(AccountManager.get(context)).addAuthenticator("com.google");
		MainActivity activity = openSettingsPage();
		TextView drive = (TextView) activity.findViewById(R.id.textView_111);
		drive.performClick();
		shadowOf(activity).receiveResult(startedFor(activity, 2).intent, Activity.RESULT_OK, chosen(NAME));

		ShadowActivity.IntentForResult consent = null;
		// peek leaves the started consent activity in place, so startedFor can still take it.
		for (int i = 0; i < 250 && consent == null; i++) {
			Thread.sleep(20);
			idle(100);
			consent = shadowOf(activity).peekNextStartedActivityForResult();
		}
		consent = startedFor(activity, 1);
		// Nothing is stored until the consent screen returns OK.
		assertNull(OptimizerUtils.getStringPreference(context, "google_drive_username", null));
		shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

		assertEquals(NAME, OptimizerUtils.getStringPreference(context, "google_drive_username", null));
		assertTrue(drive.getText().toString().contains(context.getString(R.string.connected_as) + ": " + NAME));
		assertEquals(R.drawable.checkbox_2, icon(drive));
	}

	@Test
	public void aRejectedAccountShowsFailedAndNotConnected() throws Exception {
		// The server was never told to accept this token, so the listing request is made but
		// rejected.
		AccountManager.get(context).setAuthToken(account, SCOPE, "tok-unknown");
		addRootFolders(1);
		MainActivity activity = openSettingsPage();
		TextView drive = (TextView) activity.findViewById(R.id.textView_111);
		drive.performClick();
		shadowOf(activity).receiveResult(startedFor(activity, 2).intent, Activity.RESULT_OK, chosen(NAME));
		for (int i = 0; i < 250 && !context.getString(R.string.failed).equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			idle(100);
		}

		assertEquals(context.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests("/drive/v2/files").isEmpty());
		assertTrue(drive.getText().toString().contains(context.getString(R.string.not_connected)));
		assertEquals(R.drawable.checkbox_1, icon(drive));
		assertNull(OptimizerUtils.getStringPreference(context, "google_drive_username", null));
	}

	@Test
	public void offlineTheRowIsOnlyRedrawn() throws Exception {
		OptimizerUtils.putStringPreference(context, "google_drive_username", NAME);
		MainActivity activity = openSettingsPage();
		// The network goes away only after the page has opened, so only the click sees the app
		// offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Dialog before = ShadowDialog.getLatestDialog();
		TextView drive = (TextView) activity.findViewById(R.id.textView_111);
		drive.performClick();

		assertEquals(context.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
		assertTrue(drive.getText().toString().contains(context.getString(R.string.connected_as) + ": " + NAME));
		// The latest dialog is unchanged, so no disconnect dialog was shown.
		assertEquals(before, ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(NAME, OptimizerUtils.getStringPreference(context, "google_drive_username", null));
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void prefsActivityFromTheStorageLocationDialogConnectsAndDisconnects() throws Exception {
		AccountManager.get(context).setAuthToken(account, SCOPE, "tok-3");
		server.acceptToken("tok-3");
		addRootFolders(120);
		// The storage-location dialog's Google Drive row opens PrefsActivity, which starts the connect at once.
		PrefsActivity prefs = SettingsTest.openPrefsActivity();
		// After PrefsActivity has opened, the flag is false.
		assertFalse(OptimizerSettings.connectDriveOnOpen);

		TextView drive = (TextView) prefs.findViewById(R.id.textView_111);
		shadowOf(prefs).receiveResult(startedFor(prefs, 2).intent, Activity.RESULT_OK, chosen(NAME));
		waitForText(drive, context.getString(R.string.connected_as) + ": " + NAME);
		assertEquals(NAME, OptimizerUtils.getStringPreference(context, "google_drive_username", null));
		assertBothPagesListed();

		// The token can no longer be had, so nothing is revoked: the account stays and no success shows.
		AccountManager.get(context).invalidateAuthToken("com.google", "tok-3");
		drive.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		// The wait dialog closes even though the revoke never happens.
		for (int i = 0; i < 250 && wait.isShowing(); i++) {
			Thread.sleep(20);
			idle(100);
		}
		assertFalse(wait.isShowing());
		// Neither a success toast nor a failure toast is shown.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(NAME, OptimizerUtils.getStringPreference(context, "google_drive_username", null));
		assertTrue(drive.getText().toString().contains(context.getString(R.string.connected_as) + ": " + NAME));
		assertTrue(server.isTokenAccepted("tok-3"));

		// With the token available again, the second disconnect revokes it and clears the account.
		AccountManager.get(context).setAuthToken(account, SCOPE, "tok-3");
		drive.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		waitForText(drive, context.getString(R.string.not_connected));
		assertFalse(server.isTokenAccepted("tok-3"));
		assertNull(OptimizerUtils.getStringPreference(context, "google_drive_username", null));
	}
}
