/*
 * Launches the main screen through the package's launcher intent, with three adapters seeded, and
 * checks its fields and buttons. The @Before method waits until Get is clickable, so the first
 * read of the device has finished before any test runs. The tests cover reading the DNS into the
 * fields, the address filter on the fields, writing with Set, and opening the preferences from the
 * menu.
 */
package com.beldetix.dnschanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetDNSActivityTest extends AppTest {
    private SetDNSActivity activity;

    @Before
    public void openMainScreen() throws Exception {
        seedAdapters();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must resolve to this activity.
        assertEquals(SetDNSActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(SetDNSActivity.class, launch).setup().get();
        waitFor(() -> activity.findViewById(R.id.BtnGet).isClickable());
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void launcherOpensTheMainScreen() {
        for (int id : new int[] {R.id.EditDnsOne, R.id.EditDnsTwo, R.id.BtnListDnsPri, R.id.BtnListDnsAlt,
                R.id.BtnSet, R.id.BtnGet}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void showsTheDeviceDnsAndGetReadsItAgain() throws Exception {
        assertEquals("1.1.1.1", field(R.id.EditDnsOne).getText().toString());
        assertEquals("1.0.0.1", field(R.id.EditDnsTwo).getText().toString());

        // Only the net adapter is seeded now; Get must pick up the new values.
        seedProps("net.dns1=8.8.8.8", "net.dns2=8.8.4.4");
        activity.findViewById(R.id.BtnGet).performClick();
        waitFor(() -> field(R.id.EditDnsOne).getText().toString().equals("8.8.8.8"));
        assertEquals("8.8.4.4", field(R.id.EditDnsTwo).getText().toString());
    }

    @Test
    public void fieldsTakePartialAddressesOnly() {
        EditText edit = field(R.id.EditDnsOne);
        // "10.." is a valid partial address, so it is kept as the field's fallback.
        assertUndoesInvalidEdits(edit, "10..");
        // The length filter cuts the fifth digit of the last part before the check sees it.
        edit.setText("255.255.255.2555");
        assertEquals("255.255.255.255", edit.getText().toString());
    }

    @Test
    public void setWritesEveryAdapter() throws Exception {
        app.PrefNotification = true;
        field(R.id.EditDnsOne).setText("8.8.8.8");
        // An empty alternate field leaves net.dns2 at its seeded 1.0.0.1.
        field(R.id.EditDnsTwo).setText("");
        clickSet();
        assertEquals("Set DNS success", ShadowToast.getTextOfLatestToast());
        assertEquals("8.8.8.8", prop("net.dns1"));
        assertEquals("8.8.8.8", prop("net.rmnet0.dns1"));
        // Set writes the primary address to the dns1 property of all three adapters.
        assertEquals("8.8.8.8", prop("dhcp.eth0.dns1"));
        assertEquals("1.0.0.1", prop("net.dns2"));

        // With both fields empty, the toast reports no DNS and nothing is written.
        field(R.id.EditDnsOne).setText("");
        seedProps("net.dns1=1.1.1.1");
        clickSet();
        assertEquals("No DNS entered", ShadowToast.getTextOfLatestToast());
        assertEquals("1.1.1.1", prop("net.dns1"));
    }

    private void clickSet() {
        activity.findViewById(R.id.BtnSet).performClick();
        // Set becomes clickable again once the write has ended.
        waitFor(() -> activity.findViewById(R.id.BtnSet).isClickable());
    }

    @Test
    public void menuOpensThePreferences() {
        // A PopupMenu supplies an empty Menu to fill, since the test has no action bar.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.BtnGet)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.itemPrefs));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefsActivity.class.getName(), started.getComponent().getClassName());
        // The intent that was started must open a screen holding the PrimaryDNS preference.
        assertNotNull(Robolectric.buildActivity(PrefsActivity.class, started).setup().get().findPreference("PrimaryDNS"));
    }
}
