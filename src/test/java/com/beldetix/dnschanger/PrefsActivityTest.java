/*
 * Opens the preference screen with a two-item preset list and checks how its preferences keep each
 * other in step. A preset choice writes its address into the text preference, and typing an
 * address sets the list back to "Custom" ("0"). An auto-set box refuses to turn on without a full
 * address. The show-toast box drives the application's PrefNotification flag, and the address
 * dialog takes only partial IPv4 text.
 */
package com.beldetix.dnschanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest extends AppTest {
    private PrefsActivity activity;

    @Before
    public void openPreferences() {
        // Set before the screen is built, so its list preferences show these two entries.
        app.DnsListEntries = new String[] {"Custom", "US - Google"};
        app.DnsListValues = new String[] {"0", "8.8.8.8"};
        activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
    }

    @Test
    public void presetWritesTheAddressAndTypingGoesBackToCustom() {
        ListPreference list = (ListPreference) activity.findPreference("ListPrimaryDNS");
        list.setValue("8.8.8.8");
        assertEquals("8.8.8.8", prefs.getString("PrimaryDNS", ""));
        assertEquals("8.8.8.8", list.getValue());

        ((EditTextPreference) activity.findPreference("PrimaryDNS")).setText("9.9.9.9");
        assertEquals("9.9.9.9", prefs.getString("PrimaryDNS", ""));
        // Typing an address moves the list back to "0", the value of "Custom".
        assertEquals("0", list.getValue());
    }

    @Test
    public void autoSetNeedsAFullAddress() {
        CheckBoxPreference auto = (CheckBoxPreference) activity.findPreference("ChkAutoAlternate");
        EditTextPreference address = (EditTextPreference) activity.findPreference("AlternateDNS");
        // Empty, three parts, trailing dot, a part over 255 and five parts are all refused.
        for (String partial : new String[] {"", "8.8.4", "8.8.4.", "8.8.4.256", "8.8.4.4.4"}) {
            address.setText(partial);
            auto.setChecked(true);
            assertFalse(partial, auto.isChecked());
            // The default of true means this passes only if false was actually stored.
            assertFalse(partial, prefs.getBoolean("ChkAutoAlternate", true));
        }
        // After the loop this is the last toast shown.
        assertEquals("Please set valid alternate DNS IP or select preset from list first",
                ShadowToast.getTextOfLatestToast());

        address.setText("8.8.4.4");
        auto.setChecked(true);
        assertTrue(prefs.getBoolean("ChkAutoAlternate", false));
    }

    @Test
    public void showToastSwitchesNotifications() {
        CheckBoxPreference toast = (CheckBoxPreference) activity.findPreference("ChkShowToast");
        toast.setChecked(true);
        assertTrue(app.PrefNotification);
        toast.setChecked(false);
        assertFalse(app.PrefNotification);
    }

    @Test
    public void addressDialogTakesPartialAddressesOnly() {
        EditText edit = ((IPEditTextPreference) activity.findPreference("PrimaryDNS")).getEditText();
        assertUndoesInvalidEdits(edit, "192.168.");
        // A lone "0" is a valid part, unlike "01".
        edit.setText("0.10.0.1");
        assertEquals("0.10.0.1", edit.getText().toString());
    }
}
