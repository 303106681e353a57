/*
 * Frees memory in the background as soon as the activity is created and then reports the result.
 * ClearMemoryTask first records available memory. It then gathers running processes from services,
 * app processes and ps output, filters out skipped and own-app names, and kills the rest. Next it
 * sends refresh broadcasts to both widget receivers. Finally it shows a toast with the memory
 * difference and finishes. Analytics start and stop are reported only while the analytics
 * preference, default true, is on.
 */
package com.valvorio.optimizer.widget;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valvorio.optimizer.MainActivity;
import com.valvorio.optimizer.OptimizerSettings;
import com.valvorio.optimizer.OptimizerUtils;
import com.valvorio.optimizer.R;
import com.valvorio.optimizer.ShellUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Widget1TapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_onetap);

        new ClearMemoryTask().execute();
    }

    /**
     * Click handler taking a View that opens MainActivity. CLEAR_TOP with SINGLE_TOP brings an
     * existing instance forward instead of stacking a new one.
     */
    public void onCLickWidgetBtn(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * memoryBefore and memoryAfter are set on the UI thread around the background work. Both scale
     * the value from getAvailableMemory by 1024 twice, so 512 becomes 536870912.
     */
    class ClearMemoryTask extends AsyncTask<Void, Void, Void> {
        long memoryBefore;
        long memoryAfter;

        @Override
        protected Void doInBackground(Void... params) {
            return killBackgroundTasks(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        /**
         * Called from onPostExecute, already on the UI thread, so runOnUiThread runs the body at
         * once. The toast shows memoryBefore minus memoryAfter with pattern #,##0.##. If anything
         * throws, finish is skipped and the activity stays open.
         */
        protected void showResult(Void result) {
            Widget1TapActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        memoryAfter = OptimizerUtils
                                .getAvailableMemory(Widget1TapActivity.this) * 1024L * 1024L;

                        OptimizerUtils
                                .showCustomToast(
                                        Widget1TapActivity.this,
                                        "<b>"
                                                + OptimizerUtils
                                                .formatSizeWithPattern(
                                                        (memoryBefore - memoryAfter),
                                                        "#,##0.##")
                                                + "</b> "
                                                + getString(R.string.ram_freed),
                                        Gravity.CENTER, Toast.LENGTH_SHORT);

                        finish();
                    } catch (Exception ex) {
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            try {
                memoryBefore = OptimizerUtils
                        .getAvailableMemory(Widget1TapActivity.this) * 1024L * 1024L;
            } catch (Exception ex) {
            }
        }

        /**
         * Returns null on every path. Its real effect is the kills and broadcasts in finally,
         * which run even when the body throws and returns early.
         */
        protected Void killBackgroundTasks(Void... params) {
            HashMap<Integer, String> processesToKill = new HashMap<>();

            try {
                // Keys of this map are the process names to spare; when no stored list loads, the
                // default set from OptimizerSettings is used.
                HashMap<String, String> skippedApps = OptimizerUtils
                        .loadStringMap(Widget1TapActivity.this, "exception_list");

                if (skippedApps == null)
                    skippedApps = OptimizerSettings.skippedPackages;

                ArrayList<String> psLines = null;
                HashMap<String, String> serviceUsers = new HashMap<>();
                HashMap<String, Long> running = new HashMap<>();

                PackageManager pm = Widget1TapActivity.this.getPackageManager();

                // The first ps line, the column header, is dropped. An empty result makes remove
                // throw, which ends the body but still reaches finally.
                psLines = ShellUtils.runCommand(new String[]{"ps"});
                if (psLines != null)
                    psLines.remove(0);

                // Maps pid to process name, sorted by pid; a later source overwrites an earlier
                // entry for the same pid.
                Map<Integer, String> candidates = new TreeMap<>();
                ActivityManager activityManager = (ActivityManager) Widget1TapActivity.this
                        .getSystemService(ACTIVITY_SERVICE);

                // At most 200 services are returned. Each started service records its active time
                // in running, and on API 24 and up every listed service's pid also becomes a
                // candidate.
                List<ActivityManager.RunningServiceInfo> services = activityManager
                        .getRunningServices(200);

                for (int i = 0; i < services.size(); i++) {
                    try {
                        ActivityManager.RunningServiceInfo service = services.get(i);

                        if (service.started) {
                            running.put(service.process, SystemClock.elapsedRealtime()
                                    - service.activeSince);
                        }

                        if (Build.VERSION.SDK_INT > 23) {
                            candidates.put(service.pid, service.process);
                        }
                    } catch (Exception ex) {
                    }
                }

                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                        .getRunningAppProcesses();

                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    candidates.put(appProcess.pid, appProcess.processName);
                }

                if (Build.VERSION.SDK_INT >= 22) {//5.1
                    try {
                        // When fewer than 3 processes are visible, the list is supplemented by
                        // matching ps process names to installed package names; this reuses the
                        // earlier ps output, and a null list throws and is ignored.
                        if (candidates.size() < 3) {
                            ShellUtils.runCommand(new String[]{"ps"});
                            HashMap<String, Integer> pidsMap = new HashMap<>();

                            // Maps the last ps column, the name, to the second, the pid, skipping
                            // lines owned by root. Example: user u0_a12, pid 1234, name
                            // com.example.app maps com.example.app to 1234. Pid 1234 becomes a
                            // candidate when an installed app has that package name.
                            for (final String aLine : psLines) {
                                try {
                                    if (!aLine.startsWith("root")) {
                                        String[] columns = aLine.split("\\s+");
                                        pidsMap.put(columns[columns.length - 1], Integer.valueOf(columns[1]));
                                    }
                                } catch (Exception ex) {
                                }
                            }

                            List<ApplicationInfo> appList = ((pm.getInstalledApplications(PackageManager.GET_META_DATA)));

                            for (final ApplicationInfo app : appList) {
                                try {
                                    if (pidsMap.get(app.packageName) != null) {
                                        candidates.put(pidsMap.get(app.packageName), app.packageName);
                                    }

                                } catch (Exception ex) {
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }


                // serviceUsers maps a name to its ps user column when the line's pid is a
                // candidate with that same name. One malformed line ends the whole scan through
                // this catch.
                try {
                    if (psLines != null) {
                        for (final String aLine : psLines) {
                            if (!aLine.startsWith("root")) {
                                String[] columns = aLine.split("\\s+");

                                if (candidates.get(Integer.valueOf(columns[1])) != null &&
                                        columns[columns.length - 1].contentEquals(candidates.get(Integer.valueOf(columns[1])))) {

                                    serviceUsers.put(columns[columns.length - 1], columns[0]);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }

                // A pid is queued when its name is not a key of skippedApps and does not start
                // with com.valvorio.optimizer. On API 23 or lower with a non-empty serviceUsers,
                // the name must also be in serviceUsers. A null name passes both tests.
                for (final int pid : candidates.keySet()) {
                    if ((candidates.get(pid) == null ||
                            skippedApps == null ||

                            skippedApps.get(candidates.get(pid)) == null) &&
                            (candidates.get(pid) == null ||
                                    (!(Build.VERSION.SDK_INT <= 23 &&
                                            serviceUsers != null &&
                                            serviceUsers.size() > 0 &&
                                            serviceUsers.get(candidates.get(pid)) == null)
                                            && !candidates.get(pid)
                                            .startsWith("com.valvorio.optimizer")))) {
                        try {
                            // A name that resolves as a package is queued. One that does not is
                            // still queued unless it is exactly system, and a failure of that
                            // check skips the pid.
                            pm.getPackageInfo(candidates.get(pid), 0);
                        } catch (final Exception ex) {
                            try {
                                if (candidates.get(pid).contentEquals("system")) {
                                    continue;
                                }
                            } catch (Exception ex2) {
                                continue;
                            }
                        }

                        try {
                            processesToKill.put(pid, candidates.get(pid));
                        } catch (Exception ex) {

                        }
                    }
                }

                if (running != null) {
                    running.clear();
                }

                if (serviceUsers != null) {
                    serviceUsers.clear();
                }

                if (psLines != null) {
                    psLines.clear();
                }
            } catch (Exception ex) {
                return null;
            } finally {
                // For each queued pid, a kill signal is sent and killBackgroundProcesses is called
                // with its name. Each pid has its own try, so one failure does not stop the rest.
                if (processesToKill != null) {
                    try {
                        ActivityManager activityManager = (ActivityManager) Widget1TapActivity.this
                                .getSystemService(Context.ACTIVITY_SERVICE);

                        for (Integer pid : processesToKill.keySet()) {
                            try {
                                Process.sendSignal(pid, Process.SIGNAL_KILL);
                                activityManager
                                        .killBackgroundProcesses(processesToKill.get(pid));
                            } catch (Exception ex) {
                            }
                        }

                        // Set after the kill loop whether or not any pid was queued.
                        OptimizerSettings.cleanMemory = true;

                        processesToKill.clear();

                        // The 3000 ms sleep on the background thread delays the refresh
                        // broadcasts, onPostExecute and with it the after-reading of memory.
                        Thread.sleep(3000);
                    } catch (Exception ex) {
                    }

                    // Explicit broadcasts, one to the white and one to the dark widget receiver,
                    // so both receive the refresh action.
                    Intent refreshIntent =
                            new Intent(Widget1TapActivity.this, WidgetIntentWhiteReceiver.class);
                    refreshIntent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
                    refreshIntent.setPackage("com.valvorio.optimizer");
                    Widget1TapActivity.this.sendBroadcast(refreshIntent);

                    refreshIntent = new Intent(Widget1TapActivity.this, WidgetIntentDarkReceiver.class);
                    refreshIntent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
                    refreshIntent.setPackage("com.valvorio.optimizer");
                    Widget1TapActivity.this.sendBroadcast(refreshIntent);
                }
            }
            return null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (OptimizerUtils.getBooleanPreference(this, "analytics", true))
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (OptimizerUtils.getBooleanPreference(this, "analytics", true))
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
