/*
 * Starts a flow from a Context with a selected combo tab number.
 */
package com.lannelor.shared.interfaces;

import android.content.Context;

public interface IOptAnalysisHelper {

    void startActivity(Context context, int selectedComboTabNumber);
}
