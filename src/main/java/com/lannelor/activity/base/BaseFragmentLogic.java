/*
 * Handles the lifecycle callbacks that an IBaseFragment forwards to it. On resume it binds the
 * fragment's subscription and marks it subscribed. On save-instance-state it saves the
 * subscription, and on destroy it unbinds the subscription and then destroys it if needed. Resume
 * and pause are reported to telemetry when the fragment opts in. Static helpers check whether a
 * fragment, or a fragment manager, is still usable before UI work or transactions.
 */
package com.lannelor.activity.base;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.interfaces.SharedFactory;

import control.Control;

import utils.BaseDeviceInfo;
import utils.S;

public class BaseFragmentLogic {
  public final IBaseFragment m_fragment;

  public BaseFragmentLogic(final IBaseFragment fragment) {
    m_fragment = fragment;
  }

  public void onResume() {
    final BaseSubscription subscription = m_fragment.getSubscription();

    if(subscription != null) {
      // Binding comes before marking the subscription subscribed, so it is never flagged while
      // unbound.
      subscription.doBind(m_fragment);
      subscription.setSubscribed(true);
    }

    if(m_fragment.notifiesTelemetry()) {
      Control.instance().getTelemetryManager().onResumeFragment(m_fragment.getFragment(), m_fragment.getTelemetryAppComponent());
    }
  }

  /**
   * Overridable hook; the default keeps the state save in onPause.
   */
  public boolean saveSubscriptionOnPause() {
    return true;
  }

  public void onPause() {
    final Fragment fragment = m_fragment.getFragment();
    if (m_fragment.notifiesTelemetry()) {
      Control.instance().getTelemetryManager().onPauseFragment(m_fragment.getFragment(), m_fragment.getTelemetryAppComponent());
    }

    // Save the fragment state only if the fragment was activated
    if(fragment instanceof SharedBaseFragment && ((SharedBaseFragment)fragment).isActivated()) {
      if (saveSubscriptionOnPause()) {
        // Skip saving when the fragment is removed or the activity is finishing
        final boolean isRemoving = fragment.isRemoving();
        final Activity activity = fragment.getActivity();
        // A missing activity counts as finishing, so a detached fragment skips the save.
        final boolean isActivityFinishing = (activity != null) ? activity.isFinishing() : true;
        if (!isRemoving && !isActivityFinishing) {
          ((SharedBaseFragment)fragment).saveInstanceStateInt(new Bundle());
        }
      }
    }
  }

  /**
   * With the default false, the subscription stays bound after a state save and is only unbound in
   * onDestroy.
   */
  public boolean allowUnBindAtOnSaveInstanceState() {
    return false;
  }

  public void onSaveInstanceState() {
    final BaseSubscription subscription = m_fragment.getSubscription();

    if(subscription != null) {
      subscription.doSave(m_fragment);
      if(allowUnBindAtOnSaveInstanceState() == true) {
        subscription.doUnbind(m_fragment);
      }
    }
  }

  public void onDestroy() {
    final BaseSubscription subscription = m_fragment.getSubscription();

    if(subscription != null) {
      // Unbinding comes before destroyIfNeeded, so the fragment is released before the
      // subscription may be destroyed.
      subscription.doUnbind(m_fragment);

      subscription.destroyIfNeeded(m_fragment);
    }
  }

  public void onStop() {}

  public void onDetach() {}

  public void onAttach() {
    // Attach the fragment as delegate to the subscription of its activity, if it provides one
    final Activity activity = m_fragment.getActivity();
    if (activity instanceof ISubscriptionProvider) {
      final BaseSubscription sub = ((ISubscriptionProvider) activity).getSubscription();
      // The fragment attaches only when the activity provides a subscription that is non-null by
      // BaseSubscription.isNull.
      if (!BaseSubscription.isNull(sub)) {
        m_fragment.attachAsDelegateToParent(sub);
      }
    }
  }

  public FragmentActivity getActivityIfSafe() {
    return getActivityIfSafe(m_fragment.getFragment());
  }

  public static FragmentActivity getActivityIfSafe(final Fragment fragment) {
    final FragmentActivity a = fragment.getActivity();
    // The fragment counts as safe only if all six conditions hold; a paused fragment fails even
    // when it is otherwise attached.
    final boolean safe =
        fragment.isResumed() &&
        !fragment.isRemoving() &&
        a != null &&
        !fragment.isDetached() &&
        fragment.isAdded() &&
        fragment.getView() != null;

    // The per-condition diagnostics are logged only on daily or dev builds.
    if(safe == false && BaseDeviceInfo.instance().isDailyOrDevBuild()) {
      S.warning("Fragment is NOT safe: isResumed=" + fragment.isResumed() + "|isRemoving=" + fragment.isRemoving() + "|getActivity=" + a + "|isDetached=" + fragment.isDetached() + "|isAdded=" + fragment.isAdded() + "|getView=" + fragment.getView());
    }

    return safe ? a : null;
  }

  public static boolean isSafeToOpen(final FragmentManager fragmentManager) {
    // A fragment manager whose state has been saved or that has been destroyed is rejected, since
    // transactions committed then throw.
    return fragmentManager != null && !fragmentManager.isStateSaved() && !fragmentManager.isDestroyed();
  }

  /**
   * Runs the runnable on the UI thread of the fragment's activity,
   * if the activity is still safe to use.
   * @return true if the runnable was posted
   */
  public boolean runOnUiThread(final Runnable r) {
    // When the activity is unsafe, the runnable is dropped rather than queued.
    final Activity activity = getActivityIfSafe();
    if (activity != null) {
      activity.runOnUiThread(r);
      return true;
    } else {
      return false;
    }
  }

  public static void logState(final Fragment fragment, final String tag) {
    // Use the logging module only after a correct start-up, otherwise fall back to logcat
    final String message = "FragmentState:(" + fragment + ")." + tag;
    if(SharedFactory.getTwsApp().correctStartUp()) {
      S.log(message, true);
    } else {
      Log.i("aTws", message);
    }
  }
}
