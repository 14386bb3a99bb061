/*
 * Dashboard web-app fragment bound to an ImpactDashboardSubscription created per activity key.
 * Alongside the base lifecycle it runs a SelectAccountToastLogic helper, attaching it once the
 * view exists and saving its state with the fragment's own.
 */
package com.lannelor.impact.portfolio;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.activity.melneno.restapiwebapp.impactdashboard.ImpDashboardWebAppFragment;
import com.lannelor.shared.account.oe2.SelectAccountToastLogic;
import com.lannelor.shared.activity.base.ActivityDescriptor;

import org.json.JSONException;

public final class ImpactImpDashboardWebAppFragment
    extends ImpDashboardWebAppFragment<ImpactDashboardSubscription> {
  @NonNull
  @Override
  protected ImpactDashboardSubscription newSubscriptionInstance (@NonNull final ActivityDescriptor.Key key) {
    return new ImpactDashboardSubscription(key);
  }

  private final SelectAccountToastLogic m_selectAccToastLogic = new SelectAccountToastLogic();

  @Override
  protected void onViewCreatedGuarded (@NonNull final View v, @Nullable final Bundle savedInstanceState)
      throws JSONException
  {
    super.onViewCreatedGuarded(v, savedInstanceState);

    // Attached only after super has built the view, with the saved state and the parent fragment
    // manager.
    m_selectAccToastLogic.attach(v, savedInstanceState, getParentFragmentManager());
  }
  @Override
  protected void onSaveInstanceGuarded (@NonNull Bundle outState) {
    super.onSaveInstanceGuarded(outState);
    // Writes the helper's state into the same Bundle that is later handed back to attach as
    // savedInstanceState.
    m_selectAccToastLogic.saveState(outState);
  }
}
