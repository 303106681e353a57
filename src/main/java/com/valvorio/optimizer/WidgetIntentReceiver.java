package com.valvorio.optimizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives broadcasts from the widget buttons
public class WidgetIntentReceiver extends BroadcastReceiver {
    /**
     * Clear and refresh are dropped while WidgetIntentService.busy is set, so taps during a run
     * don't queue another run; launching the app is never blocked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

	// clear memory button
	if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR") && WidgetIntentService.busy == false) {
	    startClearService(context);
	}

	// refresh memory button
	if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH") && WidgetIntentService.busy == false) {
	    startRefreshService(context);
	}

	// launch app button
	if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_LAUNCH_APP")) {
	    Intent launchApp = new Intent(context, MainActivity.class);
	    // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP with
	    // SINGLE_TOP brings an existing MainActivity to the front instead of stacking a new one.
	    launchApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    context.startActivity(launchApp);
	}
    }

    // start clear memory service
    private void startClearService(Context context) {
	// The action string chooses which branch of WidgetIntentService.onHandleIntent runs.
	Intent intent = new Intent(context.getApplicationContext(), WidgetIntentService.class);
	intent.setPackage("com.valvorio.optimizer");
	intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR");
	context.startService(intent);
    }

    // start refresh memory service
    private void startRefreshService(Context context) {
	Intent intent = new Intent(context.getApplicationContext(), WidgetIntentService.class);
	intent.setPackage("com.valvorio.optimizer");
	intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
	context.startService(intent);
    }
}
