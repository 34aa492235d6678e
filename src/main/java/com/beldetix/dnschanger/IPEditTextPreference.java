/*
 * An EditTextPreference whose field refuses keystrokes that cannot lead to an IPv4 address. Each
 * constructor attaches an IPTextWatcher that saves the text before every change and, after the
 * change, restores the saved text when CheckValidIP rejects the new text.
 */
package com.beldetix.dnschanger;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class IPEditTextPreference extends EditTextPreference{

    private static final String TAG = "IPEditTextPreference";

    class IPTextWatcher implements TextWatcher{
        private static final String TAG = "IPTextWatcher";
        private String oldText;
        private EditText editText;

        public IPTextWatcher(EditText e){
            editText = e;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The restoring setText fires this watcher again, but the restored text passes the
            // check, so the recursion stops after one level.
            if (!CheckValidIP(editText.getText().toString())) editText.setText(oldText);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            oldText = editText.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        // Accepts partially typed IPv4 addresses
        private boolean CheckValidIP(String s) {
            boolean valid = false;
            int periodcount = 0;
            int j, k, next;
            // Each pass handles one segment: next jumps to the following period and the loop
            // increment then steps past it.
            for (next=0; next<s.length(); next++) {
                k = next;
                j = s.indexOf(".",next);
                if (j != -1) {
                    next = j;
                    periodcount++;
                } else {
                    next = s.length();
                }
                // An empty segment, as after the trailing period in "192.168." while typing, is
                // skipped rather than rejected.
                if (next-k > 0) {
                    try {
                        String in = s.substring(k, next);
                        // Rejects a leading zero such as "01", while a lone "0" passes.
                        if (in.charAt(0) == '0' && in.length() > 1) {
                            return valid;
                        }
                        // Integer.parseInt accepts signs such as "+5", so the first character must
                        // be a digit.
                        if (!Character.isDigit(in.charAt(0))) {
                            return valid;
                        }
                        if (Integer.parseInt(in) > 255) {
                            return valid;
                        }
                    } catch (NumberFormatException e) {
                        return valid;
                    }
                }
            }

            // Up to three periods pass; "1.2.3.4." has four and is refused.
            if (periodcount <= 3) valid = true;
            return valid;
        }

    }


    public IPEditTextPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        getEditText().addTextChangedListener(new IPTextWatcher(getEditText()));
    }

    public IPEditTextPreference(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        getEditText().addTextChangedListener(new IPTextWatcher(getEditText()));
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult){
        super.onDialogClosed(positiveResult);
    }

}
