/*
 * Callbacks a welcome screen invokes for its sign-up, demo, logo, trade, info and contact actions.
 */
package com.lannelor.shared.welcome.signup;

import com.lannelor.shared.util.LinksUtils;

public interface OnWelcomeFragmentListener {
    void onSignUpClicked(LinksUtils.TwsSignupType signupType);
    void onTryDemoClicked();
    void onCompanyLogoClicked();
    void onTradeClicked();
    void onWhyClicked();
    void onContactUsClicked();
}
