/*
 * Shows the installed apps that are not system apps, not already stopped and not in skipPackages
 * as a checkable list, so the user can pick packages. LoadAppsTask scans the PackageManager on a
 * worker thread and hands each accepted app to addApp, which adds it to apps on the main thread.
 * Its progress values drive the UI: -1 binds the views, 0 creates the adapter over apps, and later
 * values refresh it and show a percentage. The checked set lives in selectedPackages, which is
 * written by row clicks, checkbox changes and toggleSelectAll and read by the adapter when it
 * binds rows. A side menu overlay is toggled by OnClickShowPrefs and hideMenu.
 */
package com.valvorio.optimizer.boost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.optimizer.AppAndroidOptimizer;
import com.valvorio.optimizer.OptimizerSettings;
import com.valvorio.optimizer.OptimizerUtils;
import com.valvorio.optimizer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Suppresses lint warnings for newer-API calls (setBackground is gated on SDK_INT at runtime) and
 * for HashMap keyed by Integer-style data.
 */
@SuppressLint({"NewApi", "UseSparseArrays"})
public class HibernateListActivity extends Activity {

    // Backing list for the adapter; it is created by the load task and only grows through addApp,
    // so it must exist before the first addApp runnable runs.
    private ArrayList<AppInfo> apps;
    private PackageManager packageManager = null;

    private AppListAdapter adapter;
    private ListView listView;
    // Reset to false by clearSelection.
    protected boolean dirty;
    // When true, every bound row shows allSelected instead of its own entry in selectedPackages;
    // toggleSelectAll sets it and any single checkbox change clears it.
    protected boolean selectAllActive;
    protected boolean allChecked;
    protected boolean allSelected;
    // Keys are the selected package names; the values ("o" from single picks, the file path from
    // select-all) are not read when binding rows, which only test whether a key is present.
    protected ConcurrentHashMap<String, String> selectedPackages;
    // Keys of the form "pkg|versionCode", filled during the scan and emptied by clearSelection.
    private HashMap<String, Boolean> seenVersions;
    // Non-null with a parent only while the overlay is on screen; hideMenu sets it back to null so
    // the next open inflates a fresh copy.
    private RelativeLayout sideMenu;
    private BroadcastReceiver receiver;
    protected boolean returnedFromForceStop;
    protected boolean selectionApplied;
    // Static, so once an icon load runs out of memory, no adapter in the process starts icon loads
    // again.
    private static boolean iconLoadFailed;

    // Packages left out of the list, including this app's own package; only the keys are checked,
    // via containsKey.
    public static final HashMap<String, String> skipPackages = new HashMap<String, String>() {
        {
            put("com.google.android.apps.plus", "skip");
            put("com.valvorio.optimizer", "skip");
            put("com.facebook.orca", "skip");
            put("com.whatsapp", "skip");
            put("com.viber.voip", "skip");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.app_hibernate_list);

        selectedPackages = new ConcurrentHashMap<String, String>();

        // Fetches the app tracker and discards the result; any failure is swallowed so the screen
        // still loads.
        try {
            ((AppAndroidOptimizer) getApplication()).getTracker(AppAndroidOptimizer.TrackerId.APP_TRACKER);
        } catch (Exception e) {

        }

        // Starts the scan right after the layout is set, because the task's first progress update
        // looks up views from that layout.
        new LoadAppsTask().execute();

        IntentFilter filter = new IntentFilter("valvorio.FORCE_STOP");
        // A "valvorio.FORCE_STOP" broadcast stops the overlay service. The receiver is
        // unregistered in onDestroy.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    stopService(new Intent(HibernateListActivity.this, ForceStopOverlayService.class));
                } catch (Exception e) {

                }
            }
        };
        // The matching unregisterReceiver is in onDestroy.
        registerReceiver(receiver, filter);

    }

    // Scans the installed apps off the main thread. The progress values it publishes tell
    // updateProgress which phase the UI is in, so the publish order matters.
    class LoadAppsTask extends AsyncTask<Void, Integer, Void> {

        /**
         * onPreExecute starts this at -1, so the first two publishProgress calls send -1 (bind
         * views) and 0 (create adapter), and each app after that sends 1, 2, 3 and so on.
         */
        int progress;
        /**
         * Count of all installed applications, used as the denominator of the percentage.
         */
        int total;
        ProgressBar loaderBar;
        TextView titleView;
        ProgressBar spinner;
        Button actionButton;

        @Override
        protected Void doInBackground(Void... params) {
            return loadApps(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        @Override
        protected void onPreExecute() {
            progress = -1;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected Void loadApps(Void... params) {
            // Sets the worker thread's Java priority to normal for the duration of the scan.
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            try {
                // Post-increment publishes -1 and leaves progress at 0.
                publishProgress(progress++);

                apps = new ArrayList<AppInfo>();
                packageManager = getPackageManager();

                // Publishes 0, which makes the main thread create the adapter over the still-empty
                // apps list.
                publishProgress(progress++);
                seenVersions = new HashMap<String, Boolean>();

                List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(0);
                total = installedApps.size();

                for (ApplicationInfo applicationInfo : installedApps) {
                    try {
                        PackageInfo pInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);

                        // system apps and updated system apps are not listed
                        if ((pInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                            publishProgress(progress++);
                            continue;
                        }

                        // Entries in skipPackages, and apps whose lookup throws, do not advance
                        // the counter, so the final percentage can stay below 100.
                        if (skipPackages.containsKey(pInfo.packageName)) {
                            continue;
                        }

                        // apps that are already stopped are not listed
                        if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                            publishProgress(progress++);
                            continue;
                        }

                        // Only apps whose public source path ends in ".apk" are listed; the size
                        // shown later is that file's length.
                        if (!pInfo.applicationInfo.publicSourceDir.endsWith(".apk")) {
                            publishProgress(progress++);
                            continue;
                        }

                        File apkFile = null;

                        if (pInfo.applicationInfo.publicSourceDir != null) {
                            apkFile = new File(pInfo.applicationInfo.publicSourceDir);
                        } else {
                            apkFile = new File(pInfo.applicationInfo.sourceDir);
                        }

                        String name = pInfo.applicationInfo.loadLabel(packageManager).toString();

                        // Example key: a package "pkg" at version code 12 is stored as "pkg|12".
                        seenVersions.put(pInfo.packageName + "|" + pInfo.versionCode, true);

                        // Size is the APK byte count from File.length(); the subtitle is always
                        // empty here.
                        addApp(name, "", apkFile.length(), pInfo.versionName, pInfo.versionCode,
                                pInfo.packageName, apkFile.getAbsolutePath());

                        publishProgress(progress++);
                    } catch (Exception ex) {

                    }
                }

            } catch (Exception ex) {

            }
            return null;
        }

        /**
         * Runs on the main thread for each published value: -1 binds and hides views, 0 shows the
         * list with a new adapter, and any other value refreshes the list and updates the
         * percentage.
         */
        protected void updateProgress(Integer... values) {
            try {
                // The views bound here are reused by later updates and by showResult, so the -1
                // update must run before the others.
                if (values[0] == -1) {
                    spinner = (ProgressBar) findViewById(R.id.progressBar1);
                    spinner.setVisibility(View.VISIBLE);

                    actionButton = (Button) findViewById(R.id.button1);
                    actionButton.setVisibility(View.GONE);

                    OptimizerUtils.applyTypeface((Button) findViewById(R.id.button1), HibernateListActivity.this);
                    OptimizerUtils.applyTypeface((Button) findViewById(R.id.button2), HibernateListActivity.this);
                    listView = (ListView) findViewById(R.id.app_check_list);
                    listView.setVisibility(View.GONE);

                    titleView = (TextView) findViewById(R.id.titletext);
                    loaderBar = (ProgressBar) findViewById(R.id.progress_loader);
                }

                if (values[0] == 0) {
                    loaderBar.setVisibility(View.VISIBLE);
                    titleView.setText(getString(R.string.loading));
                    listView.setVisibility(View.VISIBLE);

                    Animation animationFadeIn = AnimationUtils.loadAnimation(HibernateListActivity.this, R.anim.fade_in);
                    listView.startAnimation(animationFadeIn);
                    adapter = new AppListAdapter(HibernateListActivity.this, R.layout.app_row_manager_list, apps);
                    // A transparent cache color hint keeps the list background visible while
                    // scrolling.
                    listView.setCacheColorHint(0x00000000);
                    listView.setAdapter(adapter);
                } else if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    // The total > 0 guard avoids dividing by zero when no apps were found.
                    // Example: value 50 with 200 installed apps gives 50 * 100 / 200 = 25, shown
                    // as "25 %".
                    long progressValue = total > 0 ? values[0] * 100L / total : 0;
                    titleView.setText(getString(R.string.loading) + "  " + String.valueOf(Math.round(progressValue)) + " %");
                }

            } catch (Exception ex) {

            }
        }

        /**
         * Runs after the scan ends. It attaches row clicks only when at least one app was listed,
         * then swaps the loading title and spinners for the action button.
         */
        protected void showResult(Void value) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (apps != null && !apps.isEmpty() && listView != null) {
                            listView.scheduleLayoutAnimation();
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // The row's tag is the ViewHolder that getView set, and its
                                    // checkbox's tag is the bound AppInfo, so the click acts on
                                    // whichever app the recycled row currently shows.
                                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                                    try {
                                        if (viewHolder != null) {
                                            AppInfo entry = (AppInfo) viewHolder.checkBox.getTag();
                                            // Flipping the checkbox here also fires the adapter's
                                            // onCheckedChanged, which makes the same change to
                                            // selectedPackages and clears selectAllActive.
                                            if (viewHolder.checkBox.isChecked()) {
                                                selectedPackages.remove((entry.packageName));
                                                viewHolder.checkBox.setChecked(false);
                                            } else {
                                                selectedPackages.put(entry.packageName, "o");
                                                viewHolder.checkBox.setChecked(true);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                        }
                        titleView.setText(getString(R.string.hibernate));
                        OptimizerUtils.applyBoldTypeface(titleView, HibernateListActivity.this);

                        loaderBar.setVisibility(View.GONE);
                        spinner.setVisibility(View.GONE);

                        actionButton.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(HibernateListActivity.this, R.anim.fade_in);
                        actionButton.startAnimation(animation);

                    } catch (Exception e) {
                    }
                }
            });
        }

    }

    // Queues the new entry onto the main thread, so apps is only changed on the thread where the
    // adapter reads it. Any exception while adding is swallowed.
    private void addApp(final String label, final String detail, final long size, final String versionName,
                        final int versionCode, final String packageName, final String filePath) {

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AppInfo app = new AppInfo();
                    app.label = label;
                    app.subtitle = detail;
                    app.size = size;
                    app.versionName = versionName;
                    app.versionCode = versionCode;
                    app.packageName = packageName;
                    app.filePath = filePath;
                    apps.add(app);
                } catch (Exception e) {
                }
            }
        });
    }

    // Empties the selection before closing, so nothing picked on this screen stays in memory.
    public void goBack(View view) {
        clearSelection();
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
    }

    // Clears both maps and the flags dirty and selectAllActive; allSelected and allChecked are
    // left as they were, so the menu label keeps its last state.
    protected void clearSelection() {
        try {
            if (selectedPackages != null) {
                selectedPackages.clear();
            }
            if (seenVersions != null) {
                seenVersions.clear();
            }
            dirty = false;
            selectAllActive = false;
        } catch (Exception e) {
        }
    }

    // Handles the action for the clicked menu item, if there is one, and then always toggles the
    // side menu, so choosing an item also closes the menu. Passing null (from onCreateOptionsMenu)
    // only toggles the menu.
    public void OnClickShowPrefs(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.exc_list:
                    toggleSelectAll();
                    break;
                case R.id.menu_sort:
                    try {
                        final Dialog dialog = OptimizerUtils.createDialog(this, R.layout.custom_dialog_4, true);
                        OptimizerUtils.applyTypeface((TextView) dialog.findViewById(R.id.sort_by_name), this);
                        OptimizerUtils.applyTypeface((TextView) dialog.findViewById(R.id.sort_by_size), this);

                        ((TextView) dialog.findViewById(R.id.sort_by_name)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // Sorts apps in place; since that list is the
                                            // adapter's backing list, notifyDataSetChanged is
                                            // enough to redraw in the new order.
                                            Collections.sort(apps, sortByName);
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception ex) {
                                        }
                                    }
                                });
                                dialog.dismiss();
                            }
                        });

                        ((TextView) dialog.findViewById(R.id.sort_by_size)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            Collections.sort(apps, sortBySize);
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception ex) {
                                        }
                                    }
                                });
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                    } catch (Exception e) {

                    }
                    break;
                case R.id.menu_share:
                    String link = "https://play.google.com/store/apps/details?id=com.valvorio.optimizer";
                    OptimizerUtils.shareApp(this, link, getString(R.string.app_name));
                    break;
                case R.id.menu_five_star:
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valvorio.optimizer"));
                        // NO_HISTORY keeps the store screen out of this app's back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivity(intent);
                    } catch (Exception ex) {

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
            final RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.maintitlebar);
            // If the menu is already attached it is removed; otherwise a fresh menu is inflated
            // and added.
            if (sideMenu != null && sideMenu.getParent() != null) {
                hideMenu(null);
            } else {
                sideMenu = (RelativeLayout) View.inflate(this, R.layout.side_menu_2, null);
                TextView sideMenuItem = (TextView) sideMenu.findViewById(R.id.exc_list);

                // The label reads "deselect" only when both flags are set; toggleSelectAll sets
                // both.
                if (allSelected && allChecked) {
                    sideMenuItem.setText(R.string.deselect_all);
                } else {
                    sideMenuItem.setText(R.string.select_all);
                }

                OptimizerUtils.applyTypeface(sideMenuItem, this);
                OptimizerUtils.applyTypeface((TextView) sideMenu.findViewById(R.id.menu_sort), this);
                OptimizerUtils.applyTypeface((TextView) sideMenu.findViewById(R.id.menu_share), this);
                OptimizerUtils.applyTypeface((TextView) sideMenu.findViewById(R.id.menu_five_star), this);
                OptimizerUtils.applyTypeface((TextView) sideMenu.findViewById(R.id.menu_about), this);

                FrameLayout parentLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                // Top padding equal to the title bar height makes the full-screen overlay show its
                // items below the title bar.
                sideMenu.setPadding(0, titleBar.getHeight(), 0, 0);
                // The menu is added to the window's content frame so it draws over the whole
                // layout.
                parentLayout.addView(sideMenu, param);
                Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                sideMenu.startAnimation(animationFadeIn);
            }

        } catch (Exception e) {
        }
    }

    // The fade-out starts but the view is detached straight away. If removal throws, sideMenu is
    // still set to null so the next toggle inflates a new menu.
    public void hideMenu(View view) {

        try {
            if (sideMenu != null && sideMenu.getParent() != null) {
                Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
                sideMenu.startAnimation(animationFadeIn);

                ((ViewManager) sideMenu.getParent()).removeView(sideMenu);
                sideMenu = null;
            }
        } catch (Exception e) {
            sideMenu = null;
        }
    }

    // Flips allSelected and mirrors it into allChecked, so the menu label shows "deselect all"
    // after selecting. When selecting, it rebuilds selectedPackages from every adapter item
    // (package name to file path); when deselecting, it empties the map. Nothing changes in the
    // maps if the adapter does not exist yet.
    private void toggleSelectAll() {

        try {
            // Makes getView show allSelected on every row until a single checkbox is changed.
            selectAllActive = true;

            allSelected = !allSelected;
            allChecked = allSelected;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
                if (allSelected) {

                    if (selectedPackages != null) {
                        // Cleared first so that packages which are no longer in the adapter do not
                        // stay selected.
                        selectedPackages.clear();
                    }

                    if (adapter != null) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            AppInfo entry = adapter.getItem(i);
                            selectedPackages.put((entry.packageName), entry.filePath);
                        }
                    }

                } else {
                    if (selectedPackages != null) {
                        selectedPackages.clear();
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    // An empty selection does nothing. Otherwise, including when selectedPackages is null, it sets
    // the static reload flag and marks the selection as applied.
    public void onClickBtn(View view) {
        try {

            if (selectedPackages != null && selectedPackages.size() == 0) {

            } else {
                OptimizerSettings.reloadOnReturn = true;
                selectionApplied = true;
            }

        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false stops the system options menu from showing; the key instead toggles the
        // custom side menu.
        OnClickShowPrefs(null);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return false;
    }

    protected class AppInfo {
        protected String label;
        protected String subtitle;
        protected Drawable icon;
        /**
         * Byte count from the APK file, stored as a double and converted to MB only for display.
         */
        protected double size;
        protected int versionCode;
        protected String versionName;
        protected String packageName;
        protected String filePath;
    }

    // Case-insensitive ascending order by label; a null label throws, and the sort caller catches
    // that.
    private static Comparator<AppInfo> sortByName = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {

            return compareNames(lhs, rhs);
        }

        public int compareNames(AppInfo o1, AppInfo o2) {
            return o1.label.compareToIgnoreCase(o2.label);
        }
    };

    // Ascending order by APK byte size.
    private static Comparator<AppInfo> sortBySize = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {

            return compareSizes(lhs, rhs);
        }

        public int compareSizes(AppInfo o1, AppInfo o2) {
            return Double.compare(o1.size, o2.size);
        }
    };

    // Binds AppInfo rows using the ViewHolder pattern and loads each icon lazily on a background
    // task. It also listens to every row's checkbox so the checked state flows back into
    // selectedPackages.
    protected class AppListAdapter extends ArrayAdapter<AppInfo> implements CompoundButton.OnCheckedChangeListener {

        private ArrayList<AppInfo> items;
        /**
         * Loaded once per adapter; used for rows whose icon has not loaded yet and for packages
         * that can no longer be found.
         */
        private Drawable defaultIcon = getResources().getDrawable(R.drawable.default_app_icon);
        private Drawable icon;
        private ViewHolder viewHolder;
        PackageInfo packageInfo;

        public AppListAdapter(Context context, int textViewResourceId, ArrayList<AppInfo> objects) {
            super(context, textViewResourceId, objects);
            items = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = null;
            try {
                row = convertView;
                if (convertView != null) {
                    viewHolder = (ViewHolder) row.getTag();
                } else {
                    LayoutInflater inflater = (LayoutInflater) HibernateListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.app_row_manager_list, parent, false);
                    try {
                        viewHolder = new ViewHolder();
                        viewHolder.iconView = (ImageView) row.findViewById(R.id.app_icon);

                        viewHolder.nameView = (TextView) row.findViewById(R.id.textview1);
                        viewHolder.nameView.setSelected(true);

                        viewHolder.subtitleView = (TextView) row.findViewById(R.id.textview2);

                        viewHolder.sizeView = (TextView) row.findViewById(R.id.textview3);
                        viewHolder.sizeView.setSelected(true);

                        viewHolder.checkBox = (CheckBox) row.findViewById(R.id.checkbox1);
                        row.setTag(viewHolder);
                    } catch (Exception ex) {
                        return row;
                    }

                }

                // Rows are taken from items, the same list object as apps, so sorts and additions
                // show up after notifyDataSetChanged.
                final AppInfo appEntry = items.get(position);
                if (appEntry != null) {
                    // The listener is detached while the checked state is restored, so binding a
                    // recycled row does not add or remove packages in selectedPackages.
                    viewHolder.checkBox.setOnCheckedChangeListener(null);
                    if (selectedPackages.get((appEntry.packageName)) != null) {
                        viewHolder.checkBox.setChecked(true);
                    } else {
                        viewHolder.checkBox.setChecked(false);
                    }
                    // Select-all mode overrides the per-package state just set.
                    if (selectAllActive) {
                        viewHolder.checkBox.setChecked(allSelected);
                    }

                    // Position is recorded so the icon task can tell whether this row has since
                    // been rebound to another item.
                    viewHolder.position = position;
                    viewHolder.packageName = appEntry.packageName;
                    viewHolder.versionCode = appEntry.versionCode;
                    viewHolder.filePath = appEntry.filePath;
                    viewHolder.label = appEntry.label;
                    viewHolder.checkBox.setTag(appEntry);

                    if (appEntry.icon != null) {
                        // setBackground needs API 16, so older releases use the deprecated
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT > 15) {
                            viewHolder.iconView.setBackground(appEntry.icon);
                        } else {
                            viewHolder.iconView.setBackgroundDrawable(appEntry.icon);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > 15) {
                            viewHolder.iconView.setBackground(defaultIcon);
                        } else {
                            viewHolder.iconView.setBackgroundDrawable(defaultIcon);
                        }
                    }

                    viewHolder.nameView.setText(appEntry.label);
                    viewHolder.subtitleView.setText(appEntry.subtitle);
                    // Converts bytes to MB with one decimal place. Example: 3,000,000 bytes /
                    // 1,048,576 = 2.861, times 10 = 28.61, rounded to 29, divided by 10 gives "2.9
                    // MB | " followed by the version name.
                    viewHolder.sizeView.setText(String.valueOf(Math.round(((appEntry.size / 1024.0) / 1024.0) * 10.0) / 10.0) + " MB | "
                            + appEntry.versionName);

                    // Starts an icon load only when none is cached for this entry and no earlier
                    // load has run out of memory.
                    if (appEntry.icon == null && !iconLoadFailed) {
                        new AsyncTask<ViewHolder, Void, Drawable>() {

                            private ViewHolder holder;

                            @Override
                            protected Drawable doInBackground(ViewHolder... params) {
                                return loadIcon(params);
                            }

                            @Override
                            protected void onPostExecute(Drawable loadedIcon) {
                                applyIcon(loadedIcon);
                            }

                            protected Drawable loadIcon(ViewHolder... params) {
                                holder = params[0];
                                try {
                                    // A package that has been uninstalled since the scan gets the
                                    // default icon, which is then cached like a loaded one.
                                    packageInfo = packageManager.getPackageInfo(holder.packageName, 0);
                                } catch (PackageManager.NameNotFoundException e) {
                                    return defaultIcon;
                                }
                                try {
                                    icon = packageInfo.applicationInfo.loadIcon(packageManager);
                                } catch (OutOfMemoryError e) {
                                    // Running out of memory stops all further icon loads through
                                    // the static flag and closes the screen.
                                    iconLoadFailed = true;
                                    finish();
                                } catch (Exception e) {
                                    icon = null;
                                }
                                return icon;
                            }

                            protected void applyIcon(Drawable icon) {
                                super.onPostExecute(icon);
                                int boundPosition = holder.position;
                                try {
                                    // the row may have been recycled for another item meanwhile
                                    if (boundPosition == position) {
                                        if (Build.VERSION.SDK_INT > 15) {
                                            holder.iconView.setBackground(icon);
                                        } else {
                                            holder.iconView.setBackgroundDrawable(icon);
                                        }
                                        // Caching the icon on the entry stops later binds of the
                                        // same item from loading it again.
                                        appEntry.icon = icon;
                                    }
                                } catch (OutOfMemoryError e) {
                                    iconLoadFailed = true;
                                    finish();
                                }
                            }
                        }.execute(viewHolder);
                    }
                    // Reattached only after all checked states are set, so only user changes reach
                    // onCheckedChanged.
                    viewHolder.checkBox.setOnCheckedChangeListener(this);
                }
            } catch (Exception e) {
            }

            return row;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                AppInfo appEntry = (AppInfo) buttonView.getTag();

                selectAllActive = false;

                if (buttonView.isChecked()) {
                    selectedPackages.put(appEntry.packageName, "o");
                } else {
                    selectedPackages.remove((appEntry.packageName));
                }
            } catch (Exception e) {
            }
        }

    }

    // Caches one row's views plus the identity of the item it is bound to; getView rewrites every
    // field on each bind.
    class ViewHolder {
        TextView subtitleView;
        TextView nameView;
        TextView sizeView;
        ImageView iconView;
        CheckBox checkBox;
        int position;
        String packageName;
        String label;
        int versionCode;
        String filePath;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate; an error, for example if it is already
        // unregistered, is ignored so super.onDestroy still runs.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception ex) {

        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics reporting is on unless the "analytics" preference has been set to false.
        if (OptimizerUtils.getBooleanPreference(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }

        try {
            // When the flag is set and no stored "apps_to_fstop" list is found, the screen clears
            // its selection, closes, and opens OKBoostedActivity with "ops" set to 2.
            if (returnedFromForceStop) {

                Object list = OptimizerUtils.loadStringList(this, "apps_to_fstop");
                if (list == null) {
                    clearSelection();
                    finish();
                    overridePendingTransition(R.anim.fade_in_2, R.anim.fade_out_3);
                    Intent intent = new Intent(this, OKBoostedActivity.class);
                    intent.putExtra("ops", 2);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (OptimizerUtils.getBooleanPreference(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back first closes an open side menu. Otherwise, if an "asked_for_accessibility" list
            // is stored, the screen waits 1600 ms and then stops the overlay service, deletes that
            // file from the private "store" directory and finishes. Without that list, back
            // behaves normally.
            if (sideMenu != null && sideMenu.getParent() != null) {
                hideMenu(null);
            } else {
                Object list = OptimizerUtils.loadStringList(this, "asked_for_accessibility");

                if (list != null) {

                    Toast.makeText(HibernateListActivity.this, getString(R.string.please_wait),
                            Toast.LENGTH_SHORT).show();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            stopService(new Intent(HibernateListActivity.this, ForceStopOverlayService.class));
                            try {
                                File file = new File(getDir("store", Context.MODE_PRIVATE), "asked_for_accessibility");
                                file.delete();
                            } catch (Exception e) {

                            }
                            try {
                                // The delayed runnable can run after the screen has already
                                // started finishing, so finish is only called if it has not.
                                if (HibernateListActivity.this.isFinishing() == false) {
                                    HibernateListActivity.this.finish();
                                }

                            } catch (Exception e) {

                            }

                        }
                    }, 1600);
                } else {

                    super.onBackPressed();
                    overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);

                }
            }
        } catch (Exception e) {
            // Any failure above falls back to the default back behavior with the same slide
            // animation.
            super.onBackPressed();
            overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.slide_out_left);
        }
    }

}
