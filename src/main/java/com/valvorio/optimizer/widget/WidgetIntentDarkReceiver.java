/*
 * Routes the widget's three click actions. Clear and refresh are forwarded to WidgetIntentService
 * with the same action and a theme extra of 1, and launch opens MainActivity.
 */
package com.valvorio.optimizer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvorio.optimizer.MainActivity;

public class WidgetIntentDarkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // While WidgetIntentService.updating is true, clear and refresh taps are dropped rather
        // than queued; launch is never gated.
        if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR") && !WidgetIntentService.updating) {
            sendClearIntent(context);
        }

        if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH") && !WidgetIntentService.updating) {
            sendRefreshIntent(context);
        }

        if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_LAUNCH_APP")) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver's context is not an Activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        }
    }

    private void sendClearIntent(Context context) {
        Intent actionClearIntent = new Intent(context.getApplicationContext(), WidgetIntentService.class);
        actionClearIntent.setPackage("com.valvorio.optimizer");
        actionClearIntent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR");
        actionClearIntent.putExtra("theme", 1);

        context.startService(actionClearIntent);
    }

    private void sendRefreshIntent(Context context) {
        Intent refreshIntent = new Intent(context.getApplicationContext(), WidgetIntentService.class);
        refreshIntent.setPackage("com.valvorio.optimizer");
        refreshIntent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
        refreshIntent.putExtra("theme", 1);

        context.startService(refreshIntent);
    }
}
