/*
 * Receives broadcasts and only records the delivering context in a field; the intent is ignored
 * and no other work follows.
 */
package com.valvorio.optimizer.boostnotif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class PackageChangeReceiver extends BroadcastReceiver {
    private Context context;
    /**
     * Fields other than context are never read.
     */
    private String previousState = "-1";
    private String packageName = "";
    private String packageLabel = "";
    private String packagePath = "";
    private File cacheFile = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
    }
}
