/*
 * Shows the device's primary and alternate DNS servers in two fields and writes new ones to system
 * properties through shell commands. Reading (CGetDNS) runs getprop without root and writing
 * (CSetDNS) runs setprop through superuser, both off the main thread. Each task turns its button
 * unclickable until its onPostExecute turns it back on. Two receivers are registered only between
 * onResume and onPause: a DNS_CHANGED broadcast re-reads the servers, and a LIST_UPDATED broadcast
 * clears the list status labels. IPTextWatcher reverts any edit that fails a per-segment
 * dotted-address check.
 */
package com.beldetix.dnschanger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teslacoilsw.quicksshd.ShellCommand;

import java.util.ArrayList;
import java.util.List;

public class SetDNSActivity extends Activity {
	private static final String TAG = "SetDNS";
	private static final int NETWORK_PDP = 1;
	private static final int NETWORK_RMNET  = 2;
	private static final int NETWORK_WIFI = 4;
	
	DNSChangeReceiver changereceiver;
	DNSListUpdateReceiver updatereceiver;
	IntentFilter changefilter;
	IntentFilter updatefilter;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The dialog covers only the synchronous setup below; Initialize merely starts CGetDNS, so
    	// the fields may still be empty when it is dismissed.
    	ProgressDialog progress = ProgressDialog.show(this, "", "Loading data", false);  
        
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.setdns);
        
        EditText edt1 = (EditText)findViewById(R.id.EditDnsOne);
        EditText edt2 = (EditText)findViewById(R.id.EditDnsTwo);
        // 15 is the length of the longest dotted quad, 255.255.255.255.
        InputFilter[] TextFilter = {new InputFilter.LengthFilter(15)}; //limit length of IP address
        edt1.setFilters(TextFilter);
        edt2.setFilters(TextFilter);
        // Each field gets its own watcher, since a watcher keeps per-field state in oldText.
        edt1.addTextChangedListener(new IPTextWatcher(edt1));
        edt2.addTextChangedListener(new IPTextWatcher(edt2));
        
        Initialize();
        
        // Receivers are built here but registered only while the activity is resumed; these action
        // strings must match what the senders broadcast.
        changefilter = new IntentFilter("com.beldetix.dnschanger.DNS_CHANGED");
        changereceiver = new DNSChangeReceiver();
        
        updatefilter = new IntentFilter("com.beldetix.dnschanger.LIST_UPDATED");
        updatereceiver = new DNSListUpdateReceiver();

        progress.dismiss();   
        
        // The superuser prompt may wait for the user, so the check runs in the background.
        new AsyncTask<Void, Void, Boolean>() {
        	protected Boolean doInBackground(Void... params) {
        		ShellCommand cmd = new ShellCommand();
        		return cmd.canSU();
        	}
        	protected void onPostExecute(Boolean canSU) {
        		if(!canSU){
        			Toast.makeText(SetDNSActivity.this, "Unable to obtain superuser permissions, will be unable to set dns until allowed", Toast.LENGTH_LONG).show();
        		}
        	}
        }.execute();
    }
    
    protected void onDestroy(){
    	super.onDestroy();
    }
    
    protected void onResume(){
    	super.onResume();
    	registerReceiver(changereceiver, changefilter);
    	registerReceiver(updatereceiver, updatefilter);
    }
    
    protected void onPause(){
    	super.onPause();
    	// Must mirror onResume exactly: unregistering a receiver that is not registered throws
    	// IllegalArgumentException.
    	unregisterReceiver(changereceiver);
    	unregisterReceiver(updatereceiver);
    }
    
    public void Initialize(){
    	// Stays unclickable until CGetDNS.onPostExecute turns it back on, so the button cannot
    	// start a second read while one is pending.
    	findViewById(R.id.BtnGet).setClickable(false);
    	(new CGetDNS()).execute();
    }
    
    /**
     * Same as Initialize; called by DNSChangeReceiver when a DNS_CHANGED broadcast arrives.
     */
    public void GetDNS(){
    	findViewById(R.id.BtnGet).setClickable(false);
    	new CGetDNS().execute(); //gets system dns and fills in
    }
    
    public void onClick(View view){
        // Dispatches by comparing the clicked view with each button found by id.
        if(view.equals(findViewById(R.id.BtnSet))){
        	findViewById(R.id.BtnSet).setClickable(false); //disable btnset
        	// Passes the primary text, then the alternate text; CSetDNS reads them as ip[0] and
        	// ip[1]. CSetDNS.onPostExecute turns the button back on whatever the result.
        	new CSetDNS().execute(((EditText)findViewById(R.id.EditDnsOne)).getText().toString(),  //background task, sets dns
        			((EditText)findViewById(R.id.EditDnsTwo)).getText().toString());
        }
        else if(view.equals(findViewById(R.id.BtnGet))){ //get dns from system
        	findViewById(R.id.BtnGet).setClickable(false); //disable btnGet
        	new CGetDNS().execute();
		}
        else if(view.equals(findViewById(R.id.BtnListDnsPri))){
        	CharSequence[] entries = ((DNSChangerApplication)getApplication()).DnsListEntries;
        	final CharSequence[] values = ((DNSChangerApplication)getApplication()).DnsListValues;
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Select predefined DNS");
        	builder.setItems(entries, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int item) {
        	        // Index 0 leaves the field as it is; any other index copies the value at that
        	        // index, so DnsListEntries and DnsListValues must be parallel arrays.
        	        if(item > 0)
        	        	((EditText)findViewById(R.id.EditDnsOne)).setText(values[item]);
        	    }
        	});
        	AlertDialog alert = builder.create();
        	alert.show();
        }
        else if(view.equals(findViewById(R.id.BtnListDnsAlt))){
        	CharSequence[] entries = ((DNSChangerApplication)getApplication()).DnsListEntries;
        	final CharSequence[] values = ((DNSChangerApplication)getApplication()).DnsListValues;
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Select predefined DNS");
        	builder.setItems(entries, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int item) {
        	        // Same selection rule as the primary list, but fills the alternate field.
        	        if(item > 0)
        	        	((EditText)findViewById(R.id.EditDnsTwo)).setText(values[item]);
        	    }
        	});
        	AlertDialog alert = builder.create();
        	alert.show();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        
        // Only the preferences item is handled, yet true is returned for every item, marking it
        // consumed.
        switch (item.getItemId()) {
        case R.id.itemPrefs:
            i = new Intent(this, PrefsActivity.class);
            startActivity(i);
            break;
        }
        return true;
    }
    
    /**
     * The two fields are written on the worker thread in doInBackground and read in onPostExecute
     * on the main thread, which AsyncTask runs after the background work.
     */
    class CGetDNS extends AsyncTask<Integer, Integer, String>{ //Retrieves dns from system
    	private String PriDNS = "";
    	private String AltDNS = "";
    	
    	@Override
    	protected String doInBackground(Integer... target) {
    		// Nothing below assigns another value, so onPostExecute takes the SUCCESS branch
    		// whenever doInBackground returns.
    		String Result = "SUCCESS";
    		
    		ShellCommand cmd = new ShellCommand();
    		// Runs through the plain shell, so no superuser is needed; stdout is copied into the
    		// field as returned.
    		ShellCommand.CommandResult response = cmd.sh.runWaitFor("getprop net.dns1");
      		PriDNS = response.stdout;
      		AltDNS = cmd.sh.runWaitFor("getprop net.dns2").stdout;
    		
    		return Result;
    	}
    	
    	protected void onProgressUpdate(Integer... values) {
    		super.onProgressUpdate(values);
    	}
    	
    	protected void onPostExecute(String result) {
        	if (result == "SUCCESS") {
        		((EditText)findViewById(R.id.EditDnsOne)).setText(PriDNS);
        		((EditText)findViewById(R.id.EditDnsTwo)).setText(AltDNS);
        	}
        	// Turned back on after every run.
        	findViewById(R.id.BtnGet).setClickable(true);
    	}
    }
    
    class CSetDNS extends AsyncTask<String, Integer, String> {
    	private final String TAG = CSetDNS.class.getSimpleName();
    	
    	@Override
    	protected String doInBackground(String... ip) {
    		String result = "No DNS entered";
    		
    		// Proceeds if at least one field is non-empty; with both empty the task returns "No
    		// DNS entered" without running any command.
    		if(ip[0].length() != 0 || ip[1].length() != 0){
    			ShellCommand cmd = new ShellCommand();
        		if(!cmd.canSU()){
        			result = "Unable to obtain superuser permission";
        			Log.i(TAG, result);
        		}
        		else{
        			List<String> adapters = new ArrayList<String>();
            		// getprop with no argument prints every property, one per line, in the form
            		// [name]: [value].
            		ShellCommand.CommandResult response = cmd.sh.runWaitFor("getprop");
          			String[] str_response = response.stdout.split("\n");
          			int index;
          			
          			for(int i = 0; i < str_response.length; i++){
          				if((index = str_response[i].indexOf(".dns1")) > 0 && 
          						index < str_response[i].indexOf("]")){ //adapter name
          					adapters.add(str_response[i].substring(1, 
          							str_response[i].indexOf("]") - 1));
          				}
          			}
          			
          			// Set once the name list is built; the setprop calls below do not change it.
          			result = "Set DNS success";
          			
          			// An empty field is skipped, so only the entered server is written; each
          			// prefix gets 1 or 2 appended, giving for example setprop net.dns1 8.8.8.8.
          			if(ip[0].length() > 0){
      					for(int i = 0; i < adapters.size(); i++){
          					cmd.su.runWaitFor("setprop " + adapters.get(i) + "1 " + ip[0]);
          				}
      				}
          			if(ip[1].length() > 0){
      					for(int i = 0; i < adapters.size(); i++){
          					cmd.su.runWaitFor("setprop " + adapters.get(i) + "2 " + ip[1]);
          				}	
      				}
        		}
    		}
    		
    		return result;
    	}
    		
    	protected void onProgressUpdate(Integer... values) {
    		super.onProgressUpdate(values);
    	}
    	
        /**
         * Shows a toast only when the notification preference is on; the Set button is turned back
         * on in both cases.
         */
        protected void onPostExecute(String result) {
        	//report result to user
        	if(((DNSChangerApplication)getApplication()).PrefNotification)
        		Toast.makeText(SetDNSActivity.this, result, Toast.LENGTH_LONG).show();
        	
        	findViewById(R.id.BtnSet).setClickable(true);
        }
	}
    
    class DNSChangeReceiver extends BroadcastReceiver{ //refreshes shown dns when it changes
    	private final String TAG = DNSChangeReceiver.class.getSimpleName();
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, so it can start a new CGetDNS directly.
			GetDNS();
		}

    }
    
    /**
     * Clears the primary and alternate list status labels whenever an updated predefined list is
     * announced.
     */
    class DNSListUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			//clear txtDnsListStatus
			TextView status = (TextView)findViewById(R.id.txtDnsListStatusPri);
			status.setText("");
			
			status = (TextView)findViewById(R.id.txtDnsListStatusAlt);
			status.setText("");
		}
    }
    
    /**
     * Reverts an edit by saving the text before each change and restoring it afterwards if the new
     * text fails CheckValidIP.
     */
    class IPTextWatcher implements TextWatcher {
    	private static final String TAG = "IPTextWatcher";
    	private String oldText;
    	private EditText editText;
    	
    	public IPTextWatcher(EditText e){
    		editText = e;
    	}
    	
    	public void afterTextChanged(Editable s) {
    		if(!CheckValidIP(editText.getText().toString())){
    			// setText re-enters this watcher: beforeTextChanged saves the rejected text, but
    			// the restored text passes the check, so the recursion stops after one level.
    			editText.setText(oldText);
    		}
    	}
    	
    	public void beforeTextChanged(CharSequence s, int start, int count,
    			int after) {
    		oldText = editText.getText().toString();
    	}
    	
    	public void onTextChanged(CharSequence s, int start, int before, int count) {
    		
    	}
    	
    	/**
    	 * Accepts partial input while typing. Segments between dots are checked only when
    	 * non-empty, so 192.168. and even 1..2 pass. A segment fails on a leading zero (01), a
    	 * non-digit, or a value over 255 (256). More than three dots fails, as in 1.2.3.4.
    	 */
    	private boolean CheckValidIP(String s){
    		int periodcount = 0;
    		
    		// next is the index of the following dot, or the string length for the last segment;
    		// start then moves past that dot.
    		for(int start = 0, next = 0; start < s.length(); start = next + 1){
    			next = s.indexOf(".", start);
    			if(next != -1)
    				periodcount++;
    			else
    				next = s.length();
    			
    			if(next - start > 0){
    				try{
    					String in = s.substring(start, next);
    					if(in.charAt(0) == '0' && in.length() > 1)
    						return false;
    					// A sign is not part of an address.
    					if(!Character.isDigit(in.charAt(0)))
    						return false;
    					if(Integer.parseInt(in) > 255)
    						return false;
    				}
    				catch(NumberFormatException ex){
    					// Catches any non-digit after the first character, such as 1a, and digit
    					// runs too long for an int.
    					return false;
    				}
    			}
    		}
    		
    		if(periodcount > 3)
    			return false;
    			
    		return true;	
    	}

		
    }
}
