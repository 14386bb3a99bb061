/*
 * Builds an Intent from a Context and a search term for the caller to launch.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;
import android.content.Intent;

public interface IDiscoverHelper {

    Intent getStartIntent(Context context, String searchTerm);

}
