/*
 * Sends connectivity broadcasts for Wi-Fi and mobile networks and checks which DNS properties the
 * application rewrites with the stored addresses. Each test seeds three adapters and turns on
 * auto-set for both addresses, then turns on the box for one network type. connect() counts
 * DNS_CHANGED broadcasts first and, for a connected network, waits until a new one arrives.
 */
package com.beldetix.dnschanger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest extends AppTest {
    private static final String DNS_CHANGED = "com.beldetix.dnschanger.DNS_CHANGED";

    @Before
    public void seed() throws Exception {
        seedAdapters();
        prefs.edit().putString("PrimaryDNS", "8.8.8.8").putString("AlternateDNS", "8.8.4.4")
                .putBoolean("ChkAutoPrimary", true).putBoolean("ChkAutoAlternate", true).commit();
    }

    /** Sends the system's broadcast for a network of that type, and waits for the app's answer. */
    private void connect(int type, boolean connected) {
        long before = broadcasts(DNS_CHANGED);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The extra is the inverse of connected, so false means a usable network.
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(intent);
        // No answer is expected without a connection, so the looper just runs once to let the
        // receiver handle the broadcast before the checks.
        if (connected) waitFor(() -> broadcasts(DNS_CHANGED) > before);
        else waitFor(() -> true);
    }

    @Test
    public void wifiSetsNetAndEth0AndTheMainScreenRereads() throws Exception {
        prefs.edit().putBoolean("ChkAutoWifi", true).putBoolean("ChkShowToast", true).commit();
        // Set directly, so the toast below is shown.
        app.PrefNotification = true;
        SetDNSActivity main = Robolectric.buildActivity(SetDNSActivity.class).setup().get();
        EditText field = (EditText) main.findViewById(R.id.EditDnsOne);
        waitFor(() -> field.getText().toString().equals("1.1.1.1"));

        connect(ConnectivityManager.TYPE_WIFI, true);
        assertEquals("Set DNS Complete", ShadowToast.getTextOfLatestToast());
        assertEquals("8.8.8.8", prop("net.dns1"));
        assertEquals("8.8.8.8", prop("dhcp.eth0.dns1"));
        assertEquals("8.8.4.4", prop("net.dns2"));
        assertEquals("8.8.4.4", prop("dhcp.eth0.dns2"));
        // Wi-Fi leaves the mobile adapter at its seeded 9.9.9.9.
        assertEquals("9.9.9.9", prop("net.rmnet0.dns1"));
        // The open main screen rereads the device and shows the new address.
        waitFor(() -> field.getText().toString().equals("8.8.8.8"));
    }

    @Test
    public void mobileSetsEveryAdapterButEth0() throws Exception {
        prefs.edit().putBoolean("ChkAutoMobile", true).commit();
        connect(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("8.8.8.8", prop("net.dns1"));
        assertEquals("8.8.8.8", prop("net.rmnet0.dns1"));
        assertEquals("8.8.4.4", prop("net.rmnet0.dns2"));
        // Mobile leaves the eth0 adapter at its seeded 4.2.2.1.
        assertEquals("4.2.2.1", prop("dhcp.eth0.dns1"));
    }

    @Test
    public void nothingIsWrittenWithTheBoxOffOrNoConnection() throws Exception {
        prefs.edit().putBoolean("ChkAutoMobile", true).commit();
        // Wi-Fi has no auto box here, and the mobile broadcast has no connection, so both values
        // stay as seeded.
        connect(ConnectivityManager.TYPE_WIFI, true);
        connect(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals("1.1.1.1", prop("net.dns1"));
        assertEquals("9.9.9.9", prop("net.rmnet0.dns1"));
    }
}
