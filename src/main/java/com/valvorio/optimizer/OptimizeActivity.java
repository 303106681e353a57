package com.valvorio.optimizer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.valvorio.optimizer.boost.OKBoostedActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * One-tap optimize: kills the background processes that are neither on the exception list nor
 * this app's, clears the app caches, then opens the result screen (ops=3) with what was freed.
 */
public class OptimizeActivity extends Activity {

	/** Size freed by the last optimize, or selected by the last junk clean, in KB. */
	public static long selectedSize = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ProgressBar(this));
		new OptimizeTask().execute();
	}

	class OptimizeTask extends AsyncTask<Void, Void, Long> {
		final long[] cacheBytes = {0};
		final int[] answered = {0};

		@Override
		protected Long doInBackground(Void... params) {
			long memoryBefore = OptimizerUtils.getAvailableMemory(OptimizeActivity.this);
			killBackgroundProcesses();

			// The cache sizes are read first, through the hidden getPackageSizeInfo, as the junk
			// scan reads them; the answers arrive asynchronously.
			PackageManager pm = getPackageManager();
			List<ApplicationInfo> apps = pm.getInstalledApplications(0);
			int queried = 0;
			for (ApplicationInfo app : apps) {
				if (app.packageName.contentEquals(getPackageName())) {
					continue;
				}
				try {
					pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class)
							.invoke(pm, app.packageName, new IPackageStatsObserver.Stub() {
						public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
							synchronized (answered) {
								answered[0]++;
								if (pStats != null) {
									cacheBytes[0] += pStats.cacheSize + pStats.externalCacheSize;
								}
							}
						}
					});
					queried++;
				} catch (Exception e) {
				}
			}
			// At least 3 s, so the memory of the killed processes is reclaimed before it is
			// measured again, and at most 10 s for the size answers.
			for (int i = 0; i < 100; i++) {
				synchronized (answered) {
					if (i >= 30 && answered[0] >= queried) {
						break;
					}
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			clearCaches(pm, apps);

			long memoryFreed = OptimizerUtils.getAvailableMemory(OptimizeActivity.this) - memoryBefore;
			synchronized (answered) {
				// memory is in MB and the cache in bytes; both become KB
				return Math.max(0, memoryFreed) * 1024L + cacheBytes[0] / 1024L;
			}
		}

		@Override
		protected void onPostExecute(Long freedKb) {
			selectedSize = freedKb;
			OptimizerSettings.cleanMemory = true;
			OptimizerSettings.cleanCache = true;
			finish();
			Intent intent = new Intent(OptimizeActivity.this, OKBoostedActivity.class);
			intent.putExtra("ops", 3);
			startActivity(intent);
		}
	}

	// Kills the running processes and services, except the exception list, this app and "system".
	private void killBackgroundProcesses() {
		HashMap<String, String> skippedPackages = OptimizerUtils.loadStringMap(this, "exception_list");
		if (skippedPackages == null) {
			skippedPackages = OptimizerSettings.skippedPackages;
		}
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		HashMap<Integer, String> processes = new HashMap<Integer, String>();
		try {
			for (ActivityManager.RunningServiceInfo info : am.getRunningServices(200)) {
				processes.put(info.pid, info.process);
			}
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
				processes.put(info.pid, info.processName);
			}
		} catch (Exception e) {
		}
		for (int pid : processes.keySet()) {
			if (processes.get(pid) == null) {
				continue;
			}
			// "com.example:remote" belongs to the package com.example
			String name = processes.get(pid).split(":")[0];
			if (skippedPackages.get(processes.get(pid)) != null || skippedPackages.get(name) != null
					|| name.startsWith(getPackageName()) || name.contentEquals("system")) {
				continue;
			}
			try {
				android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);
				am.killBackgroundProcesses(name);
			} catch (Exception e) {
			}
		}
	}

	// Internal caches through the hidden freeStorageAndNotify, as the junk screen clears them;
	// external caches by deleting each app's cache folder on the external storage.
	private void clearCaches(PackageManager pm, List<ApplicationInfo> apps) {
		try {
			pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class)
					.invoke(pm, Long.MAX_VALUE, null);
		} catch (Exception e) {
		}
		try {
			String rootDir = new File(getExternalCacheDir().getParent()).getParent();
			for (ApplicationInfo app : apps) {
				if (!app.packageName.contentEquals(getPackageName())) {
					OptimizerUtils.deleteDirectoryContents(new File(rootDir + "/" + app.packageName + "/cache"));
				}
			}
		} catch (Exception e) {
		}
	}
}
