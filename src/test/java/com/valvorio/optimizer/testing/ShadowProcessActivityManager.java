package com.valvorio.optimizer.testing;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Test shadow: Robolectric's ActivityManager shadow plus what the boosters need of a device. It
 * answers getProcessMemoryInfo from the PSS a test gives each pid, and records every package that
 * killBackgroundProcesses is asked to kill.
 * Use with {@code @Config(shadows = ShadowProcessActivityManager.class)}; Robolectric does not reset a
 * test's own shadow, so each test calls {@link #resetRecords()} first.
 */
@Implements(ActivityManager.class)
public class ShadowProcessActivityManager extends ShadowActivityManager {

	/**
	 * PSS in kB by pid. A pid that is not in the map reads as 0.
	 */
	public static final Map<Integer, Integer> pssKbByPid = new HashMap<Integer, Integer>();
	public static final List<String> killedPackages = new ArrayList<String>();

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			result[i] = new Debug.MemoryInfo();
			Integer pss = pssKbByPid.get(pids[i]);
			// Only otherPss is set and the other PSS fields stay 0, so getTotalPss returns this
			// same figure.
			result[i].otherPss = pss == null ? 0 : pss;
		}
		return result;
	}

	@Implementation
	protected void killBackgroundProcesses(String packageName) {
		// Kills can come from a background thread while a test copies the list.
		synchronized (killedPackages) {
			killedPackages.add(packageName);
		}
	}

	public static void resetRecords() {
		pssKbByPid.clear();
		killedPackages.clear();
	}

	/** A running app process as getRunningAppProcesses reports it. */
	public static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, new String[] {name});
		// 10000 + pid gives each process its own uid in the app range.
		info.uid = 10000 + pid;
		return info;
	}
}
