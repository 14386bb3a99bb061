/*
 * Common contract for the app's base activities: snackbar host view, context, subscription keys,
 * async wizard and toast display, collapse state and the page-config menu click. The three allow*
 * defaults return true, so an implementer opts out by overriding rather than opting in. It also
 * owns a process-wide counter for numbering activity instances.
 */
package com.lannelor.activity.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.activity.base.BaseSubscription;

import java.util.concurrent.atomic.AtomicInteger;

import notify.AsyncToastMessage;
import notify.AsyncWizardMessage;

public interface ISharedBaseActivity extends IFeedbackActivity {
    ViewGroup snackBarView();
    Context getContext();
    BaseSubscription.SubscriptionKey createSubscriptionKey();
    void showAsyncWizard(AsyncWizardMessage msg);
    void showAsyncToastSnackbar(AsyncToastMessage msg);
    boolean isCollapsing();
    default boolean allowAsyncWizard() {
        return true;
    }

    default boolean allowAsyncToast() {
        return true;
    }

    default boolean allowAsyncDialogRecreate() {
        return true;
    }

    /**
     * Interface fields are implicitly public static final, so one counter is shared by every
     * implementer; the first getNextActivityCounter call returns 1, the next returns 2, and it
     * wraps to negative after Integer.MAX_VALUE.
     */
    AtomicInteger s_counter = new AtomicInteger(0);
    static int getNextActivityCounter() {
        return s_counter.addAndGet(1);
    }

    void onPageConfigMenuClick(View v);

    default void onReconfigure(Intent intent) {
    }
}
