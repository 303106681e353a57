package com.valvorio.optimizer.boost;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.valvorio.optimizer.R;

/**
 * The usage-access hint: while the system usage-access settings are open, shows a small overlay
 * telling the user to find this app in the list and allow it. The overlay goes away when the
 * service is stopped (access granted or the screen left) or when its button is tapped.
 */
public class OverlayTips extends Service {
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// If anything here fails, such as the overlay window being refused, overlayView is
			// left null and onDestroy removes nothing.
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// Inflated with no parent: the window's layout params below decide its size.
			overlayView = ((LayoutInflater) getBaseContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.overlay_tips, null);
			overlayView.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Stopping the service is what removes the overlay, through onDestroy.
					stopSelf();
				}
			});
			// Not focusable, so the settings screen underneath keeps working.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.BOTTOM;
			// The hint goes at the bottom of the screen, full width, over the settings list.
			windowManager.addView(overlayView, params);
		} catch (Exception e) {
			overlayView = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		try {
			// Only a view that was actually added gets removed. A removal error is ignored so that
			// the service can still be destroyed.
			if (overlayView != null) {
				windowManager.removeView(overlayView);
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private WindowManager windowManager;
	private View overlayView;
}
