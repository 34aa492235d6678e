/*
 * A settings screen that keeps each DNS preset list in step with its address text field. Choosing
 * a preset copies its address into the field. Typing a different address resets the list to its
 * Custom entry. Turning on automatic setting is undone unless the field holds a complete IPv4
 * address. PriDns and AltDns hold the last known field values, so the change callback can tell its
 * own writes apart from user edits; the listener is registered only between onResume and onPause.
 */
package com.beldetix.dnschanger;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onResume and kept current by the change callback; a PrimaryDNS or AlternateDNS value
	 * different from these counts as a user edit.
	 */
	private String PriDns;
	private String AltDns;
	private static final String TAG = PrefsActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		fillDnsListPrefs();
	}
	  
	@Override
	protected void onResume() {
	    super.onResume();

	    // Set up a listener whenever a key changes            
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Read after registering, because changes made while paused reached no listener.
		PriDns = getPreferenceScreen().getSharedPreferences().getString("PrimaryDNS", "");
		AltDns = getPreferenceScreen().getSharedPreferences().getString("AlternateDNS", "");
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    // Unregister the listener whenever a key changes            
	    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);    
	}

	/**
	 * Both lists share the application's arrays, whose index 0 is the Custom entry with value "0".
	 */
	protected void fillDnsListPrefs() {
		ListPreference list;
		
		list = (ListPreference)findPreference("ListPrimaryDNS");
		list.setEntries(((DNSChangerApplication)getApplication()).DnsListEntries);
		list.setEntryValues(((DNSChangerApplication)getApplication()).DnsListValues);
		
		list = (ListPreference)findPreference("ListAlternateDNS");
		list.setEntries(((DNSChangerApplication)getApplication()).DnsListEntries);
		list.setEntryValues(((DNSChangerApplication)getApplication()).DnsListValues);

	}


	  // When a key changes
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    String value;
	    if (key.equals("ListPrimaryDNS")) {	    	
	    	value = sharedPreferences.getString(key, "0");
	    	// "0" is the Custom slot and carries no address; an address equal to the stored one
	    	// needs no copy.
	    	if (!value.equals("0") && value.length()>0 && !value.equals(sharedPreferences.getString("PrimaryDNS", ""))) {
	    		// Recording the address first means the nested PrimaryDNS callback sees no
	    		// difference and leaves the list selection alone.
	    		PriDns = value;
	    		EditTextPreference editPref = (EditTextPreference) findPreference("PrimaryDNS");
	    		// setText itself stores the value and fires the PrimaryDNS callback, which finds
	    		// it equal to PriDns and leaves the list alone.
	    		editPref.setText(value);
	    		sharedPreferences.edit().putString("PrimaryDNS", value).commit();
	    	}
	    } else if (key.equals("ListAlternateDNS")) {
	    	value = sharedPreferences.getString(key, "0");
	    	if (!value.equals("0") && value.length()>0 && !value.equals(sharedPreferences.getString("AlternateDNS", ""))) {
	    		AltDns = value;
	    		EditTextPreference editPref = (EditTextPreference) findPreference("AlternateDNS");
	    		editPref.setText(value);
	    		sharedPreferences.edit().putString("AlternateDNS", value).commit();
	    	}
	    } else if (key.equals("PrimaryDNS")) {
	    	// A mismatch means the user typed the address, so the list no longer describes it.
	    	if (!sharedPreferences.getString("PrimaryDNS", "").equals(PriDns)) {
		    	ListPreference listPref = (ListPreference) findPreference("ListPrimaryDNS");
		    	// setValueIndex(0) stores "0", which fires the ListPrimaryDNS callback; the "0"
		    	// test there stops any copy.
		    	listPref.setValueIndex(0);	
			    PriDns = getPreferenceScreen().getSharedPreferences().getString("PrimaryDNS", "");
	    	}	    		    	
	    } else if (key.equals("AlternateDNS")) {
	    	if (!sharedPreferences.getString("AlternateDNS", "").equals(AltDns)) {
		    	ListPreference listPref = (ListPreference) findPreference("ListAlternateDNS");
		    	listPref.setValueIndex(0);	
			    AltDns = getPreferenceScreen().getSharedPreferences().getString("AlternateDNS", "");
	    	}	    		    	
	    } else if (key.equals("ChkShowToast")) {
	    	((DNSChangerApplication)getApplication()).PrefNotification = sharedPreferences.getBoolean(key, false);
	    } else if (key.equals("ChkAutoPrimary")) {
	    	if (sharedPreferences.getBoolean(key,false)){
	    		// The check runs only when the box is turned on; turning it off is always
	    		// accepted.
	    		if (!CheckValidFullIP(sharedPreferences.getString("PrimaryDNS", ""))) {
			    	CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference("ChkAutoPrimary");
			    	// setChecked(false) stores false and fires this callback again with false,
			    	// which skips the check.
			    	checkBoxPref.setChecked(false);
			    	sharedPreferences.edit().putBoolean("ChkAutoPrimary", false);
			    	Toast.makeText(this,"Please set valid primary DNS IP or select preset from list first", Toast.LENGTH_LONG).show();
	    		}
	    	}
	    } else if (key.equals("ChkAutoAlternate")) {
	    	if (sharedPreferences.getBoolean(key,false)){
	    		if (!CheckValidFullIP(sharedPreferences.getString("AlternateDNS", ""))) {
			    	CheckBoxPreference checkBoxPref = (CheckBoxPreference) findPreference("ChkAutoAlternate");
			    	checkBoxPref.setChecked(false);
			    	sharedPreferences.edit().putBoolean("ChkAutoAlternate", false);
			    	Toast.makeText(this,"Please set valid alternate DNS IP or select preset from list first", Toast.LENGTH_LONG).show();
	    		}	
	    	}
	    }
	}

	// Accepts only complete IPv4 addresses with four parts
	private boolean CheckValidFullIP(String s) {
		boolean valid = false;
		int periodcount = 0;
		int j, k, next = 0;

		// The loop runs while next is at most the length, so an empty final segment is still
		// examined: "10.0.0." ends with an empty segment and returns false.
		while(next <= s.length()) {
	        k = next;
	        j = s.indexOf(".",next);
	        if (j != -1) {
	            next = j;
	            periodcount++;
	        } else {
	            next = s.length();
	        }
	        if (next-k <= 0) return valid;
	        try {
	        	String in = s.substring(k, next);
	        	// A segment must start with a digit and parse to at most 255, so "+1" and "300"
	        	// are refused.
	        	if (in.length()>0 && Character.isDigit(in.charAt(0)) && Integer.parseInt(in) <= 255) {
	                // Steps past the period that ended this segment.
	                next++;
	        	} else {
	        		return valid;
	        	}
	        } catch (NumberFormatException e) {
	        	return valid;
	        }
		}    
	
	    if (periodcount == 3) valid = true;
	    return valid;
	}
	
}
