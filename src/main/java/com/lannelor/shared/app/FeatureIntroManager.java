/*
 * Shows at most one new-feature introduction per check cycle, taking the top entry from
 * FeatureIntroStorage. An intro with a dialog fragment is shown fullscreen when the activity
 * supports it. Otherwise the activity is asked to show the dialog id, and getDialog later builds
 * that Dialog. Showing an intro sets its state and time and saves them, and checks for async
 * notification messages are allowed only once no intro is pending or the legacy dialog is
 * dismissed. resetChecked lets the next check look again.
 */
package com.lannelor.shared.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.lannelor.activity.base.ISharedBaseActivity;
import com.lannelor.shared.msg.FeatureIntroDialogFragment;
import com.lannelor.shared.persistent.FeatureIntro;
import com.lannelor.shared.persistent.FeatureIntroStorage;
import com.lannelor.shared.persistent.SharedPersistentStorage;

import control.Control;
import control.INotificationManager;

/**
 * Class manage process of displaying new feature always recently added
 *
 */
public class FeatureIntroManager {

    public static FeatureIntroManager INSTANCE = new FeatureIntroManager();
    public FeatureIntro m_featureIntro;
    public boolean m_wasCheckedOnce;

    public void checkIntro(Activity activity, Intent intent) {
        // Only the first check with intent extras may show an intro. When the intent asks to skip
        // it, or nothing was shown, async messages are allowed at once. Later calls only re-allow
        // them for this activity if they are already allowed.
        if (intent != null && intent.getExtras() != null && !m_wasCheckedOnce) {
            boolean skipCheck = intent.getExtras().getBoolean("com.lannelor.skip_check.feature.intro", false);
            if (skipCheck || !checkIntro(activity)) {
                asyncNotificationManager().allowCheckAsyncMessages((ISharedBaseActivity) activity);
            }
        } else if (asyncNotificationManager().isCheckAsyncMessagesAllowed()) {
            asyncNotificationManager().allowCheckAsyncMessages((ISharedBaseActivity) activity);
        }
    }

    public final boolean checkIntro(Activity activity) {
        if (m_wasCheckedOnce) {
            return false;
        }


        // Set before the lookup, so the storage is consulted once per cycle even when it has no
        // intro.
        m_wasCheckedOnce = true;
        FeatureIntro topFeatureIntro = FeatureIntroStorage.instance().getTopFeatureIntro();

        boolean result;
        if (topFeatureIntro != null ) {
            m_featureIntro = topFeatureIntro;
            int dialogId = m_featureIntro.getDialogId();
            if(dialogId != 0){
                FeatureIntroDialogFragment dialogFragment = m_featureIntro.getDialogFragment();
                if (dialogFragment != null) {

                    // An activity without fullscreen support shows nothing here and the intro is
                    // not marked shown.
                    if(activity instanceof IFullscreenDialogActivity){
                        markFeatureAsShown();
                        IFullscreenDialogActivity fullscreenDialogActivity =
                                (IFullscreenDialogActivity) activity;
                        fullscreenDialogActivity.showFullscreenDialog(dialogFragment);
                    }
                } else {
                    activity.showDialog(dialogId);
                }
            }

            // The result depends only on the dialog id being non-zero, not on whether anything was
            // displayed.
            result = dialogId != 0;
        } else {
            result = false;
        }

        return result;
    }



    public Dialog getDialog(int dialogId, Activity activity) {
        // Returns null for any id other than the current intro's. A built dialog marks the intro
        // shown and allows async messages when it is dismissed.
        if (m_featureIntro != null && m_featureIntro.getDialogId() == dialogId) {

            Dialog dialog = m_featureIntro.getDialog(activity);
            if (dialog != null) {
                markFeatureAsShown();
                dialog.setOnDismissListener(d -> asyncNotificationManager().allowCheckAsyncMessages((ISharedBaseActivity) activity));
            }

            return dialog;


        }

        return null;
    }

    public final void markFeatureAsShown() {
        // Requires m_featureIntro to be set, which checkIntro does before either path calls this.
        m_featureIntro.state(FeatureIntro.State.STATE_SHOWN);
        m_featureIntro.lastShown(System.currentTimeMillis());
        SharedPersistentStorage.instance().saveFeatureIntro();
    }

    public final INotificationManager asyncNotificationManager()
    {
        return Control.instance().notificationManager();
    }

    public void resetChecked() {
        m_wasCheckedOnce = false;
    }
}
