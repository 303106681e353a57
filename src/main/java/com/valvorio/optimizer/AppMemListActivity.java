/*
 * Lists the running processes with their memory use, lets the user tick or untick them, and hands
 * the result to the boost screen to free them. LoadAppsTask gathers pid-to-name pairs from
 * ActivityManager, falling back to `ps` output matched against installed packages when that yields
 * none, and drops names in the stored exception map. It then measures each process's PSS and
 * appends rows on the UI thread; its first progress update builds the adapter and its completion
 * wires the row dialog, the clean button and the one-second timer. The static selectedPids map and
 * totalMemory sum are shared by loading, the check boxes and the clean button, and onCreate must
 * create selectedPids before the task writes to it.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.optimizer.boost.BoostMemoryActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class AppMemListActivity extends Activity {

	// Maps the pid of each ticked row to its process name. Loading puts every measured process
	// here, so all rows start ticked; onCheckedChanged adds and removes entries, and onStart
	// empties it before a reload.
	public static HashMap<Integer, String> selectedPids;

	private ListView appList;
	// Sum in MB of the PSS of the ticked rows. It is reset at load start, raised once per measured
	// process, then moved up or down by onCheckedChanged as boxes change.
	public static double totalMemory;

	private AppListAdapter adapter;
	private ArrayList<String> overlayMessages;

	// Process or package names to leave out of the list. It comes from the stored map
	// "exception_list", or from OptimizerSettings.skippedPackages when nothing is stored.
	private HashMap<String, String> exceptionList;

	// One list row. runningTime is milliseconds since a started service of the process became
	// active, or 0 when none is known; icon stays null until a row's icon task fills it.
	protected class AppItem {
		protected Drawable icon;
		protected String label;
		protected String status;
		protected long runningTime;
		protected String packageName;
		protected double memoryMb;
		protected int pid;
	}

	private ArrayList<AppItem> appItems;

	private PackageManager packageManager;
	private Button cleanButton;
	private TextView memoryText;
	private TextView statusText;
	private TextView unitText;
	private AnimationDrawable bgAnimation;
	private AnimationDrawable titleBgAnimation;
	private Handler handler;
	private RelativeLayout sideMenu;
	// Set when the app settings screen is opened from the row dialog; onStop reads it to start the
	// overlay service.
	private boolean overlayPending;
	// Static, so once an icon assignment throws OutOfMemoryError, no row starts a new icon task
	// for as long as the class stays loaded.
	private static boolean outOfMemory;

	// advances the running time of every listed process once per second
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {

			try {
				for (int i = 0; i < adapter.getCount(); i++) {
					AppItem item = adapter.getItem(i);
					// A zero time means no started service was found for the process, so it is
					// left at zero instead of counting up from nothing.
					if (item.runningTime > 0) {
						item.runningTime = item.runningTime + 1000;
					}
				}
				// The task reposts itself, so it keeps running until onStop or goBack removes it.
				// If adapter is still null the exception skips this repost and the loop ends, but
				// finally still runs.
				handler.postDelayed(this, 1000L);
			} catch (Exception e) {
			} finally {
				try {
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_memory_list);

		// Must exist before the task runs, since doInBackground puts each measured pid here and
		// getView reads it for every row.
		selectedPids = new HashMap<Integer, String>();

		new LoadAppsTask().execute();

		try {
			// Get tracker.
			((AppAndroidOptimizer) getApplication())
					.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);

		} catch (Exception e) {
		}

	}

	// Progress values are a running counter, so only the first publishProgress carries 0;
	// updateProgress uses that 0 to create the adapter and treats every later value as a refresh.
	class LoadAppsTask extends AsyncTask<Void, Integer, Void> {

		ProgressBar progressBar;
		int progress;
		/**
		 * Row chosen in the dialog for the kill or exception action; it is found by package name
		 * just before the exit animation starts and removed when the animation ends.
		 */
		AppItem selectedItem;
		int unusedCounter;
		RelativeLayout backgroundLayout;

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the scan, so the text views are bound before any
			// progress update writes to memoryText or unitText.
			totalMemory = 0;
			memoryText = (TextView) findViewById(R.id.textView1);
			statusText = (TextView) findViewById(R.id.textView2);
			unitText = (TextView) findViewById(R.id.textView3);

		}

		@Override
		protected Void doInBackground(Void... params) {

			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			String label;
			try {

				label = "";
				exceptionList = OptimizerUtils.loadStringMap(
						AppMemListActivity.this, "exception_list");
				if (exceptionList == null) {
					exceptionList = OptimizerSettings.skippedPackages;
				}
				String running = getString(R.string.running);
				appItems = new ArrayList<AppItem>();
				final HashMap<String, String> users = new HashMap<String, String>();
				final HashMap<String, Long> processRunningTimes = new HashMap<String, Long>();
				packageManager = getPackageManager();
				List<ApplicationInfo> packages = null;

				// The first line of `ps` output is the column header and is dropped. When the
				// command returns null, the later loops over lines throw, and their try blocks
				// skip them.
				ArrayList<String> lines = ShellUtils
						.runCommand(new String[] { "ps" });
				String[] tokens;
				if (lines != null)
					lines.remove(0);
				Map<Integer, String> pids = new TreeMap<Integer, String>();
				final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

				// Both values use the elapsedRealtime clock, so the difference is how long the
				// service has run: a clock of 500000 and an activeSince of 380000 give 120000 ms.
				List<ActivityManager.RunningServiceInfo> runningServices = manager
						.getRunningServices(200);

				for (int i = 0; i < runningServices.size(); i++) {
					try {
						ActivityManager.RunningServiceInfo service = runningServices.get(i);

						if (service.started) {
							processRunningTimes.put(service.process,
									SystemClock.elapsedRealtime()
											- service.activeSince);
						}

						// Service pids are only added above API 23; on older releases the pids
						// come from the running app processes and are filtered with the `ps` users
						// below.
						if (Build.VERSION.SDK_INT > 23)
							pids.put(service.pid, service.process);
					} catch (Exception e) {
					}
				}
				List<ActivityManager.RunningAppProcessInfo> appProcesses = manager
						.getRunningAppProcesses();

				// Own processes are left out. pids is a TreeMap, so the measuring loop visits pids
				// in ascending order, and a pid reported twice keeps the last name.
				for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
					if (!appProcess.processName
							.startsWith("com.valvorio.optimizer"))
						pids.put(appProcess.pid, appProcess.processName);
				}

				// no processes reported: match the ps output against installed packages
				if (pids.size() == 0) {
					// Maps a `ps` process name to its pid. Columns are read as user first, pid
					// second and name last; lines owned by root are skipped, and for a repeated
					// name the last line wins.
					HashMap<String, Integer> psPids = new HashMap<String, Integer>();
					try {
						for (String line : lines) {
							try {
								if (!line.startsWith("root")) {
									tokens = line.split("\\s+");
									psPids.put(tokens[tokens.length - 1],
											Integer.valueOf(tokens[1]));
								}
							} catch (Exception e3) {
							}
						}
					} catch (Exception e2) {
					}
					try {
						packages = packageManager
								.getInstalledApplications(PackageManager.GET_META_DATA);
						// Only `ps` entries whose name equals an installed package name become
						// candidates, so processes with other names never reach the list on this
						// path.
						for (ApplicationInfo appInfo : packages) {
							try {
								if (psPids.get(appInfo.packageName) != null)
									pids.put(psPids.get(appInfo.packageName),
											appInfo.packageName);

							} catch (Exception e1) {
							}
						}
					} catch (Exception e) {
					}
				}

				try {
					// Records the `ps` user of each process whose `ps` pid and name both agree
					// with an entry in pids. A line with a non-numeric pid column throws and ends
					// this loop early.
					for (String line : lines) {
						if (!line.startsWith("root")) {
							tokens = line.split("\\s+");
							if (pids.get(Integer.valueOf(tokens[1])) != null
									&& tokens[tokens.length - 1]
											.contentEquals(pids.get(Integer
													.valueOf(tokens[1]))))
								users.put(tokens[tokens.length - 1], tokens[0]);
						}
					}
				} catch (Exception e1) {
				}

				totalMemory = 0;
				// Names in the exception map go to the else branch, which only advances the
				// progress counter.
				for (int pidToCheck : pids.keySet()) {

					if (pids.get(pidToCheck) == null
							|| exceptionList == null
							|| exceptionList.get(pids.get(pidToCheck)) == null) {
						if (pids.get(pidToCheck) != null) {

							// On API 23 and below, a process missing from users is skipped but
							// still counted. If users is empty, the filter is not applied at all.
							if (Build.VERSION.SDK_INT <= 23
									&& users != null
									&& users.size() > 0
									&& users.get(pids.get(pidToCheck)) == null) {
								publishProgress(progress++);
								continue;
							}

							if (pids.get(pidToCheck).startsWith(
									"com.valvorio.optimizer")) {
								continue;
							}
						}

						int[] pidArray = new int[1];
						pidArray[0] = pidToCheck;

						long startTime = 0;
						String status = "";

						// Only processes with a known service start time get the running label and
						// a non-zero starting time.
						if (processRunningTimes.get(pids.get(pidToCheck)) == null) {
							status = "";
						} else {
							startTime = processRunningTimes.get(pids
									.get(pidToCheck));
							status = running;
						}

						android.os.Debug.MemoryInfo[] processMemoryInfoArr;

						// Queries one pid at a time, so the result array holds a single entry at
						// index 0.
						processMemoryInfoArr = manager
								.getProcessMemoryInfo(pidArray);

						android.os.Debug.MemoryInfo processMemoryInfo = processMemoryInfoArr[0];

						PackageInfo packageInfo = null;

						// The lookup fails for process names that are not package names, such as
						// one with a suffix after a colon. The raw process name then becomes the
						// label.
						try {

							packageInfo = packageManager.getPackageInfo(
									pids.get(pidArray[0]), 0);
						} catch (Exception e) {
							try {
								label = pids.get(pidArray[0]);
								// the system process is not shown
								if (label.contentEquals("system")) {
									continue;
								}
								packageInfo = null;
							} catch (Exception e2) {
								continue;
							}
						}

						if (packageInfo != null) {
							try {
								// A package whose label can't be loaded is left out entirely, with
								// no progress published.
								label = packageInfo.applicationInfo
										.loadLabel(packageManager).toString();
							} catch (Exception e) {
								continue;
							}
						}

						try {

							// getTotalPss is in kilobytes, so 51200 KB gives 50.0 MB. The pid
							// joins selectedPids after its row is queued, which keeps totalMemory
							// equal to the sum of the ticked rows.
							double memoryMb = processMemoryInfo.getTotalPss() / 1024.0;
							totalMemory = totalMemory + memoryMb;
							addAppItem(label, status, memoryMb,
									pids.get(pidArray[0]), startTime, pidArray[0]);

							publishProgress(progress++);
							selectedPids.put(pidArray[0], pids.get(pidArray[0]));
						} catch (Exception e) {
						}
					} else {
						publishProgress(progress++);
					}

				}

				// Clears the scan's temporary collections once every pid has been handled.
				if (processRunningTimes != null)
					processRunningTimes.clear();
				if (users != null)
					users.clear();
				if (lines != null)
					lines.clear();

			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Appends on the UI thread because the adapter wraps appItems itself, so the list must
		 * only change on the thread that draws it.
		 */
		private void addAppItem(final String label, final String status,
				final double memoryMb, final String packageName,
				final long runningTime, final int pid) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						AppItem item = new AppItem();
						item.label = label;
						item.status = status;
						item.runningTime = runningTime;
						item.memoryMb = memoryMb;
						item.packageName = packageName;
						item.pid = pid;
						appItems.add(item);
					} catch (Exception e) {
					}
				}
			});

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResults(result);
		}

		/**
		 * On value 0 the adapter is created around the same appItems list that addAppItem fills,
		 * so later rows appear after each notifyDataSetChanged. The background animations start
		 * only once, because backgroundLayout is set on the first later update.
		 */
		protected void updateProgress(Integer... values) {

			try {
				Integer value = values[0];
				if (value == 0) {
					appList = (ListView) findViewById(R.id.app_check_list);
					progressBar = (ProgressBar) AppMemListActivity.this
							.findViewById(R.id.progress_loader);

					progressBar.setVisibility(View.VISIBLE);
					adapter = new AppListAdapter(AppMemListActivity.this,
							R.layout.app_row_list, appItems);
					appList.setCacheColorHint(Color.TRANSPARENT);
					appList.setAdapter(adapter);
				}
				else if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (backgroundLayout == null) {
						backgroundLayout = (RelativeLayout) AppMemListActivity.this
								.findViewById(R.id.layout1);
						bgAnimation = (AnimationDrawable) backgroundLayout
								.getBackground();
						bgAnimation.setEnterFadeDuration(1500);
						bgAnimation.setExitFadeDuration(2000);
						bgAnimation.setOneShot(true);
						bgAnimation.start();
						RelativeLayout titleBar = (RelativeLayout) AppMemListActivity.this
								.findViewById(R.id.maintitlebar);
						titleBgAnimation = (AnimationDrawable) titleBar
								.getBackground();
						titleBgAnimation.setEnterFadeDuration(1500);
						titleBgAnimation.setExitFadeDuration(2000);
						titleBgAnimation.setOneShot(true);
						titleBgAnimation.start();
						unitText.setText("MB");
						// Seven seconds later, both animations are stopped early if used RAM is
						// below 70 percent; otherwise they run on to their last frame.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								int ramUsed = OptimizerUtils
										.getRamUsedPercent(AppMemListActivity.this);
								if (ramUsed < 70) {
									if (bgAnimation != null)
										bgAnimation.stop();
									if (titleBgAnimation != null)
										titleBgAnimation.stop();
								}
							}
						}, 7000L);

					}
				}

				// Shows the running total rounded to whole MB, so 123.6 appears as 124.
				memoryText.setText(String.valueOf(Math.round(totalMemory)));
			} catch (Exception e) {
			}
		}

		protected void showResults(Void result) {

			// The click listener is only attached when at least one row was loaded; the button and
			// timer setup below runs either way.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {

						if (appItems != null && !appItems.isEmpty()) {

							if (appList != null) {
								appList.scheduleLayoutAnimation();

								appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, final View view,
											int position, long id) {

										// The holder comes from the row's tag and the item from
										// the check box tag, both set in getView. Rows without a
										// holder open no dialog.
										final ViewHolder holder = (ViewHolder) view
												.getTag();
										if (holder != null) {
											OptimizerSettings.cleanMemory = true;

											final Dialog d = OptimizerUtils
													.createDialog(
															AppMemListActivity.this,
															R.layout.custom_dialog_1,
															true);
											try {
												((TextView) d
														.findViewById(R.id.app_name))
														.setText(holder.nameView
																.getText()
																.toString());
												((TextView) d
														.findViewById(R.id.app_name))
														.setSelected(true);
												final AppItem item = (AppItem) holder.checkBox
														.getTag();
												if (Build.VERSION.SDK_INT > 15) {
													((ImageView) d
															.findViewById(R.id.app_icon))
															.setBackground(item.icon);
												} else {
													((ImageView) d
															.findViewById(R.id.app_icon))
															.setBackgroundDrawable(item.icon);

												}
												OptimizerUtils
														.applyTypeface(
																(TextView) d.findViewById(R.id.app_name),
																AppMemListActivity.this);
												OptimizerUtils
														.applyTypeface(
																(TextView) d.findViewById(R.id.free),
																AppMemListActivity.this);
												OptimizerUtils
														.applyTypeface(
																(TextView) d.findViewById(R.id.add_to_exc_list),
																AppMemListActivity.this);
												OptimizerUtils
														.applyTypeface(
																(TextView) d.findViewById(R.id.app_info),
																AppMemListActivity.this);

												TextView freeButton = (TextView) d
														.findViewById(R.id.free);
												freeButton
														.setOnClickListener(new View.OnClickListener() {

															@Override
															public void onClick(
																	View v) {

																try {
																	for (int i = 0; i < adapter
																			.getCount(); i++) {
																		// The first row with the holder's package name is
																		// chosen. Unticking its box fires onCheckedChanged,
																		// which drops the pid from selectedPids and
																		// subtracts its memory before the row is removed.
																		AppItem currItem = adapter
																				.getItem(i);
																		if (currItem.packageName
																				.contentEquals(holder.packageName)) {
																			selectedItem = currItem;
																			break;
																		}

																	}
																	holder.checkBox
																			.setChecked(false);
																} catch (Exception e) {
																} finally {
																	try {
																		if (adapter != null) {
																			Animation exit = OptimizerUtils
																					.getRandomExitAnimation(AppMemListActivity.this);

																			exit.setAnimationListener(new Animation.AnimationListener() {

																				@Override
																				public void onAnimationStart(
																						Animation animation) {
																				}

																				@Override
																				public void onAnimationRepeat(
																						Animation animation) {
																				}

																				@Override
																				public void onAnimationEnd(
																						Animation animation) {
																					runOnUiThread(new Runnable() {

																						@Override
																						public void run() {
																							ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
																							try {
																								// Sends a kill signal to the row's pid and also asks
																								// ActivityManager to kill the package's background
																								// processes. The row is removed whether or not
																								// either call took effect, unless one of them
																								// throws.
																								android.os.Process
																										.sendSignal(
																												holder.pid,
																												android.os.Process.SIGNAL_KILL);
																								manager.killBackgroundProcesses(holder.packageName);
																								adapter.remove(selectedItem);
																								adapter.notifyDataSetChanged();
																							} catch (Exception e) {
																							}

																						}
																					});
																				}
																			});

																			view.startAnimation(exit);
																		}
																	} catch (Exception e) {
																	}
																}

																// The dialog closes at once; the row's exit
																// animation and the kill run after it.
																d.dismiss();

															}
														});

												TextView excListButton = (TextView) d
														.findViewById(R.id.add_to_exc_list);
												excListButton
														.setOnClickListener(new View.OnClickListener() {

															@Override
															public void onClick(
																	View v) {

																try {

																	for (int i = 0; i < adapter
																			.getCount(); i++) {
																		AppItem currItem = adapter
																				.getItem(i);
																		if (currItem.packageName
																				.contentEquals(holder.packageName)) {
																			selectedItem = currItem;
																			break;

																		}

																	}
																	holder.checkBox
																			.setChecked(false);
																	Animation exit = OptimizerUtils
																			.getRandomExitAnimation(AppMemListActivity.this);

																	exit.setAnimationListener(new Animation.AnimationListener() {

																		@Override
																		public void onAnimationStart(
																				Animation animation) {
																		}

																		@Override
																		public void onAnimationRepeat(
																				Animation animation) {
																		}

																		@Override
																		public void onAnimationEnd(
																				Animation animation) {
																			runOnUiThread(new Runnable() {

																				@Override
																				public void run() {
																					try {
																						// The stored map is reloaded so entries saved
																						// elsewhere are kept; if none is stored, the
																						// in-memory exceptionList is extended and saved. The
																						// next scan skips this package.
																						HashMap<String, String> exceptions = OptimizerUtils
																								.loadStringMap(
																										AppMemListActivity.this,
																										"exception_list");
																						if (exceptions == null)
																							exceptions = exceptionList;
																						exceptions
																								.put(holder.packageName,
																										"skip");
																						OptimizerUtils
																								.saveStringMap(
																										exceptions,
																										AppMemListActivity.this,
																										"exception_list");
																						adapter.remove(selectedItem);
																						adapter.notifyDataSetChanged();
																					} catch (Exception e) {
																					}

																				}
																			});
																		}
																	});

																	view.startAnimation(exit);
																} catch (Exception e) {
																}
																d.dismiss();

															}
														});

												TextView appInfo = (TextView) d
														.findViewById(R.id.app_info);
												appInfo.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {

														OptimizerUtils
																.openAppSettings(
																		AppMemListActivity.this,
																		holder.packageName);
														// Makes onStop start the overlay service once the
														// settings screen covers this activity.
														overlayPending = true;

														d.dismiss();

													}
												});
											} catch (Exception e) {
											}
											d.show();

										}
									}
								});

							}
						}
						// The progress bar is hidden whether or not any rows were loaded.
						progressBar.setVisibility(View.GONE);

						cleanButton = (Button) findViewById(R.id.clean_btn);
						cleanButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								onClickCleanBtnMemory(null);
							}
						});
						// The label carries the rounded total of the ticked rows, for example
						// "(124 MB)"; onCheckedChanged rewrites it as boxes change.
						cleanButton.setText(getString(R.string.free_memory)
								+ "   (" + String.valueOf(Math.round(totalMemory))
								+ " MB)");

						OptimizerUtils.applyButtonTypeface(cleanButton,
								AppMemListActivity.this);

						cleanButton.setVisibility(View.VISIBLE);
						Animation anim = AnimationUtils.loadAnimation(
								AppMemListActivity.this, R.anim.fade_in);
						cleanButton.startAnimation(anim);
						// A new handler is made after each load, and the first tick comes one
						// second after the list appears.
						handler = new Handler();
						handler.postDelayed(refreshTask, 1000);
						statusText.setText(R.string.can_be_released);
						statusText.startAnimation(anim);
					} catch (Exception e) {
					}
					try {
						// When boostAtOnce is set, the list is skipped straight into the boost
						// screen with memory cleaning and background killing turned on.
						if (OptimizerSettings.boostAtOnce) {
							// Cleared first so the shortcut fires only once per request.
							OptimizerSettings.boostAtOnce = false;
							OptimizerSettings.cleanMemory = true;
							OptimizerSettings.killBackground = true;
							finish();
							startActivity(new Intent(AppMemListActivity.this,
									BoostMemoryActivity.class));
							overridePendingTransition(R.anim.slide_in_left,
									R.anim.slide_out_left);
						}
					} catch (Exception e) {
					}
				}
			});
		}

	}

	// The timer is removed before finishing so refreshTask stops posting itself.
	public void goBack(View view) {
		try {
			if (handler != null)
				handler.removeCallbacks(refreshTask);
		} catch (Exception e) {
		}
		finish();
		this.overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.slide_out_left);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Opens or closes the side menu with a null view, so no menu action runs; returning false
		// keeps the system options menu from showing.
		OnClickShowPrefs(null);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	// Sorts ascending by memory, so the smallest process comes first.
	private static Comparator<AppItem> sortBySize = new Comparator() {

		public int compare(Object obj1, Object obj2) {
			return compareSizes((AppItem) obj1, (AppItem) obj2);
		}

		public int compareSizes(AppItem item1, AppItem item2) {

			return Double.compare(item1.memoryMb, item2.memoryMb);
		}
	};

	// Case-insensitive by label; a null label throws, which the sort callers catch.
	private static Comparator<AppItem> sortByName = new Comparator() {

		public int compare(Object obj1, Object obj2) {
			return compareNames((AppItem) obj1, (AppItem) obj2);
		}

		public int compareNames(AppItem item1, AppItem item2) {
			return item1.label.compareToIgnoreCase(item2.label);
		}
	};

	public void onClickCleanBtnMemory(View view) {
		try {
			if (selectedPids != null) {
				// At least one ticked process is needed; otherwise only a toast is shown. Both
				// flags are set before the boost screen starts.
				if (selectedPids.size() == 0)
					Toast.makeText(this, R.string.please_select,
							Toast.LENGTH_SHORT).show();
				else {
					OptimizerSettings.cleanMemory = true;
					OptimizerSettings.killBackground = true;
					finish();

					startActivity(new Intent(this, BoostMemoryActivity.class));
					this.overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (OptimizerUtils.getBooleanPreference(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStart(this);

		try {
			// reloadOnReturn forces a fresh scan on return; selections are cleared first so stale pids
			// are not kept. Otherwise the once-per-second timer that onStop removed is resumed.
			if (OptimizerSettings.reloadOnReturn) {
				OptimizerSettings.reloadOnReturn = false;
				if (cleanButton != null)
					cleanButton.setVisibility(View.GONE);
				// selectedPids is emptied before the new scan, which puts every freshly measured
				// pid back into it.
				selectedPids.clear();
				new LoadAppsTask().execute();
			} else if (handler != null) {
				handler.postDelayed(refreshTask, 1000L);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The timer is always removed here, and onStart reposts it.
		if (OptimizerUtils.getBooleanPreference(this, "analytics", true))
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		try {
			if (handler != null)
				handler.removeCallbacks(refreshTask);
			if (overlayPending) {
				// The service starts at most once per activity instance, because overlayMessages
				// is only null on the first pass; the list is saved under "overlay_mess" before
				// the service starts.
				if (overlayMessages == null) {
					overlayPending = false;
					overlayMessages = new ArrayList<String>();
					overlayMessages.add("0");
					OptimizerUtils.saveStringList(overlayMessages, this,
							"overlay_mess");
					startService(new Intent(this, OverlayWindowService.class));
				}
			}
		} catch (Exception e) {
		}

	}

	// Runs the action for the tapped menu entry, then toggles the side menu: an open menu is
	// hidden and a closed one is built. A tap on an entry therefore also closes the menu, and a
	// null view only toggles it.
	public void OnClickShowPrefs(View view) {
		if (view != null) {

			switch (view.getId()) {
			case R.id.exc_list:
				Intent intent = new Intent(this,
						ExceptionAppMemListActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_share:
				OptimizerUtils.shareApp(this,
						"https://play.google.com/store/apps/details?id=com.valvorio.optimizer",
						getString(R.string.app_name));
				break;
			case R.id.menu_five_star:
				try {
				// Opens the store page; a missing handler throws, and the catch ignores it.
				Intent rateIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.valvorio.optimizer"));
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				startActivity(rateIntent);
				} catch (Exception e) {
				}
				break;
			case R.id.menu_sort:
				try {
				final Dialog sortDialog = OptimizerUtils.createDialog(this, R.layout.custom_dialog_4, true);

				OptimizerUtils.applyTypeface(
						(TextView) sortDialog
								.findViewById(R.id.sort_by_name),
						this);
				OptimizerUtils.applyTypeface(
						(TextView) sortDialog
								.findViewById(R.id.sort_by_size),
						this);

				((TextView) sortDialog.findViewById(R.id.sort_by_name))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								runOnUiThread(new Runnable() {
									public void run() {
										try {
											// Sorts appItems in place; the adapter wraps that same
											// list, so notifyDataSetChanged is enough to redraw
											// the new order.
											java.util.Collections.sort(
													appItems, sortByName);

											adapter.notifyDataSetChanged();

										} catch (Exception e) {
										}
									}
								});

								sortDialog.dismiss();

							}
						});

				((TextView) sortDialog.findViewById(R.id.sort_by_size))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								runOnUiThread(new Runnable() {
									public void run() {

										try {
											java.util.Collections.sort(
													appItems, sortBySize);
											adapter.notifyDataSetChanged();
										} catch (Exception e) {
										}
									}
								});

								sortDialog.dismiss();

							}
						});

				sortDialog.show();
				} catch (Exception e) {
				}

				break;
			case R.id.menu_about:
				OptimizerUtils.showAboutDialog(this);
				break;
			case R.id.menu_feedback:
				OptimizerUtils.sendFeedbackEmail(this);
				break;
			}
		}
		try {
			RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
			if (sideMenu != null && sideMenu.getParent() != null)
				hideMenu(null);
			else {
				sideMenu = (RelativeLayout) View.inflate(this,
						R.layout.side_menu_2, null);
				OptimizerUtils.applyTypeface(
						(TextView) sideMenu.findViewById(R.id.exc_list), this);
				OptimizerUtils.applyTypeface(
						(TextView) sideMenu.findViewById(R.id.menu_sort), this);
				OptimizerUtils
						.applyTypeface(
								(TextView) sideMenu.findViewById(R.id.menu_share),
								this);

				OptimizerUtils.applyTypeface(
						(TextView) sideMenu.findViewById(R.id.menu_five_star),
						this);
				OptimizerUtils.applyTypeface(
						(TextView) sideMenu.findViewById(R.id.menu_about), this);
				FrameLayout content = (FrameLayout) getWindow().getDecorView()
						.findViewById(android.R.id.content);

				RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				// The top padding equals the title bar height, so the menu starts below the title
				// bar while filling the content frame.
				sideMenu.setPadding(0, titleBar.getHeight(), 0, 0);
				content.addView(sideMenu, menuParams);
				Animation fadeIn = AnimationUtils.loadAnimation(this,
						R.anim.fade_in);
				sideMenu.startAnimation(fadeIn);

			}
		} catch (Exception e) {
		}
	}

	public void hideMenu(View view) {
		try {
			// Starts the fade-out and then removes the view at once, so the menu is gone before
			// that animation can be seen; sideMenu becomes null so the next toggle builds a new
			// menu.
			if (sideMenu != null && sideMenu.getParent() != null) {
				Animation exit = AnimationUtils.loadAnimation(this,
						R.anim.fade_out_2);
				sideMenu.startAnimation(exit);
				((ViewManager) sideMenu.getParent()).removeView(sideMenu);
				sideMenu = null;
			}
		} catch (Exception e) {
			sideMenu = null;
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// Back first closes an open side menu; only a second press leaves the screen.
			if (sideMenu != null && sideMenu.getParent() != null)
				hideMenu(null);
			else {
				super.onBackPressed();
				this.overridePendingTransition(R.anim.tr_from_left_to_right_2,
						R.anim.slide_out_left);
			}
		} catch (Exception e) {
			super.onBackPressed();
		}
	}

	// One adapter serves every row, and it is also the listener for every check box, so selection
	// changes reach selectedPids and totalMemory through onCheckedChanged.
	protected class AppListAdapter extends ArrayAdapter<AppItem> implements
			CompoundButton.OnCheckedChangeListener {
		private Drawable defaultIcon;
		private ArrayList<AppItem> items;
		/**
		 * Overwritten by each getView call; each icon task keeps its own reference to the holder
		 * it was given.
		 */
		private ViewHolder holder;
		private Drawable loadedIcon;
		/**
		 * Written by each icon task before it loads the icon.
		 */
		PackageInfo packageInfo;

		public AppListAdapter(Context context, int textViewResourceId,
				ArrayList<AppItem> objects) {
			super(context, textViewResourceId, objects);
			defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);
			items = objects;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row = convertView;
			try {
				if (row != null) {
					holder = (ViewHolder) row.getTag();
				} else {
					LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
					row = inflater.inflate(R.layout.app_row_list, parent, false);

					holder = new ViewHolder();
					holder.iconView = (ImageView) row.findViewById(R.id.app_icon);
					holder.nameView = (TextView) row.findViewById(R.id.app_name);
					holder.infoView = (TextView) row
							.findViewById(R.id.running_info);
					holder.startTimeView = (TextView) row
							.findViewById(R.id.process_start_time);

					holder.memoryView = (TextView) row
							.findViewById(R.id.app_memory);
					holder.checkBox = (CheckBox) row.findViewById(R.id.checkfile);
					holder.rowLayout = (LinearLayout) row
							.findViewById(R.id.app_row);
					row.setTag(holder);
				}

				final AppItem item = items.get(position);

				if (item != null) {

					// The listener is detached while the box is set from selectedPids, so
					// restoring a recycled row's state does not change totalMemory; it is attached
					// again at the end.
					holder.checkBox.setOnCheckedChangeListener(null);

					if (selectedPids.get(item.pid) != null) {
						holder.checkBox.setChecked(true);
					} else
						holder.checkBox.setChecked(false);

					holder.checkBox.setTag(item);

					holder.position = position;
					holder.packageName = item.packageName;
					holder.pid = item.pid;

					if (item.icon != null) {
						if (Build.VERSION.SDK_INT > 15)
							holder.iconView.setBackground(item.icon);
						else
							holder.iconView.setBackgroundDrawable(item.icon);

					} else {
						if (Build.VERSION.SDK_INT > 15)
							holder.iconView.setBackground(defaultIcon);
						else
							holder.iconView.setBackgroundDrawable(defaultIcon);
					}
					holder.nameView.setText(item.label);
					holder.infoView.setText(item.status);
					holder.startTimeView.setText(OptimizerUtils
							.formatMillisAsClock(item.runningTime));

					// Rounds to one decimal: 12.345 becomes 123.45, rounds to 123, and is shown as
					// "12.3 MB".
					holder.memoryView.setText(String.valueOf(Math
							.round(item.memoryMb * 10.0) / 10.0 + " MB"));

					// icons are loaded lazily and only applied if the row was not recycled meanwhile
					if (item.icon == null
							&& !outOfMemory) {
						// The task loads the icon off the UI thread and applies it only if the
						// holder still shows this position.
						new AsyncTask<ViewHolder, Void, Drawable>() {
							private ViewHolder holder;

							@Override
							protected Drawable doInBackground(
									ViewHolder... holder) {
								return loadIcon(holder);
							}

							@Override
							protected void onPostExecute(Drawable result) {
								applyIcon(result);
							}

							protected Drawable loadIcon(ViewHolder... holders) {
								holder = holders[0];
								try {
									packageInfo = packageManager.getPackageInfo(
											holder.packageName, 0);

								} catch (PackageManager.NameNotFoundException e) {

									// A package that no longer exists gets the default icon.
									return defaultIcon;

								}

								try {
									loadedIcon = packageInfo.applicationInfo
											.loadIcon(packageManager);
								} catch (Exception e) {
									loadedIcon = null;
								}

								return loadedIcon;
							}

							protected void applyIcon(Drawable result) {
								super.onPostExecute(result);
								try {
									// If the row was recycled for another position, the icon is
									// neither shown nor cached, so a later getView starts a new
									// load.
									if (holder.position == position) {
										if (Build.VERSION.SDK_INT > 15)
											holder.iconView.setBackground(result);
										else
											holder.iconView
													.setBackgroundDrawable(result);

										item.icon = result;
									}
								} catch (OutOfMemoryError e) {
									// The flag stops later rows from starting icon tasks, and the
									// screen is closed.
									outOfMemory = true;
									AppMemListActivity.this.finish();
								}
							}

						}.execute(holder);
					}

					holder.checkBox.setOnCheckedChangeListener(this);
				}

			} catch (Exception e) {
			}

			return row;
		}

		/**
		 * The button label is built from the total plus or minus this row before the total is
		 * updated. Unticking 30.2 MB from 120.4 MB shows 90 MB on both the button and the memory
		 * text.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			try {
				AppItem item = (AppItem) buttonView.getTag();
				if (isChecked) {
					selectedPids.put(item.pid, item.packageName);
					cleanButton.setText(getString(R.string.free_memory) + "   ("
							+ String.valueOf(Math.round(totalMemory + item.memoryMb))
							+ " MB)");

					totalMemory = totalMemory + item.memoryMb;

				} else {
					selectedPids.remove(Integer.valueOf(item.pid));
					cleanButton.setText(getString(R.string.free_memory) + "   ("
							+ String.valueOf(Math.round(totalMemory - item.memoryMb))
							+ " MB)");

					totalMemory = totalMemory - item.memoryMb;
				}
				memoryText.setText(String.valueOf(Math
						.round(totalMemory)));

			} catch (Exception e) {
			}
		}

	}

	// position, packageName and pid are copied from the item in getView, so the icon tasks and the
	// row dialog can tell which item a recycled view is showing.
	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView infoView;
		TextView startTimeView;
		TextView memoryView;
		CheckBox checkBox;
		LinearLayout rowLayout;
		int position;
		String packageName;
		int pid;
	}

}
