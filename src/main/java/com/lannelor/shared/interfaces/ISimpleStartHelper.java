/*
 * Minimal contract with one method that returns a start Intent for a Context.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;
import android.content.Intent;

public interface ISimpleStartHelper {

    Intent getStartIntent(Context context);

}
