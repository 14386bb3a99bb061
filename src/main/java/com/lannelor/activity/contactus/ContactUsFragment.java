/*
 * Configures the REST web app fragment for the contact page. It uses a JSI web app type, sends
 * back presses through web history and creates its data subscription as a ContactUsSubscription.
 * It also retains the instance across activity recreation.
 */
package com.lannelor.activity.contactus;

import android.os.Bundle;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

import org.json.JSONException;

import melneno.WebAppType;

public class ContactUsFragment extends RestWebAppFragment<ContactUsSubscription> {

  public ContactUsFragment() {
    super();
  }

  @Override
  public WebAppType webappType() {
    return WebAppType.RestApi_JSI;
  }

  @Override
  public BackPressAction backPressActionForLoadedWebApp() {
    return BackPressAction.HISTORY_BACK;
  }

  @Override
  public String loggerName() {
    return "ContactUsFragment";
  }

  @Override
  public ContactUsSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subsKey, RestWebAppDataHolder initialValue) {
    return new ContactUsSubscription(subsKey, initialValue);
  }

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
    super.onCreateGuarded(savedInstanceState);
    // Set after the base setup so the same fragment instance, with its subscription, survives an
    // activity recreation such as a rotation.
    setRetainInstance(true);
  }

  @Override
  public boolean closeOnNavMenuClick() {
    return true;
  }
}
