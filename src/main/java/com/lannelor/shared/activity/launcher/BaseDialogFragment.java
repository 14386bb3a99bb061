package com.lannelor.shared.activity.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.IActivityInstanceStateProvider;

import utils.S;

/**
 * Base dialog fragment
 * To use just override lifecycle guarded methods
 * */
public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Set while onActivityResult runs, so a second call during that run is rejected instead of
     * dispatched again.
     */
    private boolean m_onActivityResultEntered;

    /*
     * Guards
     * */
    private ActivityStateMask activityStateMask() {
        FragmentActivity activity = getActivity();
        return activity instanceof IActivityInstanceStateProvider ?
                ((IActivityInstanceStateProvider) activity).states() : null;
    }

    private boolean isActivityStateValidForInit() {
        ActivityStateMask mask = activityStateMask();
        return mask != null && mask.isValidStateForInit();
    }

    /*
     * Lifecycle guarded methods
     * */

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        // Every Throwable is logged and swallowed, so a failing subclass never crashes the host.
        try {
            // super.onCreate always runs, even when the guarded body is skipped.
            super.onCreate(savedInstanceState);
            if (isActivityStateValidForInit()) {
                onCreateGuarded(savedInstanceState);
            } else {
                Log.w("aTws", logPrefix() + ":not allowed to create " + this);
            }
        } catch (Throwable e) {
            Log.e("aTws", logPrefix() + ":error in onCreate() on " + this + " : " + e, e);
        }
    }

    /**
     * Override this method instead of {#link #onCreate}
     * if you want protection from invalid states
     *
     * @see #onCreate(Bundle)
     */
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {

    }

    /**
     * Returns an empty placeholder View in an invalid state; if the guarded call throws, it
     * returns null.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        try {
            if (isActivityStateValidForInit()) {
                // true indicates that we can access activity
                v = onCreateViewGuarded(inflater, container, savedInstanceState);
            } else {
                Log.w("aTws", logPrefix() + ":not allowed to onCreateView " + this
                        + "; isActivityInValidStateForInit()  = false ; Returning empty view!");
                v = new View(getActivity());
            }
        } catch (Throwable e) {
            S.err("Error in onCreateView() on " + this + " : " + e, e);
        }

        return v;
    }

    /**
     * Override this method instead of {#link #onCreateView}
     * if you want protection from invalid states
     *
     * @see #onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Nullable
    public View onCreateViewGuarded(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * Unlike onCreate and onCreateView, this method does not catch exceptions.
     */
    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isActivityStateValidForInit()) {
            // true indicates that we can access activity
            onViewCreatedGuarded(view, savedInstanceState);
        } else {
            Log.w("aTws", logPrefix() + ":not allowed to create isActivityCreatedNotFinished=false");
        }
    }

    /**
     * Override this method instead of {#link #onViewCreated}
     * if you want protection from invalid states
     *
     * @see #onViewCreated(View, Bundle)
     */
    public void onViewCreatedGuarded(View view, @Nullable Bundle savedInstanceState) {

    }

    /**
     * The guarded handler runs before super.onActivityResult, and the flag is cleared only after
     * both finish.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (m_onActivityResultEntered) {
            S.warning(logPrefix() + ":invalid onActivityResult() call - children of BaseDialogFragment " +
                    "should override onActivityResultGuarded() only");
            return;
        }
        m_onActivityResultEntered = true;
        if (isActivityStateValidForInit()) {
            onActivityResultGuarded(requestCode, resultCode, data);
        } else {
            Log.e("aTws", logPrefix() + String.format(":ignored [requestCode=%s, resultCode=%s, data=%s] since app didn't start yet", requestCode, resultCode, data));
        }
        super.onActivityResult(requestCode, resultCode, data);
        m_onActivityResultEntered = false;
    }

    /**
     * Override this method instead of {#link #onActivityResult}
     * if you want protection from invalid states
     *
     * @see #onActivityResult(int, int, Intent)
     */
    public void onActivityResultGuarded(int requestCode, int resultCode, @Nullable Intent data) {

    }

    /**
     * Dismisses right away when attached to an activity that is not ready.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!isActivityStateValidForInit()) {
            Log.e("aTws", logPrefix() + String.format(":dismissing %s since app didn't start yet", this));
            dismiss();
        }
    }

    /*
     * Abstract methods
     * */

    /**
     * Use this method to prefix all logs
     */
    public abstract String logPrefix();
}
