package com.valvorio.optimizer.boostnotif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by ScreenOnService for screen on and off: each time the screen comes on it runs
 * NotificationBoostService once, which decides whether a reminder is due.
 */
public class ScreenOnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Screen-off broadcasts reach this receiver too but are ignored.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                // Starting the service can be refused, for example by background start limits. The
                // exception is swallowed, so that screen-on is simply skipped.
                context.startService(new Intent(context, NotificationBoostService.class));
            }
        } catch (Exception ignored) {
        }
    }
}
