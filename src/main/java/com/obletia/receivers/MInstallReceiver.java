package com.obletia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obletia.params.ParamKey;
import com.obletia.storage.AnalyticsSender;
import com.obletia.storage.Preferences;

/**
 * Receives the store's install referrer (com.android.vending.INSTALL_REFERRER, extra "referrer")
 * and sends it as the APPB analytics event. Like the SDK's other sends, it sends only once the
 * server has accepted the key (stored STATE "1").
 */
public class MInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null || referrer.equals("")) return;
		if (!new Preferences(context).getString(ParamKey.STATE).equals("1")) return;
		AnalyticsSender.getInstance(context.getApplicationContext());
		AnalyticsSender.sendAnalytics(referrer);
	}
}
