/*
 * Builds one start Intent from a contract's identifying fields; conId is boxed, so callers may
 * pass null.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;
import android.content.Intent;

public interface IFundamentalsHelper {

    Intent getActivityStartIntent(Context context, String ticker, Integer conId, String exchange, String[] reportsTypes, String secType, String currency, String month);

}
