package ch.gardatra.mobile.admiamobileterminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * WiFiState
 * Ermöglicht das bearbeiten der Wlan Status Daten
 */
public class WiFiState extends BroadcastReceiver {

    //Protected
    protected IWiFiListener mobjListener;


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle objInfo = intent.getExtras();

        // Any broadcast that carries extras counts as WiFi available. Without a listener the
        // broadcast is ignored.
        if (objInfo != null && mobjListener != null)
             mobjListener.OnWiFiAvailable();
    }

    /**
     * Only one listener is kept, and a new one replaces the old.
     */
    public void setListener(IWiFiListener objTarget) {
        mobjListener = objTarget;
    }
}
