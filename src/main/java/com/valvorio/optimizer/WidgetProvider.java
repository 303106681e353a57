package com.valvorio.optimizer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * The refresh is run one second later on the handler of the calling thread, and the widget ids
     * are not used.
     */
    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetId) {
	// update widget in 1 second
	new Handler().postDelayed(new WidgetUpdateTask(this, context), 1 * 1000);
    }

    // return PendingIntent for clear memory button on widget
    public static PendingIntent getClearPendingIntent(Context context) {
	// intent to call receiver
	Intent intent = new Intent(context, WidgetIntentReceiver.class);
	intent.setPackage("com.valvorio.optimizer");
	intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR");
	// All three intents use request code 0 with different actions, so they stay separate
	// PendingIntents; FLAG_UPDATE_CURRENT reuses and updates an existing one.
	return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // return PendingIntent for refresh memory button on widget
    public static PendingIntent getRefreshPendingIntent(Context context) {
	// intent to call receiver
	Intent intent = new Intent(context, WidgetIntentReceiver.class);
	intent.setPackage("com.valvorio.optimizer");
	intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
	return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // return PendingIntent for launch app button on widget
    public static PendingIntent getLaunchAppPendingIntent(Context context) {
	// intent to call receiver
	Intent intent = new Intent(context, WidgetIntentReceiver.class);
	intent.setPackage("com.valvorio.optimizer");
	intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_LAUNCH_APP");
	return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // push the given views to all instances of this widget
    public static void updateWidget(Context context, RemoteViews updateViews) {
	// Updates every instance of this widget with the same views, not a single widget id.
	ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
	// The pushed views replace the stored ones, so the buttons are wired on every push.
	updateViews.setOnClickPendingIntent(R.id.refresh_button, getRefreshPendingIntent(context));
	updateViews.setOnClickPendingIntent(R.id.clear_button, getClearPendingIntent(context));
	updateViews.setOnClickPendingIntent(R.id.buttonContainer, getLaunchAppPendingIntent(context));
	updateViews.setOnClickPendingIntent(R.id.launch_app_button, getLaunchAppPendingIntent(context));
	AppWidgetManager manager = AppWidgetManager.getInstance(context);
	manager.updateAppWidget(thisWidget, updateViews);
    }
}
