package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.valvorio.optimizer.stubs.PromoConfigServer;
import com.valvorio.optimizer.stubs.SdkServer;
import com.valvorio.optimizer.stubs.StubServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The startup promo (NativeAdHelper: its config fetched from "promo_config_url", the gift button
 * and its dialog, the share promo and the privacy dialog of the first minute after install) and
 * the privacy consent that starts the bundled SDK, against the stand-ins on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupPromoTest {

	/**
	 * Field 5 of the config; the gift's download button opens the same id and query under the
	 * market scheme.
	 */
	private static final String PRO_URL = "http://play.google.com/store/apps/details?id=com.example.pro&hl=en";

	private PromoConfigServer promoServer;
	private SdkServer sdkServer;
	private final Context context = RuntimeEnvironment.getApplication();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/** The promo icon's address in the config: a local file (none unless a test writes it). */
	private File icon;

	@Before
	public void setUp() {
		// The config names this file as the promo icon even when it does not exist; tests that
		// need the icon write it first.
		icon = new File(folder.getRoot(), "icon.png");
	}

	@After
	public void tearDown() {
		if (promoServer != null) promoServer.stop();
		if (sdkServer != null) sdkServer.stop();
	}

	/**
	 * The config line: 0 ads on, 1 ad mode, 2-5 image/title/message/install URL, 6 wall, 7 count,
	 * 8 filter, 9 max items, 10 skip list, 11-12 unused, 13 min ratio, 14-16 ad types, 17 share
	 * promo country, 18 share message.
	 */
	private String config(String adsOn, String country) {
		// Fields are split on '|', so no value may contain one. Here field 9 is "7", field 13 is
		// "0.5" and field 17 is the country.
		return adsOn + "|0|" + icon.toURI() + "|Pro Cleaner|Cleans faster|" + PRO_URL
				+ "|false|4|E|7|com.skip.one,com.skip.two|default|x|0.5|banner|native|interstitial|" + country + "|Share <b>us</b>";
	}

	private void serve(String config) throws Exception {
		// Each call starts a new server and repoints the preference. Callers stop the previous
		// server first, because tearDown stops only the last one.
		promoServer = new PromoConfigServer(config);
		promoServer.start();
		OptimizerUtils.putStringPreference(context, "promo_config_url", promoServer.url() + "/params2.txt");
	}

	/** Installed this many ms ago; not the first start, so no start dialog of its own. */
	private void installedAgo(long millis) {
		// first_start false and a stored last_version keep the app's own first-start dialogs out
		// of the dialog checks.
		OptimizerUtils.putBooleanPreference(context, "first_start", false);
		OptimizerUtils.putIntPreference(context, "last_version", 33);
		// Epoch milliseconds stored as a string.
		OptimizerUtils.putStringPreference(context, "app_installed_date", String.valueOf(System.currentTimeMillis() - millis));
		inGermany();
	}

	private void inGermany() {
		// Only "de" in field 17 brings the share promo for this country; "fr" never does.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("DE");
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds: about 4 s of real time and 20 s of looper time, then a bare assertion
		// failure.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The shown dialog whose view holds this id, or null. */
	private static Dialog shownDialogWith(int id) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// getShownDialogs keeps dismissed dialogs too, hence the isShowing check.
			if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog;
		}
		return null;
	}

	private MainActivity startAndFetch() throws Exception {
		// Cleared so the wait sees this start's fetch, not a value left by an earlier one.
		OptimizerUtils.putStringPreference(context, "native_apps_cnt", "");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The config is read (field 9 stored); then the icon task posts its result.
		waitUntil(() -> OptimizerUtils.getStringPreference(context, "native_apps_cnt", "").equals("7"));
		// Extra rounds for the icon task, which posts after the fields are stored.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return activity;
	}

	@Test
	public void startupPromoStoresTheConfigAndTheGiftOpensTheDownloadDialog() throws Exception {
		installedAgo(3600000);
		// A 20x10 image; the dialog shows it at 100x100, not kept at 2:1.
		javax.imageio.ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", icon);
		serve(config("true", "de"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View gift = activity.findViewById(R.id.gift_box);
		waitUntil(() -> gift.getVisibility() == View.VISIBLE);

		assertFalse(OptimizerUtils.getBooleanPreference(context, "native_apps_show_wall", true));
		assertEquals("7", OptimizerUtils.getStringPreference(context, "native_apps_cnt", ""));
		assertEquals(new ArrayList<String>(Arrays.asList("com.skip.one", "com.skip.two")),
				OptimizerUtils.loadStringList(context, "native_apps_to_skipp"));
		assertEquals("0.5", OptimizerUtils.getStringPreference(context, "ads_with_minimum", ""));
		assertEquals("banner", OptimizerUtils.getStringPreference(context, "ad_type", ""));
		assertEquals("native", OptimizerUtils.getStringPreference(context, "ad_type_2", ""));
		assertEquals("interstitial", OptimizerUtils.getStringPreference(context, "ad_type_3", ""));
		// An hour after install: neither the share promo nor the privacy dialog.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		gift.performClick();
		Dialog promo = ShadowDialog.getLatestDialog();
		String message = ((TextView) promo.findViewById(R.id.dMessage)).getText().toString();
		assertTrue(message, message.startsWith("Pro Cleaner") && message.contains("Cleans faster") && message.contains("Download Pro Cleaner now!"));
		// The promo icon, scaled to 100x100.
		Bitmap shown = ((BitmapDrawable) promo.findViewById(R.id.app_icon).getBackground()).getBitmap();
		assertEquals(100, shown.getWidth());
		assertEquals(100, shown.getHeight());
		promo.findViewById(R.id.button1).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.pro&hl=en", market.getDataString());
		assertFalse(promo.isShowing());
	}

	@Test
	public void noGiftWhenAdsAreOffThePromotedAppIsInstalledOrTheFetchFails() throws Exception {
		installedAgo(3600000);
		serve(config("false", "de"));
		MainActivity off = startAndFetch();
		// With field 0 "false" the gift stays hidden, yet the later fields are still read and
		// stored.
		assertEquals(View.GONE, off.findViewById(R.id.gift_box).getVisibility());
		// The fields after the switch are still stored.
		assertEquals("7", OptimizerUtils.getStringPreference(context, "native_apps_cnt", ""));
		promoServer.stop();

		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.example.pro";
		// The promoted package installed: the gift stays hidden even with ads on.
		shadowOf(context.getPackageManager()).installPackage(pro);
		serve(config("true", "de"));
		assertEquals(View.GONE, startAndFetch().findViewById(R.id.gift_box).getVisibility());
		promoServer.stop();

		// Nothing listening at the address: no gift, nothing stored.
		OptimizerUtils.putStringPreference(context, "native_apps_cnt", "");
		MainActivity failed = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Nothing appears to wait for, so this idles for a fixed time.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(View.GONE, failed.findViewById(R.id.gift_box).getVisibility());
		assertEquals("", OptimizerUtils.getStringPreference(context, "native_apps_cnt", ""));
	}

	@Test
	public void firstMinuteShowsTheSharePromoOnceInItsCountryThenThePrivacyDialogOnce() throws Exception {
		// 5 s after install, inside the first minute.
		installedAgo(5000);
		serve(config("true", "de"));
		MainActivity activity = startAndFetch();
		Dialog share = shownDialogWith(R.id.app_name);
		assertNotNull(share);
		assertEquals("Share us", ((TextView) share.findViewById(R.id.dMessage)).getText().toString());
		// Showing the share promo also stores "ads" as false.
		assertFalse(OptimizerUtils.getBooleanPreference(context, "ads", true));
		share.findViewById(R.id.button1).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.valvorio.optimizer",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(share.isShowing());
		// The privacy dialog does not follow the share promo in the same start.
		assertNull(shownDialogWith(R.id.textview5));

		// The next start in that minute: the share promo is spent, the privacy dialog comes once.
		ShadowDialog.reset();
		startAndFetch();
		assertNull(shownDialogWith(R.id.app_name));
		assertNotNull(shownDialogWith(R.id.textview5));
		// The shown-count is stored as a string.
		assertEquals("1", OptimizerUtils.getStringPreference(context, "permiss_dial_shown_c", ""));
		ShadowDialog.reset();
		startAndFetch();
		assertNull(shownDialogWith(R.id.textview5));
	}

	@Test
	public void privacyDialogNeedsTheFirstMinuteAndAMinimumRatioItCanMeet() throws Exception {
		// 61 s is just past the first minute.
		installedAgo(61000);
		serve(config("true", "fr"));
		startAndFetch();
		assertNull(shownDialogWith(R.id.textview5));
		promoServer.stop();

		// In the first minute, but the config's minimum rating (3) is above the fixed 2.77777.
		installedAgo(1000);
		serve(config("true", "fr").replace("|0.5|", "|3|"));
		startAndFetch();
		assertNull(shownDialogWith(R.id.textview5));
		// The count was never raised.
		assertEquals("0", OptimizerUtils.getStringPreference(context, "permiss_dial_shown_c", "0"));
	}

	private SharedPreferences sdkPrefs() {
		// The SDK's own preference file; mode 0 is MODE_PRIVATE.
		return context.getSharedPreferences("lcmsdk", 0);
	}

	/** A device that holds a key its server accepts, and the SDK's server on 127.0.0.1. */
	private void sdkWithKey() throws Exception {
		sdkServer = new SdkServer();
		sdkServer.acceptKey("K-15");
		sdkServer.putSetting("state", "1");
		sdkServer.putSetting("pub_id", "4242");
		sdkServer.start();
		// commit() writes synchronously, so the values are in place before the app starts the SDK.
		sdkPrefs().edit().putString("server_url", sdkServer.url()).putString("key", "K-15").putString("optinout", "true").commit();
	}

	/** The first start after install (the app stores the install date) outside the share promo's country. */
	private Dialog privacyDialog() throws Exception {
		// No install date set here: the app stores the current time, so this start falls in the
		// first minute, and "fr" keeps the share promo away.
		inGermany();
		serve(config("true", "fr"));
		startAndFetch();
		Dialog dialog = shownDialogWith(R.id.textview5);
		assertNotNull(dialog);
		return dialog;
	}

	@Test
	public void acceptStartsTheSdkWhichValidatesItsKeyAndSendsTheAppsData() throws Exception {
		sdkWithKey();
		PackageInfo user = new PackageInfo();
		user.packageName = "com.user.game";
		user.applicationInfo = new android.content.pm.ApplicationInfo();
		user.applicationInfo.packageName = "com.user.game";
		shadowOf(context.getPackageManager()).installPackage(user);
		Dialog dialog = privacyDialog();
		// Started by the Application, the SDK sends nothing before the consent.
		assertTrue(sdkServer.requests().isEmpty());

		dialog.findViewById(R.id.button1).performClick();
		assertFalse(dialog.isShowing());
		// The consent is stored as strings in the SDK's file.
		assertEquals("1", sdkPrefs().getString("ssai", ""));
		assertEquals("1", sdkPrefs().getString("sse", ""));
		assertEquals("true", sdkPrefs().getString("send_data_permission", ""));
		// Waits up to 5 s for the request.
		StubServer.Request inf = sdkServer.await("/inf", 5000);
		assertNotNull(inf);
		assertEquals("K-15", inf.fields.get("key"));
		assertEquals("gui", inf.fields.get("method"));
		// SSE "1": the apps data goes to the SSL events endpoint.
		StubServer.Request apps = sdkServer.await("/events_ssl", 5000);
		assertNotNull(apps);
		assertEquals("set_apps", apps.fields.get("method"));
		assertEquals("4242", apps.fields.get("pub_id"));
		assertTrue(apps.fields.get("apps"), Arrays.asList(apps.fields.get("apps").split(",")).contains("com.user.game"));
		// fto_apps is written after the send, off the main thread.
		waitUntil(() -> "1".equals(sdkPrefs().getString("fto_apps", "")));
		assertEquals("4242", sdkPrefs().getString("pub_id", ""));
	}

	@Test
	public void noOnlyClosesAndWithoutAKeyAcceptSendsNothing() throws Exception {
		sdkWithKey();
		Dialog dialog = privacyDialog();
		dialog.findViewById(R.id.button2).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("", sdkPrefs().getString("ssai", ""));
		assertEquals("", sdkPrefs().getString("send_data_permission", ""));
		// Absence of a request cannot be awaited, so a fixed pause stands in.
		Thread.sleep(300);
		assertTrue(sdkServer.requests().isEmpty());

		// As shipped: no key on the device. Accept stores the consent but nothing is sent.
		sdkPrefs().edit().remove("key").remove("optinout").commit();
		// Resets the shown-count so the privacy dialog can appear again.
		OptimizerUtils.putStringPreference(context, "permiss_dial_shown_c", "0");
		ShadowDialog.reset();
		// privacyDialog starts a new server, so the old one is stopped first.
		promoServer.stop();
		Dialog second = privacyDialog();
		second.findViewById(R.id.button1).performClick();
		assertEquals("true", sdkPrefs().getString("send_data_permission", ""));
		Thread.sleep(500);
		assertTrue(sdkServer.requests().isEmpty());
	}
}
