/*
 * Web-driven performance chart fragment backed by a PerfChartSubscription. From resume until
 * detach it listens for account changes through AccountManager and asks the current subscription
 * to resubscribe. Its fragment logic maps update to the base refresh and ignores refresh calls.
 */
package com.lannelor.impact.portfolio;

import listeners.AccountChangeListener;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.lannelor.activity.base.FragmentLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.ActivityDescriptor;

import accounts.AccountManager;

public class ImpactPortfolioPerfChartFragment extends RestWebAppFragment<PerfChartSubscription> {

  private final AccountChangeListener m_accountChangeListener;

  public ImpactPortfolioPerfChartFragment() {
    // Built once in the constructor, so the same listener object is used for adding and removing.
    m_accountChangeListener = account -> resubscribe();
  }


  @Override
  public void onResumeGuarded() {
    super.onResumeGuarded();
    // Listening starts on resume; removal happens only in onDetach, with the same listener
    // instance.
    AccountManager.instance().addAccountChangeListener(m_accountChangeListener);
  }

  @Override
  public void onDetach() {
    AccountManager.instance().removeAccountChangeListener(m_accountChangeListener);
    super.onDetach();
  }

  @Override
  protected PerfChartSubscription newSubscriptionInstance(@NonNull ActivityDescriptor.Key key) {
    return new PerfChartSubscription(key);
  }


  @CallSuper
  @Override
  protected void onCreateGuarded(Bundle b) {
    super.onCreateGuarded(b);
    // Keeps the instance across configuration changes, so the listener and subscription outlive
    // activity recreation.
    setRetainInstance(true);
  }

  /**
   * Updating only runs the base refresh, and refresh itself is disabled.
   */
  @Override
  protected FragmentLogic createFragmentLogic() {
    return new FragmentLogic(this) {
      @Override
      public void update() {
        // Calls the base FragmentLogic refresh directly, bypassing the no-op override below.
        super.refresh();
      }
      @Override
      public void refresh() {
        // intentionally does nothing
      }
    };
  }

  private void resubscribe() {
    final PerfChartSubscription currentSubscription = getSubscription();
    // Before any subscription exists an account change is ignored.
    if (currentSubscription != null) {
      currentSubscription.resubscribe();
    }
  }

    @Override
  protected int getWebDrivenLayout() {
    return R.layout.impact_perf_chart_layout;
  }


}
