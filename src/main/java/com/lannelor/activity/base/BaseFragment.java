/*
 * Fragment base that answers host questions by checking whether its activity is a BaseActivity or
 * a BaseSingleFragmentActivity. Wide-screen support defaults to true for any host that is not a
 * BaseActivity, and the state mask and getBaseActivity return null for such hosts.
 */
package com.lannelor.activity.base;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.BaseSubscription;

public abstract class BaseFragment<T extends BaseSubscription> extends SharedBaseFragment<T> {

    @Override
    public boolean activitySupportsWideScreen() {
        Activity activity = getActivity();
        return !(activity instanceof BaseActivity) || ((BaseActivity)activity).supportsWideScreen();
    }

    @Override
    public void notifyRootContainerIfNeeded() {
        Activity activity = getActivity();
        // Only single-fragment hosts are told that this fragment resumed; other hosts get nothing.
        if (activity instanceof BaseSingleFragmentActivity)
            ((BaseSingleFragmentActivity) activity).onFragmentResumed(this);
    }

    @Override
    public @Nullable
    ActivityStateMask activityStateMask() {
        Activity activity = getActivity();
        if (activity instanceof BaseActivity)
            return ((BaseActivity)activity).states();
        return null;
    }

    public @Nullable
    BaseActivity getBaseActivity() {
        // Reads the host through getActivityEarly instead of getActivity, unlike the other methods
        // here.
        Activity activity = getActivityEarly();
        if (activity instanceof BaseActivity)
            return (BaseActivity)activity;
        return null;
    }
}
