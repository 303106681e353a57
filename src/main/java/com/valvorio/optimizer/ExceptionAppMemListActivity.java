/*
 * Lists running processes with their memory use so the user can tick the ones to keep on an
 * exception list, which is saved under the key "exception_list". onCreate starts LoadAppsTask,
 * which gathers pids and process names from ActivityManager and from "ps" output, measures each
 * one's PSS and posts entries into appList on the UI thread. The first progress update attaches an
 * AppListAdapter over that same list. Ticking a row updates both the static selectedPids map and
 * exceptionList. Leaving through goBack or the back key writes exceptionList to storage, and the
 * sort dialog reorders appList in place.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class ExceptionAppMemListActivity extends Activity {
	// Set once an OutOfMemoryError occurs while applying a loaded icon; after that no row starts
	// an icon load. Being static, it outlives this activity, and nothing here resets it.
	private static boolean iconLoadingDisabled; 

	// One listed process; memoryMb is its total PSS in megabytes, startTime is always 0 as passed
	// by addAppEntry, and icon stays null until a background load succeeds.
	protected class AppEntry {
		protected String appName;
		protected double memoryMb;
		protected String runningInfo;
		protected Drawable icon;
		protected String packageName;
		protected int pid;
		protected long startTime;
	}

	// Cached child views of one row, plus the position, package and pid it was last bound to; the
	// icon task compares position to tell whether the row was recycled.
	class ViewHolder {
		int position;
		TextView nameView;
		TextView runningInfoView;
		TextView startTimeView;
		TextView memoryView;
		ImageView iconView;
		CheckBox checkBox;
		LinearLayout rowLayout;
		String packageName;
		int pid;
	}

	protected class AppListAdapter extends ArrayAdapter<AppEntry> implements
			CompoundButton.OnCheckedChangeListener {

		private ArrayList<AppEntry> items;
		/**
		 * Overwritten on every getView call; each icon task receives the holder current at execute
		 * time as its parameter.
		 */
		private ViewHolder holder;
		PackageInfo packageInfo;
		private Drawable defaultIcon = getResources().getDrawable(
				R.drawable.default_app_icon);
		private Drawable loadedIcon;

		public AppListAdapter(Context context, int textViewResourceId,
				ArrayList<AppEntry> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			try {
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.app_row_list, parent, false);
					holder = new ViewHolder();
					holder.iconView = (ImageView) view
							.findViewById(R.id.app_icon);
					holder.nameView = (TextView) view
							.findViewById(R.id.app_name);
					holder.runningInfoView = (TextView) view
							.findViewById(R.id.running_info);
					holder.startTimeView = (TextView) view
							.findViewById(R.id.process_start_time);
					holder.memoryView = (TextView) view
							.findViewById(R.id.app_memory);
					holder.checkBox = (CheckBox) view
							.findViewById(R.id.checkfile);
					holder.rowLayout = (LinearLayout) view
							.findViewById(R.id.app_row);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view
							.getTag();
				}
				AppEntry app = items.get(position);
				if (app != null) {
					// Detached so that restoring the check state of a recycled row does not fire
					// onCheckedChanged and change the selection maps; it is reattached at the end
					// of binding.
					holder.checkBox.setOnCheckedChangeListener(null);
					// Check state comes from selectedPids keyed by pid, not from the reused
					// CheckBox, so a recycled view shows the right state for its new entry.
					if (ExceptionAppMemListActivity.selectedPids.get(app.pid) != null) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
					}
					// onCheckedChanged reads this tag to learn which entry was toggled.
					holder.checkBox.setTag(app);
					holder.position = position;
					holder.packageName = app.packageName;
					holder.pid = app.pid;
					if (app.icon != null) {
						// setBackground exists from API 16; older releases use
						// setBackgroundDrawable.
						if (Build.VERSION.SDK_INT > 15) {
							holder.iconView.setBackground(app.icon);
						} else {
							holder.iconView.setBackgroundDrawable(app.icon);
						}
					} else {
						if (Build.VERSION.SDK_INT > 15) {
							holder.iconView.setBackground(defaultIcon);
						} else {
							holder.iconView.setBackgroundDrawable(defaultIcon);
						}
					}
					holder.nameView.setText(app.appName);
					holder.runningInfoView.setText(app.runningInfo);
					// Rounds to one decimal place, e.g. 123.456 becomes round(1234.56) = 1235,
					// then 123.5, shown as "123.5 MB".
					double memMb = Math.round(app.memoryMb * 10) / 10d;
					holder.memoryView
							.setText(String.valueOf(memMb) + " MB");
					// Icons load lazily, only for entries without a cached icon.
					if(app.icon== null && !iconLoadingDisabled) {
						(new AsyncTask<ViewHolder, Integer, Drawable>() {
							private ViewHolder holder;

							@Override
							protected Drawable doInBackground(
									ViewHolder... params) {
								holder = params[0];
								try {
									packageInfo = packageManager
											.getPackageInfo(holder.packageName,
													0);
								} catch (PackageManager.NameNotFoundException e) {
									// A package that cannot be resolved gets the default icon.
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

							@Override
							protected void onPostExecute(Drawable result) {
								super.onPostExecute(result);
								try{
								// Only apply the icon if the row has not been recycled for another position
								if (holder.position == position) {
									if (Build.VERSION.SDK_INT > 15) {
										holder.iconView
												.setBackground(result);
									} else {
										holder.iconView
												.setBackgroundDrawable(result);
									}
									// Caching the icon on the entry lets later binds skip the
									// background load; when result is null the entry stays
									// uncached and is tried again.
									app.icon = result;
								}
								}catch(OutOfMemoryError ex) {
									// On running out of memory, icon loading is switched off and
									// the screen is closed.
									iconLoadingDisabled = true;
									finish();
								}
							}
						}).execute(holder);
					}
					holder.checkBox.setOnCheckedChangeListener(this);
				}
			} catch (Exception e) {
		}
			return view;
		}

		/**
		 * Checking maps pid to package in selectedPids and package to "skip" in exceptionList;
		 * unchecking removes both. Either way OptimizerSettings.reloadOnReturn is raised.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			try {
				AppEntry app = (AppEntry) buttonView.getTag();
				if (buttonView.isChecked()) {
					ExceptionAppMemListActivity.selectedPids.put(
							app.pid, app.packageName);
					ExceptionAppMemListActivity.this.exceptionList.put(
							app.packageName, "skip");
				} else {
					ExceptionAppMemListActivity.selectedPids
							.remove(app.pid);
					ExceptionAppMemListActivity.this.exceptionList
							.remove(app.packageName);
				}
				OptimizerSettings.reloadOnReturn = true;
			} catch (Exception e) {
			}
		}
	}

	private ArrayList<AppEntry> appList;
	private ListView listView;
	// Pids of checked rows mapped to their process names; recreated in onCreate and filled by the
	// loader and by checkbox changes.
	private static HashMap<Integer, String> selectedPids;
	private AppListAdapter appAdapter;
	private PackageManager packageManager;
	// Case-insensitive ordering by displayed name.
	private static Comparator<AppEntry> nameComparator = new Comparator<AppEntry>() {
		@Override
		public int compare(AppEntry object1, AppEntry object2) {
			return object1.appName.compareToIgnoreCase(object2.appName);
		}
	};

	private static Comparator<AppEntry> memoryComparator = new Comparator<AppEntry>() {
		@Override
		public int compare(AppEntry object1, AppEntry object2) {
			// Sorts ascending by memory.
			return Double.compare(object1.memoryMb, object2.memoryMb);
		}
	};
	// Process or package name mapped to "skip". When nothing was saved it is the same map object
	// as OptimizerSettings.skippedPackages, so edits then change that map directly.
	private HashMap<String, String> exceptionList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exception_app_list);
		// Reset before the loader runs, because the loader preselects pids that are already on the
		// exception list.
		selectedPids = new HashMap<Integer, String>();
		new LoadAppsTask().execute();
		try {
			AppAndroidOptimizer application = (AppAndroidOptimizer) getApplication();
			application.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
		} catch (Exception e) {
		}
	}

	// Builds appList off the UI thread. Each kept process is posted through addAppEntry and
	// followed by a progress update, and the first update, with value 0, attaches the adapter.
	class LoadAppsTask extends AsyncTask<Void, Integer, Void> {
		int processedCount;
		int totalCount;
		ProgressBar progressBar;
		TextView titleView;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Raises the worker thread to normal Java priority for the scan.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				exceptionList = OptimizerUtils.loadStringMap(
						ExceptionAppMemListActivity.this, "exception_list");
				if (exceptionList == null) {
					exceptionList = OptimizerSettings.skippedPackages;
				}
				String running = getString(R.string.running);
				// The scan runs only while appList is still null.
				if (appList == null) {
					appList = new ArrayList<AppEntry>();
					HashMap<String, String> userMap = null;
					HashMap<String, Long> startedProcesses = null;
					startedProcesses = new HashMap<String, Long>();
					userMap = new HashMap<String, String>();
					packageManager = getPackageManager();
					ArrayList<String> out = ShellUtils.runCommand(new String[] { "ps" });
					// Drops the first line of the ps output, the column header.
					if (out != null)
						out.remove(0);
					Map<Integer, String> proMap = new TreeMap<Integer, String>();
					ActivityManager activityManager = null;
					activityManager = (ActivityManager) ExceptionAppMemListActivity.this
							.getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningServiceInfo> runningServices = activityManager
							.getRunningServices(100);
					for (int i = 0; i < runningServices.size(); i++) {
						try {
							ActivityManager.RunningServiceInfo info = runningServices.get(i);
							if (info.started) {
								startedProcesses.put(info.process, 1L);
							}
							if (Build.VERSION.SDK_INT > 23) {
								proMap.put(info.pid, info.process);
							}
						} catch (Exception e) {
						}
					}
					for (ActivityManager.RunningAppProcessInfo info : activityManager
							.getRunningAppProcesses()) {
						// Processes of this app are never listed.
						if (info.processName
								.startsWith("com.valvorio.optimizer")) {
							continue;
						}
						proMap.put(info.pid, info.processName);
					}
					try {
						// No processes reported: map installed packages to pids from the ps output
						if (proMap.size() == 0) {
							ShellUtils.runCommand(new String[] { "ps" });
							HashMap<String, Integer> pidsByName = new HashMap<String, Integer>();
							for (String outStr : out) {
								try {
									// Lines owned by root are ignored. For the rest, the second
									// column is the pid and the last is the name, e.g. "u0_a12
									// 1234 … com.example.app" gives pidsByName["com.example.app"]
									// = 1234.
									if (outStr.startsWith("root")) {
										continue;
									}
									String[] contents = outStr.split("\\s+");
									pidsByName.put(
											contents[contents.length - 1],
											Integer.valueOf(contents[1]));
								} catch (Exception e) {
								}
							}
							List<ApplicationInfo> installedApps = packageManager
									.getInstalledApplications(PackageManager.GET_META_DATA);
							Iterator<ApplicationInfo> appIter = installedApps.iterator();
							while (appIter.hasNext()) {
								ApplicationInfo app = appIter.next();
								try {
									if (pidsByName.get(app.packageName) != null) {
										proMap.put(
												pidsByName.get(app.packageName),
												app.packageName);
									}
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
					}
					try {
						for (String outStr : out) {
							if (outStr.startsWith("root")) {
								continue;
							}
							String[] contents = outStr.split("\\s+");
							// Records the user column only when the ps line's pid and name both
							// agree with proMap; on SDK 23 and below, this map filters the list
							// further down.
							if (proMap.get(Integer.valueOf(contents[1])) != null
									&& contents[contents.length - 1]
											.contentEquals(proMap.get(Integer
													.valueOf(contents[1])))) {
								userMap.put(contents[contents.length - 1],
										contents[0]);
							}
						}
					} catch (Exception e) {
					}
					Collection<Integer> allPids = proMap.keySet();
					totalCount = allPids.size();
					Iterator<Integer> pidIterator = allPids.iterator();
					while (pidIterator.hasNext()) {
						int pid = pidIterator.next();
						// Preselection happens before the skip checks, so a pid on the exception
						// list is in selectedPids even if its row is hidden.
						if (proMap.get(pid) != null && exceptionList != null) {
							if (exceptionList.get(proMap.get(pid)) != null) {
								selectedPids.put(pid, proMap.get(pid));
							}
						}
						if (proMap.get(pid) != null) {
							// Because && binds tighter than ||, this reads as (SDK ≤ 23 and
							// userMap non-empty and no user recorded for this name) or the name
							// belongs to this app.
							if (Build.VERSION.SDK_INT <= 23 && userMap !=null
									&& userMap.size() > 0
									&& userMap.get(proMap.get(pid)) == null
									|| proMap.get(pid).startsWith(
											("com.valvorio.optimizer"))) {
								continue;
							}
						}
						int[] pids = new int[] { pid };
						String runningInfo = "";
						if (startedProcesses.get(proMap.get(pid)) != null) {
							runningInfo = running;
						}
						// One pid in, so the result array has a single element.
						Debug.MemoryInfo mi = activityManager
								.getProcessMemoryInfo(pids)[0];
						String name = "";
						PackageInfo apinfo = null;
						// Process names such as "pkg:remote" do not resolve as packages; those
						// fall back to the raw process name, and null or "system" are skipped.
						try {
							apinfo = packageManager.getPackageInfo(
									proMap.get(Integer.valueOf(pids[0])), 0);
						} catch (Exception e) {
							String processName = proMap.get(pids[0]);
							if (processName == null
									|| processName.contentEquals("system")) {
								continue;
							}
							name = processName;
							apinfo = null;
						}
						if (apinfo != null) {
							try {
								name = apinfo.applicationInfo.loadLabel(
										packageManager).toString();
							} catch (Exception e) {
								continue;
							}
						}
						double mem = 0;
						try {
							// getTotalPss is in kilobytes, e.g. 51200 KB gives 50.0 MB.
							mem = ((mi.getTotalPss() / 1024.0));
							addAppEntry(name, runningInfo, mem,
									proMap.get(pids[0]), 0, pids[0]);
							// The first call posts 0, which triggers adapter setup; skipped pids
							// do not advance the counter.
							publishProgress(processedCount++);
						} catch (Exception e) {
						}
					}
					// Temporary lookup tables are emptied once the list is built.
					if (startedProcesses != null) {
						startedProcesses.clear();
					}
					if (userMap != null) {
						userMap.clear();
					}
					if (out != null) {
						out.clear();
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			try{
			// Value 0 comes from the first added entry, so the list and its adapter are set up
			// exactly once.
			if (values[0] == 0) {
				listView = (ListView) findViewById(R.id.app_check_list);
				titleView = (TextView) findViewById(R.id.titletext);
				progressBar = (ProgressBar) findViewById(R.id.progress_loader);
				progressBar.setVisibility(View.VISIBLE);
				titleView.setText(getString(R.string.loading));
				appAdapter = new AppListAdapter(
						ExceptionAppMemListActivity.this,
						R.layout.app_row_list, appList);
				listView.setCacheColorHint(Color.TRANSPARENT);
				listView.setAdapter(appAdapter);
			} else {
				if (appAdapter != null) {
					appAdapter.notifyDataSetChanged();
					// Progress is counted against all candidate pids, e.g. 15 of 60 gives 25 %;
					// skipped pids mean it can finish below 100.
					long percent = (values[0] * 100L) / (totalCount);
					titleView.setText(getString(R.string.loading) + "  "
							+ String.valueOf(Math.round(percent)) + " %");
				}
			}
			}catch(Exception ex) {
				
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute already runs on the UI thread, so the runnable executes immediately.
			ExceptionAppMemListActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (appList != null && !appList.isEmpty()) {
							if (listView != null) {
								// Tapping anywhere on a row toggles its checkbox, which goes
								// through onCheckedChanged like a direct tap.
								listView.setOnItemClickListener(
										new AdapterView.OnItemClickListener() {
									
											@Override
											public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
												ViewHolder holder = (ViewHolder)view.getTag();
												if(holder!=null) {
													if(holder.checkBox.isChecked()) {
														holder.checkBox.setChecked(false);
													}else{
														holder.checkBox.setChecked(true);
													}
												}
											}
								});
							}
						}
						 // These views are still null when no entry was added and so no progress
						 // update ran.
						 if (titleView == null) {
							titleView = (TextView) findViewById(R.id.titletext);
						}
						 if (progressBar == null) {
							progressBar = (ProgressBar) findViewById(R.id.progress_loader);
						}
						titleView.setText(getString(R.string.exc_list));
						OptimizerUtils.applyBoldTypeface(titleView, ExceptionAppMemListActivity.this);
						progressBar.setVisibility(View.GONE);
					} catch (Exception ex) {
					}
				}
			});
		}
	}

	// Appends on the UI thread so the adapter's backing list is only changed there; the icon is
	// left null for lazy loading.
	private void addAppEntry(final String appName, final String runningInfo,
			final double memoryMb, final String packageName, final long startTime, final int pid) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AppEntry entry = new AppEntry();
					entry.appName = appName;
					entry.runningInfo = runningInfo;
					entry.startTime = startTime;
					entry.memoryMb = memoryMb;
					entry.packageName = packageName;
					entry.pid = pid;
					appList.add(entry);
				} catch (Exception ex) {
				}
			}
		});
	}

	// appList is the adapter's own backing list, so sorting it in place and calling
	// notifyDataSetChanged is enough; the size option orders by memory ascending.
	public void OnClickSort(View v) {
		try {
			final Dialog dialog = OptimizerUtils.createDialog(this, R.layout.custom_dialog_4, true);
			OptimizerUtils.applyTypeface(((TextView) dialog.findViewById(R.id.sort_by_name)), this);
			OptimizerUtils.applyTypeface(((TextView) dialog.findViewById(R.id.sort_by_size)), this);
			
				((TextView) dialog.findViewById(R.id.sort_by_name))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Collections.sort(appList,
													nameComparator);
											appAdapter.notifyDataSetChanged();
										} catch (Exception ex) {
										}
									}
								});
								dialog.dismiss();
							}
						});
			((TextView) dialog.findViewById(R.id.sort_by_size))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										Collections.sort(appList,
												memoryComparator);
										appAdapter.notifyDataSetChanged();
									} catch (Exception ex) {
									}
								}
							});
							dialog.dismiss();
						}
					});
			
			dialog.show();
		} catch (Exception ex) {
		}
	}

	// Saves the exception list before closing, the same as the back key.
	public void goBack(View v) {
		OptimizerUtils.saveStringMap(exceptionList, this, "exception_list");
		finish();
	}
	
	@Override
	public void onBackPressed() {
		OptimizerUtils.saveStringMap(exceptionList, this, "exception_list");
		super.onBackPressed();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics reporting is on unless the "analytics" preference is set to false.
		boolean analytics = OptimizerUtils.getBooleanPreference(
				ExceptionAppMemListActivity.this, "analytics", true);
		if (analytics)
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		boolean analytics = OptimizerUtils.getBooleanPreference(
				ExceptionAppMemListActivity.this, "analytics", true);
		if (analytics)
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
