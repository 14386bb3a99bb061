package com.lannelor.activity.ibkey;

import android.text.LoginFilter;

/**
 * Input filter for the phone number without its country code: digits only.
 */
public class PhoneNumberFilter extends LoginFilter.UsernameFilterGeneric {
    @Override
    public boolean isAllowed(char c) {
        return (c >= '0') && (c <= '9');
    }
}
