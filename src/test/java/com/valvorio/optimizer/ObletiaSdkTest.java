package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import com.obletia.logging.SdkLogger;
import com.obletia.network.Base64Padder;
import com.obletia.network.JsonUtils;
import com.obletia.setup.SdkInitializer;
import com.obletia.storage.UserDataFrequency;
import com.valvorio.optimizer.stubs.SdkServer;
import com.valvorio.optimizer.stubs.StubServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The bundled SDK's own jobs (com.obletia) against its stand-in server on 127.0.0.1: key
 * validation and remote settings, the apps data at the settings' frequency, the install referrer
 * event, the error log and the crash handler; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ObletiaSdkTest {

	/**
	 * The only key setUp makes the server accept; a test wanting a rejected key passes another
	 * string.
	 */
	private static final String KEY = "K-15";

	private final Context context = RuntimeEnvironment.getApplication();
	private SdkServer server;
	/**
	 * Kept so tearDown can put back the process-wide default handler that the crash test replaces;
	 * otherwise it would leak into later tests in the same JVM.
	 */
	private Thread.UncaughtExceptionHandler originalHandler;

	@Before
	public void setUp() throws Exception {
		// A fresh process: the logger keeps its first context and installs its handler once.
		ReflectionHelpers.setStaticField(SdkLogger.class, "appContext", null);
		ReflectionHelpers.setStaticField(SdkLogger.class, "initialized", false);
		originalHandler = Thread.getDefaultUncaughtExceptionHandler();
		server = new SdkServer();
		// Validation of KEY answers with these settings; the "4242" checked in sent events comes
		// from here.
		server.acceptKey(KEY);
		server.putSetting("state", "1");
		server.putSetting("pub_id", "4242");
		server.start();
		// Stored after the server has started, committed synchronously, so every SDK request in
		// the test goes to this server.
		sdk().edit().putString("server_url", server.url()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
		// Restored after the server stops, whatever the test left installed.
		Thread.setDefaultUncaughtExceptionHandler(originalHandler);
	}

	private SharedPreferences sdk() {
		// Mode 0 is Context.MODE_PRIVATE; "lcmsdk" is the file the SDK keeps its key, settings and
		// send state in.
		return context.getSharedPreferences("lcmsdk", 0);
	}

	private void installUserApp(String name, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		// FLAG_SYSTEM marks the package as one the apps data must leave out.
		if (system) info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	/** The consent as the privacy dialog gives it, with a key stored on the device. */
	private void consentWithKey(String key) {
		// Key and opt-in are committed before initializing, so the initializer reads them from
		// storage.
		sdk().edit().putString("key", key).putString("optinout", "true").commit();
		SdkInitializer.initializeWithKey(context, "true");
	}

	private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Polls up to 250 times 20 ms, about 5 s, then asserts once more so a timeout fails rather
		// than passing silently.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void keyValidationStoresTheRemoteSettingsAndSendsTheAppsData() throws Exception {
		installUserApp("com.user.game", false);
		installUserApp("com.vendor.system", true);
		server.putSetting("send_user_data_freq_type", "1");
		server.putSetting("h", "abc");
		consentWithKey(KEY);

		StubServer.Request inf = server.await("/inf", 5000);
		assertNotNull(inf);
		assertEquals(KEY, inf.fields.get("key"));
		assertEquals("1", inf.fields.get("sdk"));
		assertEquals("gui", inf.fields.get("method"));
		assertEquals("33", inf.fields.get("oappv2"));
		StubServer.Request apps = server.await("/events", 5000);
		assertNotNull(apps);
		assertEquals("set_apps", apps.fields.get("method"));
		assertEquals("4242", apps.fields.get("pub_id"));
		// The user's apps (this one too), not the system's.
		assertEquals(Arrays.asList(context.getPackageName(), "com.user.game"), Arrays.asList(apps.fields.get("apps").split(",")));
		// Marked sent, then the send date stored.
		waitUntil(() -> !"".equals(sdk().getString("current_date", "")));
		// "1" in fto_apps marks the apps data as sent; type 1 tests this before sending again.
		assertEquals("1", sdk().getString("fto_apps", ""));
		assertEquals("1", sdk().getString("state", ""));
		assertEquals("abc", sdk().getString("h", ""));
		assertEquals("1", sdk().getString("send_user_data_freq_type", ""));
		// Today in the dd-MM-yyyy form day() produces.
		assertEquals(day(0), sdk().getString("current_date", ""));

		// The next starts (the Application starts the SDK): the key is validated each time, the
		// apps data sent as often as the settings say: type 1 once, type 2 every time.
		SdkInitializer.initialize(context);
		// A second /inf shows the key is validated on every start, not only at consent.
		waitUntil(() -> server.requests("/inf").size() == 2);
		// Grace period, so a late second /events would be counted before asserting there is none.
		Thread.sleep(300);
		assertEquals(1, server.requests("/events").size());
		// The new type is stored from the next validation's reply, and type 2 then sends on that
		// start.
		server.putSetting("send_user_data_freq_type", "2");
		SdkInitializer.initialize(context);
		waitUntil(() -> server.requests("/events").size() == 2);
	}

	@Test
	public void keyPaths() throws Exception {
		// A key the server does not know: the settings are wiped, the key blanked, nothing more sent.
		sdk().edit().putString("pub_id", "55").putString("state", "1").putString("h", "x").commit();
		consentWithKey("K-unknown");
		assertNotNull(server.await("/inf", 5000));
		// The blanked key is waited on first; the "?" default tells a blanked value from a missing
		// one.
		waitUntil(() -> "".equals(sdk().getString("key", "?")));
		assertEquals("", sdk().getString("pub_id", "?"));
		assertEquals("", sdk().getString("state", "?"));
		assertEquals("", sdk().getString("h", "?"));
		Thread.sleep(300);
		// Only the single /inf went out; a rejected key stops the apps data.
		assertEquals(1, server.requests().size());

		// Sending allowed (the app's own resource or stored opt-in, and the permission "false"):
		// a key is only stored, not validated.
		sdk().edit().putString("send_data_permission", "false").putString("optinout", "true").commit();
		assertTrue(SdkInitializer.canSendData());
		SdkInitializer.setKey("K-stored");
		assertEquals("K-stored", sdk().getString("key", ""));
		Thread.sleep(300);
		// Still one request: setKey only stored the key, no validation was sent.
		assertEquals(1, server.requests().size());

		// A new key after a validated one: the old settings are cleared and the apps data goes
		// out again under the new key.
		server.acceptKey("K-new");
		consentWithKey(KEY);
		waitUntil(() -> server.requests("/events").size() == 1);
		waitUntil(() -> "1".equals(sdk().getString("fto_apps", "")));
		// Changed before the new validation, so the second apps send shows the settings were
		// fetched again rather than kept.
		server.putSetting("pub_id", "5151");
		SdkInitializer.setKey("K-new");
		waitUntil(() -> server.requests("/events").size() == 2);
		// Index 2 is the third validation: K-unknown, then KEY, then K-new.
		assertEquals("K-new", server.requests("/inf").get(2).fields.get("key"));
		assertEquals("5151", server.requests("/events").get(1).fields.get("pub_id"));
	}

	@Test
	public void installReferrerIsSentAsAnAnalyticsEventOnceTheKeyIsAccepted() throws Exception {
		// The "&" and the space check the referrer goes out as received.
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=promo&c=a b");
		context.sendBroadcast(referrer);
		// The broadcast is delivered on the main looper, which only runs when idled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(300);
		// No accepted key yet, so the referrer is dropped, not queued.
		assertTrue(server.requests().isEmpty());

		consentWithKey(KEY);
		// State "1" is stored from the validation reply; events wait on it.
		waitUntil(() -> "1".equals(sdk().getString("state", "")));
		context.sendBroadcast(referrer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		StubServer.Request event = server.await("/analytic", 5000);
		assertNotNull(event);
		assertEquals("utm_source=promo&c=a b", event.fields.get("appb"));
		assertEquals("4242", event.fields.get("pub_id"));

		// SSAI "1" (the privacy dialog's Accept): the SSL analytics endpoint; no referrer, no event.
		SdkInitializer.setParam(com.obletia.params.ParamKey.SSAI, "1");
		// The broadcast with no referrer extra must send nothing; only the "r2" one reaches the
		// SSL endpoint.
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
		context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "r2"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		StubServer.Request ssl = server.await("/analytic_ssl", 5000);
		assertNotNull(ssl);
		assertEquals("r2", ssl.fields.get("appb"));
		Thread.sleep(200);
		// Neither the earlier event resent nor the SSL one also sent to the plain endpoint.
		assertEquals(1, server.requests("/analytic").size());
		assertEquals(1, server.requests("/analytic_ssl").size());
	}

	@Test
	public void errorLogAndCrashHandlerSendWhenTheSettingsSwitchThemOn() throws Exception {
		AtomicReference<Throwable> previous = new AtomicReference<Throwable>();
		// A prior handler that records what it gets, to show the SDK's handler passes the crash
		// on.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

		// Switches off (the default): nothing is sent, no handler is installed.
		SdkLogger.logException(context, ObletiaSdkTest.class, "299", new RuntimeException("quiet"));
		SdkLogger.installCrashHandler(context);
		// Compared by identity: with the switch off the default handler is left untouched.
		assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
		Thread.sleep(300);
		assertTrue(server.requests().isEmpty());

		server.putSetting("error_log_switch", "1");
		server.putSetting("ext_error_log", "1");
		consentWithKey(KEY);
		// Installation is seen as the default handler changing identity once the settings turn the
		// switch on.
		waitUntil(() -> Thread.getDefaultUncaughtExceptionHandler() != before);

		SdkLogger.logException(context, ObletiaSdkTest.class, "299", new RuntimeException("boom \u00e9"));
		// The first /events is the apps data sent at consent; the error log is the second.
		waitUntil(() -> server.requests("/events").size() == 2);
		Map<String, String> log = server.requests("/events").get(1).fields;
		assertEquals("error_log_report", log.get("method"));
		assertEquals(ObletiaSdkTest.class.getName(), log.get("ca"));
		assertEquals("299", log.get("en"));
		// The text starts with the exception's toString; the non-ASCII letter checks it survives
		// encoding.
		assertTrue(log.get("em"), log.get("em").startsWith("java.lang.RuntimeException: boom \u00e9"));
		assertEquals("4242", log.get("pub_id"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), log.get("api_level"));
		assertEquals(context.getPackageName(), log.get("package"));

		IllegalStateException crash = new IllegalStateException("crash-15");
		// Called directly, so no thread has to die for the handler to run.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, previous.get());
		waitUntil(() -> server.requests("/events").size() == 3);
		Map<String, String> report = server.requests("/events").get(2).fields;
		// Crash reports carry the fixed code "001" and SdkInitializer as the class, unlike logged
		// exceptions, which take them from the caller.
		assertEquals("001", report.get("en"));
		assertEquals(SdkInitializer.class.getName(), report.get("ca"));
		assertTrue(report.get("em"), report.get("em").startsWith("java.lang.IllegalStateException: crash-15"));
	}

	/** The send date as UserDataFrequency stores it, days from today. */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		// Local calendar, so day(-1) is yesterday in the device's time zone.
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
	}

	/**
	 * Sets the type and sent mark (a null date removes the stored one), runs one check and returns
	 * how many /events it sent; the send is counted right after the call returns.
	 */
	private int sendWith(String type, String ftoApps, String lastDate) {
		SharedPreferences.Editor e = sdk().edit().putString("send_user_data_freq_type", type).putString("fto_apps", ftoApps);
		if (lastDate == null) e.remove("current_date"); else e.putString("current_date", lastDate);
		e.commit();
		int before = server.requests("/events").size();
		UserDataFrequency.checkAndSendAppsData(context);
		return server.requests("/events").size() - before;
	}

	@Test
	public void sendFrequencyTypes() throws Exception {
		sdk().edit().putString("pub_id", "4242").commit();
		// Type 0 never sends.
		assertEquals(0, sendWith("0", "", null));
		// Type 1 sends while not marked sent, then marks it and stores today.
		assertEquals(1, sendWith("1", "", null));
		assertEquals("1", sdk().getString("fto_apps", ""));
		assertEquals(day(0), sdk().getString("current_date", ""));
		// Type 1 once marked stays silent, however old the date.
		assertEquals(0, sendWith("1", "1", day(-30)));
		// An unknown type still sends.
		assertEquals(1, sendWith("x", "", null));
		// Type 2 sends every time, even twice on the same day.
		assertEquals(1, sendWith("2", "1", day(0)));
		assertEquals(1, sendWith("2", "1", day(0)));
		// Type 3 sends once a day: not today's date again, yes after yesterday's.
		assertEquals(0, sendWith("3", "1", day(0)));
		assertEquals(1, sendWith("3", "1", day(-1)));
		// Type 4 waits out a week: six days ago no, eight days ago yes, and with no stored date
		// nothing.
		assertEquals(0, sendWith("4", "1", day(-6)));
		assertEquals(0, sendWith("4", "1", null));
		assertEquals(1, sendWith("4", "1", day(-8)));

		// No publisher id yet: nothing. The server down: not marked sent, so it goes out next time.
		sdk().edit().putString("pub_id", "").commit();
		assertEquals(0, sendWith("2", "", null));
		// A port just freed, so nothing listens there and the send fails.
		sdk().edit().putString("pub_id", "4242").putString("server_url", "http://127.0.0.1:" + freePort()).commit();
		assertEquals(0, sendWith("1", "", null));
		// A failed send leaves the mark blank, so the next check sends again.
		assertEquals("", sdk().getString("fto_apps", "?"));
		sdk().edit().putString("server_url", server.url()).commit();
		assertEquals(1, sendWith("1", "", null));
	}

	private static int freePort() throws Exception {
		// Port 0 makes the system pick a free port; closing the socket leaves it unused.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	@Test
	public void jsonAndBase64RoundTrips() throws Exception {
		Map<Object, String> params = new LinkedHashMap<Object, String>();
		// A ParamKey key goes out under its name, "method".
		params.put(com.obletia.params.ParamKey.METHOD, "gui");
		params.put("text", "a \"quoted\" \u00e9 line\nnext");
		// A null value comes back as the empty string.
		params.put("empty", null);
		@SuppressWarnings("unchecked")
		Map<String, String> back = (Map<String, String>) JsonUtils.parse(JsonUtils.toJson(params));
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("method", "gui");
		expected.put("text", "a \"quoted\" \u00e9 line\nnext");
		expected.put("empty", "");
		assertEquals(expected, back);

		@SuppressWarnings("unchecked")
		Map<String, String> reply = (Map<String, String>) JsonUtils.parse(" {\"n\":5,\"on\":true,\"sub\":{\"a\":1},\"list\":[1,2],\"none\":null} ");
		// Every value comes back as a string: numbers and booleans as their text, nested objects
		// and arrays as their raw JSON, null as "".
		assertEquals("5", reply.get("n"));
		assertEquals("true", reply.get("on"));
		assertEquals("{\"a\":1}", reply.get("sub"));
		assertEquals("[1,2]", reply.get("list"));
		assertEquals("", reply.get("none"));
		// Input that is not an object comes back as the string itself, quoted or not.
		assertEquals("fail", JsonUtils.parse("\"fail\""));
		assertEquals("fail", JsonUtils.parse("fail"));
		assertNull(JsonUtils.parse(null));

		// Long text wraps (flag 5: no padding, CRLF); both flags decode what either wrote.
		StringBuilder longText = new StringBuilder();
		// 40 repeats make the encoding long enough to wrap; the non-ASCII letters take several
		// UTF-8 bytes each.
		for (int i = 0; i < 40; i++) longText.append("line ").append(i).append(" \u00fc\u20ac; ");
		String text = longText.toString();
		String wrapped = Base64Padder.encode(text, 5);
		assertTrue(wrapped.contains("\r\n"));
		// Trimmed first, since a line break may end the text.
		assertFalse(wrapped.trim().endsWith("="));
		assertEquals(text, Base64Padder.decode(wrapped, 5));
		assertEquals(text, Base64Padder.decode(wrapped, 0));
		assertEquals(text, Base64Padder.decode(Base64Padder.encode(text, 0), 5));
		assertNull(Base64Padder.decode(null, 5));
	}
}
