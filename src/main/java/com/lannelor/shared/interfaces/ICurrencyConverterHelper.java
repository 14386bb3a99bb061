/*
 * Returns an Intent built for the given Context; the caller starts it.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;
import android.content.Intent;

public interface ICurrencyConverterHelper {

    Intent getStartIntent(Context context);

}
