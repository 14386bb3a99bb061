/*
 * Ties the contact page's subscription to a URL logic for the CONTACT_US web app type. That logic
 * extends the combinator link requester's URL with three query parameters taken from the allowed
 * features in Control and from the current account.
 */
package com.lannelor.activity.contactus;

import account.Account;

import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

import control.Control;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseUrlLogic;

import melneno.RestWebAppType;

public class ContactUsSubscription extends RestWebAppSubscription {
  public ContactUsSubscription(BaseSubscription.SubscriptionKey subscriptionKey, RestWebAppDataHolder initialValue) {
    super(subscriptionKey, initialValue);
  }

  @Override
  public RestWebAppUrlLogic newLogicInstance() {
    return new ContactUsURLLogic(this);
  }

  public static class ContactUsURLLogic extends CombinatorLinkRequesterURLLogic {

    public ContactUsURLLogic(RestWebAppUrlLogic.IRestWebappProvider restWebAppDataProvider) {
      super(restWebAppDataProvider, RestWebAppType.CONTACT_US, null);
    }

    @Override
    public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoResponseParamsHolder m_cachedSsoParams) throws RestWebAppUrlLogic.URLComposeException {
      // Parameters are appended to the base URL, which already carries the SSO-derived parts.
      StringBuilder sb = super.composeURL(m_cachedSsoParams);
      // For example, an applicant on a lite plan whose account is a master account gets
      // context=APP, ibkrType=LITE and isMaster=1. A null account always yields isMaster=0.
      BaseUrlLogic.appendParam(sb, "context", Control.instance().allowedFeatures().isApplicant() ? "APP" : "OPENWEB");
      BaseUrlLogic.appendParam(sb, "ibkrType", Control.instance().allowedFeatures().liteUser() ? "LITE" : "PRO");
      Account account = account();
      BaseUrlLogic.appendParam(sb, "isMaster", (account != null && account.isMaster()) ? "1" : "0");
      return sb;
    }

    @Override
    public boolean addTheme() {
      return false;
    }
  }
}
