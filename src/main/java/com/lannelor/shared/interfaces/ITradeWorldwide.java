/*
 * Returns a start Intent for a Context, like ISimpleStartHelper but without extending it.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;
import android.content.Intent;

public interface ITradeWorldwide {

    Intent getStartIntent(Context context);

}
