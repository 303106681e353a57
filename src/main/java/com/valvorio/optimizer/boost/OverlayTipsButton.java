package com.valvorio.optimizer.boost;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Companion service of the usage-access hint overlay. The screens only ever stop it, together
 * with OverlayTips, once usage access is granted or the user leaves.
 */
public class OverlayTipsButton extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Started and stopped only; it can not be bound.
        return null;
    }
}
