/*
 * Turns system connectivity broadcasts into requests for the application's DNS task. When the
 * default network is connected and the other network is absent or disconnected, it sends
 * NETWORKCHANGE with type 2 for Wi-Fi or 1 for mobile, provided the matching ChkAutoWifi or
 * ChkAutoMobile preference is on. Every other case with connectivity sends DNS_CHANGED instead,
 * and a no-connectivity broadcast sends nothing.
 */
package com.beldetix.dnschanger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkReceiver extends BroadcastReceiver {
    private NetworkInfo PriNetworkInfo, SecNetworkInfo;
    private static final String TAG = "NetworkReceiver";
    /**
     * These values are read by CAutoSetDNS, which must use the same numbers.
     */
    private static final int NETWORK_MOBILE = 1;
    private static final int NETWORK_WIFI = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        // Opens the preferences file by name, the same store that PrefsActivity writes through its
        // preference screen.
        SharedPreferences prefs = context.getSharedPreferences("com.beldetix.dnschanger_preferences", Context.MODE_PRIVATE);

        if (noConnectivity) {
            Log.i(TAG,"No connection found.");
        } else {
            // get the info for default network
            PriNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // get the info for the other network
            SecNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

            boolean connected = false;
            int networkType = 0;
            if (PriNetworkInfo != null && PriNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED) ) {
                boolean check = false;
                // A second network in any state other than DISCONNECTED means a switch is still
                // under way, so no set request is made.
                if (SecNetworkInfo != null && !SecNetworkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) check = true;
                if (!check) { // Network is ready now lets check some things
                    int connType = PriNetworkInfo.getType();
                    // Network types other than Wi-Fi and mobile leave connected false and lead to
                    // DNS_CHANGED.
                    switch(connType) {
                        case ConnectivityManager.TYPE_WIFI:
                            // Run only if WIFI parameter is checked
                            if (prefs.getBoolean("ChkAutoWifi", false)) {
                                networkType = NETWORK_WIFI;
                                connected = true;
                            }
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            // Run only if MOBILE parameter is checked
                            if (prefs.getBoolean("ChkAutoMobile", false)) {
                                networkType = NETWORK_MOBILE;
                                connected = true;
                            }
                            break;
                    }
                }
            }


            // Ask the application to set DNS for the connected network type
            if (connected) {
                Intent intentDNSChg = new Intent("com.beldetix.dnschanger.NETWORKCHANGE");
                intentDNSChg.putExtra("com.beldetix.dnschanger.NETWORKTYPE", networkType);
                context.sendBroadcast(intentDNSChg);
            } else {
                // Otherwise only notify that the DNS state may have changed
                Intent intentDNSChg = new Intent("com.beldetix.dnschanger.DNS_CHANGED");
                context.sendBroadcast(intentDNSChg);
            }

        }
    }
}
