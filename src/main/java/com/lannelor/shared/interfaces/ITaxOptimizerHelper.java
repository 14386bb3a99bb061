/*
 * Builds two Intents: one from a reason code and contract fields, and one from a Context alone.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;
import android.content.Intent;

public interface ITaxOptimizerHelper {

    Intent getStartIntent(Context context, int reasonCode, String symbol, String secType, String exchange, String currency);

    Intent getIntentForQueryContract(Context context);

}
