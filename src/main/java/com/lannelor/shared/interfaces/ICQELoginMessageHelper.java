/*
 * Declares one operation that takes an Android Context and a message string and returns nothing.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;

public interface ICQELoginMessageHelper {
    void startActivity(Context context, String message);
}
