/*
 * Starts the stock scanner flow from a Context and returns nothing.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;

public interface IScannersHelper {

    void startStockScanner(Context context);
}
