/*
 * Serves a preset list from a local HTTP server and checks how downloads fill the application's
 * DnsListEntries and DnsListValues arrays, the main screen, the list dialog and the preference
 * lists. The @Before method points the DnsListUrl preference at the server, and download() is the
 * only way the tests trigger and wait for a fetch. It counts LIST_UPDATED broadcasts, so each test
 * sees a finished download and never an earlier one.
 */
package com.beldetix.dnschanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DnsListTest extends AppTest {
    private static final String LIST_UPDATED = "com.beldetix.dnschanger.LIST_UPDATED";
    private HttpServer server;

    /** Serves the list file of stubs/, with one broken line added, as the list server would. */
    @Before
    public void startListServer() throws Exception {
        byte[] list = (new String(Files.readAllBytes(Paths.get("stubs/dnslist.txt"))) + "Nowhere;broken\n").getBytes();
        // Port 0 lets the system pick a free port; the chosen port is read back when the URL is
        // built below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dns.txt", exchange -> {
            // The declared length is exactly the body's byte count, so the client reads the whole
            // list, broken line included.
            exchange.sendResponseHeaders(200, list.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(list);
            }
        });
        server.start();
        // commit() stores the URL at once, so any download that reads the preference afterwards
        // goes to this server.
        prefs.edit().putString("DnsListUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/dns.txt").commit();
    }

    @After
    public void stopListServer() {
        server.stop(0);
    }

    /** Waits for the download that onCreate started, then downloads again from the server. */
    private void download() {
        // ">= 1" because the first download may already have ended before this point.
        waitFor(() -> broadcasts(LIST_UPDATED) >= 1);
        // Counting first means only a broadcast sent after this call can end the next wait.
        long before = broadcasts(LIST_UPDATED);
        app.updateDnsList();
        waitFor(() -> broadcasts(LIST_UPDATED) > before);
    }

    @Test
    public void downloadFillsTheListAndClearsTheStatusLines() {
        SetDNSActivity main = Robolectric.buildActivity(SetDNSActivity.class).setup().get();
        download();
        // Six entries are "Custom" with value "0" plus the five servers of the file; the broken
        // line adds none.
        assertEquals(6, app.DnsListEntries.length);
        assertEquals("Custom", app.DnsListEntries[0]);
        assertEquals("0", app.DnsListValues[0]);
        // Labels take the form "country - provider".
        assertEquals("United States - Google", app.DnsListEntries[1]);
        assertEquals("Germany - Digitalcourage", app.DnsListEntries[5]);
        assertEquals("5.9.164.112", app.DnsListValues[5]);
        assertEquals("", ((TextView) main.findViewById(R.id.txtDnsListStatusPri)).getText().toString());
        assertEquals("", ((TextView) main.findViewById(R.id.txtDnsListStatusAlt)).getText().toString());

        // A second download of the same list still gives six values, so repeated servers are not
        // added twice.
        download();
        assertEquals(6, app.DnsListValues.length);
    }

    @Test
    public void noNetworkKeepsTheList() {
        download();
        String[] before = app.DnsListEntries;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next download reports CONNECTED as false.
        shadowOf(cm).setActiveNetworkInfo(null);
        download();
        assertFalse(lastBroadcast(LIST_UPDATED).getBooleanExtra("com.beldetix.dnschanger.CONNECTED", true));
        // assertSame checks that the very same array is still in place, not just equal contents.
        assertSame(before, app.DnsListEntries);
    }

    @Test
    public void listButtonFillsTheField() {
        download();
        SetDNSActivity main = Robolectric.buildActivity(SetDNSActivity.class).setup().get();
        EditText field = (EditText) main.findViewById(R.id.EditDnsTwo);
        // A clickable Get button shows that the activity's startup read has finished.
        waitFor(() -> main.findViewById(R.id.BtnGet).isClickable());
        // The field is emptied so that picking "Custom" can be seen to leave it empty rather than
        // write its value "0".
        field.setText("");

        main.findViewById(R.id.BtnListDnsAlt).performClick();
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertArrayEquals(app.DnsListEntries, dialog.getItems());
        dialog.clickOnItem(0);
        assertEquals("", field.getText().toString());

        main.findViewById(R.id.BtnListDnsAlt).performClick();
        // Item 4 is a real server, so its value lands in the field.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
        assertEquals(app.DnsListValues[4], field.getText().toString());
    }

    @Test
    public void preferencesOfferTheDownloadedList() {
        download();
        PrefsActivity prefsScreen = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        // The primary and the alternate lists must both match the downloaded arrays.
        for (String key : new String[] {"ListPrimaryDNS", "ListAlternateDNS"}) {
            ListPreference list = (ListPreference) prefsScreen.findPreference(key);
            assertArrayEquals(app.DnsListEntries, list.getEntries());
            assertArrayEquals(app.DnsListValues, list.getEntryValues());
        }
    }
}
