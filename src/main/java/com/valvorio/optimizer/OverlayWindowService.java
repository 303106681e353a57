package com.valvorio.optimizer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import org.acra.ACRA;

/**
 * Shows the info overlay as a system alert window on creation; it has no binding and keeps no
 * reference to the view it adds.
 */
public class OverlayWindowService extends Service {

    @Override
    public void onCreate() {
	super.onCreate();

	try {

	    WindowManager windowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
	    DisplayMetrics metrics = new DisplayMetrics();
	    windowManager.getDefaultDisplay().getMetrics(metrics);

	    LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated with no parent because the view is attached straight to the WindowManager, not
	    // to a layout.
	    final View view = inflater.inflate(R.layout.custom_dialog_3, null);

	    final Button dismiss = (Button) view.findViewById(R.id.ok_btn);
	    dismiss.setOnClickListener(new DialogDismissListener(this, view));

	    // get selected info message
	    int message = 0;

	    try {
		// Reads the first value of the stored "overlay_mess" list; a missing, empty or
		// non-numeric value leaves message at 0.
		message = Integer.valueOf(OptimizerUtils.loadStringList(this, "overlay_mess").get(0));
	    } catch (Exception e1) {
	    }

	    // Only 0 and 1 change the text; any other stored value keeps the layout's default message.
	    if (message == 0) {
		final TextView dMessage = (TextView) view.findViewById(R.id.dMessage);
		dMessage.setText(R.string.tap_on_force_stop);
	    }

	    if (message == 1) {
		final TextView dMessage = (TextView) view.findViewById(R.id.dMessage);
		dMessage.setText(R.string.tap_on_clear_cache);
	    }

	    // Falls back to wrap content when 5/6 of the width is under 150 px, e.g. 180 px wide gives
	    // 150 and is used, 174 px gives 145 and is not.
	    int width = LayoutParams.WRAP_CONTENT;

	    // Use 5/6 of the screen width, unless that is smaller than 150
	    if (metrics.widthPixels - metrics.widthPixels / 6 >= 150)
		width = metrics.widthPixels - metrics.widthPixels / 6;

	    int flags;

	    // Not focusable, so keys and input keep going to the app underneath while the overlay is
	    // shown.
	    flags = LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_NOT_FOCUSABLE;

	    WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, flags,
		    PixelFormat.TRANSLUCENT);

	    windowManager.addView(view, params);
	} catch (Exception e) {
	    // Any failure, including adding the window, is reported through ACRA instead of crashing
	    // the service.
	    ACRA.getErrorReporter().handleSilentException(e);
	}
    }

    @Override
    public IBinder onBind(Intent intent) {
	return null;
    }

}
