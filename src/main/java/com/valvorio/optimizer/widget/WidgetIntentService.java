/*
 * Handles two widget actions on the IntentService worker thread. The "theme" extra picks where the
 * result is drawn: 0 uses the white layout and provider, and any other value uses the dark ones. A
 * refresh reads total and available memory, animates the progress bar up to the used percentage
 * and shows the totals. A clear shows a wait message, gathers running processes from
 * ActivityManager and ps output, filters them, kills the rest, waits two seconds and broadcasts a
 * refresh to the theme's receiver. The static updating flag is raised while either action runs and
 * lowered in finally blocks, and the receiver reads it to drop taps meanwhile.
 */
package com.valvorio.optimizer.widget;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.valvorio.optimizer.OptimizerSettings;
import com.valvorio.optimizer.OptimizerUtils;
import com.valvorio.optimizer.R;
import com.valvorio.optimizer.ShellUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WidgetIntentService extends IntentService {

	/**
	 * Read by WidgetIntentWhiteReceiver in the same process; it is true from the start of a
	 * refresh or clear until its finally block, so taps in that window start no new work.
	 */
	protected static boolean updating = false;

	public WidgetIntentService() {
		super("WidgetIntentService");
	}

	private String memoryLabel;

	@SuppressLint("UseSparseArrays")
	@Override
	protected void onHandleIntent(Intent intent) {
		// Stays null when the action is neither refresh nor clear; each branch builds a fresh
		// RemoteViews, so every push replaces the widget's whole view state.
		RemoteViews updateViews = null;
		try {
			if (intent.getAction().equals(
					"com.valvorio.optimizer.UPDATE_WIDGET_REFRESH")) {
				memoryLabel = getString(R.string.memory);
				WidgetIntentService.updating = true;
				// Theme 0 selects the white layout, any other value the dark one; the same test
				// repeats before each push so the views and the provider always match.
				if (intent.getExtras().getInt("theme", 0) == 0) {
					updateViews = new RemoteViews(getApplicationContext()
							.getPackageName(), R.layout.widget_layout);
				} else {
					updateViews = new RemoteViews(getApplicationContext()
							.getPackageName(), R.layout.widget_layout_2);
				}

				long availMem = 0;
				long totalMem = 0;

				totalMem = OptimizerUtils.getTotalMemory(WidgetIntentService.this);
				availMem = OptimizerUtils.getAvailableMemory(WidgetIntentService.this);

				// Used share as a whole percent: with 4096 total and 1536 available, 1536/4096 =
				// 0.375, rounded to 38, so percent is 62. The float casts keep the division from
				// truncating to 0.
				int percent = 100 - Math.round(((float) availMem / (float) totalMem) * 100);
				// A zero percent makes the animation loop below run no steps.
				if (percent == 0) {
					updateViews.setTextViewText(R.id.textview1, memoryLabel + ": " + 0 + " %");
				}
				// Animate the progress bar up to the used memory percentage
				for (int progress = 0; progress < percent; progress = progress + 5) {
					// Each 5-point step pauses 20 ms and then pushes the views, so 62 percent
					// takes 13 steps, about 260 ms; the finally block pushes the step even if the
					// sleep is interrupted.
					try {
						Thread.sleep(20);
					} catch (Exception e) {
					} finally {
						updateViews.setTextViewText(R.id.textview1, memoryLabel + ": " + (progress + 5) + " %");
						updateViews.setProgressBar(R.id.widgetProgressBar1, 100, progress + 5, false);

						if (intent.getExtras().getInt("theme", 0) == 0) {
							WidgetWhiteProvider.updateWidget(getApplicationContext(), updateViews);
						} else {
							WidgetDarkProvider.updateWidget(getApplicationContext(), updateViews);
						}
					}
				}

				// After the animation the exact percent replaces the value shown by the last step.
				updateViews.setTextViewText(R.id.textview1, memoryLabel + ": " + percent + " %");
				updateViews.setProgressBar(R.id.widgetProgressBar1, 100, percent, false);
				// Memory values are multiplied by 1024*1024 before formatting, so they are handled
				// as megabyte counts converted to bytes.
				updateViews.setTextViewText(R.id.textview2,
						getString(R.string.total) + ": "
								+ OptimizerUtils.formatSizeWithPattern(totalMem * 1024 * 1024, "#,##0.##"));
				updateViews
						.setTextViewText(
								R.id.textview3,
								getString(R.string.free) + ": "
										+ OptimizerUtils.formatSizeWithPattern(availMem * 1024 * 1024, "#,##0.##"));

				if (intent.getExtras().getInt("theme", 0) == 0) {
					WidgetWhiteProvider.updateWidget(WidgetIntentService.this, updateViews);
				} else {
					WidgetDarkProvider.updateWidget(WidgetIntentService.this, updateViews);
				}
			}

			if (intent.getAction().equals(
					"com.valvorio.optimizer.UPDATE_WIDGET_CLEAR")) {
				// Filled inside the try and drained in its finally, so processes gathered before
				// an exception are still killed.
				HashMap<Integer, String> processesToKill = new HashMap<Integer, String>();
				WidgetIntentService.updating = true;
				if (intent.getExtras().getInt("theme", 0) == 0) {
					updateViews = new RemoteViews(getApplicationContext()
							.getPackageName(), R.layout.widget_layout);
				} else {
					updateViews = new RemoteViews(getApplicationContext()
							.getPackageName(), R.layout.widget_layout_2);
				}
				// Shows an empty bar and the wait text at once, before the slow process scan.
				updateViews.setProgressBar(R.id.widgetProgressBar1, 100, 0,
						false);
				updateViews.setTextViewText(R.id.textview1,
						getString(R.string.please_wait));
				if (intent.getExtras().getInt("theme", 0) == 0) {
					WidgetWhiteProvider.updateWidget(WidgetIntentService.this,
							updateViews);
				} else {
					WidgetDarkProvider.updateWidget(WidgetIntentService.this,
							updateViews);
				}
				try {
					HashMap<String, String> exceptionMap = OptimizerUtils.loadStringMap(
							WidgetIntentService.this, "exception_list");

					if (exceptionMap == null) {
						// Without a saved exception list, the default skipped packages from
						// OptimizerSettings are used.
						exceptionMap = OptimizerSettings.skippedPackages;
					}

					HashMap<String, Long> serviceRunningTime = new HashMap<String, Long>();
					HashMap<String, String> psOwners = new HashMap<String, String>();
					PackageManager pm = getPackageManager();
					ArrayList<String> psInfoList = ShellUtils.runCommand(new String[]{"ps"});
					if (psInfoList != null) {
						// Drops the ps header row so only process rows remain.
						psInfoList.remove(0);
					}
					Map<Integer, String> processesByPid = new TreeMap<Integer, String>();
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					// At most 200 running services are returned.
					List<RunningServiceInfo> list = am.getRunningServices(200);
					for (int i = 0; i < list.size(); i++) {
						try {
							RunningServiceInfo info = list.get(i);
							// Only started services record an age, in milliseconds since
							// activeSince on the elapsedRealtime clock.
							if (info.started) {
								serviceRunningTime.put(info.process, (SystemClock.elapsedRealtime() - info.activeSince));
							}
							// Service pids become kill candidates only above API level M.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
								processesByPid.put(info.pid, info.process);
							}
						} catch (Exception e) {
							// ignore
						}
					}
					List<RunningAppProcessInfo> procList = am
							.getRunningAppProcesses();
					for (RunningAppProcessInfo info : procList) {
						if (!info.processName
								.startsWith("com.valvorio.optimizer")) {
							// Keyed by pid in a TreeMap, so an app process replaces a service
							// entry with the same pid and iteration runs in ascending pid order;
							// this app's own processes are not added here.
							processesByPid.put(info.pid, info.processName);
						}
					}
					try {
						// Fall back to matching ps output against installed packages
						if (processesByPid.size() == 0) {
							ShellUtils.runCommand(new String[]{"ps"});
							HashMap<String, Integer> runningIds = new HashMap<String, Integer>();
							for (String line : psInfoList) {
								try {
									// Rows owned by root are skipped; the last column is taken as
									// the name and the second as the pid, so "u0_a45 1234 567 ...
									// com.example.app" maps com.example.app to 1234.
									if (!line.startsWith("root")) {
										String parts[] = line
												.split("\\s+");
										runningIds.put(parts[parts.length - 1],
												Integer.valueOf(parts[1]));
									}
								} catch (Exception e) {
								}
							}
							for (ApplicationInfo packageInfo : pm
									.getInstalledApplications(PackageManager.GET_META_DATA)) {
								try {
									// Only ps names that equal an installed package name become
									// candidates.
									if (runningIds
											.get(packageInfo.packageName) != null) {
										processesByPid.put(runningIds
												.get(packageInfo.packageName),
												packageInfo.packageName);
									}
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e1) {
					}

					try {
						for (String line : psInfoList) {
							if (!line.startsWith("root")) {
								String parts[] = line.split("\\s+");

								// A row counts only when its pid is in the map and its last column
								// equals the name stored for that pid; the first column, the
								// owning user, is then recorded under that name.
								if ((processesByPid.get(Integer.valueOf(parts[1])) != null)
										&& (parts[parts.length - 1]
												.contentEquals(processesByPid.get(Integer.valueOf(parts[1]))))) {
									psOwners.put(parts[parts.length - 1], parts[0]);
								}
							}
						}
					} catch (Exception e2) {
					}

					// Filters run in order: the exception list, then this app or, on M and below
					// when ps gave owners, names with no ps owner, then non-package names equal to
					// "system".
					for (Integer pid : processesByPid.keySet()) {
						if ((processesByPid.get(pid) != null)
								&& (exceptionMap != null)
								&& (exceptionMap.get(processesByPid.get(pid)) != null)) {
							continue;
						}

						if ((processesByPid.get(pid) != null)
								&& (((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) && (psOwners != null)
										&& (psOwners.size() > 0)
										&& (psOwners.get(processesByPid.get(pid)) == null))
								|| processesByPid.get(pid).startsWith("com.valvorio.optimizer"))) {
							continue;
						}

						boolean isInstalledPackage = true;

						try {
							// getPackageInfo throws for names that are not installed packages;
							// those are still killed unless the name is exactly "system", and a
							// null name is skipped at that check.
							pm.getPackageInfo(processesByPid.get(pid), 0);
						} catch (Exception e) {
							isInstalledPackage = false;
						}

						if (!isInstalledPackage) {
							boolean isSystem;
							try {
								isSystem = processesByPid.get(pid).contentEquals("system");
							} catch (Exception e) {
								continue;
							}
							if (isSystem) {
								continue;
							}
						}
						try {
							processesToKill.put(pid, processesByPid.get(pid));
						} catch (Exception e3) {
							continue;
						}
					}

					if (serviceRunningTime != null) {
						serviceRunningTime.clear();
					}

					if (psOwners != null) {
						psOwners.clear();
					}

					if (psInfoList != null) {
						psInfoList.clear();
					}

				} catch (Exception e) {
				} finally {

					// Kill the collected processes, then ask the widget to refresh
					if (processesToKill != null) {
						try {
							ActivityManager activityManager = (ActivityManager) this
									.getSystemService(ACTIVITY_SERVICE);
							// Each pid gets SIGKILL and its name is also passed to
							// killBackgroundProcesses; a failure on one entry is swallowed so the
							// remaining entries still run.
							for (int pid : processesToKill.keySet()) {
								String name = processesToKill.get(pid);
								try {
									Process.sendSignal(pid, Process.SIGNAL_KILL);
									activityManager.killBackgroundProcesses(name);
								} catch (Exception e) {
								}
							}
							processesToKill.clear();

							// The two-second pause comes before the refresh, so the next memory
							// reading is taken after the kills.
							Thread.sleep(2000);
							// Lowered here, before the broadcast, so the receiver's updating check
							// lets this refresh through and starts a new refresh run.
							WidgetIntentService.updating = false;
							Intent refreshIntent = null;
							// The refresh goes to the theme's receiver, which starts this service
							// again with the refresh action.
							if (intent.getExtras().getInt("theme", 0) == 0) {
								refreshIntent = new Intent(this,
										WidgetIntentWhiteReceiver.class);
							} else {
								refreshIntent = new Intent(this,
										WidgetIntentDarkReceiver.class);
							}
							refreshIntent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
							refreshIntent.setPackage("com.valvorio.optimizer");
							sendBroadcast(refreshIntent);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// Runs for every action and after any exception: it lowers the flag, then rewires
			// refresh, clear and both launch targets before pushing, because each push replaces
			// the widget's views and would leave the buttons without handlers.
			WidgetIntentService.updating = false;
			if (intent.getExtras().getInt("theme", 0) == 0) {
				updateViews
						.setOnClickPendingIntent(R.id.refresh_button,
								WidgetWhiteProvider
										.getRefreshPendingIntent(WidgetIntentService.this));
				updateViews
						.setOnClickPendingIntent(R.id.clear_button,
								WidgetWhiteProvider
										.getClearPendingIntent(WidgetIntentService.this));
				updateViews
						.setOnClickPendingIntent(
								R.id.buttonContainer,
								WidgetWhiteProvider
										.getLaunchAppPendingIntent(WidgetIntentService.this));
				updateViews
						.setOnClickPendingIntent(
								R.id.launch_app_button,
								WidgetWhiteProvider
										.getLaunchAppPendingIntent(WidgetIntentService.this));
				WidgetWhiteProvider.updateWidget(WidgetIntentService.this,
						updateViews);
			} else {
				// Dark theme: the same wiring, through WidgetDarkProvider.
				updateViews
						.setOnClickPendingIntent(R.id.refresh_button,
								WidgetDarkProvider
										.getRefreshPendingIntent(WidgetIntentService.this));
				updateViews
						.setOnClickPendingIntent(R.id.clear_button,
								WidgetDarkProvider
										.getClearPendingIntent(WidgetIntentService.this));
				updateViews
						.setOnClickPendingIntent(
								R.id.buttonContainer,
								WidgetDarkProvider
										.getLaunchAppPendingIntent(WidgetIntentService.this));
				updateViews
						.setOnClickPendingIntent(
								R.id.launch_app_button,
								WidgetDarkProvider
										.getLaunchAppPendingIntent(WidgetIntentService.this));
				WidgetDarkProvider.updateWidget(WidgetIntentService.this,
						updateViews);
			}
		}

	}

}
