package com.valvorio.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valvorio.optimizer.boostnotif.NotificationBoostService;
import com.valvorio.optimizer.boostnotif.ScreenOnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The reminder notifications, from a screen-on in the running app to the notification and
 * the screen its tap opens, and the gates, thresholds and toggles of NotificationBoostService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderNotificationsTest.ShadowThermalShell.class, instrumentedPackages = "com.valvorio.optimizer.ShellUtils")
public class ReminderNotificationsTest {

	/** The device's thermal zone: answers the app's reads of thermal_zone0 with {@link #millidegrees}. */
	@Implements(ShellUtils.class)
	public static class ShadowThermalShell {
		/**
		 * Millidegrees: 35000 is 35 degrees, below the 48-degree threshold, so setUp gives no
		 * temperature reminder.
		 */
		static String millidegrees = "35000";

		@Implementation
		protected static ArrayList<String> runCommand(String[] command) {
			// Only a three-part command reading thermal_zone0 is answered here; every other
			// command goes to the real ShellUtils.
			if (command.length == 3 && command[2].contains("thermal_zone0/temp")) {
				return new ArrayList<String>(Arrays.asList(millidegrees));
			}
			return Shadow.directlyOn(ShellUtils.class, "runCommand", ClassParameter.from(String[].class, command));
		}
	}

	private static final long HOUR = 3600000L;
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowThermalShell.millidegrees = "35000";
		// At 50% used the RAM threshold is not reached, so a test gets a RAM reminder only by
		// raising it.
		memoryUsedPercent(50);
		// The app was installed and first started 31 hours ago.
		OptimizerUtils.putBooleanPreference(app, "first_start", false);
		OptimizerUtils.putIntPreference(app, "last_version", 33);
		hoursAgo("app_installed_date", 31);
	}

	private void memoryUsedPercent(int percent) {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// Total is 1000 MB and free is 1000 - 10 * percent MB, so the percentage is exact; e.g. 75
		// leaves 250 MB free of 1000.
		info.totalMem = 1000L * 0x100000L;
		info.availMem = (1000L - 10L * percent) * 0x100000L;
		shadowOf(am).setMemoryInfo(info);
	}

	private void hoursAgo(String key, long hours) {
		// Times are stored as strings of epoch milliseconds.
		OptimizerUtils.putStringPreference(app, key, String.valueOf(System.currentTimeMillis() - hours * HOUR));
	}

	private long storedTime(String key) {
		// A missing key reads as 0.
		return Long.parseLong(OptimizerUtils.getStringPreference(app, key, "0"));
	}

	/** One pass of the reminder service, as ScreenOnReceiver starts it, with its 15 s junk wait. */
	private List<Notification> reminderPass() {
		// Earlier notifications are cleared, so the list holds only what this pass posts.
		notifications.cancelAll();
		Robolectric.buildService(NotificationBoostService.class, new Intent(app, NotificationBoostService.class)).create().startCommand(0, 1);
		// 16 s covers the service's 15 s junk wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		return shadowOf(notifications).getAllNotifications();
	}

	private static String text(Notification n, int id) {
		// The notification's RemoteViews are inflated so its fields can be read.
		View v = n.contentView.apply(RuntimeEnvironment.getApplication(), null);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The tap opens the main screen, which routes to the reminder's screen. */
	private void assertTapOpens(Notification n, Class<?> screen) throws Exception {
		n.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		MainActivity routed = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		assertEquals(screen.getName(), shadowOf(routed).getNextStartedActivity().getComponent().getClassName());
	}

	private void cache(String name, long cacheMb, long externalMb) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		PackageStats stats = new PackageStats(name);
		stats.cacheSize = cacheMb * 0x100000L;
		stats.externalCacheSize = externalMb * 0x100000L;
		shadowOf(app.getPackageManager()).addPackage(info, stats);
	}

	@Test
	public void screenOnPostsTheRamReminderWhoseTapOpensTheRamBooster() throws Exception {
		memoryUsedPercent(75);
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// The system runs the service the main screen started; it registers for screen on.
		Intent started = shadowOf(app).getNextStartedService();
		// The main screen may start other services first; they are skipped until ScreenOnService.
		while (started != null && !ScreenOnService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedService();
		}
		assertNotNull(started);
		Robolectric.buildService(ScreenOnService.class, started).create().startCommand(0, 1);
		// Clearing them leaves only what the screen-on broadcast starts.
		shadowOf(app).clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		Intent reminder = shadowOf(app).getNextStartedService();
		assertEquals(NotificationBoostService.class.getName(), reminder.getComponent().getClassName());
		Robolectric.buildService(NotificationBoostService.class, reminder).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));

		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		// The RAM reminder is posted under id 1.
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals("75%", text(n, R.id.title1));
		assertEquals("RAM used!", text(n, R.id.title2));
		assertEquals("75% RAM used!", n.tickerText.toString());
		assertTrue(System.currentTimeMillis() - storedTime("high_ram_reminder_time") < 60000L);

		assertTapOpens(n, AppMemListActivity.class);
	}

	@Test
	public void noReminderInTheFirstThirtyHoursAfterInstall() {
		memoryUsedPercent(90);
		// With no install date stored, no reminder is posted.
		OptimizerUtils.removePreferences(app, new String[] {"app_installed_date"});
		assertTrue(reminderPass().isEmpty());
		hoursAgo("app_installed_date", 29);
		assertTrue(reminderPass().isEmpty());
		hoursAgo("app_installed_date", 30);
		// 30 h is the first hour that passes; setUp's 31 h is past it.
		assertEquals(1, reminderPass().size());
	}

	@Test
	public void ramReminderNeedsOver69PercentAndTwoDaysAndHoldsEveryReminderForTenHours() {
		memoryUsedPercent(69);
		// 69% is not over the threshold; 70% is.
		assertTrue(reminderPass().isEmpty());

		memoryUsedPercent(70);
		assertEquals("70% RAM used!", reminderPass().get(0).tickerText.toString());
		long shown = storedTime("high_ram_reminder_time");
		assertTrue(System.currentTimeMillis() - shown < 60000L);

		// Less than 10 h after a RAM reminder nothing is checked, not even a hot CPU.
		ShadowThermalShell.millidegrees = "60000";
		hoursAgo("high_ram_reminder_time", 9);
		assertTrue(reminderPass().isEmpty());

		// From 10 h to 48 h the RAM reminder waits and the others may speak.
		hoursAgo("high_ram_reminder_time", 20);
		assertEquals("CPU is overheating", reminderPass().get(0).tickerText.toString());

		hoursAgo("high_ram_reminder_time", 49);
		// Past 48 h the RAM reminder comes first again, even with the CPU still hot.
		assertEquals("70% RAM used!", reminderPass().get(0).tickerText.toString());
	}

	@Test
	public void temperatureReminderNeedsOver48DegreesAndTwoDaysAndHoldsJunkForTwelveHours() throws Exception {
		// 150 + 50 = 200 MB of junk, held back while the last junk reminder is 71 h old, under 72.
		cache("com.example.game", 150, 50);
		ShadowThermalShell.millidegrees = "48000";
		hoursAgo("junk_time_reminder", 71);
		// 48000 is 48 degrees, not over 48.
		assertTrue(reminderPass().isEmpty());

		ShadowThermalShell.millidegrees = "49000";
		Notification n = reminderPass().get(0);
		assertEquals("CPU is overheating", n.tickerText.toString());
		assertTrue(System.currentTimeMillis() - storedTime("cpu_temp_time_reminder") < 60000L);

		// Under 12 h after it the junk check is held back, from 12 h on it runs.
		hoursAgo("junk_time_reminder", 100);
		hoursAgo("cpu_temp_time_reminder", 11);
		assertTrue(reminderPass().isEmpty());
		hoursAgo("cpu_temp_time_reminder", 13);
		// At 13 h the CPU is still hot, but its own 48 h gap keeps it quiet, so junk speaks.
		assertEquals("200 MB junk found!", reminderPass().get(0).tickerText.toString());
		// The tap of the earlier CPU reminder is checked.
		assertTapOpens(n, CpuCoolDownActivity.class);
	}

	@Test
	public void junkReminderSumsAppCachesOverTheSetSizeAtMostEveryThreeDays() throws Exception {
		cache("com.example.game", 60, 50);
		cache("com.example.news", 5, 0);
		Notification n = reminderPass().get(0);
		// Internal and external caches add up: 60 + 50 + 5 = 115 MB.
		assertEquals("115 MB", text(n, R.id.title1));
		assertEquals("junk found!", text(n, R.id.title2));
		assertTrue(System.currentTimeMillis() - storedTime("junk_time_reminder") < 60000L);

		hoursAgo("junk_time_reminder", 71);
		assertTrue(reminderPass().isEmpty());
		hoursAgo("junk_time_reminder", 73);
		// 71 h is under the 72 h gap; 73 h is past it.
		assertEquals(1, reminderPass().size());

		// The size is the one chosen in notification settings.
		OptimizerUtils.putIntPreference(app, "junk_file_reminder_size", 300);
		hoursAgo("junk_time_reminder", 73);
		// 115 MB is below the 300 MB now set.
		assertTrue(reminderPass().isEmpty());
		assertTapOpens(n, AppCacheListActivity.class);
	}

	@Test
	public void eachToggleInNotificationSettingsSilencesItsReminder() {
		memoryUsedPercent(80);
		ShadowThermalShell.millidegrees = "60000";
		cache("com.example.game", 150, 0);
		NotificationPrefsActivity prefs = Robolectric.buildActivity(NotificationPrefsActivity.class).setup().get();

		prefs.findViewById(R.id.textView_111).performClick();
		// With the RAM reminder off, the hot CPU speaks; each later toggle passes the word to the
		// next reminder.
		assertEquals("CPU is overheating", reminderPass().get(0).tickerText.toString());
		prefs.findViewById(R.id.textView_2).performClick();
		assertEquals("150 MB junk found!", reminderPass().get(0).tickerText.toString());
		// The junk reminder just stored its time, so it is moved back past 72 h and only the
		// toggle can silence it.
		hoursAgo("junk_time_reminder", 73);
		prefs.findViewById(R.id.textView_1).performClick();
		assertTrue(reminderPass().isEmpty());
	}
}
