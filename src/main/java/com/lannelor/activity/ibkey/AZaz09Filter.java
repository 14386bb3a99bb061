package com.lannelor.activity.ibkey;

import android.text.LoginFilter;

/**
 * Input filter that keeps only the letters A-Z, a-z and the digits 0-9.
 */
public class AZaz09Filter extends LoginFilter.UsernameFilterGeneric {
    @Override
    public boolean isAllowed(char c) {
        return ((c >= 'A') && (c <= 'Z')) || ((c >= 'a') && (c <= 'z')) || ((c >= '0') && (c <= '9'));
    }
}
