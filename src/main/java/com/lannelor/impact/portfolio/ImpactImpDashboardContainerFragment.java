/*
 * Specialises the impact dashboard container: it hosts an ImpactImpDashboardWebAppFragment as its
 * web-app child and answers false when asked to set up the expandable allocation chooser dialog.
 */
package com.lannelor.impact.portfolio;

import androidx.annotation.NonNull;

import com.lannelor.activity.melneno.restapiwebapp.impactdashboard.ImpDashboardContainerFragment;
import com.lannelor.activity.melneno.restapiwebapp.impactdashboard.ImpDashboardWebAppFragment;

public final class ImpactImpDashboardContainerFragment extends ImpDashboardContainerFragment {
  @NonNull
  @Override
  protected final ImpDashboardWebAppFragment<?> createDashboardWebAppFragment () {
    return new ImpactImpDashboardWebAppFragment();
  }

  @Override
  protected final boolean setupExpandableAllocationChooserDialog() {
    return false;
  }
}
