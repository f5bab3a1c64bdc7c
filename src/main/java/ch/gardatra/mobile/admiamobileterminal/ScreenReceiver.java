/*
 * Keeps a static flag that other code can read: each SCREEN_OFF broadcast clears it, each
 * SCREEN_ON sets it, and any other action leaves it unchanged.
 */
package ch.gardatra.mobile.admiamobileterminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ScreenReceiver
 * Merkt sich, ob der Bildschirm eingeschaltet ist (SCREEN_ON / SCREEN_OFF)
 */
public class ScreenReceiver extends BroadcastReceiver {

    /**
     * Starts true, so before the first broadcast the screen counts as on.
     */
    public static boolean wasScreenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            wasScreenOn = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            wasScreenOn = true;
        }
    }
}
