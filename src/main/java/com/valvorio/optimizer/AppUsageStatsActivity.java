/*
 * Shows which user-installed apps were used over a time span chosen in a spinner: foreground time
 * for the past day or week, or apps left idle for a long while over the past year. A background
 * UsageLoadTask queries UsageStatsManager and merges its buckets per package. It then walks the
 * installed applications and posts matching AppEntry objects to the UI thread, where
 * AppListAdapter renders them and the list is sorted once loading ends. When Lollipop or later
 * returns no stats and permission is missing, the activity opens the usage access settings, starts
 * an overlay hint service and polls once a second for the grant. Tapping a row opens a dialog to
 * uninstall the app or open its settings, and leaving the screen may show an interstitial ad and
 * stops the overlay services.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.optimizer.boost.OverlayTips;
import com.valvorio.optimizer.boost.OverlayTipsButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Each load replaces appEntries on the background thread, but the list is only filled on the UI
 * thread through addEntry. timeSpanIndex, set by the spinner, picks the query interval, the filter
 * and the sort order for the next load.
 */
@SuppressLint({ "NewApi", "UseSparseArrays" })
public class AppUsageStatsActivity extends Activity {

	// onPostExecute sorts with this when timeSpanIndex is 0 or 1. Collections.sort is stable, so
	// entries of 300, 45 and 300 s end up 300, 300, 45, and the two 300 s entries keep their
	// insertion order.
	private static Comparator<AppEntry> timeSpentComparator = new Comparator<AppEntry>() {
		@Override
		public int compare(AppEntry object1, AppEntry object2) {
			return compareEntries(object1, object2);
		}

		public int compareEntries(AppEntry object1, AppEntry object2) {
			// Sorts by time spent, largest first; equal times compare as equal.
			if (object1.timeSpentSeconds > object2.timeSpentSeconds) {
				return -1;
			} else if (object1.timeSpentSeconds < object2.timeSpentSeconds) {
				return 1;
			}
			return 0;
		}
	};

	// One row of the list, built on the UI thread by addEntry; timeSpentSeconds is the summed
	// foreground time and lastUsedMillis the latest last-used time from the merged usage buckets.
	protected class AppEntry {
		protected String label;
		protected String packageName;
		long timeSpentSeconds;
		protected Drawable icon;
		long lastUsedMillis;
	}

	// Stored as each row view's tag so a recycled row skips findViewById; it also carries the
	// bound entry's package name, which the click dialog uses for uninstall and app settings.
	class ViewHolder {
		TextView nameView;
		ImageView iconView;
		String packageName;
		int position;
		TextView timeView;
		TextView lastUsedView;
		long lastUsedMillis;
		String label;
	}

	// super receives the same list as entries, so items added by addEntry appear after
	// notifyDataSetChanged, and clear() on the adapter empties appEntries as well.
	protected class AppListAdapter extends ArrayAdapter<AppEntry> {
		private ArrayList<AppEntry> entries;
		/**
		 * Adapter-wide rather than per row: it points at the holder of whichever row getView bound
		 * last.
		 */
		private ViewHolder holder;
		private Drawable defaultIcon;

		public AppListAdapter(Context context, int textViewResourceId,
				ArrayList<AppEntry> entries) {
			super(context, textViewResourceId, entries);
			this.entries = entries;
			// Fallback drawable for entries without an icon, loaded once per adapter.
			this.defaultIcon=AppUsageStatsActivity.this.getResources().getDrawable(R.drawable.default_app_icon);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			try {
				// A new row is inflated and its views are cached in a fresh ViewHolder; a recycled
				// row reuses the holder stored in its tag.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) AppUsageStatsActivity.this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = vi.inflate(R.layout.app_row_appstats_list, parent,
							false);
					try {
						holder = new ViewHolder();
						holder.iconView = (ImageView) row
								.findViewById(R.id.app_icon);
						holder.nameView = (TextView) row
								.findViewById(R.id.textview1);
						// Marking the text views selected lets a marquee ellipsize scroll long
						// text when the layout asks for one.
						holder.nameView.setSelected(true);
						holder.timeView = (TextView) row
								.findViewById(R.id.textview2);
						holder.timeView.setSelected(true);
						holder.lastUsedView = (TextView) row
								.findViewById(R.id.textview3);
						holder.lastUsedView.setSelected(true);
						row.setTag(holder);
					} catch (Exception e) {
						return row;
					}
				} else {
					holder = (ViewHolder) convertView.getTag();
					row = convertView;
				}
			} catch (Exception e) {
				return convertView;
			}
			// Any failure while binding is swallowed, and the row is returned as it stands.
			try {
				AppEntry appEntry = entries.get(position);
				if (appEntry != null) {
					holder.packageName = appEntry.packageName;
					holder.lastUsedMillis = appEntry.lastUsedMillis;
					holder.label = appEntry.label;
					holder.position = position;
					// The entry is stored on the name view so the click dialog can read the icon
					// and label back from it.
					holder.nameView.setTag(appEntry);
					if (appEntry.icon != null) {
			                       // setBackground exists from API 16, so older releases use
			                       // setBackgroundDrawable instead.
			                       if(Build.VERSION.SDK_INT>15){
	                                            holder.iconView.setBackground(appEntry.icon);
	                                        }else{
	                                            holder.iconView.setBackgroundDrawable(appEntry.icon);
	                                        }
					} else {
			                        if(Build.VERSION.SDK_INT>15){
	                                            holder.iconView.setBackground(defaultIcon);
	                                        }else{
	                                            holder.iconView.setBackgroundDrawable(defaultIcon);
	                                        }
					}
					holder.nameView.setText(appEntry.label);
					holder.timeView.setText(OptimizerUtils
							.formatElapsedTime(appEntry.timeSpentSeconds));
					// kk prints hours 01 to 24, so a use at midnight shows as 24:00 rather than
					// 00:00.
					holder.lastUsedView
							.setText(AppUsageStatsActivity.this
									.getString(R.string.last_used)
									+ ": "
									+ (String) DateFormat.format(
											"yyyy-MM-dd kk:mm",
											appEntry.lastUsedMillis));
					// An OutOfMemoryError while attaching the icon closes the activity instead of
					// letting the error propagate.
					try {
		                                 if(Build.VERSION.SDK_INT>15){
                                                    holder.iconView.setBackground(appEntry.icon);
                                                 }else{
                                                    holder.iconView.setBackgroundDrawable(appEntry.icon);
                                                 }
					} catch (OutOfMemoryError e) {
						AppUsageStatsActivity.this.finish();
					}

				}
			} catch (Exception e) {
			}
			return row;
		}
	}

	private TextView infoTextView;
	private Spinner timeSpanSpinner;
	private ArrayList<AppEntry> appEntries;
	// Spinner position: 0 is the past day, 1 the past week, and 2 and 3 are apps unused for over
	// 30 or 90 days, as doInBackground applies them.
	private int timeSpanIndex;
	// Stays false until the first load finishes, so spinner selections made before then do not
	// start another load.
	private boolean listLoaded;
	// Created only when usage access is missing, then shared by usageAccessPoller and
	// stopOverlayServices.
	private Handler pollHandler;
	// Counts polls so usageAccessPoller stops reposting after 300 tries, about five minutes at one
	// second each.
	private int pollCount;

	private InterstitialAd interstitialAd;

	// Waits for the user to grant usage access, then returns to the main screen
	private Runnable usageAccessPoller = new Runnable() {
		@Override
		public void run() {
			try {
				// Once permission is seen, the overlay hints are stopped, the grant is saved and
				// MainActivity opens. Otherwise the poller reposts itself a second later while
				// pollCount is under 300, so it runs at most 301 times.
				if (OptimizerUtils.hasUsageStatsPermission(AppUsageStatsActivity.this)) {
					try{
					  AppUsageStatsActivity.this.stopService(new Intent(AppUsageStatsActivity.this, OverlayTips.class));
	                                  AppUsageStatsActivity.this.stopService(new Intent(AppUsageStatsActivity.this, OverlayTipsButton.class));
	                               }catch(Exception e){}
					OptimizerUtils.putBooleanPreference(
							AppUsageStatsActivity.this, "apps_usage_granted_p",
							true);
					AppUsageStatsActivity.this.startActivity(new Intent(
							AppUsageStatsActivity.this, MainActivity.class));
				} else if (pollCount++ < 300)
					pollHandler.postDelayed(this, 1000);
			} catch (Exception e) {
			}
		}
	};

	// Sets up the layout, the ad and the spinner, then starts the first load; the spinner listener
	// only reloads once listLoaded is true.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.app_usage_stats);

		try {
                         ((AppAndroidOptimizer) getApplication())
                                         .getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
                } catch (Exception e) {
                }

		// An interstitial loads only when ads are enabled and fewer than two have been shown; the
		// shared counter interstitialsShown is raised in goBack and onBackPressed when one is shown.
		try{
                  if(OptimizerUtils.getBooleanPreference(AppUsageStatsActivity.this, "ads", true)){
                    if(OptimizerSettings.interstitialsShown<2)
                       if(interstitialAd==null || interstitialAd!=null && !interstitialAd.isLoaded()){
                         interstitialAd = new InterstitialAd(this);
                         interstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
                         interstitialAd.loadAd(OptimizerUtils.buildAdRequest());
                         }
                     }
                 }catch(Exception e){}

		// Records that this screen was opened, whether or not access is granted later.
		OptimizerUtils.putBooleanPreference(AppUsageStatsActivity.this,
				"apps_usage_tried", true);
		try {
			this.infoTextView = (TextView) this.findViewById(R.id.info_textview1);
			this.infoTextView.setSelected(true);
			this.timeSpanSpinner = (Spinner) findViewById(R.id.spinner1);
			ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter
					.createFromResource(this, R.array.time_span,
							R.layout.spinner_layout);
			spinnerAdapter
					.setDropDownViewResource(R.layout.spinner_layout2);
			timeSpanSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							try {
								timeSpanIndex = position;
								// After a load, a new selection empties both the list and the
								// adapter and loads again with the new timeSpanIndex; before that,
								// the running first load is left alone.
								if (appEntries != null && appAdapter != null
										&& listLoaded) {
									appEntries.clear();
									appAdapter.clear();
									appAdapter.notifyDataSetChanged();
									new UsageLoadTask().execute();
								} else {
									if (listLoaded) {
										new UsageLoadTask().execute();
									}
								}
							} catch (Exception e) {
							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}

					});
			timeSpanSpinner.setAdapter(spinnerAdapter);
		} catch (Exception e) {
		}
		// The first load uses timeSpanIndex 0, the default past-day span.
		new UsageLoadTask().execute();
	}

	// Set by the load task on its background thread before it lists installed applications.
	private PackageManager packageManager;

	// progress starts at -1, so the first publishProgress hides the list and shows the bar. The
	// second value, 0, attaches a new adapter to the freshly built appEntries, and later values
	// only refresh the list.
	class UsageLoadTask extends AsyncTask<Void, Integer, Void> {

		ProgressBar progressBar;
		private int progress;
		private int total;
		/**
		 * Sum of foreground seconds over the kept entries, filled only for the day and week spans
		 * and shown by onPostExecute.
		 */
		long totalTimeSeconds;
		/**
		 * Set when Lollipop or later yields no usage buckets; onPostExecute then asks for usage
		 * access.
		 */
		boolean noUsageAccess;

		protected void onPreExecute() {
			progress = -1;
		}

		/**
		 * Builds the AppEntry on the UI thread, so appEntries is only changed on the thread the
		 * adapter reads it from.
		 */
		private void addEntry(final String label, final String pkg,
				final long lastUsedMillis, final long timeSpentSeconds,
				final Drawable icon) {
			AppUsageStatsActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						AppEntry ae = new AppEntry();
						ae.label = label;
						ae.lastUsedMillis = lastUsedMillis;
						ae.packageName = pkg;
						ae.timeSpentSeconds = timeSpentSeconds;
						ae.icon = icon;
						appEntries.add(ae);
					} catch (Exception e) {
					}
				}
			});
		}

		@SuppressLint("NewApi")
		protected Void doInBackground(Void... params) {
			try {
				// Publishes -1 and waits half a second before querying.
				publishProgress(progress++);
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				long timeSpentSeconds = 0;
				// A new list on every run; the adapter created at progress 0 wraps this one.
				appEntries = new ArrayList<AppEntry>();
				HashMap<String, ArrayList<Long>> usageMap = new HashMap<String, ArrayList<Long>>();
				UsageStatsManager usageStatsManager = (UsageStatsManager) AppUsageStatsActivity.this
						.getSystemService(Context.USAGE_STATS_SERVICE);

				List<UsageStats> usageStatsList = null;
				Calendar calendar = Calendar.getInstance();
				// Index 0 queries daily buckets from one day back, 1 weekly buckets from seven
				// days back, and 2 or 3 yearly buckets from one year back. Any other index leaves
				// the list null.
				if (timeSpanIndex == 0) {
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					usageStatsList = usageStatsManager.queryUsageStats(
							UsageStatsManager.INTERVAL_DAILY,
							calendar.getTimeInMillis(),
							System.currentTimeMillis());
				} else if (timeSpanIndex == 1) {
					calendar.add(Calendar.DAY_OF_MONTH, -7);
					usageStatsList = usageStatsManager.queryUsageStats(
							UsageStatsManager.INTERVAL_WEEKLY,
							calendar.getTimeInMillis(),
							System.currentTimeMillis());
				} else if (timeSpanIndex == 2 || timeSpanIndex == 3) {
					calendar.add(Calendar.YEAR, -1);
					usageStatsList = usageStatsManager.queryUsageStats(
							UsageStatsManager.INTERVAL_YEARLY,
							calendar.getTimeInMillis(),
							System.currentTimeMillis());
				}

				// On older releases this block is skipped, so usageMap stays empty and no app is
				// added.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (usageStatsList != null && !usageStatsList.isEmpty()) {
						for (UsageStats usage : usageStatsList) {
							// Only packages with a positive last-used time and foreground time are
							// kept. The map value holds [lastUsedMillis, foregroundSeconds]; for
							// example 90000 ms in the foreground is stored as 90 seconds. A package
							// can come in several buckets (e.g. yesterday and today): its times add
							// up and the latest last-used time is kept.
							if (usage.getLastTimeUsed() > 0
									&& usage.getTotalTimeInForeground() > 0) {
								ArrayList<Long> values = usageMap.get(usage.getPackageName());
								if (values == null) {
									values = new ArrayList<Long>();
									values.add(usage.getLastTimeUsed());
									values.add(0L);
								}
								// Each bucket is floored to whole seconds before adding, so
								// buckets of 90,500 ms and 30,700 ms add 90 and 30 for 120 s.
								values.set(0, Math.max(values.get(0), usage.getLastTimeUsed()));
								values.set(1, values.get(1) + usage.getTotalTimeInForeground()
										/ 1000);
								usageMap.put(usage.getPackageName(), values);
							}
						}
					} else {
						// A null or empty result is taken as missing usage access, and the early
						// return skips the package walk.
						noUsageAccess = true;
						return null;
					}
				}

				packageManager = getPackageManager();
				// Publishes 0, which makes onProgressUpdate create the adapter on the new
				// appEntries.
				publishProgress(progress++);
				List<ApplicationInfo> installedApplications = packageManager
						.getInstalledApplications(0);
				total = installedApplications.size();
				long now = System.currentTimeMillis();
				for (ApplicationInfo app : installedApplications) {

					try {
						PackageInfo pi = packageManager.getPackageInfo(
								app.packageName, 0);
						// System apps and updated system apps are skipped and only advance
						// progress.
						if ((pi.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
							publishProgress(progress++);
							continue;
						}
						// Only apps whose source path ends in .apk are considered, and of those
						// only packages present in usageMap become entries.
						if (pi.applicationInfo.publicSourceDir.endsWith(".apk")) {
							File appFile = null;
							if (pi.applicationInfo.publicSourceDir != null) {
								appFile = new File(
										pi.applicationInfo.publicSourceDir);
							} else {
								appFile = new File(
										pi.applicationInfo.sourceDir);
							}
							String applicationName = pi.applicationInfo
									.loadLabel(packageManager).toString();
							long lastUsedMillis = 0;
							if (usageMap.get(pi.packageName) != null) {
								lastUsedMillis = usageMap.get(pi.packageName)
										.get(0);
								// For spans 2 and 3 an app is kept only when its last use is older
								// than the limit. For example, last used 45 days ago passes the
								// 30-day test, while 10 days ago is skipped by continue. These
								// spans add nothing to totalTimeSeconds.
								if (timeSpanIndex == 2) {
									if (now - lastUsedMillis > 2592000000L) {
										// 30 days
									} else {
										continue;
									}
								} else if (timeSpanIndex == 3) {
									if (now - lastUsedMillis > 7776000000L) {
										// 90 days
									} else {
										continue;
									}
								} else {
									timeSpentSeconds = usageMap
											.get(pi.packageName).get(1);
									// onPostExecute passes the seconds total to formatElapsedTime
									// just as the rows pass their per-app seconds.
									totalTimeSeconds += timeSpentSeconds;
								}
								addEntry(applicationName, pi.packageName,
										lastUsedMillis, timeSpentSeconds,
										pi.applicationInfo
												.loadIcon(packageManager));
								publishProgress(progress++);
							} else {
								timeSpentSeconds = 0;
							}
						} else {
							publishProgress(progress++);
						}
					} catch (Exception e) {
					}
				}
				// Drops the merged map once every installed app has been checked.
				usageMap.clear();
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Runs on the UI thread with the values passed to publishProgress; the parameter hides the
		 * task's progress field.
		 */
		protected void onProgressUpdate(Integer... progress) {
			try {
				if (progress[0] == -1) {
					this.progressBar = (ProgressBar) AppUsageStatsActivity.this
							.findViewById(R.id.progressBar1);
					this.progressBar.setVisibility(View.VISIBLE);
					appListView = (ListView) AppUsageStatsActivity.this
							.findViewById(R.id.app_check_list);
					appListView.setVisibility(View.GONE);
				}
				// 0 is published once per run, so each load gets a fresh adapter bound to the list
				// view plus a fade-in.
				if (progress[0] == 0) {
					appListView.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(
							AppUsageStatsActivity.this, R.anim.fade_in);
					appListView.startAnimation(anim);
					appAdapter = new AppListAdapter(AppUsageStatsActivity.this,
							R.layout.app_row_appstats_list, appEntries);
					appListView.setCacheColorHint(Color.TRANSPARENT);
					appListView.setAdapter(appAdapter);
				} else {

					// Other values refresh the list, so rows added by addEntry show up as the walk
					// goes on.
					if (appAdapter != null) {
						appAdapter.notifyDataSetChanged();
						if (total > 0) {
							long percent = progress[0] * 100L / total;
						}
					}
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Wires the row click dialog, sorts, hides the bar and writes the summary line; when
		 * access was missing it starts the permission flow.
		 */
		protected void onPostExecute(Void result) {
			AppUsageStatsActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (appEntries != null && !appEntries.isEmpty()) {
							if (appListView != null) {
								appListView.scheduleLayoutAnimation();
								appListView
										.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position, long id) {
												// The clicked row's holder supplies the package
												// name, and the entry on its name view supplies the
												// icon and label.
												final ViewHolder holder = (ViewHolder) view
														.getTag();
												if (holder != null) {
													final Dialog dialog = OptimizerUtils
															.createDialog(
																	AppUsageStatsActivity.this,
																	R.layout.custom_dialog_8_1,
																	true);
													// The dialog layout's install and delete views are
													// relabeled to act as Uninstall and App info.
													try {
														((TextView) dialog
																.findViewById(R.id.install))
																.setText(R.string.uninstall);
														((TextView) dialog
																.findViewById(R.id.delete))
																.setText(R.string.app_info);

														final AppEntry entry = (AppEntry) holder.nameView
																.getTag();
														if (Build.VERSION.SDK_INT > 15) {
															((ImageView) dialog
																	.findViewById(R.id.app_icon))
																	.setBackground(entry.icon);
														} else {
															((ImageView) dialog
																	.findViewById(R.id.app_icon))
																	.setBackgroundDrawable(entry.icon);
														}
														((TextView) dialog
																.findViewById(R.id.app_name))
																.setText(entry.label);
														((TextView) dialog
																.findViewById(R.id.install))
																.setOnClickListener(new View.OnClickListener() {
																	@Override
																	public void onClick(
																			View v) {
																		OptimizerUtils.uninstallPackage(
																				AppUsageStatsActivity.this,
																				holder.packageName);
																		// Sets the shared reloadOnReturn flag after an uninstall
																		// is started.
																		OptimizerSettings.reloadOnReturn = true;
																		dialog.dismiss();
																	}
																});
														((TextView) dialog
																.findViewById(R.id.delete))
																.setOnClickListener(new View.OnClickListener() {
																	@Override
																	public void onClick(
																			View v) {
																		OptimizerUtils.openAppSettings(
																				AppUsageStatsActivity.this,
																				holder.packageName);
																		dialog.dismiss();
																	}
																});
													} catch (Exception x) {
													}
													dialog.show();
												}
											}
										});
							}
							try {
								// The idle-app spans are sorted by label ignoring case; the day
								// and week spans use timeSpentComparator.
								if (timeSpanIndex == 2 || timeSpanIndex == 3) {
									Collections
											.sort(appEntries, nameComparator);
								} else {
									Collections.sort(appEntries,
											timeSpentComparator);
								}
								appAdapter.notifyDataSetChanged();
							} catch (Exception e) {
							}
						}
						// The bar is hidden even when no entries were found.
						UsageLoadTask.this.progressBar.setVisibility(View.GONE);
						if (timeSpanIndex == 0) {
							infoTextView.setText(getString(R.string.time_spent_past_day)
									+ ": "
									+ OptimizerUtils
											.formatElapsedTime(UsageLoadTask.this.totalTimeSeconds));
						} else if (timeSpanIndex == 1) {
							infoTextView.setText(getString(R.string.time_spent_past_week)
									+ ": "
									+ OptimizerUtils
											.formatElapsedTime(UsageLoadTask.this.totalTimeSeconds));
						} else if (timeSpanIndex == 2) {
							infoTextView
									.setText(getString(R.string.consider_uninstall));
						} else if (timeSpanIndex == 3) {
							infoTextView
									.setText(getString(R.string.consider_uninstall));
						}
					} catch (Exception ee) {
					}

					// From here on, spinner selections trigger reloads.
					listLoaded = true;
					// When the query gave nothing and permission is indeed missing, polling starts
					// a second later, the usage access settings screen opens and the OverlayTips
					// service is started over it.
					if (noUsageAccess) {
						if (!OptimizerUtils.hasUsageStatsPermission(AppUsageStatsActivity.this)) {
							pollHandler = new Handler();
							pollHandler.postDelayed(usageAccessPoller, 1000);
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
							AppUsageStatsActivity.this.startActivity(intent);
							AppUsageStatsActivity.this.startService(new Intent(
									AppUsageStatsActivity.this, OverlayTips.class));

						}
					}
				}
			});
		}

	};

	private ListView appListView;
	private AppListAdapter appAdapter;

	// Orders by label without regard to case; used for the 30- and 90-day idle spans.
	private static Comparator<AppEntry> nameComparator = new Comparator<AppEntry>() {
		@Override
		public int compare(AppEntry object1, AppEntry object2) {
			return compareEntries(object1, object2);
		}

		public int compareEntries(AppEntry object1, AppEntry object2) {
			return object1.label.compareToIgnoreCase(object2.label);
		}
	};

	// Back handler called from the layout: it may show a loaded interstitial under the shared
	// limit of two, then stops overlays and polling and closes with a slide transition.
	public void goBack(View view) {
		try{
	          if(OptimizerUtils.getBooleanPreference(AppUsageStatsActivity.this, "ads", true)){
	            if(OptimizerSettings.interstitialsShown<2)
	               if(interstitialAd!=null && interstitialAd.isLoaded()){
	                 interstitialAd.show();
	                 OptimizerSettings.interstitialsShown++;
	                 }
	             }
	         }catch(Exception e){}
		stopOverlayServices();
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2,
				R.anim.slide_out_left);
	}

	// Stops both overlay services and cancels any pending poll; called from onResume, goBack and
	// onBackPressed.
	private void stopOverlayServices() {
		try {
			this.stopService(new Intent(this, OverlayTips.class));
			this.stopService(new Intent(this, OverlayTipsButton.class));
			if (pollHandler != null) {
				pollHandler.removeCallbacks(usageAccessPoller);
			}
		} catch (Exception e) {
		}
	}

	// Returning false leaves menu items unhandled here.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onBackPressed() {
		 // Same ad check as goBack; if the cleanup or back step throws, the catch runs the back
		 // navigation and transition again.
		 try{
	         if(OptimizerUtils.getBooleanPreference(AppUsageStatsActivity.this, "ads", true)){
	            if(OptimizerSettings.interstitialsShown<2)
	              if(interstitialAd!=null && interstitialAd.isLoaded()){
	                interstitialAd.show();
	                OptimizerSettings.interstitialsShown++;
	                  }
	           }
	      }catch(Exception e){}
		try {
			stopOverlayServices();
			super.onBackPressed();
			overridePendingTransition(R.anim.tr_from_left_to_right_2,
					R.anim.slide_out_left);
		} catch (Exception e) {
			super.onBackPressed();
			overridePendingTransition(R.anim.tr_from_left_to_right_2,
					R.anim.slide_out_left);
		}
	}

	// Every resume, including the return from the usage access settings, stops the overlays and
	// cancels any pending usageAccessPoller run.
	@Override
	protected void onResume() {
		super.onResume();
		stopOverlayServices();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Activity start is reported to Google Analytics only while the analytics preference, true
		// by default, is on.
		if(OptimizerUtils.getBooleanPreference(this, "analytics", true)){
              GoogleAnalytics.getInstance(this).reportActivityStart(this);
              }
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop is reported under the same preference, so start and stop reports stay paired.
		if(OptimizerUtils.getBooleanPreference(this, "analytics", true)){
                  GoogleAnalytics.getInstance(this).reportActivityStop(this);
       }
	}

}
