// Stand-in for Anko's org.jetbrains.anko.Sdk25ServicesKt (Anko is not served): the Context.wifiManager getter.
package org.jetbrains.anko;

import android.content.Context;
import android.net.wifi.WifiManager;

public final class Sdk25ServicesKt {
    private Sdk25ServicesKt() {
    }

    public static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
}
