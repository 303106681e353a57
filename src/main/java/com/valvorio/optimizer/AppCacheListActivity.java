/*
 * Measures how much space can be freed and lets the user choose what to clear in four groups:
 * internal app caches, external app cache folders, APK files and large files. PackageSizeScanTask
 * gathers each installed package's cache sizes through asynchronous callbacks, waits on a timer
 * until the totals stop changing, and saves one line per package. ListLoadTask reads those lines
 * back, searches storage for APKs and large files, and builds CacheListAdapter. The adapter, the
 * summary methods and CleanCacheTask share the selection maps and the KB size fields. Group
 * toggles act only once ready is set, and a broadcast closes the screen after cleaning.
 */
package com.valvorio.optimizer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.optimizer.animations.GifImageView;
import com.valvorio.optimizer.animations.RippleBackground;
import com.valvorio.optimizer.boost.CleanJunkOverlayService;
import com.valvorio.optimizer.boost.OKBoostedActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "NewApi", "UseSparseArrays" })
public class AppCacheListActivity extends Activity {
	// Parent of the parent of the app's external cache directory. With the usual
	// .../Android/data/com.valvorio.optimizer/cache layout this is .../Android/data, so rootDir +
	// "/" + packageName names another package's external data folder. It is null when the cache
	// directory is unavailable.
	private String rootDir;
	// Static, so it outlives this instance. Once setting an icon throws OutOfMemoryError it stays
	// true, and later list rows skip icon loading for the rest of the process.
	private static boolean lowMemory;
	// Header flag for the external group, read by child rows only while externalAllTouched is
	// true. It starts true because ListLoadTask preselects every listed external cache, so the
	// first header tap flips it to false and clears that selection.
	private boolean externalChecked = true;
	// Same role for the APK group. The first header tap flips it to false and clears every APK
	// selection, although only old-version APKs start out selected.
	private boolean apksChecked = true;
	// Large files start unselected, so the first header tap flips this to true and selects every
	// listed large file.
	private boolean bigFilesChecked = false;
	// Decides whether internal caches are cleared. Group 0 has no per-row checkboxes: its header
	// tap inverts this flag, and computeSelectedSize adds internalCacheSize while it is true. The
	// finish receiver also uses it to decide whether to open storage settings.
	private boolean internalChecked = true;
	// A header tap sets one of these flags so that every child checkbox of that group follows the
	// group flag. The flag is cleared as soon as a single child checkbox changes, and per-item
	// selection then takes over again.
	private boolean externalAllTouched;
	private boolean apksAllTouched;
	private boolean bigFilesAllTouched;
	// Maps each installed package name to its versionCode. The scan fills it, ListLoadTask uses it
	// to label archives as installed, old or not installed, and it is cleared once the list is
	// loaded.
	private HashMap<String, Integer> installedVersions;
	// Package names whose external cache folder will be cleared. Only presence counts, since
	// unchecking removes the key rather than storing false.
	private HashMap<String, Boolean> selectedPackages;
	// Maps an APK path to "packageName!Q!versionCode"; presence of the path marks the file for
	// deletion.
	private HashMap<String, String> selectedApks;
	// Large-file paths marked for deletion, keyed by path.
	private HashMap<String, Boolean> selectedBigFiles;
	// Group position to the header checkbox look, rebuilt by refreshSummary and read whenever a
	// header view is bound.
	private HashMap<Integer, Integer> groupCheckStates;
	// Group position to its rows, built in ListLoadTask.onPostExecute. The keys run 0..n-1 without
	// gaps, which computeSelectedSize and refreshSummary depend on because they count up to its
	// size.
	private HashMap<Integer, ArrayList<CacheItem>> groupedItems;
	// Assigned by ListLoadTask before any row can be bound; the icon loader in getChildView reads
	// it.
	private PackageManager packageManager;
	// Kept so onBackPressed can cancel the scan while its background loop still runs.
	private AsyncTask<Void, String, Void> scanTask;
	private ProgressBar progressBar;
	private Button cleanButton;
	private TextView sizeText;
	private TextView subText;
	private TextView statusText;
	private CacheListAdapter adapter;
	private AnimationDrawable layoutBackground;
	private AnimationDrawable titleBarBackground;
	private BroadcastReceiver stopReceiver;
	private BroadcastReceiver finishReceiver;
	// False until one second after the list is shown. Until then the external, APK and large-file
	// header listeners ignore taps.
	private boolean ready;
	// This field and externalCacheSize hold byte totals during the scan, starting from the -1 set
	// in onPreExecute. They hold KB once the poll timer divides them by 1024.
	private long internalCacheSize;
	private long externalCacheSize;
	// KB of APKs preselected as old versions. It is reduced when a selected APK is deleted from
	// its dialog.
	private long selectedApksSize;
	private long apksSize;
	// Last result of computeSelectedSize, in KB, handed to OptimizeActivity when cleaning starts.
	private long selectedTotal;
	private long bigFilesSize;
	private long selectedBigFilesSize;
	// Becomes non-null after onStop has once started the overlay service for the app-settings
	// hint, which stops that from happening twice in one instance.
	private ArrayList<String> pendingMessages;
	// Set when the internal-cache dialog opens an app's settings; onStop then starts the overlay
	// service.
	private boolean overlayPending;
	// Taken from the "scan_big_files" preference. It decides whether large files are searched and
	// whether group 3 exists at all.
	private boolean scanBigFiles;
	private RelativeLayout internalCacheLayout;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private GifImageView searchAnimation;
	private RippleBackground rippleView;

	// Sets up the views, starts the package scan, and registers two receivers that stay registered
	// until onDestroy.
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_cache_list);
		// The tracker is fetched only for its side effect. Any failure, such as the application
		// not being an AppAndroidOptimizer, is ignored.
		try {
			AppAndroidOptimizer application =
					(AppAndroidOptimizer)getApplication();
			application.getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
		} catch (Exception e) {
		}
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
		// Starts the search animation and ripple 2.5 s after creation. ListLoadTask.onPostExecute
		// hides the ripple once the list is shown.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				searchAnimation = (GifImageView) findViewById(R.id.gifImageView);
				searchAnimation.setGifImageResource(R.drawable.animat_search);
				rippleView = (RippleBackground) findViewById(R.id.ripple);
				rippleView.setVisibility(View.VISIBLE);
				rippleView.setAnimation(fadeInAnimation);
				rippleView.startRipples();
			}
		}, 2500);
		// The layout is looked up but never used afterwards.
		internalCacheLayout = (RelativeLayout)findViewById(R.id.internal_cache_enable); 
		cleanButton = (Button) findViewById(R.id.clean_btn);
		selectedPackages = new HashMap<String, Boolean>();
		selectedApks = new HashMap<String, String>();
		groupCheckStates = new HashMap<Integer, Integer>();
		installedVersions = new HashMap<String, Integer>();
		selectedBigFiles = new HashMap<String, Boolean>();
		// These three text views must be found before the scan starts, because its onPreExecute
		// and onProgressUpdate write to them.
		sizeText = (TextView) findViewById(R.id.textView1);
		subText = (TextView) findViewById(R.id.textView2);
		statusText = (TextView) findViewById(R.id.textView4);
		// Read before the scan starts, because ListLoadTask uses it to decide on the large-file
		// search and whether group 3 is built.
		scanBigFiles = OptimizerUtils.getBooleanPreference(this, "scan_big_files", true);
		// execute() runs onPreExecute at once on this thread, and onPreExecute writes statusText
		// and the size fields. statusText must therefore already be found above.
		scanTask = new PackageSizeScanTask().execute();
		progressBar = (ProgressBar)findViewById(R.id.progressBar1);
		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.layout1);
		// The layout and title-bar backgrounds are AnimationDrawables played once with
		// cross-fades. The casts fail if the layouts use another kind of drawable.
		layoutBackground = (AnimationDrawable)mainLayout.getBackground();
		layoutBackground.setEnterFadeDuration(1500);
		layoutBackground.setExitFadeDuration(2000);
		layoutBackground.setOneShot(true);
		layoutBackground.start();
		RelativeLayout titleRelLayout = (RelativeLayout)findViewById(R.id.maintitlebar);
		titleBarBackground = (AnimationDrawable)titleRelLayout.getBackground();
		titleBarBackground.setEnterFadeDuration(1500);
		titleBarBackground.setExitFadeDuration(2000);
		titleBarBackground.setOneShot(true);
		titleBarBackground.start();
		IntentFilter optimizeStopIntentFilter =
				new IntentFilter("valvorio.OPTIMIZE_STOP");
		// "valvorio.OPTIMIZE_STOP" only stops the cleaning overlay service; the activity stays
		// open.
		stopReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try {
					stopService(new Intent(AppCacheListActivity.this, CleanJunkOverlayService.class));
				} catch (Exception e) {
				}
			}
		};
		registerReceiver(stopReceiver,optimizeStopIntentFilter);
		IntentFilter optimizeFinishIntentFilter =
				new IntentFilter("valvorio.CLEAN_JUNK_FINISHED");
		// On "valvorio.CLEAN_JUNK_FINISHED" this screen closes and the result screen opens with
		// ops set to 4. When internal caches were chosen, openStorageSettings runs 3.2 s later,
		// after finish() has already been called.
		finishReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				try {
					finish();
					Intent resultIntent = new Intent(AppCacheListActivity.this, OKBoostedActivity.class);
					resultIntent.putExtra("ops", 4);
					startActivity(resultIntent);
					if (internalChecked) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								openStorageSettings();
							}
						}, 3200);
					}
				} catch (Exception e) {
				}
			}
		};
		registerReceiver(finishReceiver,optimizeFinishIntentFilter);
	}

	// One row of the list. size is in KB for every group, group is 0 internal, 1 external, 2 APK
	// and 3 large file, and path is empty for groups 0 and 1. The adapter fills icon lazily.
	protected class CacheItem {
		protected Drawable icon;
		protected String name;
		protected String packageName;
		protected String path;
		protected String versionStatus;
		protected double size;
		protected String versionName;
		protected int versionCode;
		protected int group;
	}

	// Called from ListLoadTask's background thread, but the item is built and appended on the UI
	// thread, so the lists the adapter reads only change there. These posts are queued before the
	// task's onPostExecute, so the lists are complete when the adapter is built.
	private void addItem(final String name, final double memoryUsed, final String packageName, final String path, final String versionNumber, final int versionCode, final String versionStatus, final int groupPosition, final ArrayList<CacheItem> listArrayName) {
		AppCacheListActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					CacheItem cacheItem = new CacheItem();
					cacheItem.name = name;
					cacheItem.size = memoryUsed;
					cacheItem.packageName = packageName;
					cacheItem.path = path;
					cacheItem.versionName = versionNumber;
					cacheItem.versionCode = versionCode;
					cacheItem.versionStatus = versionStatus;
					cacheItem.group = groupPosition;
					listArrayName.add(cacheItem);
				} catch (Exception e) {
				}
			}
		});
	}

	// Adapter over the grouped rows; groupIds only supplies the group count. It also listens to
	// every child checkbox and finds that row's item through the checkbox tag.
	protected class CacheListAdapter extends BaseExpandableListAdapter implements CompoundButton.OnCheckedChangeListener {

		/**
		 * Holds the same map as the activity field of the same name, passed in by ListLoadTask.
		 */
		private HashMap<Integer, ArrayList<CacheItem>> groupedItems;
		private ArrayList<Integer> groupIds;
		private Drawable defaultIcon;
		private Drawable loadedIcon;
		/**
		 * Holder of the row bound most recently. Every getChildView call replaces it, so each icon
		 * task is given its own reference when it starts.
		 */
		private ViewHolder holder;
		/**
		 * These fields are written by the icon tasks started in getChildView; what matters is the
		 * drawable each task returns.
		 */
		PackageInfo packageInfo;
		public CacheListAdapter(Context context,
				ArrayList<Integer> groupIDs,
				HashMap<Integer, ArrayList<CacheItem>>groups) {
			defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);
			groupedItems = groups;
			groupIds = groupIDs;
		}

		/**
		 * The group position is used directly as the key into groupedItems, which matches because
		 * the keys equal the positions.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return groupedItems.get(groupPosition).get(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Reuses the holder stored in the view tag or inflates a new row, then fills the row
		 * according to the item's group. Any exception leaves the row as it is, and the row is
		 * still returned.
		 */
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			try {
				if (convertView != null) {
					holder = (ViewHolder)convertView.getTag();
				} else {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.app_row_cache_list, parent, false);
					holder = new ViewHolder();
					holder.iconView = (ImageView)convertView.findViewById(R.id.app_icon);
					holder.nameView = (TextView)convertView.findViewById(R.id.app_name);
					holder.memoryView = (TextView)convertView.findViewById(R.id.app_memory);
					holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkfile);
					holder.row = (LinearLayout) convertView.findViewById(R.id.app_row);
					convertView.setTag(holder);
				}
				final CacheItem item =
						(CacheItem)getChild(groupPosition, childPosition);
				if (item != null) {
					// Internal-cache rows have no checkbox. The item is tagged on memoryView
					// because the group-0 click dialog reads it from there.
					if (item.group == 0) {
						holder.checkBox.setVisibility(View.GONE);
						// item.size is in KB, so it is multiplied by 1024 for the byte formatter;
						// for example 1536 KB is passed as 1572864 bytes.
						holder.memoryView.setText(OptimizerUtils.formatSizeWithPattern((long) item.size * 1024L, "#,##0.##"));
						holder.memoryView.setTag(item);
					} else if (item.group == 1) {
						holder.checkBox.setVisibility(View.VISIBLE);
						// The listener is removed first because the setChecked calls below would
						// otherwise run onCheckedChanged with the tag the recycled checkbox still
						// carries, which would change another item's selection.
						holder.checkBox.setOnCheckedChangeListener(null);
						if (selectedPackages.get(item.packageName) != null) {
							if  (selectedPackages.get(item.packageName)) {
								holder.checkBox.setChecked(true);
							} else {
								holder.checkBox.setChecked(false);
							}
						} else {
							holder.checkBox.setChecked(false);
						}
						// After a header tap, the group flag overrides the map until a child
						// checkbox changes again.
						if (externalAllTouched) {
							holder.checkBox.setChecked(externalChecked);
						}
						holder.memoryView.setText(OptimizerUtils.formatSizeWithPattern((long) item.size * 1024L, "#,##0.##"));
						holder.checkBox.setOnCheckedChangeListener(this);
						holder.checkBox.setTag(item);
					} else if (item.group == 2) {
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.checkBox.setOnCheckedChangeListener(null);
						// The APK map holds strings, so presence alone means checked.
						if (selectedApks.get(item.path) != null) {
							holder.checkBox.setChecked(true);
						} else {
							holder.checkBox.setChecked(false);
						}
						if (apksAllTouched) {
							holder.checkBox.setChecked(apksChecked);
						}
						// APK rows also show the version name and the installed status next to the
						// size.
						holder.memoryView.setText(OptimizerUtils.formatSizeWithPattern((long) item.size * 1024L, "#,##0.##") + " | " + item.versionName + " | " + item.versionStatus);
						holder.memoryView.setSelected(true);
						holder.checkBox.setOnCheckedChangeListener(this);
						holder.checkBox.setTag(item);
					} else if (item.group == 3) {
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.checkBox.setOnCheckedChangeListener(null);
						if (selectedBigFiles.get(item.path) != null) {
							if (selectedBigFiles.get(item.path)) {
								holder.checkBox.setChecked(true);
							} else {
								holder.checkBox.setChecked(false);
							}
						} else {
							holder.checkBox.setChecked(false);
						}
						if (bigFilesAllTouched) {
							holder.checkBox.setChecked(bigFilesChecked);
						}
						holder.memoryView.setText(OptimizerUtils.formatSizeWithPattern((long) item.size * 1024L, "#,##0.##"));
						holder.memoryView.setSelected(true);
						holder.checkBox.setOnCheckedChangeListener(this);
						holder.checkBox.setTag(item);
						// Large files always get the generic file icon, so the icon loader below
						// never runs for them.
						item.icon = getResources().getDrawable(R.drawable.file);
					}
					// position lets the icon task check whether this row was rebound while the
					// task ran.
					holder.position = childPosition;
					holder.packageName = item.packageName;
					if (item.icon != null) {
						// setBackground exists from API 16; older releases use
						// setBackgroundDrawable.
						if (android.os.Build.VERSION.SDK_INT > 15) {
							holder.iconView.setBackground(item.icon);
						} else {
							holder.iconView.setBackgroundDrawable(item.icon);
						}
					} else {
						if (android.os.Build.VERSION.SDK_INT > 15) {
							holder.iconView.setBackground(defaultIcon);
						} else {
							holder.iconView.setBackgroundDrawable(defaultIcon);
						}
					}
					holder.nameView.setText(item.name);
					// A load starts only for rows without an icon, and never after an
					// OutOfMemoryError. The loaded drawable is stored on the item, so the next
					// bind uses it directly.
					if (item.icon == null && !lowMemory) {
						new AsyncTask<ViewHolder, Integer, Drawable>() {
							private ViewHolder target;
							@Override
							protected Drawable doInBackground(ViewHolder... viewHolder) {
								target = viewHolder[0];
								try {
									// A name the package manager does not know yields the default
									// icon; a failure in loadIcon yields null.
									packageInfo = packageManager.getPackageInfo(target.packageName, 0);
								} catch (PackageManager.NameNotFoundException e) {
									return defaultIcon;
								}
								try {
									loadedIcon = packageInfo.applicationInfo.loadIcon(packageManager);
								} catch (Exception e) {
									loadedIcon = null;
								}
								return loadedIcon;
							}
							@Override
							protected void onPostExecute(Drawable loadedIcon) {
								super.onPostExecute(loadedIcon);
								try {
									// the row may have been recycled for another child meanwhile
									if (target.position == childPosition) {
										if (android.os.Build.VERSION.SDK_INT > 15) {
											target.iconView.setBackground(loadedIcon);
										} else {
											target.iconView.setBackgroundDrawable(loadedIcon);
										}
										item.icon = loadedIcon;
									}
								} catch (OutOfMemoryError ex) {
									// Running out of memory while setting an icon closes the
									// screen and stops later instances from loading icons.
									lowMemory = true;
									finish();
								}
							}
						}.execute(holder);
					}
				}
			} catch (Exception e) {
			}
			return convertView;
		}

		/**
		 * Any failure, such as no list being stored for the group, counts as zero rows.
		 */
		public int getChildrenCount(int groupPosition) {
			int size;
			try {
				size = groupedItems.get(groupPosition).size();
			} catch (Exception e) {
				size = 0;
			}
			return size;
		}

		public Object getGroup(int groupPosition) {
			return groupPosition;
		}

		/**
		 * The group count is three or four, depending on whether scanBigFiles added group 3.
		 */
		public int getGroupCount() {
			return groupIds.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Sets the header's checkbox image from groupCheckStates, its title and total size, and
		 * installs a new listener for the group every time the header is bound.
		 */
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				try {
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.app_row_cache_header, parent, false);
				} catch (Exception e) {
					return convertView;
				}
			}
			try {
				TextView nameView = (TextView)convertView.findViewById(R.id.app_name);
				TextView memoryView = (TextView)convertView.findViewById(R.id.app_memory);
				CheckBox groupCheckBox = (CheckBox)convertView.findViewById(R.id.checkfile);
				// 1 = none, 2 = all, 3 = some children selected
				if (groupCheckStates.get(groupPosition) != null) {
					if (groupCheckStates.get(groupPosition) == 1) {
						groupCheckBox.setButtonDrawable(R.drawable.checkbox_1);
					}
					if (groupCheckStates.get(groupPosition) == 2) {
						groupCheckBox.setButtonDrawable(R.drawable.checkbox_2);
					}
					if (groupCheckStates.get(groupPosition) == 3) {
						groupCheckBox.setButtonDrawable(R.drawable.checkbox_3);
					}
				}
				switch (groupPosition) {
				case 0: nameView.setText(R.string.internal_cache); 
				// internalCacheSize is in KB at this stage, so it is scaled to bytes for the
				// formatter.
				memoryView.setText(OptimizerUtils.formatSizeWithPattern(internalCacheSize*1024, "#,##0.##"));
				groupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unlike the other headers this one also works before ready is set. It
						// inverts the flag rather than using isChecked, because the checked value
						// is not kept in step with the state.
						internalChecked = !internalChecked;
						refreshSummary();
						long selected = computeSelectedSize();
						cleanButton.setText(getString(R.string.clean)+"   ("
								+ OptimizerUtils.formatSizeWithPattern(selected*1024, "#,##0.##") + ")");
						sizeText.setText(OptimizerUtils.formatSize(selected*1024));
					}
				});
				break;
				case 1: nameView.setText(R.string.external_cache); 
				memoryView.setText(OptimizerUtils.formatSizeWithPattern(externalCacheSize*1024, "#,##0.##"));
				groupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Taps before ready are ignored, although the view still flips the
						// checkbox's own checked value.
						if (ready) {
							toggleGroup(1);
							refreshSummary();
						}
					}
				});
				break;
				case 2: 
				nameView.setText(R.string.apks);
				memoryView.setText(OptimizerUtils.formatSizeWithPattern(apksSize*1024, "#,##0.##"));
				groupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (ready) {
							toggleGroup(2);
							refreshSummary();
						}
					}
				});
				break;
				case 3: 
				nameView.setText(R.string.big_files);
				memoryView.setText(OptimizerUtils.formatSizeWithPattern(bigFilesSize*1024, "#,##0.##"));
				groupCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (ready) {
							toggleGroup(3);
							refreshSummary();
						}
					}
				});
				break;
				}
			} catch (Exception e) {
			}
			return convertView;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			try {
				CacheItem item = (CacheItem)cb.getTag();
				if (item.group == 1) {
					externalAllTouched = false;
					if (cb.isChecked()) {
						selectedPackages.put(item.packageName, true);
					} else {
						selectedPackages.remove(item.packageName);
					}
				}
				if (item.group == 2) {
					apksAllTouched = false;
					if (cb.isChecked()) {
						// The value records package and version code, but computeSelectedSize and
						// CleanCacheTask only use the key.
						selectedApks.put(item.path, item.packageName+"!Q!"+item.versionCode);
					} else {
						selectedApks.remove(item.path);
					}
				}
				if (item.group == 3) {
					bigFilesAllTouched = false;
					if (cb.isChecked()) {
						selectedBigFiles.put(item.path, true);
					} else {
						selectedBigFiles.remove(item.path);
					}
				}
				refreshSummary();
			} catch (Exception e) {
			}
		}
	}

	// Flips a group's header flag, sets its all-touched override, and rebuilds its selection map:
	// every row when the flag becomes true, none when it becomes false. Before the adapter exists
	// only the two flags change.
	private void toggleGroup(int group) {
		try {
			if (group == 1) {
				externalAllTouched = true;
				externalChecked = !externalChecked;
				if (adapter != null) {
					// The redraw happens on the next layout pass, after the map below has been
					// filled; while the override is set, rows follow the flag anyway.
					adapter.notifyDataSetChanged();
					if (externalChecked) {
						if (selectedPackages != null) {
							selectedPackages.clear();
						}
						if (adapter != null) {
							// Adding every row makes the map size equal the row count, so
							// refreshSummary shows the group as all selected.
							for (int i = 0; i < adapter.getChildrenCount(group); i++) {
								CacheItem item = (CacheItem) adapter.getChild(group, i);
								selectedPackages.put(item.packageName, true);
							}
						}
					} else {
						if (selectedPackages != null) {
							selectedPackages.clear();
						}
					}
				}
			}
			if (group == 2) {
				apksAllTouched = true;
				apksChecked = !apksChecked;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (apksChecked) {
						if (selectedApks != null) {
							selectedApks.clear();
						}
						if (adapter != null) {
							for (int i = 0; i < adapter.getChildrenCount(group); i++) {
								CacheItem item = (CacheItem) adapter.getChild(group, i);
								selectedApks.put(item.path, item.packageName+"!Q!"+item.versionCode);
							}
						}
					} else {
						if (selectedApks != null) {
							selectedApks.clear();
						}
					}
				}
			}
			if (group == 3) {
				bigFilesAllTouched = true;
				bigFilesChecked = !bigFilesChecked;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					if (bigFilesChecked) {
						if (selectedBigFiles != null) {
							selectedBigFiles.clear();
						}
						if (adapter != null) {
							for (int i = 0; i < adapter.getChildrenCount(group); i++) {
								CacheItem item = (CacheItem) adapter.getChild(group, i);
								selectedBigFiles.put(item.path, true);
							}
						}
					} else {
						if (selectedBigFiles != null) {
							selectedBigFiles.clear();
						}
					}
				}
			}
		} catch (Exception e) {
			if (selectedBigFiles != null) {
				selectedBigFiles.clear();
			}
		}
	}

	// Collects the cache sizes of the installed packages
	class PackageSizeScanTask extends AsyncTask<Void, String, Void> {

		/**
		 * The task's own stop flag, separate from AsyncTask cancellation. Once it is set, size
		 * callbacks are ignored. It is set when the totals settle, when the activity is finishing,
		 * or after the wait limit.
		 */
		boolean cancelled;
		/**
		 * Number of size callbacks handled; it drives the progress bar while it is below 60.
		 */
		int fetchedCount;
		/**
		 * One "packageName!Q!cacheBytes!Q!externalCacheBytes!Q!label" line per callback, saved
		 * under "cached_apps_memory" for ListLoadTask.
		 */
		ArrayList<String> statsLines = new ArrayList<String>();
		/**
		 * Makes every fifth callback, starting with the first, publish the current label.
		 */
		int callbackCount;
		/**
		 * The totals seen at the previous timer tick.
		 */
		long lastInternalSize = 0;
		long lastExternalSize = 0;
		/**
		 * Consecutive ticks with unchanged totals; every callback resets it to zero.
		 */
		int stableTicks;
		/**
		 * Ticks while both totals are still -1, meaning nothing has been added to either. After
		 * more than 30 such ticks the list is loaded anyway.
		 */
		int waitTicks;
		int pollCount;
		String progressText = "";
		/**
		 * Package name to label, used for the lines and the progress text; cleared once the lines
		 * are saved.
		 */
		HashMap<String, String> labels = new HashMap<String, String>();
		final String scanningLabel = getString(R.string.scanning);

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				rootDir = new File(getExternalCacheDir().getParent()).getParent();
			} catch (Exception e) {
				rootDir = null;
			}
			try {
				PackageManager pm = getPackageManager();
				List<PackageInfo> apps = pm.getInstalledPackages(0);
				for (int i = 0; i < apps.size(); i++) {
					if (cancelled) {
						break;
					}
					try {
						PackageInfo pi = apps.get(i);
						installedVersions.put(pi.packageName, pi.versionCode);
						// If loadLabel throws, the package keeps its version entry but has no
						// label, so its saved line ends in "null".
						labels.put(pi.packageName, pi.applicationInfo.loadLabel(pm).toString());
					} catch (Exception e) {
					}
				}
				if (apps != null) {
					apps.clear();
				}
				// This app's own package is left out, so its cache is neither measured nor listed.
				installedVersions.remove("com.valvorio.optimizer");
				for (final String packageName: installedVersions.keySet()) {
					if (cancelled) {
						break;
					}
					// The method is looked up again for every package, and a failure for one
					// package skips only that package.
					try {
						Method getPackageSizeInfo =
								pm.getClass().getMethod(
										"getPackageSizeInfo", String.class, IPackageStatsObserver.class);
						// The observer is called on a binder thread, and a call may arrive after
						// this loop has finished.
						getPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {
							public void onGetStatsCompleted(
									PackageStats pStats, boolean succeeded) {
								if (!cancelled) {
									try {
										// Each result that arrives restarts the stability count
										// the poll timer uses.
										stableTicks = 0;
										fetchedCount++;
										internalCacheSize += pStats.cacheSize;
										// PackageStats.externalCacheSize exists from API 11; older
										// releases record 0 for it.
										if (android.os.Build.VERSION.SDK_INT > 10) {
											externalCacheSize += pStats.externalCacheSize;
											statsLines.add(packageName+"!Q!"+
													pStats.cacheSize+"!Q!"+pStats.externalCacheSize+"!Q!"+labels.get(packageName));
										} else {
											externalCacheSize = 0;
											statsLines.add(packageName+"!Q!"+
													pStats.cacheSize+"!Q!0!Q!"+labels.get(packageName));
										}
										// Post-increment: counts 0, 5, 10 and so on publish, which
										// are the 1st, 6th and 11th callbacks.
										if (callbackCount++ % 5 == 0) {
											publishProgress(scanningLabel + ": " + labels.get(packageName));
										}
									} catch (Exception e) {
									}
								}
							}
						});
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * The progress bar follows the callback count up to 59 and then waits for the poll timer
		 * to set 80. The size text shows the growing byte totals only until cancelled is set,
		 * because after that the totals are in KB.
		 */
		protected void onProgressUpdate(String... args) {
			try {
				statusText.setText(args[0]);
				if (fetchedCount < 60) {
					progressBar.setProgress(fetchedCount);
				}
				if (!cancelled) {
					sizeText.setText(OptimizerUtils.formatSize(internalCacheSize+externalCacheSize));
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Runs once the request loop ends, not once the results are in. It starts a one-second
		 * poll on a Timer thread that decides when the results are complete.
		 */
		protected void onPostExecute(Void result) {
			AppCacheListActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						final Timer timer = new Timer();
						// the size callbacks arrive asynchronously; wait until the totals stop changing
						TimerTask poll = new TimerTask() {
							public void run() {
								// While both totals are still at the -1 from onPreExecute, nothing
								// has been added, and only waitTicks grows.
								if (internalCacheSize > -1 || externalCacheSize > -1) {
									// If the last result arrives just before a tick, that tick
									// records the new totals and the next five see them unchanged.
									// The list therefore loads about six seconds after the last
									// result.
									if (lastInternalSize == internalCacheSize &&
											lastExternalSize == externalCacheSize) {
										stableTicks++;
										publishProgress(getString(R.string.please_wait));
										if (stableTicks > 4 && !cancelled) {
											// The flag is set before the totals are turned into
											// KB, so any size callback that arrives late is
											// dropped and does not change them.
											cancelled = true;
											// Dividing by 1024 turns bytes into the KB that
											// ListLoadTask and the adapter expect; for example
											// 5242880 becomes 5120.
											internalCacheSize = internalCacheSize/1024;
											externalCacheSize = externalCacheSize/1024;
											// The saved lines still hold bytes; ListLoadTask
											// divides each value by 1024 itself.
											OptimizerUtils.saveStringList(statsLines, AppCacheListActivity.this, "cached_apps_memory");
											if (statsLines != null) {
												statsLines.clear();
											}
											publishProgress(scanningLabel + ": " + getString(R.string.sd_card));
											progressBar.setProgress(80);
											if (labels != null) {
												labels.clear();
											}
											// Starts the list stage and stops polling, so no
											// further ticks run.
											new ListLoadTask().execute();
											timer.cancel();
										}
									}
									lastInternalSize = internalCacheSize;
									lastExternalSize = externalCacheSize;
								} else {
									waitTicks++;
								}
								// Leaving the screen stops polling without loading the list.
								if (AppCacheListActivity.this.isFinishing()) {
									cancelled = true;
									timer.cancel();
								}
								// About 31 seconds with no size reported ends polling and loads
								// the list with whatever has arrived.
								if (waitTicks > 30) {
									timer.cancel();
									cancelled = true;
									new ListLoadTask().execute();
								}
							}
						};
						// The first tick comes one second after scheduling, and the rest follow
						// every second.
						timer.scheduleAtFixedRate(poll, 1000, 1000);
					} catch (Exception e) {
					}
				}
			});
		}

		/**
		 * Marks both totals as "nothing reported yet" with -1; the callbacks add onto this value.
		 */
		protected void onPreExecute() {
			AppCacheListActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						selectedTotal = 0;
						internalCacheSize = -1;
						externalCacheSize = -1;
						statusText.setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}
				}
			});
		}
	}

	// Load scan results in the list view for the user to choose which files
	// to clean
	class ListLoadTask extends AsyncTask<Void, String, Void> {
		ExpandableListView listView;
		/**
		 * Rows for groups 0 to 3, filled through addItem on the UI thread.
		 */
		ArrayList<CacheItem> internalFiles;
		ArrayList<CacheItem> externalFiles;
		ArrayList<CacheItem> apkFiles;
		ArrayList<CacheItem> bigFiles;
		/**
		 * Set when no DocumentFile is found for a "testWrite" path beside this app's folder on a
		 * storage volume. The storage dialog is then shown once the list is ready.
		 */
		boolean autoClean;
		public ListLoadTask() {
			internalFiles = new ArrayList<CacheItem>();
			externalFiles = new ArrayList<CacheItem>();
			apkFiles = new ArrayList<CacheItem>();
			bigFiles = new ArrayList<CacheItem>();
		}
		@Override
		protected Void doInBackground(Void... v) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			final String installed = getString(R.string.installed);
			final String notInstalled = getString(R.string.not_installed);
			final String oldVersion = getString(R.string.old_version);
			try {
				// Assigned before any row can be bound, because the adapter's icon loader uses it.
				packageManager = getPackageManager();
				ArrayList<String> lines = OptimizerUtils.loadStringList(AppCacheListActivity.this, "cached_apps_memory");
				if (lines != null) {
					for (String line : lines) {
						try {
							// packageName!Q!cacheSize!Q!externalCacheSize!Q!label
							String[] splitted = line.split("!Q!");
							// Long division truncates to whole KB before the value becomes a
							// double. For example 153600 bytes gives 150 KB, which is listed,
							// while 40960 bytes gives 40, which is not, because a row needs more
							// than 50 KB.
							double internal = Long.valueOf(splitted[1])/1024;
							double external = Long.valueOf(splitted[2])/1024;
							if (internal > 50) {
								addItem(splitted[3], internal, splitted[0], "", "", 0, "", 0, internalFiles);
							}
							if (external > 50) {
								addItem(splitted[3], external, splitted[0], "", "", 0, "", 1, externalFiles);
								// External caches start selected, while internal ones have no
								// per-row selection.
								selectedPackages.put(splitted[0], true);
							}
						} catch (Exception e) {
						}
					}
				}
				// With the default 50, find receives +50000k, meaning more than 50000 KiB, and the
				// Java search receives 50000000 bytes.
				int bigFilesLimit = OptimizerUtils.getIntPreference(AppCacheListActivity.this, "files_larger_than", 50);
				ArrayList<String> externalStorageDirectories = OptimizerUtils.listUniqueStorageDirsStripped(AppCacheListActivity.this);
				ArrayList<String> apkFileList = new ArrayList<String>();
				ArrayList<String> bigFilesList = new ArrayList<String>();
				// Path to a find binary kept as a preference. When it is absent, locateFindBinary
				// is tried once and the preference is read again if that succeeds; without a
				// binary the Java directory walkers are used.
				String find = OptimizerUtils.getStringPreference(AppCacheListActivity.this, "findpath", null);
				if (find == null) {
					boolean located = OptimizerUtils.locateFindBinary(AppCacheListActivity.this);
					if (located) {
						find = OptimizerUtils.getStringPreference(AppCacheListActivity.this, "findpath", null);
					}
				}
				try {
					if (find != null) {
						if (externalStorageDirectories != null) {
							for (String mount : externalStorageDirectories) {
								// Runs find through sh for each mount and collects the paths it
								// reports.
								apkFileList.addAll(
										ShellUtils.runCommand(new String[]{
												"sh", "-c", (find + " " + mount + " -name *.apk"),
										}));
								if (scanBigFiles) {
									bigFilesList.addAll(
											ShellUtils.runCommand(new String[]{
													"sh", "-c", (find + " " + mount + " -type f -size +"+bigFilesLimit+"000k"),
											}));
								}
							}
						}
					} else {
						if (externalStorageDirectories != null) {
							for (String mount : externalStorageDirectories) {
								apkFileList.addAll(OptimizerUtils.findFilesBySuffix(new File(mount), ".apk", new ArrayList<String>()));
								if (scanBigFiles) {
									bigFilesList.addAll(OptimizerUtils.findFilesLargerThan(new File(mount), 1000000*bigFilesLimit, new ArrayList<String>()));
								}
							}
						}
					}
				} catch (Exception e) {
				} finally {
					if (apkFileList != null) {
						for (String apkPath : apkFileList) {
							try {
								PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
								if (packageInfo != null) {
									// Setting both source paths to the archive lets loadLabel read
									// the label from the APK file itself.
									packageInfo.applicationInfo.sourceDir = apkPath;
									packageInfo.applicationInfo.publicSourceDir = apkPath;
									// Sizes are kept in whole KB, like every other row.
									long apkSize = new File(apkPath).length()/1024;
									apksSize += apkSize;
									String itemStatus = "";
									// The status comes from the version code: not installed when
									// the package is absent, installed when the codes match, and
									// old version otherwise. Only old versions are preselected and
									// counted in selectedApksSize.
									if (installedVersions.get(packageInfo.packageName) == null) {
										itemStatus = notInstalled;
									} else {
										if (installedVersions.get(packageInfo.packageName) == packageInfo.versionCode) {
											itemStatus = installed;
										} else {
											itemStatus = oldVersion;
											selectedApks.put(apkPath, packageInfo.packageName+"!Q!"+packageInfo.versionCode);
											selectedApksSize += apkSize;
										}
									}
									addItem(packageInfo.applicationInfo.loadLabel(packageManager).toString(), apkSize, packageInfo.packageName, apkPath, packageInfo.versionName, packageInfo.versionCode, itemStatus, 2, apkFiles);
								}
							} catch (Exception e) {
							}
						}
					}
					if (bigFilesList != null) {
						for (String bigPath : bigFilesList) {
							File file = new File(bigPath);
							// For example, a 60000000-byte file is stored as 58593 KB.
							long bigFileSize = file.length()/1024;
							bigFilesSize += bigFileSize;
							addItem(file.getName(), bigFileSize, "", file.getPath(), "", 0, "", 3, bigFiles);
						}
					}
				}
				// The version map and the lines are no longer needed once the rows exist.
				if (installedVersions != null) {
					installedVersions.clear();
				}
				if (lines != null) {
					lines.clear();
				}
				// Called without arguments: onProgressUpdate only sets the bar to 90 and scales
				// the KB totals back to bytes for the size text.
				publishProgress();
				try {
					// For each volume path that contains this app's package name, checks whether a
					// DocumentFile can be found for a sibling "testWrite" path.
					ArrayList<String> externalList = OptimizerUtils.listUniqueStorageDirs(AppCacheListActivity.this);
					for (String external : externalList) {
						if (external.contains("com.valvorio.optimizer")) {
							android.support.v4.provider.DocumentFile f = OptimizerUtils.findDocumentFileForPath(new File(external).getParent()+"/testWrite", AppCacheListActivity.this);
							if (f == null) {
								autoClean = true;
							}
						}
					}
				} catch (Exception e) {
				}
				// Keeps the progress screen up for five more seconds before onPostExecute; the
				// addItem posts queued earlier are handled meanwhile.
				Thread.sleep(5000);
			} catch (Exception e) {
			}
			return null;
		}

		protected void onProgressUpdate(String... args) {
			try {
				progressBar.setProgress(90);
				sizeText.setText(OptimizerUtils.formatSize((internalCacheSize+externalCacheSize)*1024));
			} catch (Exception e) {
			}
		}

		/**
		 * Builds the groups and the adapter, wires the row dialogs, shows the totals, and sets
		 * ready one second later.
		 */
		protected void onPostExecute(Void result) {
			AppCacheListActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (rippleView != null) {
							rippleView.setVisibility(View.GONE);
						}
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
						listView = (ExpandableListView)findViewById(R.id.app_check_explist);
						groupedItems = new HashMap<Integer, ArrayList<CacheItem>>();
						ArrayList<Integer> groupIds = new ArrayList<Integer>();
						// With no rows, the group total is set to zero so its header and the
						// selected total show nothing. With rows, it keeps the full scan total,
						// including packages under the row limit.
						if (internalFiles.size() == 0) {
							internalCacheSize = 0;
						}
						if (externalFiles.size() == 0) {
							externalCacheSize = 0;
						}
						// Keys are added in the order 0, 1, 2 and optionally 3, which keeps them
						// contiguous.
						groupedItems.put(0, internalFiles);
						groupIds.add(0);
						groupedItems.put(1, externalFiles);
						groupIds.add(1);
						groupedItems.put(2, apkFiles);
						groupIds.add(2);
						if (scanBigFiles) {
							groupedItems.put(3, bigFiles);
							groupIds.add(3);
						}
						// The activity's groupedItems is handed to the adapter, so both see the
						// same lists when dialogs remove rows.
						adapter = new CacheListAdapter(AppCacheListActivity.this, groupIds, groupedItems);
						listView.setAdapter(adapter);
						listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							@SuppressLint("CutPasteId")
							@Override
							public boolean onChildClick(ExpandableListView parent, final View v,
									final int groupPosition, final int childPosition, long id) {
								// Rows carry their ViewHolder as tag. The item is read from
								// memoryView for group 0 and from the checkbox for groups 1 to 3,
								// matching where getChildView put it.
								final ViewHolder holder = (ViewHolder)v.getTag();
								if (groupPosition == 0) {
									try {
										final Dialog dialog =
												OptimizerUtils.createDialog(AppCacheListActivity.this,
														R.layout.custom_dialog_5, true);
										((TextView)dialog.findViewById(R.id.app_name)).setText(
												holder.nameView.getText().toString());
										((TextView)dialog.findViewById(R.id.app_name)).setSelected(true);
										CacheItem item = (CacheItem)holder.memoryView.getTag();
										if (item != null) {
											if (android.os.Build.VERSION.SDK_INT > 15) {
												((ImageView)dialog.findViewById(R.id.app_icon)).
												setBackground(item.icon);
											} else {
												((ImageView)dialog.findViewById(R.id.app_icon)).
												setBackgroundDrawable(item.icon);
											}
										}
										OptimizerUtils.applyTypeface(((TextView)dialog.findViewById(R.id.app_name)), AppCacheListActivity.this);
										OptimizerUtils.applyTypeface(((TextView)dialog.findViewById(R.id.textView1)), AppCacheListActivity.this);
										OptimizerUtils.applyTypeface(((TextView)dialog.findViewById(R.id.textView2)), AppCacheListActivity.this);
										((TextView)dialog.findViewById(R.id.textView1)).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												AppCacheListActivity.this.runOnUiThread(new Runnable() {
													public void run() {
														try {
															// Opening the app's settings page sets
															// overlayPending, so onStop then starts the overlay
															// hint.
															OptimizerUtils.openAppSettings(AppCacheListActivity.this, holder.packageName);
															overlayPending = true;
														} catch (Exception e) {
														}
													}
												});
												dialog.dismiss();
											}
										});
										dialog.show();
									} catch (Exception e) {
									}
								}
								if (groupPosition == 1) {
									try {
										// The checkbox tag holds the item bound last to this row,
										// set in getChildView.
										final CacheItem item = (CacheItem)holder.checkBox.getTag();
										final Dialog dialog =
												OptimizerUtils.createDialog(AppCacheListActivity.this,
														R.layout.custom_dialog_2, true);
										TextView name = (TextView)dialog.findViewById(R.id.app_name);
										Button button1 = (Button)dialog.findViewById(R.id.button1);
										button1.setText(R.string.clean);
										Button button2 = (Button)dialog.findViewById(R.id.button2);
										button2.setText(R.string.view);
										TextView message =
												(TextView) dialog.findViewById(R.id.dMessage);
										// For example, item.size 1536 KB gives 1536*10/1024 = 15,
										// rounded to 15, then divided by 10.0, which shows 1.5 MB.
										// The path shown is rootDir followed by the package name.
										message.setText(Html.fromHtml(
												"<br><b>"+getString(R.string.size)+":</b>&nbsp;"+
														Math.round((item.size*10/1024))/10.0+" MB"+"<br><b>"+
														getString(R.string.path)+":</b>&nbsp;"+
														rootDir+"/"+item.packageName+
														"<br>"));
										name.setText(holder.nameView.getText().toString());
										name.setSelected(true);
										if (item != null) {
											if (android.os.Build.VERSION.SDK_INT > 15) {
												((ImageView)dialog.findViewById(R.id.app_icon)).
												setBackground(item.icon);
											} else {
												((ImageView)dialog.findViewById(R.id.app_icon)).
												setBackgroundDrawable(item.icon);
											}
										}
										OptimizerUtils.applyTypeface(name, AppCacheListActivity.this);
										OptimizerUtils.applyTypeface(message, AppCacheListActivity.this);
										OptimizerUtils.applyBoldTypeface(button1, AppCacheListActivity.this);
										OptimizerUtils.applyBoldTypeface(button2, AppCacheListActivity.this);
										button1.setOnClickListener(new View.OnClickListener() {
											public void onClick(View view) {
												// Unchecking first lets the adapter listener drop
												// the package from selectedPackages before the row
												// goes away.
												if (holder.checkBox.isChecked()) {
													holder.checkBox.setChecked(false);
												}
												// externalCacheSize is in KB, like item.size, and
												// supplies the group header's total.
												externalCacheSize -= (long) item.size;
												Animation exitAnim = OptimizerUtils.getRandomExitAnimation(AppCacheListActivity.this);
												// Deletion waits for the row's exit animation to end
												// and then runs on the UI thread.
												Animation.AnimationListener animListener = new Animation.AnimationListener() {
													@Override
													public void onAnimationEnd(
															Animation animation) {
														runOnUiThread(new Runnable() {
															public void run() {
																try {
																	if (rootDir != null) {
																		// From API 21 the folder contents are deleted
																		// directly first. If that fails, the DocumentFile
																		// route is used, and when no document is found the
																		// storage dialog is shown. API 19-20 uses the
																		// media-store fallback, and older releases delete
																		// directly.
																		if (android.os.Build.VERSION.SDK_INT >= 21) {
																			boolean deleted = 
																					OptimizerUtils.deleteDirectoryContents(new File(rootDir+"/"+item.packageName));
																			if (!deleted) {
																				String rootPath = "";
																				android.support.v4.provider.DocumentFile rootFile = OptimizerUtils.findDocumentFileForPath("/", AppCacheListActivity.this);
																				if (rootFile != null) {
																					rootPath = rootFile.getUri().toString();
																				}
																				android.support.v4.provider.DocumentFile file = OptimizerUtils.findDocumentFileForPath((new File(rootDir+"/"+item.packageName).
																						getPath()), AppCacheListActivity.this);
																				if (file == null) {
																					OptimizerUtils.showLollipopStorageDialog(AppCacheListActivity.this);
																				} else {
																					if (!
																							file.getUri().toString().contentEquals(rootPath)
																							) {
																						file.delete();
																					}
																				}
																			}
																		} else if (android.os.Build.VERSION.SDK_INT >= 19) {
																			MediaFileHelper fileHelper =
																					new MediaFileHelper(getContentResolver());
																			OptimizerUtils.deleteWithMediaFallback(new File(rootDir+"/"+item.packageName),
																					fileHelper);
																		} else {
																			OptimizerUtils.deleteDirectoryContents(new File(rootDir+"/"+item.packageName));
																		}
																	}
																	// The row is removed and the summary refreshed
																	// whatever the deletion returned.
																	groupedItems.get(1).remove(item);
																	adapter.notifyDataSetChanged();
																	refreshSummary();
																} catch (Exception e) {
																}
															}
														});
													}
													@Override
													public void onAnimationRepeat(
															Animation animation) {
													}
													@Override
													public void onAnimationStart(
															Animation animation) {
													}
												};
												exitAnim.setAnimationListener(animListener);
												// v is the clicked row, not the button, because the
												// button's own parameter is named view.
												v.startAnimation(exitAnim);
												dialog.dismiss();
											}
										});
										button2.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												runOnUiThread(new Runnable() {
													public void run() {
														// The folder view opens only when rootDir is known.
														if (rootDir != null) {
															Intent intent = new Intent(AppCacheListActivity.this, FolderFileList.class);
															intent.putExtra("mPath", rootDir+"/"+item.packageName);
															startActivity(intent);
														}
													}
												});
												dialog.dismiss();
											}
										});
										dialog.show();
									} catch (Exception e) {
									}
								}

								if (groupPosition == 2) {
									try {
										// The APK dialog offers three actions: view the file's
										// location, delete it, or install it.
										final CacheItem item = (CacheItem)holder.checkBox.getTag();
										final Dialog dialog =
												OptimizerUtils.createDialog(AppCacheListActivity.this,
														R.layout.custom_dialog_6, true);
										TextView name = (TextView)dialog.findViewById(R.id.app_name);
										Button button1 = (Button)dialog.findViewById(R.id.button1);
										Button button2 = (Button)dialog.findViewById(R.id.button2);
										Button button3 = (Button)dialog.findViewById(R.id.button3);
										TextView message =
												(TextView) dialog.findViewById(R.id.dMessage);
										message.setText(Html.fromHtml(
												"<br><b>"+getString(R.string.size)+":</b>&nbsp;"+
														Math.round((item.size*10/1024))/10.0+" MB"+"<br><b>"+
														getString(R.string.version)+":</b>&nbsp;"+
														item.versionName+"<br><b>"+
														getString(R.string.path)+":</b>&nbsp;"+
														item.path+
														"<br>"));
										name.setText(holder.nameView.getText().toString());
										name.setSelected(true);
										if (item != null) {
											if (android.os.Build.VERSION.SDK_INT > 15) {
												((ImageView)dialog.findViewById(R.id.app_icon)).
												setBackground(item.icon);
											} else {
												((ImageView)dialog.findViewById(R.id.app_icon)).
												setBackgroundDrawable(item.icon);
											}
										}
										OptimizerUtils.applyTypeface(name, AppCacheListActivity.this);
										OptimizerUtils.applyTypeface(message, AppCacheListActivity.this);
										OptimizerUtils.applyBoldTypeface(button1, AppCacheListActivity.this);
										OptimizerUtils.applyBoldTypeface(button2, AppCacheListActivity.this);
										OptimizerUtils.applyBoldTypeface(button3, AppCacheListActivity.this);
										button1.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												runOnUiThread(new Runnable() {
													public void run() {
														try {
															Intent intent = new Intent(AppCacheListActivity.this, FolderFileList.class);
															intent.putExtra("mPath", item.path);
															startActivity(intent);
														} catch (Exception e) {
														}
													}
												});
												dialog.dismiss();
											}
										});
										button2.setOnClickListener(new View.OnClickListener() {
											public void onClick(View view) {
												if (holder.checkBox.isChecked()) {
													// Deleting a selected APK first takes its size off
													// selectedApksSize, while apksSize drops for every
													// deleted APK.
													selectedApksSize -= (long) item.size;
													holder.checkBox.setChecked(false);
												}
												apksSize -= (long) item.size;
												Animation exitAnim = OptimizerUtils.getRandomExitAnimation(AppCacheListActivity.this);
												Animation.AnimationListener animListener = new Animation.AnimationListener() {
													@Override
													public void onAnimationEnd(
															Animation animation) {
														runOnUiThread(new Runnable() {
															public void run() {
																try {
																	deleteListedFile(item);
																	groupedItems.get(2).remove(item);
																	adapter.notifyDataSetChanged();
																	refreshSummary();
																} catch (Exception e) {
																}
															}
														});
													}
													@Override
													public void onAnimationRepeat(
															Animation animation) {
													}
													@Override
													public void onAnimationStart(
															Animation animation) {
													}
												};
												exitAnim.setAnimationListener(animListener);
												v.startAnimation(exitAnim);
												dialog.dismiss();
											}
										});
										button3.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												runOnUiThread(new Runnable() {
													public void run() {
														// Hands the archive path to
														// OptimizerUtils.installApk.
														OptimizerUtils.installApk(AppCacheListActivity.this,
																item.path);
													}
												});
												dialog.dismiss();
											}
										});
										dialog.show();
									} catch (Exception e) {
									}
								}

								if (groupPosition == 3) {
									try {
										final CacheItem item = (CacheItem)holder.checkBox.getTag();
										final Dialog dialog =
												OptimizerUtils.createDialog(AppCacheListActivity.this,
														R.layout.custom_dialog_2, true);
										TextView name = (TextView)dialog.findViewById(R.id.app_name);
										Button button1 = (Button)dialog.findViewById(R.id.button1);
										button1.setText(R.string.clean);
										Button button2 = (Button)dialog.findViewById(R.id.button2);
										button2.setText(R.string.view);
										TextView message =
												(TextView) dialog.findViewById(R.id.dMessage);
										message.setText(Html.fromHtml(
												"<br><b>"+getString(R.string.size)+":</b>&nbsp;"+
														Math.round((item.size*10/1024))/10.0+" MB"+"<br><b>"+
														getString(R.string.path)+":</b>&nbsp;"+
														item.path+
														"<br>"));
										name.setText(holder.nameView.getText().toString());
										name.setSelected(true);
										if (item != null) {
											if (android.os.Build.VERSION.SDK_INT > 15) {
												((ImageView)dialog.findViewById(R.id.app_icon)).
												setBackground(item.icon);
											} else {
												((ImageView)dialog.findViewById(R.id.app_icon)).
												setBackgroundDrawable(item.icon);
											}
										}
										OptimizerUtils.applyTypeface(name, AppCacheListActivity.this);
										OptimizerUtils.applyTypeface(message, AppCacheListActivity.this);
										OptimizerUtils.applyBoldTypeface(button1, AppCacheListActivity.this);
										OptimizerUtils.applyBoldTypeface(button2, AppCacheListActivity.this);
										button1.setOnClickListener(new View.OnClickListener() {
											public void onClick(View view) {
												if (holder.checkBox.isChecked()) {
													// Same bookkeeping as for APKs: the selected total
													// shrinks only for a checked file, and the group
													// total shrinks always.
													selectedBigFilesSize -= (long) item.size;
													holder.checkBox.setChecked(false);
												}
												bigFilesSize -= (long) item.size;
												Animation exitAnim = OptimizerUtils.getRandomExitAnimation(AppCacheListActivity.this);
												Animation.AnimationListener animListener = new Animation.AnimationListener() {
													@Override
													public void onAnimationEnd(
															Animation animation) {
														runOnUiThread(new Runnable() {
															public void run() {
																try {
																	// The file is deleted through the same per-release
																	// route as an APK.
																	deleteListedFile(item);
																	groupedItems.get(3).remove(item);
																	adapter.notifyDataSetChanged();
																	refreshSummary();
																} catch (Exception e) {
																}
															}
														});
													}
													@Override
													public void onAnimationRepeat(
															Animation animation) {
													}
													@Override
													public void onAnimationStart(
															Animation animation) {
													}
												};
												exitAnim.setAnimationListener(animListener);
												v.startAnimation(exitAnim);
												dialog.dismiss();
											}
										});
										button2.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												runOnUiThread(new Runnable() {
													public void run() {
														Intent intent = new Intent(AppCacheListActivity.this, FolderFileList.class);
														intent.putExtra("mPath", item.path);
														startActivity(intent);
													}
												});
												dialog.dismiss();
											}
										});
										dialog.show();
									} catch (Exception e) {
									}
								}
								// Returning false leaves the list's default click handling in
								// place as well.
								return false;
							}
						});
						cleanButton.setVisibility(View.VISIBLE);
						// The first total covers the preselected external caches, the old-version
						// APKs and, while internalChecked is true, the internal total.
						long selected = computeSelectedSize();
						cleanButton.setText(getString(R.string.clean)+"   ("
								+ OptimizerUtils.formatSizeWithPattern(selected*1024, "#,##0.##") + ")");
						sizeText.setText(OptimizerUtils.formatSize(selected*1024));
						subText.setText(R.string.can_be_released);
						Animation fadeIn = AnimationUtils.loadAnimation(AppCacheListActivity.this, R.anim.fade_in);
						cleanButton.startAnimation(fadeIn);
						try {
							ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
							progressBar.setVisibility(View.GONE);
							statusText.setVisibility(View.GONE);
						} catch (Exception e) {
						}
						// Sets the header tri-state images from the preselection and redraws the
						// list.
						refreshSummary();
						listView.setVisibility(View.VISIBLE);
						ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
						progressBar.setVisibility(View.GONE);
						statusText.setVisibility(View.GONE);
						// The "all cleared" toast appears only when every shown group is empty;
						// group 3 counts only when it was scanned.
						if (internalFiles.size() == 0 && externalFiles.size() == 0 && apkFiles.size() == 0) {
							if (scanBigFiles) {
								if (bigFiles.size() == 0) {
									Toast.makeText(AppCacheListActivity.this, R.string.all_cleared, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(AppCacheListActivity.this, R.string.all_cleared, Toast.LENGTH_LONG).show();
							}
						}
						// ready and the storage dialog come one second after the list appears;
						// until then header taps for groups 1 to 3 are ignored.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								ready = true;
								if (autoClean) {
									OptimizerUtils.showLollipopStorageDialog(AppCacheListActivity.this);
								}
							}
						}, 1000);
					} catch (Exception e) {
					}
				}
			});
		}

		/**
		 * Runs on the UI thread before the search starts. The totals restart at zero because
		 * doInBackground adds to them.
		 */
		protected void onPreExecute() {
			selectedApksSize = 0;
			apksSize = 0;
			bigFilesSize = 0;
			selectedBigFilesSize = 0;
		}
	}

	// Deletes a listed file: File.delete, then the storage-access document on 21+ or the media
	// store on 19-20.
	private void deleteListedFile(CacheItem item) {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			boolean deleted = new File(item.path).delete();
			if (!deleted) {
				String rootPath = "";
				android.support.v4.provider.DocumentFile rootFile = OptimizerUtils.findDocumentFileForPath("/", AppCacheListActivity.this);
				if (rootFile != null) {
					rootPath = rootFile.getUri().toString();
				}
				android.support.v4.provider.DocumentFile file = OptimizerUtils.findDocumentFileForPath((new File(item.path).
						getPath()), AppCacheListActivity.this);
				if (file == null) {
					OptimizerUtils.showLollipopStorageDialog(AppCacheListActivity.this);
				} else {
					// A document whose URI equals the one found for "/" is not deleted, so a path
					// that resolves to that root document is left alone.
					if (!
							file.getUri().toString().contentEquals(rootPath)
							) {
						file.delete();
					}
				}
			}
		} else if (android.os.Build.VERSION.SDK_INT >= 19) {
			// On API 19-20 the media store is used only when File.delete fails.
			boolean deleted = new File(item.path).delete();
			if (!deleted) {
				MediaFileHelper fileHelper =
						new MediaFileHelper(getContentResolver());
				fileHelper.deleteFile(new File(item.path));
			}
		} else {
			new File(item.path).delete();
		}
	}

	// Sums the KB sizes of selected rows in groups 1 to 3 by map membership, then adds
	// internalCacheSize while internalChecked is true; group-0 rows are never summed one by one.
	// For example, two selected external caches of 300 and 700 KB plus an internal total of 5000
	// KB give 6000. Before the adapter exists it returns and stores 0.
	private long computeSelectedSize() {
		long selected = 0;
		try {
			if (adapter != null) {
				// Counts up to the map size, so it relies on the keys being 0..n-1.
				for (int g = 0; g < groupedItems.size(); g++) {
					for (int i = 0; i < adapter.getChildrenCount(g); i++) {
						CacheItem item = (CacheItem) adapter.getChild(g, i);
						if (g == 1) {
							if (selectedPackages.get(item.packageName) != null) {
								selected += item.size;
							}
						}
						if (g == 2) {
							if (selectedApks.get(item.path) != null) {
								selected += item.size;
							}
						}
						if (g == 3) {
							if (selectedBigFiles.get(item.path) != null) {
								selected += item.size;
							}
						}
					}
				}
				if (internalChecked) {
					selected += internalCacheSize;
				}
			}
			selectedTotal = selected;
		} catch (Exception e) {
		}
		return selected;
	}

	// Recomputes each header's tri-state, redraws the list, and shows the selected total on the
	// clean button and the size text.
	private void refreshSummary() {
		try {
			if (adapter != null) {
				for (int g = 0; g < groupedItems.size(); g++) {
					if (g == 0) {
						groupCheckStates.remove(0);
						// Group 0 is either all or none, because internalChecked is its only
						// state.
						if (internalChecked) {
							groupCheckStates.put(0, 2);
						} else {
							groupCheckStates.put(0, 1);
						}
					}
					if (g == 1 && groupedItems.get(g) != null) {
						// The three checks run in order and later ones win: some, then all when
						// the map holds as many entries as the group has rows, then none when the
						// map is empty. For example, 3 rows with 1 selected gives 3, with 3
						// selected gives 2, and an empty group with nothing selected ends as 1,
						// not 2.
						if (selectedPackages.size() > 0) {
							groupCheckStates.remove(1);
							groupCheckStates.put(1, 3);
						}
						if (groupedItems.get(g).size() == selectedPackages.size()) {
							groupCheckStates.remove(1);
							groupCheckStates.put(1, 2);
						}
						if (selectedPackages.size() == 0) {
							groupCheckStates.remove(1);
							groupCheckStates.put(1, 1);
						}
					}
					if (g == 2 && groupedItems.get(g) != null) {
						if (selectedApks.size() > 0) {
							groupCheckStates.remove(2);
							groupCheckStates.put(2, 3);
						}
						if (groupedItems.get(g).size() == selectedApks.size()) {
							groupCheckStates.remove(2);
							groupCheckStates.put(2, 2);
						}
						if (selectedApks.size() == 0) {
							groupCheckStates.remove(2);
							groupCheckStates.put(2, 1);
						}
					}
					if (g == 3 && groupedItems.get(g) != null) {
						if (selectedBigFiles.size() > 0) {
							groupCheckStates.remove(3);
							groupCheckStates.put(3, 3);
						}
						if (groupedItems.get(g).size() == selectedBigFiles.size()) {
							groupCheckStates.remove(3);
							groupCheckStates.put(3, 2);
						}
						if (selectedBigFiles.size() == 0) {
							groupCheckStates.remove(3);
							groupCheckStates.put(3, 1);
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
			// Also runs before the adapter exists, in which case 0 is shown.
			long selected = computeSelectedSize();
			cleanButton.setText(getString(R.string.clean)+"   ("
					+ OptimizerUtils.formatSizeWithPattern(selected*1024, "#,##0.##") + ")");
			sizeText.setText(OptimizerUtils.formatSize(selected*1024));
		} catch (Exception e) {
		}
	}

	public void goBack(View v) {
		finish();
		overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
	}

	// Deletes everything selected. It first asks the system to free internal cache, then clears
	// each selected package's external folder, then removes the selected APKs and large files.
	// failed records a path that could not be reached through the storage-access route.
	class CleanCacheTask extends AsyncTask<Void, String, Void> {

		boolean failed;
		ExpandableListView listView;
		protected Void doInBackground(Void... v) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try {
				if (internalChecked) {
					// internal caches are cleared through the hidden freeStorageAndNotify API
					PackageManager packageManager = getPackageManager();
					Method[] methods = packageManager.getClass().getDeclaredMethods();
					for (Method m : methods) {
						if (m.getName().equals("freeStorageAndNotify")) {
							try {
								m.invoke(packageManager, Long.MAX_VALUE, null);
							} catch (Exception e) {
							}
							break;
						}
					}
				}
				if (selectedPackages != null && selectedPackages.size() > 0) {
					try {
						// Recomputed the same way as in the scan, from the app's external cache
						// directory.
						rootDir = new File(
								getExternalCacheDir().getParent()).
								getParent();
					} catch (Exception e) {
						rootDir = null;
					}
					if (rootDir != null) {
						String rootPath = "";
						if (android.os.Build.VERSION.SDK_INT >= 21) {
							// The URI of the document found for "/" is fetched once, so no delete
							// below targets that same document.
							android.support.v4.provider.DocumentFile file = OptimizerUtils.findDocumentFileForPath("/", AppCacheListActivity.this);
							if (file != null) {
								rootPath = file.getUri().toString();
							}
						}
						for (String packageName : selectedPackages.keySet()) {
							// Empty names are skipped, because rootDir + "/" alone would name the
							// whole data folder.
							if (packageName != null && packageName.length() > 0) {
								if (android.os.Build.VERSION.SDK_INT >= 21) {
									boolean deleted = OptimizerUtils.deleteDirectoryContents(new File(rootDir+"/"+packageName));
									if (!deleted) {
										android.support.v4.provider.DocumentFile file = OptimizerUtils.findDocumentFileForPath((new File(rootDir+"/"+packageName).
												getPath()), AppCacheListActivity.this);
										if (file == null) {
											// No document for the folder means no write access
											// through the storage-access route; the storage dialog
											// is shown when the task finishes.
											failed = true;
										} else {
											if (!
													file.getUri().toString().contentEquals(rootPath)
													) {
												file.delete();
											}
										}
									}
								} else if (android.os.Build.VERSION.SDK_INT >= 19) {
									MediaFileHelper fileHelper =
											new MediaFileHelper(getContentResolver());
									OptimizerUtils.deleteWithMediaFallback(new File(rootDir+"/"+packageName),
											fileHelper);
								} else {
									OptimizerUtils.deleteDirectoryContents(new File(rootDir+"/"+packageName));
								}
							}
						}
					}
				}
				if (selectedApks != null && selectedApks.size() > 0) {
					String rootPath = "";
					if (android.os.Build.VERSION.SDK_INT >= 21) {
						android.support.v4.provider.DocumentFile file = OptimizerUtils.findDocumentFileForPath("/", AppCacheListActivity.this);
						if (file != null) {
							rootPath = file.getUri().toString();
						}
					}
					for (String path : selectedApks.keySet()) {
						try {
							if (android.os.Build.VERSION.SDK_INT >= 21) {
								// Each file has its own try, so one bad path does not stop the
								// rest.
								boolean deleted = new File(path).delete();
								if (!deleted) {
									android.support.v4.provider.DocumentFile file = OptimizerUtils.findDocumentFileForPath(path, AppCacheListActivity.this);
									if (file == null) {
										failed = true;
									} else {
										if (!
												file.getUri().toString().contentEquals(rootPath)
												) {
											file.delete();
										}
									}
								}
							} else if (android.os.Build.VERSION.SDK_INT >= 19) {
								boolean deleted = new File(path).delete();
								if (!deleted) {
									MediaFileHelper fileHelper =
											new MediaFileHelper(getContentResolver());
									fileHelper.deleteFile(new File(path));
								}
							} else {
								new File(path).delete();
							}
						} catch (Exception e) {
						}
					}
				}
				if (selectedBigFiles != null && selectedBigFiles.size() > 0) {
					String rootPath = "";
					if (android.os.Build.VERSION.SDK_INT >= 21) {
						android.support.v4.provider.DocumentFile file = OptimizerUtils.findDocumentFileForPath("/", AppCacheListActivity.this);
						if (file != null) {
							rootPath = file.getUri().toString();
						}
					}
						for (String path : selectedBigFiles.keySet()) {
							try {
								if (android.os.Build.VERSION.SDK_INT >= 21) {
									boolean deleted = new File(path).delete();
									if (!deleted) {
										android.support.v4.provider.DocumentFile file = OptimizerUtils.findDocumentFileForPath(path, AppCacheListActivity.this);
										if (file == null) {
											failed = true;
										} else {
											if (!
													file.getUri().toString().contentEquals(rootPath)
													) {
												file.delete();
											}
										}
									}
								} else if (android.os.Build.VERSION.SDK_INT >= 19) {
									boolean deleted = new File(path).delete();
									if (!deleted) {
										MediaFileHelper fileHelper =
												new MediaFileHelper(getContentResolver());
										fileHelper.deleteFile(new File(path));
									}
								} else {
									new File(path).delete();
								}
							} catch (Exception e) {
							}
						}
				}
			} catch (Exception e) {
			}
			return null;
		}

		/**
		 * Hides the list and the clean button and shows progress while deleting.
		 */
		protected void onPreExecute() {
			AppCacheListActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
						progressBar.setVisibility(View.VISIBLE);
						statusText.setVisibility(View.VISIBLE);
						statusText.setText(R.string.please_wait);
						listView = (ExpandableListView)findViewById(R.id.app_check_explist);
						listView.setVisibility(View.GONE);
						cleanButton.setVisibility(View.GONE);
					} catch (Exception e) {
					}
				}
			});
		}

		protected void onPostExecute(Void result) {
			onCleanFinished(result);
		}

		/**
		 * Clears every selection and the tri-states, vibrates if enabled, and sets
		 * OptimizerSettings.cleanCache. The list is not rebuilt here; closing the screen is left
		 * to the finish receiver registered in onCreate.
		 */
		protected void onCleanFinished(Void result) {
			AppCacheListActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar1);
						progressBar.setVisibility(View.GONE);
						statusText.setVisibility(View.GONE);
						if (selectedPackages != null) {
							selectedPackages.clear();
						}
						if (selectedApks != null) {
							selectedApks.clear();
						}
						if (selectedBigFiles != null) {
							selectedBigFiles.clear();
						}
						if (groupCheckStates != null) {
							groupCheckStates.clear();
						}
						if (installedVersions != null) {
							installedVersions.clear();
						}
						if (OptimizerUtils.getBooleanPreference(AppCacheListActivity.this, "enable_vibration", false)) {
							OptimizerUtils.vibrate(100, AppCacheListActivity.this);
						}
						OptimizerSettings.cleanCache = true;
						if (failed) {
							OptimizerUtils.showLollipopStorageDialog(AppCacheListActivity.this);
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}

	// Shows a toast when nothing at all is selected. Otherwise it writes its marker files, starts
	// the overlay service, and starts CleanCacheTask.
	public void onClickCleanBtnCache(View view) {
		try {
			if (!internalChecked && selectedPackages != null && selectedPackages.size() == 0 && 
					selectedApks != null && selectedApks.size() == 0 &&
					selectedBigFiles != null && selectedBigFiles.size() == 0) {
				Toast.makeText(this, R.string.please_select, Toast.LENGTH_SHORT).show();
			} else {
				if (internalChecked) {
					ArrayList<String> lines = new ArrayList<String>();
					// Records when this internal clean started, under "clean_internal_cache".
					lines.add(String.valueOf(System.currentTimeMillis()));
					OptimizerUtils.saveStringList(lines, AppCacheListActivity.this, "clean_internal_cache");
				}
				ArrayList<String> lines = new ArrayList<String>();
				// onBackPressed checks the "clean_junk_overlay" marker to decide whether to stop
				// the overlay and delete its files.
				lines.add("1");
				OptimizerUtils.saveStringList(lines, AppCacheListActivity.this, "clean_junk_overlay");
				// selectedTotal is in KB and reflects the last computeSelectedSize call.
				OptimizeActivity.selectedSize = selectedTotal;
				startService(new Intent(this, CleanJunkOverlayService.class));
				// start cleaning in the background
				new CleanCacheTask().execute();
			}
		} catch (Exception e) {
		}
	}

	// Runs 3.2 s after the finish broadcast when internal caches were chosen. It opens the system
	// storage settings in a new task and starts the overlay window service with "4" stored under
	// "overlay_mess".
	private void openStorageSettings() {
		try {
			Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
			intent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			ArrayList<String> msg = new ArrayList<String>();
			msg.add("4");
			OptimizerUtils.saveStringList(msg, this, "overlay_mess");
			startService(new Intent(AppCacheListActivity.this, OverlayWindowService.class));
		} catch (Exception e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (resultCode == Activity.RESULT_OK) {
				// For request code 42 with a tree URI, the read and write grant is made
				// persistable, so later DocumentFile lookups keep access across restarts.
				if (requestCode == 42) {
					if (android.os.Build.VERSION.SDK_INT >= 21) {
						Uri treeUri = data.getData();
						getContentResolver().takePersistableUriPermission(
								treeUri,
								Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
								);
						OptimizerUtils.showWritePermissionInfo(this);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onDestroy() {
		// Each receiver is unregistered in its own try, so an error with one does not skip the
		// other.
		try {
			if (stopReceiver != null) {
				unregisterReceiver(stopReceiver);
			}
		} catch (Exception e) {
		}
		try {
			if (finishReceiver != null) {
				unregisterReceiver(finishReceiver);
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public void onBackPressed() {
		try {
			// While the scan's background loop still runs, back cancels it, and AsyncTask then
			// skips onPostExecute, so the poll timer and the list stage never start. Once the task
			// has finished, the poll timer notices isFinishing and stops by itself.
			if (scanTask != null && scanTask.getStatus() == AsyncTask.Status.RUNNING) {
				scanTask.cancel(true);
			} else {
				// If the clean marker exists, the overlay is stopped and the marker and two
				// related files in the private "store" directory are deleted.
				ArrayList<String> session = OptimizerUtils.loadStringList(this, "clean_junk_overlay");
				if (session != null) {
					stopService(new Intent(AppCacheListActivity.this, CleanJunkOverlayService.class));
					try {
						new File(getDir("store", Context.MODE_PRIVATE), "clean_junk_overlay").delete();
					} catch (Exception ex) {}
					try {
						new File(getDir("store", Context.MODE_PRIVATE), "asked_for_accessibility").delete();
					} catch (Exception ex) {}
					try {
						new File(getDir("store", Context.MODE_PRIVATE), "internal_storage_click").delete();
					} catch (Exception ex) {}
				}
			}
			super.onBackPressed();
			overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
		} catch (Exception e) {
			// On any failure the screen still goes back, without the custom transition.
			super.onBackPressed();
		}
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports to analytics only while the "analytics" preference is on; it defaults to true.
		if (OptimizerUtils.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (OptimizerUtils.getBooleanPreference(this, "analytics", true)) {
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
		try {
			// Starts the overlay at most once per instance, after an app-settings page was opened
			// from the internal-cache dialog.
			if (overlayPending && pendingMessages == null) {
				overlayPending = false;
				pendingMessages = new ArrayList<String>();
				pendingMessages.add("1");
				OptimizerUtils.saveStringList(pendingMessages, this, "overlay_mess");
				startService(new Intent(this, OverlayWindowService.class));
			}
		} catch (Exception e) {
		}
	}

	// Views of one child row, plus the package name and child position of the item last bound to
	// it.
	class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView memoryView;
		CheckBox checkBox;
		String packageName;
		/**
		 * Compared by the icon task with the child position it was started for, before the loaded
		 * icon is applied.
		 */
		int position;
		LinearLayout row;
	}
}
