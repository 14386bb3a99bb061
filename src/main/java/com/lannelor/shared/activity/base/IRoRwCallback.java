/*
 * Single hook, onRoRwUpgrade, that takes a Context and an Intent and returns a boolean.
 */
package com.lannelor.shared.activity.base;

import android.content.Context;
import android.content.Intent;

public interface IRoRwCallback {
	boolean onRoRwUpgrade(Context context, Intent intent);
}
