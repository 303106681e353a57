/*
 * Provides the white widget: onUpdate wires its buttons to broadcasts for
 * WidgetIntentWhiteReceiver, pushes the layout and then broadcasts a refresh. The static helpers
 * are reused by WidgetIntentService, and updateWidget pushes views to every instance of this
 * provider at once.
 */
package com.valvorio.optimizer.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.valvorio.optimizer.R;

public class WidgetWhiteProvider extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		

		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_layout);
       
        updateViews.setOnClickPendingIntent(R.id.refresh_button, getRefreshPendingIntent(context));
	    updateViews.setOnClickPendingIntent(R.id.clear_button,getClearPendingIntent(context));
	    updateViews.setOnClickPendingIntent(R.id.buttonContainer,
	    		getLaunchAppPendingIntent(context));
	    updateViews.setOnClickPendingIntent(R.id.launch_app_button, 
	    		getLaunchAppPendingIntent(context));
	    
	    // The views go up with their handlers first; the refresh broadcast then makes the receiver
	    // start the service that fills in the memory figures.
	    updateWidget(context,updateViews);
	    
	    Intent intent = new Intent(context,WidgetIntentWhiteReceiver.class);
		intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
		intent.setPackage("com.valvorio.optimizer");
		context.sendBroadcast(intent);
	
	}
    

	public static PendingIntent getClearPendingIntent(Context context) {
		Intent intent = new Intent(context, WidgetIntentWhiteReceiver.class);
		intent.setPackage("com.valvorio.optimizer");
		intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR");
		// All three pending intents use request code 0, yet stay distinct because their actions
		// differ; FLAG_UPDATE_CURRENT reuses a matching one and replaces its extras.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent getRefreshPendingIntent(Context context) {
		Intent intent = new Intent(context, WidgetIntentWhiteReceiver.class);
		intent.setPackage("com.valvorio.optimizer");
		intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent getLaunchAppPendingIntent(Context context) {
		Intent intent = new Intent(context,
				WidgetIntentWhiteReceiver.class);
		intent.setPackage("com.valvorio.optimizer");
		intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_LAUNCH_APP");
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static void updateWidget(Context context,RemoteViews remoteViews) {
		ComponentName widget = new ComponentName(
				context.getApplicationContext(),
				WidgetWhiteProvider.class);
		AppWidgetManager mgr = AppWidgetManager
				.getInstance(context.getApplicationContext());
		// Addressing by ComponentName updates every placed instance of this widget with the same
		// views.
		mgr.updateAppWidget(widget, remoteViews);
	}

}
