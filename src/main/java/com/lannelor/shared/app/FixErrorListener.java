/*
 * When extended logging is on, reacts to a FIX error by uploading the log as a crash report with
 * the localized unusual-behaviour message, using the top-most activity.
 */
package com.lannelor.shared.app;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.log.Uploader;
import com.lannelor.shared.persistent.Config;

import messages.FixErrorHandler;

public class FixErrorListener implements FixErrorHandler.IFixErrorListener{
    @Override
    public void onFixError() {
        if (Config.INSTANCE.extendedLog()) {
            final Activity activity = SharedBaseActivityLogic.topMostActivity();
            if (activity != null) {

                final View view = activity.getWindow().getDecorView();
                if (view != null) {
                    // Runs on the decor view's thread after 200 ms, and nothing is uploaded when
                    // there is no top-most activity or decor view.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Uploader.uploadLog(activity, true, L.getString(R.string.UNUSUAL_BEHAVIOR), Uploader.LogType.CRASH);
                        }
                    }, 200);
                }
            }
        }
    }
}
