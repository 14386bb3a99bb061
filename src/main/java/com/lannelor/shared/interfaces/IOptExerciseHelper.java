/*
 * Starts a flow from an Activity, with the contract passed as a JSON string.
 */
package com.lannelor.shared.interfaces;

import android.app.Activity;

public interface IOptExerciseHelper {

    void startActivity(Activity activity, String contractJson);
}
