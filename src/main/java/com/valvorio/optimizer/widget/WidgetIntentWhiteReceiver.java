/*
 * Turns widget button broadcasts into work: clear and refresh start WidgetIntentService with theme
 * 0 unless a run is already in progress, and launch opens MainActivity.
 */
package com.valvorio.optimizer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvorio.optimizer.MainActivity;

public class WidgetIntentWhiteReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Taps that arrive while WidgetIntentService.updating is true are dropped, not queued.
		if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR")) {
			if(WidgetIntentService.updating==false){
				sendClearIntent(context);
			}
		}
		if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH")) {
			if(WidgetIntentService.updating==false){
				sendRefreshIntent(context);
			}
		}
		if (intent.getAction().equals("com.valvorio.optimizer.UPDATE_WIDGET_LAUNCH_APP")) {
				// Launch ignores the updating flag; FLAG_ACTIVITY_NEW_TASK is needed because a
				// receiver context has no task, and CLEAR_TOP with SINGLE_TOP reuses an existing
				// MainActivity.
				Intent launchIntent = new Intent(context, MainActivity.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP|
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(launchIntent);
		}
	}
	
	private void sendClearIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(),
				WidgetIntentService.class);
		intent.setPackage("com.valvorio.optimizer");
		intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR");
		// Theme 0 makes the service draw into the white layout and push through
		// WidgetWhiteProvider.
		intent.putExtra("theme", 0);
		context.startService(intent);
	}
	
	private void sendRefreshIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(),
				WidgetIntentService.class);
		intent.setPackage("com.valvorio.optimizer");
		intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
		intent.putExtra("theme", 0);
		context.startService(intent);
	}
	
	
}
