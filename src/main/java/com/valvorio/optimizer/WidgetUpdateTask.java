package com.valvorio.optimizer;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The deferred body of WidgetProvider.onUpdate: wires the widget buttons, pushes the views to
 * every instance and asks WidgetIntentReceiver for a memory refresh.
 */
public class WidgetUpdateTask implements Runnable {

	private Context context;

	// The provider that posted this task; the wiring uses its static helpers.
	public WidgetUpdateTask(WidgetProvider provider, Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		updateViews.setOnClickPendingIntent(R.id.refresh_button, WidgetProvider.getRefreshPendingIntent(context));
		updateViews.setOnClickPendingIntent(R.id.clear_button, WidgetProvider.getClearPendingIntent(context));
		updateViews.setOnClickPendingIntent(R.id.buttonContainer, WidgetProvider.getLaunchAppPendingIntent(context));
		updateViews.setOnClickPendingIntent(R.id.launch_app_button, WidgetProvider.getLaunchAppPendingIntent(context));

		WidgetProvider.updateWidget(context, updateViews);

		Intent intent = new Intent(context, WidgetIntentReceiver.class);
		intent.setAction("com.valvorio.optimizer.UPDATE_WIDGET_REFRESH");
		intent.setPackage("com.valvorio.optimizer");
		context.sendBroadcast(intent);
	}
}
