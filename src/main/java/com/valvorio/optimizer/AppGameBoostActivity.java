/*
 * Shows a grid of apps the user saved for boosting, plus a closing add/remove tile, and on a tap
 * kills other running processes before launching the chosen app. LoadAppsTask resolves the saved
 * package names in the background and queues each tile into boostItems on the UI thread through
 * addItem; its post step binds a BoostAdapter and wires the click handling. A tap on the
 * add/remove tile opens the add/remove list and sets OptimizerSettings.reloadOnReturn so onResume
 * reloads the grid. Any other tap stores selectedPackage and selectedIcon and runs BoostTask,
 * which covers the list with an overlay, kills the processes it collects, then launches
 * selectedPackage. A native ad sized to the screen width is rebuilt after each grid load.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Activity holding the boost grid; the nested tasks write the fields below and read them back on
 * the UI thread.
 */
@SuppressLint({ "NewApi", "UseSparseArrays" })
public class AppGameBoostActivity extends Activity {
	private PackageManager packageManager;
	// Replaced by a fresh list at the start of every load; it is appended to only from UI-thread
	// runnables and is the same list the adapter wraps.
	private ArrayList<BoostItem> boostItems;
	// Kept across loads so the next loadNativeAd can detach and destroy the previous ad.
	private NativeExpressAdView nativeAdView;
	private BoostAdapter adapter;
	// Set by the grid click handler; BoostTask.finishBoosting launches this package.
	private String selectedPackage;
	// Set together with selectedPackage and shown on the boosting overlay in
	// BoostTask.onPreExecute.
	private Drawable selectedIcon;
	// Non-null only while the overlay is on screen; onBackPressed and finishBoosting both detach
	// it and reset it to null.
	private RelativeLayout boostingOverlay;
	private Animation fadeInAnimation;

	// One grid tile; packageName is either a real installed package or the add/remove sentinel
	// string.
	protected class BoostItem {
		protected String title;
		protected String packageName;
		protected Drawable icon;
	}

	// Adapter for the tiles; it keeps the list it was given, so each load builds a new adapter
	// around the new boostItems.
	private class BoostAdapter extends ArrayAdapter<BoostItem> {

		private ArrayList<BoostItem> items;
		/**
		 * Holder of the row being bound in the current getView call; it is overwritten on every
		 * call and means nothing outside it.
		 */
		private ViewHolder viewHolder;

		public BoostAdapter(Context context, int textViewResourceId,
				ArrayList<BoostItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			try {
				if (convertView != null) {
					rowView = convertView;
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(
							R.layout.folder_file_row_grid, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.iconView = (ImageView) rowView
							.findViewById(R.id.imageView1);
					viewHolder.titleView = (TextView) rowView
							.findViewById(R.id.textView1);
					viewHolder.packageView = (TextView) rowView
							.findViewById(R.id.textView2);
					rowView.setTag(viewHolder);
				}

				BoostItem item = items.get(position);
				if (item != null) {
					viewHolder.iconView.setTag(item);
					// setBackground is available only from API 16, the first level above
					// ICE_CREAM_SANDWICH_MR1; older devices fall back to the deprecated
					// setBackgroundDrawable.
					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						viewHolder.iconView
								.setBackground(item.icon);
					} else {
						viewHolder.iconView
								.setBackgroundDrawable(item.icon);
					}
					viewHolder.titleView.setText(item.title);
					viewHolder.packageView.setText(item.packageName);
				}
			} catch (Exception e) {
			}

			return rowView;
		}

	}

	class ViewHolder {
		ImageView iconView;
		TextView titleView;
		TextView packageView;
	}

	// Loads the tiles. appGrid and loadingBar are looked up in onPreExecute on the UI thread and
	// used again in showAppGrid.
	class LoadAppsTask extends AsyncTask<String, Void, Void> {
		GridView appGrid;
		ProgressBar loadingBar;

		@Override
		protected Void doInBackground(String... params) {
			try {
				packageManager = getPackageManager();
				ArrayList<String> boosted = OptimizerUtils
						.loadStringList(AppGameBoostActivity.this,
								"boosted_apps");
				if (boosted != null && boosted.size() > 0) {
					for (String s : boosted) {
						try {
							PackageInfo pi = packageManager
									.getPackageInfo(s, 0);
							addItem(pi.applicationInfo.loadLabel(
									packageManager).toString(), s,
									pi.applicationInfo.loadIcon(packageManager),
									boostItems);
						} catch (Exception e) {
						}
					}
				}

				// Added last so the add/remove tile always ends the grid, even when no saved
				// package resolves. Like the tiles above, it is posted to the main looper before
				// the task posts its result, so every item is in boostItems by the time
				// onPostExecute runs.
				addItem(getString(R.string.add_remove),
						"com.valvorio.optmizer-add-remove",
						getResources().getDrawable(R.drawable.add_remove),
						boostItems);

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			try {
				if (!isFinishing()) {
					boostItems = new ArrayList<>();
					appGrid = (GridView) findViewById(R.id.game_boost);
					if (null != appGrid) {
						appGrid.setVisibility(View.INVISIBLE);
					}
					loadingBar = (ProgressBar) findViewById(R.id.progressBar1);
					fadeInAnimation = AnimationUtils.loadAnimation(
							AppGameBoostActivity.this, R.anim.fade_in_3);
				}
			} catch (Exception e) {

			}

		}

		@Override
		protected void onPostExecute(Void result) {
			showAppGrid(result);
		}

		/**
		 * Called from onPostExecute, which is already on the UI thread, so runOnUiThread runs the
		 * binding at once. loadNativeAd follows, so the ad is rebuilt on every load.
		 */
		protected void showAppGrid(Void result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!isFinishing()) {
						adapter = new BoostAdapter(
								AppGameBoostActivity.this,
								R.layout.folder_file_row_grid, boostItems);
						appGrid.setAdapter(adapter);
						appGrid.setSelector(R.drawable.background_v12);
						appGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// The tapped row's tag is the holder set in getView, and its icon
								// tag is the bound BoostItem.
								ViewHolder holder = (ViewHolder) view
										.getTag();
								if (null != holder) {
									BoostItem boostItem = (BoostItem) holder.iconView
											.getTag();
									if (null != boostItem) {
										selectedPackage = boostItem.packageName;
										selectedIcon = boostItem.icon;
										// The sentinel marks the add/remove tile. The reload flag
										// is set before the activity is left so that onResume
										// reloads the saved list on return.
										if (boostItem.packageName
												.contentEquals("com.valvorio.optmizer-add-remove")) {
											OptimizerSettings.reloadOnReturn = true;
											startActivity(new Intent(
													AppGameBoostActivity.this,
													AppAddBoostListActivity.class));
											overridePendingTransition(
													R.anim.slide_in_left,
													R.anim.slide_out_left);
										} else {
											new BoostTask()
													.execute(new Void[] {});
										}
									}
								}

							}
						});

						// Returning false leaves long presses unconsumed, so they get no special
						// handling.
						appGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent, View view,
									int position, long id) {
								return false;
							}
						});

						appGrid.setVisibility(View.VISIBLE);
						appGrid.startAnimation(fadeInAnimation);
						if (null != loadingBar) {
							loadingBar.setVisibility(View.GONE);
						}
					}
				}
			});
			loadNativeAd();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_boost_list);
		try {
			((AppAndroidOptimizer) getApplication())
					.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
		} catch (Exception e) {
		}
		// The first load happens here. Later loads happen only through the reloadOnReturn flag in
		// onResume.
		OptimizerSettings.reloadOnReturn = false;
		new LoadAppsTask().execute();
	}

	@SuppressWarnings("deprecation")
	private void loadNativeAd() {
		try {
			if (OptimizerUtils.getBooleanPreference(
					AppGameBoostActivity.this, "ads", true)) {
				final RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.place_for_nativead_game_booster);
				adLayout.setVisibility(View.INVISIBLE);
				if (!OptimizerUtils.hasNetworkConnection(this)) {
					adLayout.setVisibility(View.GONE);
				}
				// Gets the size of the screen to make a proper width for the ad
				// unit.
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics();
				display.getMetrics(outMetrics);
				float density = getResources().getDisplayMetrics().density;
				float adWidthPixels = outMetrics.widthPixels;
				int widthInDP = (int) (adWidthPixels / density);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				int marginInDP = (int) (getResources().getDimension(
						R.dimen.dimen3) / density);
				// A reload replaces the ad of the previous load.
				if (nativeAdView != null) {
					adLayout.removeView(nativeAdView);
					nativeAdView.destroy();
				}
				nativeAdView = new NativeExpressAdView(this);
				nativeAdView.setAdSize(new AdSize(widthInDP - marginInDP
						* 2, 150));
				nativeAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				final ProgressBar adLoader = (ProgressBar) findViewById(R.id.ad_loader_2);
				if (null != adLoader) {
					adLoader.setVisibility(View.VISIBLE);
				}
				// On success the spinner hides and the container appears. On failure the ad view
				// and the spinner hide, and the container keeps its earlier visibility.
				nativeAdView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						try {
							if (null != adLoader) {
								adLoader.setVisibility(View.GONE);
							}
						} catch (Exception e) {
						}
						adLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						try {
							if (nativeAdView != null) {
								nativeAdView.setVisibility(View.GONE);
							}
						} catch (Exception e) {
						}
						try {
							if (null != adLoader) {
								adLoader.setVisibility(View.GONE);
							}
						} catch (Exception e) {
						}
					}
				});
				adLayout.addView(nativeAdView, lp);
				final AdRequest adRequest = OptimizerUtils.buildAdRequest();
				nativeAdView.loadAd(adRequest);
			}
		} catch (Exception e) {
		}
	}

	// Posts the append to the UI thread, so the list behind the adapter is never changed from the
	// background thread that calls this.
	private void addItem(final String title, final String packageName,
			final Drawable icon, final ArrayList<BoostItem> items) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BoostItem item = new BoostItem();
				item.title = title;
				item.packageName = packageName;
				item.icon = icon;
				items.add(item);
			}
		});
	}

	// Closes the screen with the same exit animation that onBackPressed uses.
	public void goBack(View view) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.slide_out_left);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (OptimizerSettings.reloadOnReturn) {
			OptimizerSettings.reloadOnReturn = false;
			new LoadAppsTask().execute();
		}
	}

	@Override
	public void onBackPressed() {
		// While the boosting overlay is attached, Back only removes it. BoostTask keeps running,
		// and finishBoosting still launches the selected app and skips the removal because the
		// field is null.
		if (null != boostingOverlay && null != boostingOverlay.getParent()) {
			((ViewManager) boostingOverlay.getParent())
					.removeView(boostingOverlay);
			boostingOverlay = null;
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.tr_from_left_to_right_2,
					R.anim.slide_out_left);
		}
	}

	// Kills background processes and then launches selectedPackage. onPreExecute shows the
	// overlay, the background step collects a pid-to-name kill list and signals it, and the post
	// step opens the app.
	class BoostTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Process names listed in the saved "exception_list" map, or in
		 * OptimizerSettings.skippedPackages when nothing is saved, are spared. The kill step sits
		 * in finally, so any pids collected before a failure are still killed.
		 */
		protected Void boostInBackground(Void... params) {
			HashMap<Integer, String> killList = new HashMap<Integer, String>();
			try {

				HashMap<String, String> exceptions = OptimizerUtils
						.loadStringMap(AppGameBoostActivity.this, "exception_list");
				if (null == exceptions) {
					exceptions = OptimizerSettings.skippedPackages;
				}

				Map<Integer, String> current;
				HashMap<String, String> psOwners = new HashMap<>();
				HashMap<String, Long> activeServices = new HashMap<>();

				PackageManager packageManager = getPackageManager();

				ArrayList<String> processList = ShellUtils
						.runCommand(new String[] { "ps" });
				if (null != processList) {
					// Drops the first line of the ps output, which is treated as the header.
					processList.remove(0);
				}

				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningServiceInfo> services = activityManager
						.getRunningServices(100);
				for (int i = 0; i < services.size(); i++) {
					try {
						ActivityManager.RunningServiceInfo info = services.get(i);
						if (info.started) {
							activeServices.put(info.process,
									(SystemClock.elapsedRealtime() - info.activeSince));
						}
					} catch (Exception e) {
					}
				}
				// Running processes keyed by pid in a TreeMap, leaving out this app's own
				// processes.
				List<ActivityManager.RunningAppProcessInfo> appList = activityManager
						.getRunningAppProcesses();
				current = new TreeMap<Integer, String>();
				for (ActivityManager.RunningAppProcessInfo process : appList) {
					if (!process.processName.startsWith("com.valvorio.optimizer")) {
						current.put(process.pid, process.processName);
					}
				}
				try {
					// When the activity manager lists nothing, the ps lines are parsed instead.
					// Lines not starting with "root" give the pid in column 1 and the name in the
					// last column. For example, "u0_a45 1234 … com.example.game" maps
					// com.example.game to 1234, and only names that match an installed package are
					// kept.
					if (current.size() == 0) {
						ShellUtils.runCommand(new String[] { "ps" });
						HashMap<String, Integer> apps = new HashMap<>();
						String[] keys;
						for (String p : processList) {
							try {
								if (!p.startsWith("root")) {
									keys = p.split("\\s+");
									apps.put(keys[keys.length - 1],
										Integer.valueOf(keys[1]));
								}
							} catch (Exception e) {
							}
						}
						List<ApplicationInfo> packages = packageManager
								.getInstalledApplications(PackageManager.GET_META_DATA);
						for (ApplicationInfo appInfo : packages) {
							try {
								if (null != apps.get(appInfo.packageName)) {
									current.put(apps.get(appInfo.packageName),
										appInfo.packageName);
								}
							} catch (Exception e) {
							}
						}
					}
				} catch (Exception e) {

				}
				// Records the owner column of each non-root ps line whose pid and name agree with
				// current. When the map is non-empty, it restricts killing to processes that ps
				// shows under a non-root owner.
				try {
					for (String p : processList) {
						if (!p.startsWith("root")) {
							String[] keys = p.split("\\s+");
							if (null != current.get(Integer.valueOf(keys[1]))
									&& keys[keys.length - 1]
											.contentEquals(current
													.get(Integer
															.valueOf(keys[1])))) {
								psOwners.put(keys[keys.length - 1], keys[0]);
							}
						}
					}
				} catch (Exception e) {

				}
				Iterator<Integer> it = current.keySet().iterator();

				int[] keys = new int[1];

				// Skips excepted names, names missing from a non-empty psOwners, and this app's
				// own processes. A name that is not an installed package is skipped only when it
				// is exactly "system"; any other name still goes on the kill list.
				while (it.hasNext()) {
					try {
						keys[0] = it.next();
						if (current.get(keys[0]) != null
								&& exceptions != null
								&& exceptions.get(current.get(keys[0])) != null) {
							continue;
						}
						if (current.get(keys[0]) != null
								&& psOwners != null
								&& psOwners.size() > 0
								&& psOwners.get(current.get(keys[0])) == null) {
							continue;
						}
						if (current.get(keys[0]).startsWith("com.valvorio.optimizer")) {
							continue;
						}
						try {
							packageManager.getPackageInfo(current.get(keys[0]),
									0);
						} catch (Exception e) {
							try {
								if (current.get(keys[0]).contentEquals("system")) {
									continue;
								}
							} catch (Exception e1) {
								continue;
							}
						}
						killList.put(keys[0], current.get(keys[0]));

					} catch (Exception e) {
					}
				}

				if (null != activeServices) {
					activeServices.clear();
				}
				if (null != psOwners) {
					psOwners.clear();
				}
				if (null != processList) {
					processList.clear();
				}

			} catch (Exception e) {
			} finally {
				if (killList != null) {
					try {
						ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
						Iterator<Integer> it = killList.keySet().iterator();
						while (it.hasNext()) {
							try {
								// Each pid gets SIGKILL, and its name is also passed to
								// killBackgroundProcesses.
								int key = it.next();
								android.os.Process.sendSignal(key,
										android.os.Process.SIGNAL_KILL);
								activityManager.killBackgroundProcesses(killList
										.get(key));
							} catch (Exception e) {
							}

						}
						// Raises the shared cleanMemory flag and holds the background thread for 2
						// seconds before onPostExecute launches the app.
						OptimizerSettings.cleanMemory = true;
						killList.clear();
						Thread.sleep(2000);
					} catch (Exception e) {
					}
				}
			}
			return null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return boostInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishBoosting(result);
		}

		/**
		 * Uses the packageManager field that LoadAppsTask set to launch selectedPackage, then
		 * removes the overlay if Back has not already removed it.
		 */
		protected void finishBoosting(Void result) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						OptimizerUtils.launchPackage(AppGameBoostActivity.this,
								selectedPackage, packageManager);
						if (null != boostingOverlay
								&& null != boostingOverlay.getParent()) {
							((ViewManager) boostingOverlay.getParent())
									.removeView(boostingOverlay);
							boostingOverlay = null;
						}
					} catch (Exception e) {
					}
				}
			});
		}

		@Override
		protected void onPreExecute() {

			try {
				boostingOverlay = (RelativeLayout) View.inflate(
						AppGameBoostActivity.this, R.layout.boosting_app, null);
				ImageView icon = (ImageView) boostingOverlay
						.findViewById(R.id.imageView1);
				if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					icon.setBackground(selectedIcon);
				} else {
					icon.setBackgroundDrawable(selectedIcon);
				}

				RelativeLayout listLayout = (RelativeLayout) findViewById(R.id.app_list);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				listLayout.addView(boostingOverlay, lp);
			} catch (Exception e) {
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		if (OptimizerUtils.getBooleanPreference(AppGameBoostActivity.this,
				"analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (OptimizerUtils.getBooleanPreference(AppGameBoostActivity.this,
				"analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
