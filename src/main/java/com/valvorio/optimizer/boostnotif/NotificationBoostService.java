/*
 * Decides, once per start command, whether to post one reminder notification: high RAM use, then
 * CPU temperature, then cached junk size. Each check has its own boolean preference and is
 * rate-limited by a last-shown time stored as a string preference. All checks are skipped for the
 * first 30 hours after install. A later check runs only if no earlier one posted, and the RAM or
 * temperature check ends the whole run while inside its short cooldown. The junk check queries
 * every installed package's cache size asynchronously into shared totals, and the main-thread
 * handler decides 15 seconds later.
 */
package com.valvorio.optimizer.boostnotif;

import android.app.Service;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.os.IBinder;

import com.valvorio.optimizer.OptimizerUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationBoostService extends Service {
    /**
     * Byte sums of internal and external cache sizes from the size callbacks. Callback threads
     * write them under the instance lock, and the delayed check reads them under the same lock.
     * They are only added to, except that the external total is set to 0 on old API levels.
     */
    private long cacheTotal;
    private long externalCacheTotal;
    /**
     * Holds the installed-package list only while the junk scan copies names, versions and labels
     * out of it; it is cleared right after.
     */
    private List<PackageInfo> installedPackages;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service; clients that bind get no binder.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The finally block calls stopSelf on every exit, including the early START_STICKY returns
        // below. The delayed junk check and the size callbacks are already queued or pending when
        // the stop is requested.
        try {
            // With no stored date the default is the current time, which gives 0 hours and
            // suppresses every reminder for this run.
            String installTime = OptimizerUtils.getStringPreference(this, "app_installed_date", "" + System.currentTimeMillis());
            // The divisor 3600000 is one hour in milliseconds, so this value counts hours since
            // install; a missing or unparsable date parses to 0 and yields a very large count.
            int hoursSinceInstall = (int) ((System.currentTimeMillis() - OptimizerUtils.parseLongOrDefault(installTime, 0L)) / 3600000L);

            //no reminders during the first 30 hours after install
            if (hoursSinceInstall >= 30) {
                // Set when a reminder is posted synchronously, so the later checks are skipped;
                // the junk path posts from the delayed runnable and never sets it.
                boolean showNotification = false;

                //check for high ram notification
                if (OptimizerUtils.getBooleanPreference(this, "high_ram_usage_reminder", true)) {
                    int ramPercent = OptimizerUtils.getRamUsedPercent(this);
                    String lastTimeStr = OptimizerUtils.getStringPreference(this, "high_ram_reminder_time", "0");
                    // A missing or unparsable time reads as 0, so the elapsed time is huge and
                    // neither window holds back the first reminder.
                    long lastTime = OptimizerUtils.parseLongOrDefault(lastTimeStr, 0L);

                    //stop if the last notification was shown less than 10 hours ago
                    if ((System.currentTimeMillis() - lastTime) >= 36000000L) {
                        //notify only if used ram is at least 70% and the last notification is older than two days
                        if (ramPercent > 69 && (System.currentTimeMillis() - lastTime) > 172800000L) {
                            // Two windows apply: under 10 hours the run ends, and from 10 to 48
                            // hours nothing is shown but the temperature check still runs.
                            // Example: last shown 20 hours ago with 80% RAM falls through
                            // silently; 50 hours ago it posts "80%".
                            showNotification = true;
                            OptimizerUtils.showRamNotification(this, ramPercent + "%");

                            //save notification time in shared prefs
                            OptimizerUtils.putStringPreference(this, "high_ram_reminder_time", String.valueOf(System.currentTimeMillis()));
                        }
                    } else {
                        // Returning here also skips the temperature and junk checks for this run.
                        return Service.START_STICKY;
                    }
                }

                //check for cpu temperature notification
                if (!showNotification) {
                    if (OptimizerUtils.getBooleanPreference(this, "cpu_temp_reminder", true)) {
                        // Same two-window scheme with 12 and 48 hours; a reading of 49 or more
                        // qualifies, 48 does not.
                        int temperature = OptimizerUtils.getCpuTemperature();
                        String lastTimeStr = OptimizerUtils.getStringPreference(this, "cpu_temp_time_reminder", "0");
                        long lastTime = OptimizerUtils.parseLongOrDefault(lastTimeStr, 0L);

                        //stop if the last notification was shown less than 12 hours ago
                        if ((System.currentTimeMillis() - lastTime) >= 43200000L) {
                            //notify only if temperature is above 48 and the last notification is older than two days
                            if (temperature > 48 && (System.currentTimeMillis() - lastTime) > 172800000L) {
                                showNotification = true;
                                OptimizerUtils.showTempNotification(this);

                                //save notification time in shared prefs
                                OptimizerUtils.putStringPreference(this, "cpu_temp_time_reminder", String.valueOf(System.currentTimeMillis()));
                            }
                        } else {
                            return Service.START_STICKY;
                        }
                    }
                }

                //check for junk file notification
                if (!showNotification) {
                    if (OptimizerUtils.getBooleanPreference(this, "junk_file_reminder", true)) {
                        String lastTimeStr = OptimizerUtils.getStringPreference(this, "junk_time_reminder", "0");
                        // Under 14 hours nothing happens, from 14 to 72 hours the scan is skipped,
                        // and only after 72 hours are package sizes queried.
                        long lastTime = OptimizerUtils.parseLongOrDefault(lastTimeStr, 0L);

                        //show notification only if last notification was shown 14 hours or more ago
                        if ((System.currentTimeMillis() - lastTime) >= 50400000L) {
                            //scan only if the last notification is older than three days
                            if ((System.currentTimeMillis() - lastTime) > 259200000L) {
                                // packageVersions serves as the set of package names to query,
                                // packageLabels supplies display labels, and apps collects one
                                // string per reported package.
                                final HashMap<String, Integer> packageVersions = new HashMap<>();
                                final HashMap<String, String> packageLabels = new HashMap<>();
                                final ArrayList<String> apps = new ArrayList<>();

                                try {
                                    File dir = getExternalCacheDir();
                                    String path = dir.getParent();
                                    new File(path).getParent();
                                } catch (Exception ignored) {
                                }

                                final PackageManager pm = this.getPackageManager();
                                installedPackages = pm.getInstalledPackages(0);

                                // Each package has its own try, so one failing label load does not
                                // stop the loop. The version is put first, so that package is
                                // still queried, and its label reads as null in apps.
                                for (int i = 0; i < installedPackages.size(); i++) {
                                    try {
                                        PackageInfo packageInfo = installedPackages.get(i);
                                        packageVersions.put(packageInfo.packageName, packageInfo.versionCode);
                                        packageLabels.put(packageInfo.packageName, packageInfo.applicationInfo.loadLabel(pm).toString());
                                    } catch (Exception ignored) {
                                    }
                                }

                                if (installedPackages != null)
                                    installedPackages.clear();
                                // Removing this app's own package keeps its cache out of the
                                // totals.
                                packageVersions.remove("com.valvorio.optimizer");

                                // The Handler uses the calling thread's looper, the main thread in
                                // onStartCommand, and is posted before any size query. Only
                                // callbacks that land within 15000 ms are counted.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            long totalCache;
                                            synchronized (NotificationBoostService.this) {
                                                totalCache = cacheTotal + externalCacheTotal;
                                            }
                                            int junkFileReminderSizeMb = OptimizerUtils.getIntPreference(NotificationBoostService.this, "junk_file_reminder_size", 100);
                                            // The product is computed in long, so sizes of 2048 MB
                                            // or more do not overflow; 100 MB gives 104857600 bytes.
                                            long junkFileReminderSizeBytes = junkFileReminderSizeMb * 1024L * 1024L;

                                            // Strictly greater, so a total equal to the threshold
                                            // posts nothing. The time is saved only when the
                                            // notification is posted, so a small total leaves the
                                            // 72-hour window open for the next run.
                                            if (totalCache > junkFileReminderSizeBytes) {
                                                String sizeText = OptimizerUtils.formatSize(totalCache);
                                                OptimizerUtils.showJunkNotification(NotificationBoostService.this, sizeText);
                                                OptimizerUtils.putStringPreference(NotificationBoostService.this, "junk_time_reminder", String.valueOf(System.currentTimeMillis()));
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }, 15000);

                                for (final String packageName : packageVersions.keySet()) {
                                    try {
                                        // getPackageSizeInfo is looked up by name through
                                        // reflection on the runtime PackageManager class. If the
                                        // lookup or the invoke throws, that package is skipped and
                                        // adds nothing.
                                        Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                                        getPackageSizeInfo.invoke(pm, packageName, new IPackageStatsObserver.Stub() {
                                            @Override
                                            public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                                                // Callbacks arrive on binder threads, several at once.
                                                synchronized (NotificationBoostService.this) {
                                                    try {
                                                        cacheTotal += pStats.cacheSize;

                                                        // On API 10 or lower only internal cache counts and
                                                        // the entry records 0 for external cache. An entry
                                                        // joins name, cache, external cache and label with
                                                        // !Q!, e.g. pkg!Q!4096!Q!0!Q!Label.
                                                        if (android.os.Build.VERSION.SDK_INT > 10) {
                                                            externalCacheTotal += pStats.externalCacheSize;
                                                            apps.add(packageName + "!Q!" + pStats.cacheSize + "!Q!" + pStats.externalCacheSize + "!Q!" + packageLabels.get(packageName));
                                                        } else {
                                                            externalCacheTotal = 0;
                                                            apps.add(packageName + "!Q!" + pStats.cacheSize + "!Q!0!Q!" + packageLabels.get(packageName));
                                                        }
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            this.stopSelf();
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
