package com.valvorio.optimizer.boost;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvorio.optimizer.R;
import com.valvorio.optimizer.OptimizerSettings;
import com.valvorio.optimizer.animations.RippleBackground;
import com.valvorio.optimizer.ShellUtils;
import com.valvorio.optimizer.OptimizerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ForceStopOverlayService extends Service {
    private BroadcastReceiver receiver;
    private View overlayView;

    private TextView countText;
    private TextView appView;
    private ProgressBar progressBar;
    private ImageView iconView;
    private boolean rippleStarted;
    private RippleBackground rippleBackground;
    private  int total = 0;
            private  int progress = 0;
            private boolean accessibilityCanceled = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // A missing list means there is nothing to force-stop. The FORCE_STOP broadcast still goes
        // out and the service ends at once.
        ArrayList<String> packages = OptimizerUtils.loadStringList(this, "apps_to_fstop");
        if(packages==null) {
            sendForceStopAndStop();
        }else {

            // The file is a one-shot marker. It is deleted before the fallback runs, so the next
            // start of the service does not repeat the kill pass.
            if(OptimizerUtils.loadStringList(this, "asked_for_accessibility_canceled")!=null){
                try{
                    new File(getDir("store",0),"asked_for_accessibility_canceled").delete();
                }catch(Exception e){

                }
                accessibilityCanceled = true;
                // KillTask kills processes on a background thread. The overlay below is still set
                // up and shown while it runs.
                new KillTask().execute();


            }

            // Each broadcast on this action marks one more package as handled. The saved list is
            // re-read every time, so its first entry is the package being worked on.
            IntentFilter intentFilter = new IntentFilter("valvorio.FSOVERLAY");
            receiver = new BroadcastReceiver() {

                // this is the method
                // that will be called
                // when the broadcast is received
                public void onReceive(Context context, Intent intent) {
                    ArrayList<String> packages = null;

                    try {
                        packages = OptimizerUtils.loadStringList(ForceStopOverlayService.this, "apps_to_fstop");

                        if (packages != null && packages.size() > 0) {
                            // The total is fixed from the list size at the first broadcast.
                            // Progress then rises by one per broadcast. For example, a list of 5
                            // shows 1/5, 2/5 and so on, even as entries leave the saved list.
                            if(total==0){
                                     total = packages.size();
                                progressBar.setMax(total);

                            }

                            progress++;
                            progressBar.setProgress(progress);

                        } else {
                            sendForceStopAndStop();
                            return;
                        }
                    } catch (Exception e) {
                        sendForceStopAndStop();
                        return;
                    }
                    try {
                        countText.setText("" + progress + "/" + total);

                        PackageInfo appInfo = getPackageManager().getPackageInfo(packages.get(0), 0);
                        String appName = appInfo.applicationInfo.loadLabel(
                                getPackageManager()).toString();
                        appView.setText(appName);
                        Drawable icon = appInfo.applicationInfo.loadIcon(getPackageManager());
                        // View.setBackground exists only from API 16. Older releases need the
                        // deprecated setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT > 15) {
                            iconView.setBackground(icon);
                        } else {
                            iconView.setBackgroundDrawable(icon);
                        }
                        // Ripples start once, on the first package shown, and keep running
                        // afterwards.
                        if (!rippleStarted) {
                            rippleStarted = true;
                            rippleBackground.setVisibility(View.VISIBLE);
                            rippleBackground.startRipples();
                        }



                    } catch (Exception e) {

                    }
                }
            };
            this.registerReceiver(receiver, intentFilter);


            try {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                overlayView = inflater.inflate(R.layout.boost_1_fcstop, null);

                ((ImageView) overlayView.findViewById(R.id.icon_back)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissOverlay();

                    }
                });
                ((RelativeLayout) overlayView.findViewById(R.id.menubaricon)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissOverlay();
                    }
                });
                ((Button) overlayView.findViewById(R.id.button2)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissOverlay();

                    }
                });

                // full-screen, non-focusable overlay drawn above other windows
                final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.TYPE_SYSTEM_ERROR,
                        LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                                | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

                wm.addView(overlayView, params);


                // These views are looked up only after addView. Until then the receiver's UI
                // fields are null, and any failure there ends in the catch below.
                countText = (TextView) overlayView.findViewById(R.id.textView1);
                appView = (TextView) overlayView.findViewById(R.id.textView2);

                progressBar = (ProgressBar) overlayView.findViewById(R.id.progressBar1);
                iconView = (ImageView) overlayView.findViewById(R.id.imageView1);
                rippleBackground = (RippleBackground) overlayView.findViewById(R.id.ripple);


            }catch(Exception e){

            }

        }

    }

    /**
     * Back, menu and button2 all end the run through here.
     */
    private void dismissOverlay() {
        try{
            appView.setText(R.string.please_wait);

            // The "please wait" text stays up for one second before the overlay hides and the
            // service stops.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if(overlayView!=null) {
                        overlayView.setVisibility(View.GONE);
                    }
                    stopSelf();
                    try{
                        new File(getDir("store",0),"asked_for_accessibility").delete();
                    }catch(Exception e){

                    }
                }
            }, 1000);
        }catch(Exception e){
            // If the overlay views were never set up, the marker files are left in place.
            return;
        }

        // The saved list is deleted right away, not after the delay. Any broadcast that arrives
        // during that second finds no list and ends the run through sendForceStopAndStop.
        try{
            new File(getDir("store",0),"current_app").delete();
        }catch(Exception e){

        }
        try{
            new File(getDir("store",0),"apps_to_fstop").delete();
        }catch(Exception e){

        }


    }

    private void sendForceStopAndStop() {
        try{
            new File(getDir("store",0),"current_app").delete();
        }catch(Exception e){

        }
        try{
            new File(getDir("store",0),"asked_for_accessibility").delete();
        }catch(Exception e){

        }
        try {
            Intent forceStopIntent = new Intent("valvorio.FORCE_STOP");
            // The broadcast is limited to this app's own package.
            forceStopIntent.setPackage("com.valvorio.optimizer");
            sendBroadcast(forceStopIntent);

            if(overlayView!=null) {
                overlayView.setVisibility(View.GONE);
            }
            stopSelf();
        }catch(Exception e){

        }
    }


    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {

        // current_app is cleared on every exit path, including a stop by the system.
        try{
            new File(getDir("store",0),"current_app").delete();
        }catch(Exception e){

        }

        // The view must be detached from the WindowManager here. Hiding it alone would leave the
        // window attached after the service is gone.
        if(overlayView!=null) {
            overlayView.setVisibility(View.GONE);
            try{
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
            }catch(Exception e){

            }
        }
        try{
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        }catch(Exception e){

        }
        super.onDestroy();
    }


    class KillTask extends AsyncTask<Void, Void, Void> {


        protected Void doInBackground(Void... params) {
            HashMap<Integer, String> pids = new HashMap<Integer,String>();

            try {


                HashMap<String, String> skippedPackages = OptimizerUtils.loadStringMap(ForceStopOverlayService.this, "exception_list");
                if (skippedPackages  == null) {
                    skippedPackages = OptimizerSettings.skippedPackages;
                }


                // process name -> owning user, from the ps output
                HashMap<String, String> psOwners = new HashMap<String, String>();
                HashMap<String, Long> activities = new HashMap<String, Long>();

                PackageManager pm = getPackageManager();
                // Each ps line splits on whitespace into user, pid, and so on, with the process
                // name last. The first line is the column header and is dropped.
                ArrayList<String> out = ShellUtils.runCommand(new String[]{"ps"});
                if(out!=null)
                    out.remove(0);

                // Maps pid to process name. The TreeMap keeps pids in ascending order, and a later
                // put for the same pid overwrites the name.
                Map<Integer, String> processes = new TreeMap<>();
                ActivityManager am = (ActivityManager) ForceStopOverlayService.this.getSystemService(Context.ACTIVITY_SERVICE);


                List<ActivityManager.RunningServiceInfo> rsi = am.getRunningServices(200);
                for (int i = 0; i < rsi.size(); i++) {
                    try {
                        ActivityManager.RunningServiceInfo rsiInfo = rsi.get(i);
                        if (rsiInfo.started) {
                            final long activeSince = rsiInfo.activeSince;
                            final long time = SystemClock.elapsedRealtime();

                            activities.put(rsiInfo.process, time - activeSince);

                        }

                        // On API 24 and above, started-service pids are added as well as running
                        // app processes.
                        if (android.os.Build.VERSION.SDK_INT > 23) {
                            processes.put(rsiInfo.pid, rsiInfo.process);
                        }

                    } catch (Exception e) {

                    }
                }
                List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo info : appProcesses) {
                    processes.put(info.pid, info.processName);

                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        // too few processes reported: match installed packages against the ps output
                        if (processes.size() < 3) {
                            ShellUtils.runCommand(new String[]{"ps"});
                            HashMap<String, Integer> psPids = new HashMap<String, Integer>();
                            // This reads the ps output captured earlier. If that capture returned
                            // null, the loop throws and this whole fallback is skipped.
                            for (String psLine : out) {
                                try {
                                    if (!psLine.startsWith("root")) {
                                        String[] parts = psLine.split("\\s+");
                                        psPids.put(parts[parts.length - 1], Integer.valueOf(parts[1]));
                                    }
                                } catch (Exception e) {
                                }
                            }


                            for (ApplicationInfo appInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
                                try {
                                    if (psPids.get(appInfo.packageName) != null) {
                                        processes.put(psPids.get(appInfo.packageName), appInfo.packageName);
                                    }
                                } catch (Exception e) {
                                }
                            }


                        }
                    } catch (Exception e) {

                    }

                }

                try {
                    for (String line : out) {
                        if (!line.startsWith("root")) {
                            String[] parts = line.split("\\s+");


                            // An owner is recorded only when ps shows the same name under the same
                            // pid as the system lists.
                            if (processes.get(Integer.valueOf(parts[1])) != null) {

                                if (parts[parts.length - 1].contentEquals(processes.get(Integer.valueOf(parts[1])))) {
                                    psOwners.put(parts[parts.length - 1], parts[0]);
                                }
                            }
                        }
                    }
                }catch(Exception e){
                }

                Iterator it = processes.keySet().iterator();

                while (it.hasNext()) {
                    final int key = (Integer)it.next();

                    // skip packages on the exception list
                    if (processes.get(key) != null &&
                            (skippedPackages != null && skippedPackages.get(processes.get(key)) != null)) {

                        continue;
                    }
                    // skip processes missing from the ps output and this app's own processes
                    if(processes.get(key)!=null && ( (android.os.Build.VERSION.SDK_INT<=23 && psOwners!=null && psOwners.size()>0 && psOwners.get(processes.get(key))==null) || processes.get(key).startsWith("com.valvorio.optimizer"))  ){
                        continue;
                    }


                    try {
                        // A process name that is not an installed package, such as one with a
                        // ":suffix", is still killed. The exception is "system", which is skipped.
                        pm.getPackageInfo(processes.get(key), 0);
                    } catch (Exception e) {
                        // not an installed package: skip the "system" process
                        try {
                            // A null name throws here and the process is skipped.
                            if(processes.get(key).contentEquals("system")){continue;}
                        } catch (Exception e2) {
                            continue;
                        }
                    }


                    try {

                        pids.put(key, processes.get(key));
                    } catch (Exception e) {

                    }

                }

                if (activities != null) {
                    activities.clear();
                }
                if (psOwners != null) {
                    psOwners.clear();
                }
                if (out != null) {
                    out.clear();
                }
            }catch (Exception e){

            }
            finally {
                // kill the collected processes
                if (pids != null) {
                    try {
                        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        for(int pid: pids.keySet()){

                            try{
                                // Each process gets SIGKILL by pid, and killBackgroundProcesses by
                                // its recorded name.
                                android.os.Process.sendSignal(pid, android.os.Process.SIGNAL_KILL);

                                activityManager.killBackgroundProcesses(pids.get(pid));

                            }catch(Exception ex){


                            }
                        }

                        // The flag is set even when no process was killed.
                        OptimizerSettings.cleanMemory=true;
                        pids.clear();
                    }catch (Exception ex){

                    }
                }
            }


            return null;
        }

    }
}
