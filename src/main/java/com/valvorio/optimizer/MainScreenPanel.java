/*
 * Drives a dashboard of storage, memory and CPU-temperature gauges inside a host Activity.
 * initViews looks up and styles the views and creates the Handler shared by
 * startEntranceAnimations, refreshTask and stopUpdates, and startEntranceAnimations calls it on
 * its first run, detected by that Handler being null. That first run plays staged entrance
 * animations and starts three count-up worker threads that post gauge updates back to the views;
 * later runs only reschedule refreshTask, which repeats every 5000 ms. Temperature comes from a
 * thermal-zone file read through a shell, then from OptimizerSettings.ambientTemperature, and when
 * neither exists the CPU gauge shows storage instead. The Activity is cast to SensorEventListener
 * for every sensor register and unregister.
 */
package com.valvorio.optimizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvorio.optimizer.addons.manim.ShimmerTextView;
import com.valvorio.optimizer.addons.manim.ShimmerAnimator;

import java.util.ArrayList;

public class MainScreenPanel {

    /**
     * Host screen: every view lookup, Intent and runOnUiThread goes through it, and it also serves
     * as the sensor listener.
     */
    private Activity activity;
    /**
     * Set in initViews and null until then, which startEntranceAnimations uses to tell its first
     * call from later ones; refreshTask reposts itself through it.
     */
    private Handler uiHandler;

    /**
     * Count-up counters, advanced about once per 10 ms by worker threads and read by UI runnables
     * when they run, so a runnable shows the counter's value at run time, not at post time.
     * Nothing here resets them, so each count-up runs once per instance.
     */
    private int storageAnimProgress;
    private int memAnimProgress;
    private int cpuAnimProgress;
    /**
     * Last temperature in whole degrees Celsius, shared by refreshTask, the CPU count-up thread
     * and refreshCpuTemperature; a branch that finds no new reading leaves the previous value in
     * place.
     */
    private int cpuTemperature;

    private LinearLayout memoryBoostElement;
    private LinearLayout junkFilesElement;
    private LinearLayout appManagerElement;
    private LinearLayout cpuCoolerElement;
    /**
     * Made visible together with the optimize button, either at the end of the CPU count-up or by
     * showStorageFallback.
     */
    private LinearLayout navigationLayout1;
    private LinearLayout navigationLayout2;

    private TextView memPercentText;
    private TextView memoryText;
    private TextView storagePercentText;
    private TextView storageText;
    private TextView cpuText;
    private TextView cpuUsageText;
    private TextView cpuPercentText;
    private ProgressBar storageProgressBar;
    private ProgressBar memProgressBar;
    private ProgressBar cpuProgressBar;
    private ShimmerTextView optimizeButton;
    private RelativeLayout mainScreenLayout;

    /**
     * Resolved in initViews; tempSensor comes from getDefaultSensor, which returns null when the
     * device has no ambient-temperature sensor.
     */
    private SensorManager sensorManager;
    private Sensor tempSensor;

    /**
     * Periodic refresh: recomputes memory use, then re-reads the temperature. It reposts itself
     * 5000 ms out from inside the memory block, so the temperature block, which can return early,
     * does not affect the schedule.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            try {
                long total = OptimizerUtils.getTotalMemory(activity);
                long avail = OptimizerUtils.getAvailableMemory(activity);
                // Used share in percent: with total 4000 and avail 1000, 1000/4000*100 = 25, so
                // percent = 75. The float cast keeps the division from truncating to 0.
                int percent = 100 - Math.round(avail / (float) total * 100);
                memPercentText.setText(percent + " %");
                // The memory bar maps 100 % onto 75 steps: 75 % gives (int) 56.25 = 56.
                memProgressBar.setProgress((int) (percent * 0.75));
                uiHandler.postDelayed(this, 5000);
            } catch (Exception e) {}
            try {
                // The second sysfs path is tried only when runCommand returns null; an empty list
                // skips it and goes straight to the ambient branches.
                ArrayList<String> lines = ShellUtils.runCommand(new String[]{"sh", "-c", "cat /sys/class/thermal/thermal_zone0/temp"});
                if (lines == null) lines = ShellUtils.runCommand(new String[]{"sh", "-c", "cat /sys/devices/virtual/thermal/thermal_zone0/temp"});
                if (lines != null && lines.size() > 0) {
                    // Text that does not parse gives 0, which is then shown as 0 °C; a millidegree
                    // value such as 42000 becomes 42.
                    cpuTemperature = OptimizerUtils.parseIntOrDefault(lines.get(0), 0);
                    // values above 1000 are reported in millidegrees
                    if (cpuTemperature > 1000) cpuTemperature /= 1000;
                } else if (OptimizerSettings.ambientTemperature > 0) {
                    // The ambient value is taken only when cpuTemperature holds no positive
                    // reading yet; otherwise the earlier reading is shown again.
                    if (cpuTemperature <= 0 && OptimizerSettings.ambientTemperature > 0) {
                        cpuTemperature = (int) OptimizerSettings.ambientTemperature;
                    }
                } else {
                    // With neither a thermal reading nor an ambient value, the CPU views are left
                    // as they are.
                    return;
                }
                cpuPercentText.setText(cpuTemperature + " °C");
                // Celsius to Fahrenheit, truncated: 40 °C gives 1.8*40+32 = 104 °F.
                int fahrenheit = (int) (1.8 * cpuTemperature + 32);
                cpuUsageText.setText(fahrenheit + " °F");
                cpuUsageText.setVisibility(View.VISIBLE);
                cpuText.setVisibility(View.VISIBLE);
                // The CPU bar counts down from 45: 40 °C gives 45 - 18 = 27, and 100 °C or more
                // reaches 0 or below.
                cpuProgressBar.setProgress(45 - (int) (cpuTemperature * 0.45));
            } catch (Exception e) {}
        }
    };

    /**
     * Stores the activity only; no view is touched until initViews.
     */
    public MainScreenPanel(Activity act) {
        this.activity = act;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. It looks up every view the other methods use, and those methods depend on it having
     * run.
     */
    protected Handler initViews() {
        this.uiHandler = new Handler();

        storageProgressBar = (ProgressBar) activity.findViewById(R.id.storageProgressBar);
        storagePercentText = (TextView) activity.findViewById(R.id.storage_percent_text);
        // Tapping the storage figure opens AppCacheListActivity; the memory and CPU figures below
        // open their own screens the same way.
        storagePercentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, AppCacheListActivity.class));
            }
        });
        storageText = (TextView) activity.findViewById(R.id.storage_text);
        OptimizerUtils.applyTypeface(storageText, activity);

        memPercentText = (TextView) activity.findViewById(R.id.mem_percent_text);
        memPercentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, AppMemListActivity.class));
            }
        });
        OptimizerUtils.applyTypeface(memPercentText, activity);

        memProgressBar = (ProgressBar) activity.findViewById(R.id.memProgressBar);
        memoryText = (TextView) activity.findViewById(R.id.memory_text);
        OptimizerUtils.applyTypeface(memoryText, activity);

        cpuProgressBar = (ProgressBar) activity.findViewById(R.id.cpuProgressBar);
        // The CPU bar starts full at 45 and falls as the temperature rises, the reverse of the
        // storage and memory bars.
        cpuProgressBar.setProgress(45);
        cpuPercentText = (TextView) activity.findViewById(R.id.cpu_percent_text_usage);
        cpuPercentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, CpuCoolDownActivity.class));
            }
        });
        cpuText = (TextView) activity.findViewById(R.id.cpu_text);
        cpuUsageText = (TextView) activity.findViewById(R.id.cpu_text_usage);
        OptimizerUtils.applyTypeface(cpuUsageText, activity);
        OptimizerUtils.applyTypeface(storageText, activity);

        optimizeButton = (ShimmerTextView) activity.findViewById(R.id.optimize);
        OptimizerUtils.applyTypeface(optimizeButton, activity);

        // The shimmer runs above API 19, or below that when ObjectAnimator can be loaded;
        // otherwise the button only gets a fixed color.
        if (Build.VERSION.SDK_INT > 19) {
            ShimmerAnimator s = new ShimmerAnimator();
            s.setDuration(2000L);
            s.setStartDelay(2000L);
            s.start(optimizeButton);
        } else if (!OptimizerUtils.isClassAvailable("android.animation.ObjectAnimator")) {
            // The theme-aware getColor overload exists from API 23; older levels use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 23) {
                optimizeButton.setTextColor(activity.getResources().getColor(R.color.color_9, activity.getTheme()));
            } else {
                optimizeButton.setTextColor(activity.getResources().getColor(R.color.color_9));
            }
        } else {
            ShimmerAnimator s = new ShimmerAnimator();
            s.setDuration(2000L);
            s.setStartDelay(2000L);
            s.start(optimizeButton);
        }

        try {
            // On screens under 4.2 inches the memory gauge is swapped for a second bar and the
            // usage labels are pushed down; any exception leaves the standard layout.
            double diagonal = OptimizerUtils.getScreenDiagonalInches(activity);
            if (diagonal < 4.2) {
                memProgressBar.setVisibility(View.INVISIBLE);
                // Reassigning the field makes every later memory update, including the count-up
                // and refreshTask, drive this second bar.
                memProgressBar = (ProgressBar) activity.findViewById(R.id.memProgressBar_4inche);
                memProgressBar.setVisibility(View.VISIBLE);
                memPercentText.setTextSize(20f);
                TextView t = (TextView) activity.findViewById(R.id.storage_text_usage);
                // Only the top padding is kept and increased; left, right and bottom padding
                // become 0.
                t.setPadding(0, t.getPaddingTop() + 30, 0, 0);
                t = (TextView) activity.findViewById(R.id.memory_text_usage);
                t.setPadding(0, t.getPaddingTop() + 15, 0, 0);
                t = (TextView) activity.findViewById(R.id.cpu_text_usage);
                t.setPadding(0, t.getPaddingTop() + 30, 0, 0);
            }
        } catch (Exception e) {}

        // Opens OptimizeActivity with a left slide; overridePendingTransition has to follow
        // startActivity to apply to that transition.
        optimizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, OptimizeActivity.class));
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });

        memoryBoostElement = (LinearLayout) activity.findViewById(R.id.memory_boost_element);
        junkFilesElement = (LinearLayout) activity.findViewById(R.id.junk_files_element);
        appManagerElement = (LinearLayout) activity.findViewById(R.id.app_manager_element);
        cpuCoolerElement = (LinearLayout) activity.findViewById(R.id.cpu_cooler_element);
        navigationLayout1 = (LinearLayout) activity.findViewById(R.id.navi1);
        navigationLayout2 = (LinearLayout) activity.findViewById(R.id.navi2);
        mainScreenLayout = (RelativeLayout) activity.findViewById(R.id.mainscreen);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        tempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);

        return uiHandler;
    }

    /**
     * On the first call, while uiHandler is still null, this builds the views and schedules a
     * staged entrance: the storage bar at once, the four tool tiles at 500 ms, the memory label
     * and count-up at 1000 ms, and the storage and CPU labels and count-ups at 1800 ms. Later
     * calls only restart refreshTask. Both paths then register the sensor listener and may badge
     * the apps-usage label.
     */
    public void startEntranceAnimations() {
        if (uiHandler == null) {
            initViews();
            mainScreenLayout.setVisibility(View.VISIBLE);

            storageProgressBar.setVisibility(View.VISIBLE);
            Animation storageAnim = AnimationUtils.loadAnimation(activity, R.anim.tr_from_left_to_right_1000);
            storageProgressBar.startAnimation(storageAnim);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // runOnUiThread runs the body at once when called on the UI thread and posts
                    // it otherwise, so the tile animations run on the UI thread either way.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                memoryBoostElement.setVisibility(View.VISIBLE);
                                Animation memoryBoostAnim = AnimationUtils.loadAnimation(activity, R.anim.grow_in_500);
                                memoryBoostElement.startAnimation(memoryBoostAnim);
                                junkFilesElement.setVisibility(View.VISIBLE);
                                Animation junkFilesAnim = AnimationUtils.loadAnimation(activity, R.anim.grow_in_700);
                                junkFilesElement.startAnimation(junkFilesAnim);
                                appManagerElement.setVisibility(View.VISIBLE);
                                Animation appManagerAnim = AnimationUtils.loadAnimation(activity, R.anim.grow_in_900);
                                appManagerElement.startAnimation(appManagerAnim);
                                cpuCoolerElement.setVisibility(View.VISIBLE);
                                Animation cpuCoolerAnim = AnimationUtils.loadAnimation(activity, R.anim.grow_in_1100);
                                cpuCoolerElement.startAnimation(cpuCoolerAnim);
                            } catch (Exception e) {}
                        }
                    });
                }
            }, 500);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try { storageText.setVisibility(View.VISIBLE); } catch (Exception e) {}
                        }
                    });
                }
            }, 1800);

            try {
                final Handler delayHandler = new Handler();
                final Handler postHandler = new Handler();
                // After 1800 ms a worker thread measures storage and counts storagePercentText up
                // to the real percentage, which keeps the storage query and the 10 ms sleeps off
                // the handler's thread.
                delayHandler.postDelayed(new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            public void run() {
                                long total = OptimizerUtils.getTotalStorageSize(activity);
                                long avail = OptimizerUtils.getFreeStorageSize(activity);
                                final int percent = 100 - Math.round(avail / (float) total * 100);
                                // At 0 % the loop never runs, so the label is set here; the
                                // closing runnable sets it again.
                                if (percent == 0) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try { storagePercentText.setText("0 %"); } catch (Exception e) {}
                                        }
                                    });
                                }
                                // One step per roughly 10 ms, so 60 % takes about 600 ms. The
                                // increment sits in finally, so an interrupted sleep still
                                // advances the counter and the loop still ends.
                                while (storageAnimProgress < percent) {
                                    try { Thread.sleep(10); } catch (Exception e) {
                                    } finally {
                                        ++storageAnimProgress;
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    if (storagePercentText != null) {
                                                        storagePercentText.setText(storageAnimProgress + " %");
                                                    }
                                                } catch (Exception e) {}
                                            }
                                        });
                                    }
                                    // Bar updates go through postHandler, bound to the thread that
                                    // called startEntranceAnimations, while text updates go
                                    // through runOnUiThread.
                                    postHandler.post(new Runnable() {
                                        public void run() {
                                            storageProgressBar.setProgress((int) (storageAnimProgress * 0.45));
                                        }
                                    });
                                }
                                // The final state is written from percent rather than from the
                                // counter, so label and bar end on the exact value: 60 % gives a
                                // bar of (int) 27.0 = 27.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            storagePercentText.setText(percent + " %");
                                            TextView t = (TextView) activity.findViewById(R.id.storage_text_usage);
                                            OptimizerUtils.applyTypeface(t, activity);
                                            // Used space is total minus free, both passed to
                                            // formatSize unscaled.
                                            t.setText(OptimizerUtils.formatSize(total - avail) + "/" + OptimizerUtils.formatSize(total));
                                            t.setVisibility(View.VISIBLE);
                                            storageProgressBar.setProgress((int) (percent * 0.45));
                                        } catch (Exception e) {}
                                    }
                                });
                            }
                        }).start();
                    }
                }, 1800);
            } catch (Exception e) {}

            memProgressBar.setVisibility(View.VISIBLE);
            Animation memAnim = AnimationUtils.loadAnimation(activity, R.anim.fade_in_4);
            memProgressBar.startAnimation(memAnim);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                memoryText.setVisibility(View.VISIBLE);
                                // On API 10 and below the label's top padding is moved to its left
                                // and bottom sides, and its top padding becomes 0.
                                if (Build.VERSION.SDK_INT <= 10) {
                                    memoryText.setPadding(memoryText.getPaddingTop(), 0, 0, memoryText.getPaddingTop());
                                }
                            } catch (Exception e) {}
                        }
                    });
                }
            }, 1000);

            try {
                final Handler delayHandler = new Handler();
                final Handler postHandler = new Handler();
                delayHandler.postDelayed(new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            public void run() {
                                long total = OptimizerUtils.getTotalMemory(activity);
                                long avail = OptimizerUtils.getAvailableMemory(activity);
                                final int percent = 100 - Math.round(avail / (float) total * 100);
                                if (percent == 0) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try { memPercentText.setText("0 %"); } catch (Exception e) {}
                                        }
                                    });
                                }
                                while (memAnimProgress < percent) {
                                    try { Thread.sleep(10); } catch (Exception e) {
                                    } finally {
                                        ++memAnimProgress;
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    if (memPercentText != null) {
                                                        memPercentText.setText(memAnimProgress + " %");
                                                    }
                                                } catch (Exception e) {}
                                            }
                                        });
                                    }
                                    postHandler.post(new Runnable() {
                                        public void run() {
                                            // Same 0.75 scale as refreshTask, so the count-up and
                                            // the periodic refresh put the bar at the same
                                            // position.
                                            memProgressBar.setProgress((int) (memAnimProgress * 0.75));
                                        }
                                    });
                                }
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            memPercentText.setText(percent + " %");
                                            memProgressBar.setProgress((int) (percent * 0.75));
                                            TextView t = (TextView) activity.findViewById(R.id.memory_text_usage);
                                            OptimizerUtils.applyTypeface(t, activity);
                                            // Memory sizes are multiplied by 1024*1024 before
                                            // formatSize, unlike storage sizes: a total of 4000
                                            // becomes 4194304000.
                                            t.setText(OptimizerUtils.formatSize(total * 1024L * 1024L - avail * 1024L * 1024L)
                                                    + "/" + OptimizerUtils.formatSize(total * 1024L * 1024L));
                                        } catch (Exception e) {}
                                    }
                                });
                            }
                        }).start();
                    }
                }, 1000);
            } catch (Exception e) {} finally {
                // In finally, so refreshTask is scheduled 5000 ms out even when setting up the
                // memory count-up throws.
                uiHandler.postDelayed(refreshTask, 5000);
            }

            cpuProgressBar.setVisibility(View.VISIBLE);
            Animation cpuAnim = AnimationUtils.loadAnimation(activity, R.anim.tr_from_right_to_left_1800);
            cpuProgressBar.startAnimation(cpuAnim);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                cpuPercentText.setVisibility(View.VISIBLE);
                                if (Build.VERSION.SDK_INT <= 10) {
                                    cpuPercentText.setPadding(cpuPercentText.getPaddingTop(), 0, 0, cpuPercentText.getPaddingTop());
                                }
                            } catch (Exception e) {}
                        }
                    });
                }
            }, 1800);

            try {
                final Handler delayHandler = new Handler();
                final Handler postHandler = new Handler();
                // After 1800 ms this worker reads the temperature the same way refreshTask does,
                // then animates the CPU gauge towards it.
                delayHandler.postDelayed(new Runnable() {
                    public void run() {
                        new Thread(new Runnable() {
                            public void run() {
                                ArrayList<String> lines = ShellUtils.runCommand(new String[]{"sh", "-c", "cat /sys/class/thermal/thermal_zone0/temp"});
                                if (lines == null) lines = ShellUtils.runCommand(new String[]{"sh", "-c", "cat /sys/devices/virtual/thermal/thermal_zone0/temp"});
                                if (lines != null && lines.size() > 0) {
                                    cpuTemperature = OptimizerUtils.parseIntOrDefault(lines.get(0), 0);
                                    // values above 1000 are reported in millidegrees
                                    if (cpuTemperature > 1000) cpuTemperature /= 1000;
                                } else if (OptimizerSettings.ambientTemperature > 0.0f) {
                                    // Once an ambient value is taken, the activity is unregistered
                                    // from the sensor manager.
                                    cpuTemperature = (int) OptimizerSettings.ambientTemperature;
                                    try {
                                        if (sensorManager != null) sensorManager.unregisterListener((SensorEventListener) activity);
                                    } catch (Exception e) {}
                                } else {
                                    // With no temperature source the CPU gauge shows storage
                                    // instead; returning skips the count-up and the reveal below,
                                    // which showStorageFallback does itself.
                                    showStorageFallback();
                                    return;
                                }
                                // The count-up has its own counter, as the storage count-up runs
                                // at the same time.
                                while (cpuAnimProgress < cpuTemperature) {
                                    try { Thread.sleep(10); } catch (Exception e) {
                                    } finally {
                                        ++cpuAnimProgress;
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                try {
                                                    if (cpuPercentText != null) {
                                                        cpuPercentText.setText(cpuAnimProgress + " °C");
                                                    }
                                                } catch (Exception e) {}
                                            }
                                        });
                                    }
                                    postHandler.post(new Runnable() {
                                        public void run() {
                                            // 45 minus the scaled counter, so the bar shrinks as
                                            // the displayed temperature climbs.
                                            cpuProgressBar.setProgress(45 - (int) (cpuAnimProgress * 0.45));
                                        }
                                    });
                                }
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            cpuPercentText.setText(cpuTemperature + " °C");
                                            int fahrenheit = (int) (1.8 * cpuTemperature + 32);
                                            cpuUsageText.setText(fahrenheit + " °F");
                                            cpuUsageText.setVisibility(View.VISIBLE);
                                            cpuText.setVisibility(View.VISIBLE);
                                            cpuProgressBar.setProgress(45 - (int) (cpuTemperature * 0.45));
                                            // The optimize button and navigation rows appear only
                                            // here or in showStorageFallback, after the CPU gauge
                                            // has finished.
                                            optimizeButton.setVisibility(View.VISIBLE);
                                            navigationLayout1.setVisibility(View.VISIBLE);
                                            navigationLayout2.setVisibility(View.VISIBLE);
                                        } catch (Exception e) {}
                                    }
                                });
                            }
                        }).start();
                    }
                }, 1800);
            } catch (Exception e) {}
        } else {
            // Repeat calls skip all setup and animation and reuse the views and counters from the
            // first call.
            uiHandler.postDelayed(refreshTask, 5000);
        }

        try {
            // Runs on every call, repeat calls included; any exception from the cast or the
            // registration is swallowed.
            sensorManager.registerListener((SensorEventListener) activity, tempSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {}

        try {
            // Until the apps_usage_tried preference is true, the apps-usage label gets the _new_
            // string appended as a small red superscript.
            if (!OptimizerUtils.getBooleanPreference(activity, "apps_usage_tried", false)) {
                TextView t = (TextView) activity.findViewById(R.id.tools_textView_112);
                if (Build.VERSION.SDK_INT >= 24) {
                    // The API 24 fromHtml overload takes the compact mode as its flags. Older
                    // levels use the single-argument form.
                    t.setText(Html.fromHtml("" + activity.getString(R.string.apps_usage) + "<sup><small><font color='red'>&nbsp;&nbsp;" + activity.getString(R.string._new_) + "</font></small></sup>", Html.FROM_HTML_MODE_COMPACT));
                } else {
                    t.setText(Html.fromHtml("" + activity.getString(R.string.apps_usage) + "<sup><small><font color='red'>&nbsp;&nbsp;" + activity.getString(R.string._new_) + "</font></small></sup>"));
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Cancels pending refreshTask posts and detaches the sensor listener; called before initViews,
     * uiHandler is null and the resulting exception is swallowed.
     */
    protected void stopUpdates() {
        try {
            uiHandler.removeCallbacks(refreshTask);
            if (sensorManager != null) sensorManager.unregisterListener((SensorEventListener) activity);
        } catch (Exception e) {}
    }

    /**
     * One-off refresh of the memory gauge with the same formula and 0.75 scale as refreshTask,
     * followed by the app-manager prompt check.
     */
    public void refreshMemoryUsage() {
        try {
            long total = OptimizerUtils.getTotalMemory(activity);
            long avail = OptimizerUtils.getAvailableMemory(activity);
            int percent = 100 - Math.round(avail / (float) total * 100);
            memPercentText.setText(percent + " %");
            memProgressBar.setProgress((int) (percent * 0.75));
            // The app-manager dialog is shown at most once per offerAppManager flag, and only while
            // run_count_rate is still 0.
            if (OptimizerUtils.getIntPreference(activity, "run_count_rate", 0) == 0 && OptimizerSettings.offerAppManager) {
                OptimizerUtils.openAppManagerPrompt(activity);
                OptimizerSettings.offerAppManager = false;
            }
        } catch (Exception e) {}
    }

    /**
     * Recomputes storage use, the bar and the used/total label; it touches no counter, so it does
     * not affect the entrance count-up.
     */
    public void refreshStorageUsage() {
        try {
            long total = OptimizerUtils.getTotalStorageSize(activity);
            long avail = OptimizerUtils.getFreeStorageSize(activity);
            int percent = 100 - Math.round(avail / (float) total * 100);
            storagePercentText.setText(percent + " %");
            // The storage bar maps 0..100 % onto 0..45 steps, as the entrance animation fills it.
            storageProgressBar.setProgress((int) (percent * 0.45));
            TextView t = (TextView) activity.findViewById(R.id.storage_text_usage);
            OptimizerUtils.applyTypeface(t, activity);
            t.setText(OptimizerUtils.formatSize(total - avail) + "/" + OptimizerUtils.formatSize(total));
        } catch (Exception e) {}
    }

    /**
     * Reads temperature as refreshTask does, with extra sensor handling. An ambientTemperature of
     * -1 is set to 0 and the listener registered. A positive value is used and the listener
     * removed. A value of 0, which the -1 branch leaves behind, or any other negative value
     * switches the CPU gauge to storage.
     */
    public void refreshCpuTemperature() {
        try {
            ArrayList<String> lines = ShellUtils.runCommand(new String[]{"sh", "-c", "cat /sys/class/thermal/thermal_zone0/temp"});
            if (lines == null) lines = ShellUtils.runCommand(new String[]{"sh", "-c", "cat /sys/devices/virtual/thermal/thermal_zone0/temp"});
            if (lines != null && lines.size() > 0) {
                cpuTemperature = OptimizerUtils.parseIntOrDefault(lines.get(0), 0);
                if (cpuTemperature > 1000) cpuTemperature /= 1000;
            } else if (OptimizerSettings.ambientTemperature == -1.0f) {
                OptimizerSettings.ambientTemperature = 0.0f;
                // Falls through to the display below, so the previous cpuTemperature is shown,
                // which is 0 on a fresh instance.
                sensorManager.registerListener((SensorEventListener) activity, tempSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else if (OptimizerSettings.ambientTemperature > 0.0f) {
                cpuTemperature = (int) OptimizerSettings.ambientTemperature;
                try {
                    if (sensorManager != null) sensorManager.unregisterListener((SensorEventListener) activity);
                } catch (Exception e) {}
            } else {
                cpuText.setVisibility(View.VISIBLE);
                cpuUsageText.setVisibility(View.VISIBLE);
                showStorageFallback();
                return;
            }
            cpuPercentText.setText(cpuTemperature + " °C");
            int fahrenheit = (int) (1.8 * cpuTemperature + 32);
            cpuUsageText.setText(fahrenheit + " °F");
            cpuUsageText.setVisibility(View.VISIBLE);
            cpuText.setVisibility(View.VISIBLE);
            cpuProgressBar.setProgress(45 - (int) (cpuTemperature * 0.45));
        } catch (Exception e) {}
    }

    /**
     * Detaches only the sensor listener; refreshTask keeps running.
     */
    public void unregisterSensor() {
        try {
            if (sensorManager != null) sensorManager.unregisterListener((SensorEventListener) activity);
        } catch (Exception e) {}
    }

    // Shows storage usage in the CPU panel when no temperature source is available
    private void showStorageFallback() {
        // Posted through runOnUiThread because the CPU count-up worker calls it off the UI thread;
        // from the UI thread, as in refreshCpuTemperature, it runs at once.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    long total = OptimizerUtils.getTotalStorageSize(activity);
                    long avail = OptimizerUtils.getFreeStorageSize(activity);
                    // The CPU bar keeps its inverted scale here: 80 % used gives 45 - 36 = 9.
                    int percent = 100 - Math.round(avail / (float) total * 100);
                    cpuText.setText(R.string.storage);
                    cpuText.setVisibility(View.VISIBLE);
                    cpuUsageText.setText(OptimizerUtils.formatSize(total - avail) + "/" + OptimizerUtils.formatSize(total));
                    cpuUsageText.setVisibility(View.VISIBLE);
                    cpuPercentText.setText(percent + " %");
                    cpuProgressBar.setProgress(45 - (int) (percent * 0.45));
                    // Reveals the controls that the skipped CPU count-up would have shown, then
                    // unregisters the sensor listener.
                    optimizeButton.setVisibility(View.VISIBLE);
                    navigationLayout1.setVisibility(View.VISIBLE);
                    navigationLayout2.setVisibility(View.VISIBLE);
                } catch (Exception e) {}
                try {
                    if (sensorManager != null) sensorManager.unregisterListener((SensorEventListener) activity);
                } catch (Exception e) {}
            }
        });
    }
}
