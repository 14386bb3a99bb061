/*
 * Hosts fragments and coordinates them with the activity's toolbar layout. On collapse it passes
 * the cleanup flag to the subscription of each added fragment, and it can copy an int intent extra
 * into a fragment's arguments. setBehaviors switches the CoordinatorLayout behaviors of the
 * fragment holder and the app bar as one step, and it remembers the applied mode so that repeating
 * a request does nothing. Subclasses must assign m_fragmentHolder and m_appbar first; until then
 * the helpers return false and no mode is recorded.
 */
package com.lannelor.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.ui.TwsCollapsingLayout;
import com.lannelor.shared.ui.component.AlphaScrollBehavior;
import com.lannelor.shared.ui.component.NoScrollBehavior;
import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public abstract class BaseFragmentActivity<T extends BaseSubscription> extends TradeLaunchpadActivity<T> {
  protected View m_fragmentHolder;
  protected ViewGroup m_appbar;
  /**
   * Starts as DISABLED, and setBehaviors ignores DISABLED requests, so the first call with any
   * other mode goes through.
   */
  private ToolbarBehavior m_currentBehavior = ToolbarBehavior.DISABLED;
  public static final String TOOLBAR_EXPANDED = "toolbar_expanded";

  @Override
  public void onCreateGuarded(final Bundle savedInstanceState) {
    logState("BaseFragmentActivity.onCreateGuarded()");
  }

  @Override
  public void cleanUpOnCollapse(final boolean clearPrivateData) {
    super.cleanUpOnCollapse(clearPrivateData);

    //
    // clear private data from the fragment
    //
    final List<Fragment> fragments = fragmentList();
    if(fragments != null) {
      for(final Fragment f : fragments) {
        // Only fragments that implement IBaseFragment and are currently added receive onCollapse,
        // with the same clearPrivateData flag.
        if(f instanceof IBaseFragment && f != null && f.isAdded()) {
          final BaseSubscription subscription = ((IBaseFragment)f).getSubscription();
          if(subscription != null) {
            subscription.onCollapse(clearPrivateData);
          }
        }
      }
    }
  }

  public List<Fragment> fragmentList() {
    return getSupportFragmentManager().getFragments();
  }

  //
  // Copies an int intent extra into the fragment's arguments so that the
  // fragment's bundle stays in sync with the content of the intent extra.
  //
  public void passIntentExtraToFragmentArguments(final String intentName, final Fragment f) {
    final Intent intent = getIntent();

    // -1 marks an absent extra, so an extra whose actual value is -1 is not copied either.
    final int readId = intent.getIntExtra(intentName, -1);

    if(readId != -1) {
      Bundle b = f.getArguments();
      // A fragment without arguments gets a new empty Bundle attached, so the put below always
      // lands in its arguments.
      if(b == null) {
        b = new Bundle();

        f.setArguments(b);
      }

      //force read id into the bundle
      b.putInt(intentName, readId);
    }
  }

  /**
   * Returns false when the holder is unset or its parent is not a CoordinatorLayout; setBehaviors
   * then skips the remaining steps and keeps the old mode.
   */
  private boolean setFragmentHolderBehavior(final CoordinatorLayout.Behavior scrollingBehavior) {
    if(m_fragmentHolder != null) {
      final ViewGroup.LayoutParams lp = m_fragmentHolder.getLayoutParams();
      if (lp instanceof CoordinatorLayout.LayoutParams) {
        final CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) lp;
        cp.setBehavior(scrollingBehavior);
        m_fragmentHolder.requestLayout();
        return true;
      }
    }
    return false;
  }

  private boolean setAppbarBehavior(final CoordinatorLayout.Behavior behavior) {
    if(m_appbar != null) {
      final ViewGroup.LayoutParams lp = m_appbar.getLayoutParams();
      if (lp instanceof CoordinatorLayout.LayoutParams) {
        final CoordinatorLayout.LayoutParams cp = (CoordinatorLayout.LayoutParams) lp;
        cp.setBehavior(behavior);
        m_appbar.requestLayout();
        return true;
      }
    }
    return false;
  }

  /**
   * The cast requires the app bar's first child to carry AppBarLayout.LayoutParams; an app bar
   * with no children returns false.
   */
  private boolean setToolbarScrollFlags(@AppBarLayout.LayoutParams.ScrollFlags final int layoutParams) {
    if(m_appbar != null && m_appbar.getChildCount() > 0) {
      final AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) m_appbar.getChildAt(0).getLayoutParams();
      p.setScrollFlags(layoutParams);
      m_appbar.requestLayout();
      return true;
    }
    return false;
  }

  /**
   * Passing null for expand means a SHRINK toolbar is expanded when expansion is forced.
   */
  public void setBehaviors(final ToolbarBehavior behavior, final boolean f) {
    setBehaviors(behavior, f, null);
  }

  public void setBehaviors(final ToolbarBehavior behavior, final boolean forceExpansion, final Boolean expand) {
    // Repeating the current mode is a no-op, and this holds even when forceExpansion is set.
    if ((behavior != ToolbarBehavior.DISABLED) && (behavior != m_currentBehavior)) {
      // 1) First off always set the fragment holder behavior
      boolean success = setFragmentHolderBehavior(behavior == ToolbarBehavior.ALPHA ? null : new AppBarLayout.ScrollingViewBehavior());
      // 2) set the toolbar behavior
      success = success && setAppbarBehavior(behavior == ToolbarBehavior.ALPHA ? new AlphaScrollBehavior() : (behavior == ToolbarBehavior.SHRINK ? new AppBarLayout.Behavior() : new NoScrollBehavior()));
      // 3) set the toolbar compact scrolling  behavior
      success = success && setToolbarScrollFlags(
          AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
              AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED |
              AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
      // 4) expand or collapse the toolbar if requested
      if(getTwsToolbarCollapser() != null && forceExpansion) {
        // For example, SHRINK with expand null gives true, so the toolbar expands; NONE and ALPHA
        // always pass false and collapse it. The flag success does not affect this step.
        getTwsToolbarCollapser().setExpanded(behavior == ToolbarBehavior.SHRINK ? (expand != null ? expand : true) : false, false);
      }

      // 5) now set the current status of the behaviors
      if (success) {
        // Because of the && chain, a failed step skips the steps after it, but steps already done
        // stay applied. The mode is left unrecorded, so a later call with the same mode tries
        // again.
        m_currentBehavior = behavior;
      }
    }
  }

  /**
   * DISABLED is never applied; it only serves as the initial state.
   */
  public enum ToolbarBehavior {
    DISABLED,
    NONE,
    ALPHA,
    SHRINK
  }
}
