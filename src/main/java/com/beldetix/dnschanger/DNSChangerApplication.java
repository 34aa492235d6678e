/*
 * Keeps the app-wide DNS state. On start it loads the preset DNS list from the local SQLite table
 * into the entry and value arrays used by the settings screen. It then starts a background
 * download that refreshes that table from a semicolon-separated text list. It listens for the
 * NETWORKCHANGE broadcast sent by NetworkReceiver and runs a background task that writes the
 * chosen primary and alternate addresses into system DNS properties through root shell commands.
 * Outcomes go out as broadcasts: LIST_UPDATED after each download attempt and DNS_CHANGED after
 * each set attempt, while the taskRunning flag keeps set tasks from overlapping.
 */
package com.beldetix.dnschanger;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.widget.Toast;

import com.teslacoilsw.quicksshd.ShellCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DNSChangerApplication extends Application {

    private static final String TAG = DNSChangerApplication.class.getSimpleName();
    /**
     * Default list address, used only when the DnsListUrl preference has no value.
     */
    private static final String urlToDownload = "https://dnslists.example/dnschanger/dns.txt";
    /**
     * Mirrors the ChkShowToast preference; PrefsActivity updates it on change, and
     * CAutoSetDNS.onPostExecute reads it to decide whether to show a toast.
     */
    public boolean PrefNotification;
    /**
     * DnsListEntries and DnsListValues are parallel arrays filled by loadDnsListFromDatabase, with
     * slot 0 holding the Custom entry; they stay null until a load succeeds.
     */
    public String[] DnsListEntries;
    public String[] DnsListValues;
    private boolean PrefDnsListLoaded;
    private SharedPreferences prefs;
    /**
     * Set by NetworkChangeReceiver before a set task starts and cleared in that task's
     * onPostExecute.
     */
    private boolean taskRunning;
    private NetworkChangeReceiver networkreceiver;
    /**
     * Shared by the download task and loadDnsListFromDatabase; each path assigns its own opened
     * database here and closes it when finished.
     */
    private SQLiteDatabase db;
    private DNSListDatabase dnsdb;
    private static final int MOBILENETWORK_PDP = 1;
    private static final int MOBILENETWORK_RMNET = 2;

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The inner receiver is registered at runtime for the NETWORKCHANGE action that
        // NetworkReceiver sends, so set requests reach this object's preferences and flag;
        // onTerminate unregisters it.
        networkreceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter("com.beldetix.dnschanger.NETWORKCHANGE");
        registerReceiver(networkreceiver, filter);

        // Must exist before loadDnsListFromDatabase below, which opens the database through it.
        dnsdb = new DNSListDatabase(this);

        PrefDnsListLoaded = false;  // Flag no Dns list is loaded

        PrefNotification = prefs.getBoolean("ChkShowToast", false);

        // Loading the stored copy first gives the settings lists entries even when the download
        // fails; a successful download reloads them in GetDNSListTask.onPostExecute.
        loadDnsListFromDatabase();
        updateDnsList();

        taskRunning = false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterReceiver(networkreceiver);
    }

    /**
     * Starts an su process and discards it; an IOException, for example when no su binary is
     * present, is ignored.
     */
    public void TestPermissions() {
        try {
            Runtime.getRuntime().exec("su");
        } catch (IOException e) {
        }
    }

    /**
     * True when either automatic box is on, whatever the address values are.
     */
    public boolean GetAutoSetDNS() {
        return prefs.getBoolean("ChkAutoPrimary", false) || prefs.getBoolean("ChkAutoAlternate", false);
    }


    // Starts a background task that sets the DNS for the given network type
    private void CheckDNSMatch(int networkType) {
        new CAutoSetDNS().execute(networkType);
    }

    // Sets the configured DNS servers for the connected network type
    class CAutoSetDNS extends AsyncTask<Integer, Integer, String> {
        private final String TAG = CAutoSetDNS.class.getSimpleName();
        /**
         * These two values must equal NetworkReceiver's NETWORK_MOBILE and NETWORK_WIFI, since
         * that receiver puts them in the NETWORKTYPE extra.
         */
        private final int NETWORK_MOBILE = 1;
        private final int NETWORK_WIFI = 2;

        /**
         * network[0] selects the branch; the result is a status message, or an empty string when
         * no property was written.
         */
        protected String doInBackground(Integer... network) {
            String result = "";

            ShellCommand cmd = new ShellCommand();
            List<String> adapters = new ArrayList<String>();
            ShellCommand.CommandResult response;
            String str_response[];
            String dns;

            // Get list of interfaces
            response = cmd.sh.runWaitFor("getprop");
            // Each getprop line has the form "[key]: [value]".
            str_response = response.stdout.split("\n");

            for(int i=0; i < str_response.length; i++){
                int index = str_response[i].indexOf(".dns1");
                if (index > 0 && index < str_response[i].indexOf("]")) {
                    adapters.add(str_response[i].substring(1, str_response[i].indexOf("]") - 1));
                }
            }

            boolean changed = false;
            if (network[0].intValue() == NETWORK_MOBILE) {
                if (prefs.getBoolean("ChkAutoPrimary", false)) {
                    dns = prefs.getString("PrimaryDNS", "");
                    if (dns.length() > 0 && Patterns.IP_ADDRESS.matcher(dns).matches()) {
                        // Obtain superuser permission
                        if (!cmd.canSU()) return "Unable to obtain superuser permission";

                        // Set properties for all interfaces
                        for ( int i=0; i<adapters.size(); i++) {
                            // Keys containing eth0 are left out here; the Wi-Fi branch writes the
                            // dhcp.eth0 properties.
                            if (adapters.get(i).indexOf("eth0") < 0) {
                                // Appending "1" turns the trimmed key back into a dns1 property,
                                // such as "net.rmnet0.dns" into "net.rmnet0.dns1".
                                cmd.su.runWaitFor("setprop "+adapters.get(i)+"1 "+dns);
                            }
                        }
                        // Marked even when no adapter matched, so the completion message can
                        // appear without any setprop having run.
                        changed = true;
                    }
                }

                // Same steps for the alternate address, with suffix "2" giving dns2 properties.
                if (prefs.getBoolean("ChkAutoAlternate", false)) {
                    dns = prefs.getString("AlternateDNS", "");
                    if (dns.length() > 0 && Patterns.IP_ADDRESS.matcher(dns).matches()) {
                        // Obtain superuser permission
                        if (!cmd.canSU()) return "Unable to obtain superuser permission";

                        // Set properties for all interfaces
                        for ( int i=0; i<adapters.size(); i++) {
                            if (adapters.get(i).indexOf("eth0") < 0) {
                                cmd.su.runWaitFor("setprop "+adapters.get(i)+"2 "+dns);
                            }
                        }
                        changed = true;
                    }
                }
            }

            // If network type is WIFI
            if (network[0].intValue() == NETWORK_WIFI) {
                if (prefs.getBoolean("ChkAutoPrimary", false)) {
                    dns = prefs.getString("PrimaryDNS", "");
                    String tmpDns = "";
                    // The current net.dns1 value is read so that setprop is skipped when the
                    // stored address already equals it.
                    response = cmd.sh.runWaitFor("getprop net.dns1");
                    if (response.stdout.length() > 0) tmpDns = response.stdout;

                    if (dns.length() > 0 && Patterns.IP_ADDRESS.matcher(dns).matches() && !dns.equals(tmpDns)) {
                        // Obtain superuser permission
                        if (!cmd.canSU()) return "Unable to obtain superuser permission";
                        cmd.su.runWaitFor("setprop net.dns1 "+dns);
                        // Both the global property and the eth0 DHCP property get the same
                        // address.
                        cmd.su.runWaitFor("setprop dhcp.eth0.dns1 "+dns);
                        changed = true;
                    }
                }

                if (prefs.getBoolean("ChkAutoAlternate", false)) {
                    dns = prefs.getString("AlternateDNS", "");
                    String tmpDns = "";
                    response = cmd.sh.runWaitFor("getprop net.dns2");
                    if (response.stdout.length() > 0) tmpDns = response.stdout;

                    if (dns.length() > 0 && Patterns.IP_ADDRESS.matcher(dns).matches() && !dns.equals(tmpDns)) {
                        // Obtain superuser permission
                        if (!cmd.canSU()) return "Unable to obtain superuser permission";
                        cmd.su.runWaitFor("setprop net.dns2 "+dns);
                        cmd.su.runWaitFor("setprop dhcp.eth0.dns2 "+dns);
                        changed = true;
                    }
                }
            }

            // An empty result makes onPostExecute skip the toast; the superuser failure message is
            // non-empty and can still be shown.
            if (changed) result = "Set DNS Complete";
            return result;   //Return Service Status Message
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(String result) {
            if(PrefNotification && result.length()>0) Toast.makeText(DNSChangerApplication.this,result, Toast.LENGTH_LONG).show();
            // Clearing the flag lets the next NETWORKCHANGE start a new task; DNS_CHANGED is
            // broadcast whether or not anything was written.
            taskRunning = false;
            DNSChanged();
        }
    }

    private void DNSChanged() {
        Intent intent = new Intent("com.beldetix.dnschanger.DNS_CHANGED");
        sendBroadcast(intent);
    }

    // Broadcast listener for network change notifications
    class NetworkChangeReceiver extends BroadcastReceiver {
        private final String TAG = NetworkChangeReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            // News.. Network has changed. Lets keep an eye on it.
            if (!taskRunning) {
                // The flag is set before the task starts, so broadcasts arriving while it runs are
                // dropped rather than queued.
                taskRunning = true;
                // A missing extra gives 0, which matches neither branch, so the task writes
                // nothing but still broadcasts DNS_CHANGED.
                CheckDNSMatch(intent.getIntExtra("com.beldetix.dnschanger.NETWORKTYPE", 0));
            }
        }
    }

    /**
     * Returns -1 when no network is connected and 0 otherwise, including when the download fails
     * with an exception.
     */
    class GetDNSListTask extends AsyncTask <Integer, Integer, Integer>
    {
        private final String TAG = GetDNSListTask.class.getSimpleName();

        protected Integer doInBackground(Integer... params) {
            Integer result = 0;
            URL url;
            String line;

            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // A null active network and a non-connected one both end the task before any
            // connection is opened.
            if (ni != null) {
                if (!ni.isConnected()) {
                    return -1;
                }
            } else {
                return -1;
            }

            try {
                // DnsListUrl has no screen; it points the download at another list server.
                url = new URL(prefs.getString("DnsListUrl", urlToDownload));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                conn.setDoInput(true);
                conn.connect();

                InputStream is = conn.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader reader = new BufferedReader(isr);
                try {
                    // Opened inside the try so that the finally block closes the database, the
                    // reader and the connection even if reading stops early.
                    db = dnsdb.getWritableDatabase();
                    ContentValues values = new ContentValues();

                    // Each line is "country;isp;dns"
                    while ((line = reader.readLine()) != null) {
                        String[] data = line.split(";");
                        try {
                            values.clear();
                            values.put("country", data[0]);
                            values.put("isp", data[1]);
                            values.put("dns", data[2]);
                            try {
                                // Uses SQLite REPLACE conflict handling, so a row that clashes
                                // with a unique constraint replaces the stored one; a failing row
                                // is logged and the loop goes on.
                                db.replaceOrThrow("dnslist", null, values);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    db.close();
                    reader.close();
                    conn.disconnect();
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        /*
        * Reloads the list from the database and notifies listeners
        * that the list update has finished
        */
        protected void onPostExecute(Integer result) {
            Intent intent = new Intent("com.beldetix.dnschanger.LIST_UPDATED");
            // On 0 the arrays are reloaded; on -1 the CONNECTED=false extra tells LIST_UPDATED
            // receivers that no network was available.
            if (result.equals(0)) {
                loadDnsListFromDatabase();
            } else {
                intent.putExtra("com.beldetix.dnschanger.CONNECTED", false);
            }
            sendBroadcast(intent);
        }


    }

    public void updateDnsList() {
        // Start download task
        new GetDNSListTask().execute();
    }


    public boolean getPrefDnsListLoaded() {
        return PrefDnsListLoaded;
    }

    // Loads the Dns list from the database into the entry and value arrays
    private void loadDnsListFromDatabase() {
        db = dnsdb.getReadableDatabase();
        try {
            // A null projection returns every column in table order, and the loop reads columns 0,
            // 1 and 2 by position, so that order decides the entry and value text; rows are sorted
            // by country descending.
            Cursor cursor = db.query("dnslist",
                null, null, null,
                    null, null, "country desc");
            try {
                // One extra slot for the Custom entry at index 0.
                String[] entries = new String[cursor.getCount()+1];
                String[] values = new String[cursor.getCount()+1];
                int loop = 1;

                entries[0] = "Custom";
                // "0" marks the Custom slot; PrefsActivity ignores this value when copying a list
                // choice into the address fields.
                values[0] = "0";
                while (cursor.moveToNext()) {
                    // The entry shows columns 1 and 2 joined by " - "; the value is column 0.
                    entries[loop] = cursor.getString(1)+" - "+cursor.getString(2);
                    values[loop] = cursor.getString(0);
                    loop++;
                }
                PrefDnsListLoaded = true;  // Flag Dns list is loaded

                // The arrays are filled locally and assigned only after the cursor loop ends, so
                // readers never see a partly filled list.
                DnsListEntries = entries;
                DnsListValues = values;
            }
            finally {
                cursor.close();
            }
        }
        catch (SQLException e) {
        }
        finally {
            db.close();
        }

    }


}
