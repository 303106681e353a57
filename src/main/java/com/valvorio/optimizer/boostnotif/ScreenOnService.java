/*
 * Keeps a ScreenOnReceiver registered for screen-on and screen-off broadcasts while this service
 * lives: it registers in onCreate and unregisters in onDestroy.
 */
package com.valvorio.optimizer.boostnotif;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

public class ScreenOnService extends Service {
    private BroadcastReceiver screenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            screenReceiver = new ScreenOnReceiver();
            registerReceiver(screenReceiver, intentFilter);
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and registers the receiver again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // If registration failed, unregistering throws and the exception is ignored.
            unregisterReceiver(screenReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
