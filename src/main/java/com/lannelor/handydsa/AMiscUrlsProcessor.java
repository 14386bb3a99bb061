/*
 * Installs a UI notifier that, when run, checks whether the login subscription's activity is a
 * BaseMainLoginActivity and, if so, calls its initUseSsl on the UI thread.
 */
package com.lannelor.handydsa;

import android.app.Activity;

import com.lannelor.activity.login.BaseMainLoginActivity;
import com.lannelor.shared.app.MiscUrlsProcessor;

public abstract class AMiscUrlsProcessor extends MiscUrlsProcessor {

    public static void init() {
        s_uiNotifier = () -> {
            final Activity activity = Client.instance().loginSubscription().activity();
            if (activity instanceof BaseMainLoginActivity)
                activity.runOnUiThread(() -> ((BaseMainLoginActivity) activity).initUseSsl());
        };
    }
}
