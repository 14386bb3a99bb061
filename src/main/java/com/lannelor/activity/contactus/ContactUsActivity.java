/*
 * Hosts a ContactUsFragment inside the REST web app activity shell, with the impact launchpad off
 * and a close icon in the toolbar.
 */
package com.lannelor.activity.contactus;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.shared.ui.TwsToolbar;

public class ContactUsActivity extends RestWebAppActivity<ContactUsFragment> {
  @Override
  public ContactUsFragment createFragment() {
    ContactUsFragment subsFragment = new ContactUsFragment();
    // The launching intent's extras become the fragment's arguments; with no extras the arguments
    // are null.
    subsFragment.setArguments(getIntent().getExtras());
    return subsFragment;
  }

  @Override
  public boolean enableImpactTradeLaunchpad() {
    return false;
  }

  @Override
  public TwsToolbar.NavDefaultDrawable titleImageForLeaf() {
    return TwsToolbar.NavDefaultDrawable.CLOSE;
  }
}
