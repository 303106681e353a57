package com.valvorio.optimizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the app the way Android starts it (the Application from the manifest, then
 * MainActivity through its lifecycle), lets its delayed tasks run, and prints what the screen shows.
 * As a device would, the host mounts the storage and reports this machine's memory.
 * Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Set before MainActivity starts, so storage reads as available from its first use.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// Reads this machine's /proc/meminfo, so the test runs only on a host that has that file.
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			// A line such as "MemTotal:   16318256 kB" splits into the key, the number and the
			// unit.
			String[] parts = line.split("\\s+");
			if (parts[0].equals("MemTotal:")) {
				// meminfo counts in kB. 16318256 kB becomes 16710094144 bytes.
				memory.totalMem = Long.parseLong(parts[1]) * 1024;
			} else if (parts[0].equals("MemAvailable:")) {
				memory.availMem = Long.parseLong(parts[1]) * 1024;
			}
		}
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setMemoryInfo(memory);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Eight seconds of looper time, so the delayed tasks posted during startup run before the
		// screen is printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		System.out.println("=== " + activity.getTitle() + " ===");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view hides its whole subtree, so its children are not printed either.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				// One line per text, so a multi-line label stays on a single line of output.
				System.out.println(text.toString().trim().replace('\n', ' '));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
