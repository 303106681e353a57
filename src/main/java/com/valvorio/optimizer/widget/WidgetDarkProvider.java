/*
 * Builds the widget's RemoteViews with click targets and pushes them to every instance of this
 * provider. It then broadcasts a refresh to WidgetIntentDarkReceiver so the displayed values get
 * filled in. All three static PendingIntent builders target that receiver and differ only by
 * action.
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

public class WidgetDarkProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout_2);

        remoteViews.setOnClickPendingIntent(R.id.refresh_button,
                getRefreshPendingIntent(context));

        remoteViews.setOnClickPendingIntent(R.id.clear_button,
                getClearPendingIntent(context));

        // buttonContainer and launch_app_button both get the launch intent.
        remoteViews.setOnClickPendingIntent(R.id.buttonContainer,
                getLaunchAppPendingIntent(context));

        remoteViews.setOnClickPendingIntent(R.id.launch_app_button,
                getLaunchAppPendingIntent(context));

        updateWidget(context, remoteViews);

        // Without this broadcast the pushed views carry only click handlers. The receiver forwards
        // it to WidgetIntentService unless an update is in progress.
        Intent refreshIntent = new Intent(context,
                WidgetIntentDarkReceiver.class);
        refreshIntent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
        refreshIntent.setPackage("com.valvorio.optimizer");
        context.sendBroadcast(refreshIntent);
    }

    public static PendingIntent getClearPendingIntent(Context context) {
        Intent clearIntent = new Intent(context,
                WidgetIntentDarkReceiver.class);
        clearIntent.setPackage("com.valvorio.optimizer");
        clearIntent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_CLEAR");

        // All three builders use request code 0 with FLAG_UPDATE_CURRENT. They remain separate
        // PendingIntents because their actions differ.
        return PendingIntent.getBroadcast(context, 0, clearIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getRefreshPendingIntent(Context context) {
        Intent refreshIntent = new Intent(context,
                WidgetIntentDarkReceiver.class);
        refreshIntent.setPackage("com.valvorio.optimizer");
        refreshIntent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");

        return PendingIntent.getBroadcast(context, 0, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent getLaunchAppPendingIntent(Context context) {
        Intent launchIntent = new Intent(context,
                WidgetIntentDarkReceiver.class);
        launchIntent.setPackage("com.valvorio.optimizer");
        launchIntent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_LAUNCH_APP");

        return PendingIntent.getBroadcast(context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void updateWidget(Context context, RemoteViews remoteViews) {

        // Updating by ComponentName replaces the views of all instances of this provider, not just
        // the appWidgetIds passed to onUpdate.
        ComponentName thisWidget = new ComponentName(context.getApplicationContext(), WidgetDarkProvider.class);

        AppWidgetManager.getInstance(context.getApplicationContext()).updateAppWidget(thisWidget, remoteViews);
    }

}
