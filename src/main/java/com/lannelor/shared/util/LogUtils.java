/*
 * Routes log output to the app logger once the platform or log instance exists, and to Android
 * logcat under the "aTws" tag before then.
 */
package com.lannelor.shared.util;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

import utils.Log;
import utils.S;

public abstract class LogUtils {
    public static void logMessage(String message) {
        logMessage(message, false);
    }

    public static void logMessage(String message, boolean force) {
        if (BaseTwsPlatform.twsPlatform() == null && Log.instance() == null) {
            android.util.Log.i("aTws", message);
        } else if (IbKeyBaseTransactionModel.moreLogs() || force) {
            S.log(message, true);
        }
    }

    public static void logError(String msg, Throwable throwable) {
        if (BaseTwsPlatform.twsPlatform() == null && Log.instance() == null) {
            if (throwable != null) {
                android.util.Log.e("aTws", msg, throwable);
            } else {
                android.util.Log.e("aTws", msg);
            }
        } else {
            if (throwable != null) {
                S.err(msg, throwable);
            } else {
                S.err(msg);
            }
        }
    }
}
