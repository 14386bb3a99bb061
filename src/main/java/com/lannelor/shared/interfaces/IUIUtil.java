/*
 * Declares two UI queries: a text colour for a string, and whether the context is in portrait.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;

public interface IUIUtil {

    int getMarketTextColor(String sTmp, Context context);

    boolean inPortraitNow(Context context);

}
