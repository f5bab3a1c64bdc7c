package ch.gardatra.mobile.admiamobileterminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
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
        NetworkInfo objNetwork = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        // Only a broadcast telling that WiFi is connected counts as WiFi available. Without a
        // listener the broadcast is ignored.
        if (objInfo != null && objNetwork != null && objNetwork.isConnected() && mobjListener != null)
             mobjListener.OnWiFiAvailable();
    }

    /**
     * Only one listener is kept, and a new one replaces the old.
     */
    public void setListener(IWiFiListener objTarget) {
        mobjListener = objTarget;
    }
}
