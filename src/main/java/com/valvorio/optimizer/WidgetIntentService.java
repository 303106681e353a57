package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs widget refresh and clear requests one at a time on the IntentService worker thread; busy is
 * shared static state that the receiver reads to ignore taps.
 */
public class WidgetIntentService extends IntentService {

    private String memory;
    protected static boolean busy;

    public WidgetIntentService() {
	super("WidgetIntentService");
    }

    @SuppressLint("UseSparseArrays")
    @Override
    protected void onHandleIntent(Intent intent) {
	try {

	    // Refresh button
	    if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH")) {
		final int delay = 20;

		memory = getString(R.string.memory);
		busy = true;

		RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);

		long totalMem = OptimizerUtils.getTotalMemory(this); // MB
		long availMem = OptimizerUtils.getAvailableMemory(this); // MB
		// Used share rounded to whole percent, e.g. 1500 MB free of 4000 MB gives 100 - 38 = 62.
		final int memoryPercentage = 100 - Math.round(((float) availMem / (float) totalMem) * 100);
		int progress = 0;

		// Case memory = 0%
		if (memoryPercentage == 0)
		    updateViews.setTextViewText(R.id.textview1, memory + ": 0 %");

		// Cases memory = 5,10,15,20,....
		while (progress < memoryPercentage) {
		    try {
			Thread.sleep(delay);
		    } catch (Exception e) {
		    } finally {
			progress = progress + 5;
			updateViews.setTextViewText(R.id.textview1, memory + ": " + progress + " %");
			updateViews.setProgressBar(R.id.widgetProgressBar1, 100, progress, false);
			WidgetProvider.updateWidget(getApplicationContext(), updateViews);
		    }
		}

		// Case memory = for example 74%
		updateViews.setTextViewText(R.id.textview1, memory + ": " + memoryPercentage + " %");
		updateViews.setProgressBar(R.id.widgetProgressBar1, 100, memoryPercentage, false);
		WidgetProvider.updateWidget(getApplicationContext(), updateViews);

		// Memory values are in MB, so they are scaled to bytes before formatting.
		updateViews.setTextViewText(R.id.textview2, getString(R.string.total) + ": " + OptimizerUtils.formatSizeWithPattern(totalMem * 1024 * 1024, "#,##0.##"));
		updateViews.setTextViewText(R.id.textview3, getString(R.string.free) + ": " + OptimizerUtils.formatSizeWithPattern(availMem * 1024 * 1024, "#,##0.##"));
		WidgetProvider.updateWidget(this, updateViews);
	    }

	    // Clear button
	    if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR")) {
		busy = true;
		HashMap<Integer, String> processIdsToKill = new HashMap<Integer, String>();
		RemoteViews updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout);

		updateViews.setProgressBar(R.id.widgetProgressBar1, 100, 0, false);
		updateViews.setTextViewText(R.id.textview1, getString(R.string.please_wait));
		WidgetProvider.updateWidget(this, updateViews);

		try {
		    HashMap<String, String> exceptionList = OptimizerUtils.loadStringMap(this, "exception_list");

		    // if no exception list is stored, use default exception list
		    if (exceptionList == null)
			exceptionList = OptimizerSettings.skippedPackages;

		    HashMap<String, String> psOwners = new HashMap<String, String>();
		    HashMap<String, Long> serviceRunningTime = new HashMap<String, Long>();

		    PackageManager pm = getPackageManager();
		    ArrayList<String> procFromPS = ShellUtils.runCommand(new String[] { "ps" });
		    // The first line of ps output is the column header, not a process.
		    if (procFromPS != null)
			procFromPS.remove(0); // remove first line of "ps" output

		    ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

		    List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(100);

		    // get started services with their running time
		    for (int i = 0; i < services.size(); i++) {
			ActivityManager.RunningServiceInfo info;
			try {
			    info = services.get(i);
			    // get services started
			    if (info.started == true) {
				// Stores how long each started service has been running, keyed by process name.
				serviceRunningTime.put(info.process, SystemClock.elapsedRealtime() - info.activeSince);
			    }
			} catch (Exception e) {
			}
		    }

		    List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

		    // running processes by pid
		    Map<Integer, String> processesByPid = new TreeMap<Integer, String>();

		    for (ActivityManager.RunningAppProcessInfo process : processes) {
			processesByPid.put(process.pid, process.processName);
		    }

		    // map process names to their users from the "ps" output, skipping root processes
		    try {
			// Expects user in column 0, pid in column 1 and name in the last column; a process is
			// kept only when the ps name matches the ActivityManager name for that pid.
			for (String pr : procFromPS) {
			    if (pr.startsWith("root"))
				continue;
			    String[] parts = pr.split("\\s+");
			    if (processesByPid.get(Integer.valueOf(parts[1])) != null)
				if (parts[parts.length - 1].contentEquals(processesByPid.get(Integer.valueOf(parts[1]))))
				    psOwners.put(parts[parts.length - 1], parts[0]);
			}
		    } catch (Exception e2) {
		    }

		    for (Integer pid : processesByPid.keySet()) {
			// put running pids in processIdsToKill
			// if not in exception list
			if (processesByPid.get(pid) != null && exceptionList != null && exceptionList.get(processesByPid.get(pid)) != null
				|| processesByPid.get(pid) != null && (psOwners != null && psOwners.size() > 0 && psOwners.get(processesByPid.get(pid)) == null
				|| processesByPid.get(pid).contentEquals("com.valvorio.optimizer")))
			    continue;

			try {
			    PackageInfo packageInfo;
			    try {
				packageInfo = pm.getPackageInfo(processesByPid.get(pid), 0);
			    } catch (Exception e1) {
				// exception system processes from
				// processIdsToKill
				if (processesByPid.get(pid).contentEquals("system"))
				    continue;
				packageInfo = null;
			    }

			    try {
				if (packageInfo != null) {
				    packageInfo.applicationInfo.loadLabel(pm).toString();
				}

				processIdsToKill.put(pid, processesByPid.get(pid));
			    } catch (Exception e) {
			    }

			} catch (Exception e) {
			}
		    }

		    if (serviceRunningTime != null)
			serviceRunningTime.clear();
		    if (psOwners != null)
			psOwners.clear();
		    if (procFromPS != null)
			procFromPS.clear();
		} catch (Exception e) {
		} finally {
		    // Killing runs in finally, so pids collected before an earlier failure are still
		    // killed.
		    if (processIdsToKill != null) {
			try {

			    ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			    for (int pidKill : processIdsToKill.keySet()) {
				try {
				    // kill all pids
				    android.os.Process.sendSignal(pidKill, android.os.Process.SIGNAL_KILL);

				    activityManager.killBackgroundProcesses(processIdsToKill.get(pidKill));

				} catch (Exception e) {
				}
			    }

			    processIdsToKill.clear();
			    // Waits a second for the killed processes to release memory, clears busy so the
			    // receiver accepts refresh again, then asks for a refresh to show the new figures.
			    Thread.sleep(1000);
			    busy = false;
			    Intent refreshIntent = new Intent(this, WidgetIntentReceiver.class);
			    refreshIntent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
			    refreshIntent.setPackage("com.valvorio.optimizer");
			    sendBroadcast(refreshIntent);
			} catch (Exception e) {
			}
		    }
		    // Here is Finally close
		}

		// Here is clear button close
	    }
	} catch (Exception ex) {
	} finally {
	    // Always clears busy, even after an error, so the widget buttons are not blocked for good.
	    busy = false;
	}
    }
}
