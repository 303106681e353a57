package com.valvorio.optimizer;

import android.app.Service;
import android.view.View;
import android.view.WindowManager;

/**
 * Click listener for the overlay's OK button: removes the overlay view from the window manager
 * and stops the service that added it, so the next start of the service shows a new overlay.
 */
public class DialogDismissListener implements View.OnClickListener {

	private Service service;
	private View overlayView;

	public DialogDismissListener(Service service, View overlayView) {
		this.service = service;
		this.overlayView = overlayView;
	}

	@Override
	public void onClick(View v) {
		try {
			WindowManager windowManager = (WindowManager) service.getSystemService(Service.WINDOW_SERVICE);
			windowManager.removeView(overlayView);
		} catch (Exception e) {
		}
		service.stopSelf();
	}
}
