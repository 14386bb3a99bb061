/*
 * Hosts the bot fragment, handing it the launching intent's extras as arguments and deriving the
 * navigation-root flag from those same extras.
 */
package com.lannelor.activity.ibbot;

import com.lannelor.activity.melneno.WebDrivenFragmentActivity;

public class IBBotActivity extends WebDrivenFragmentActivity<IBBotFragment> {
    @Override
    public boolean isNavigationRoot() {
        return IBBotFragment.isNavigationRootFromBundle(getIntent().getExtras());
    }

    @Override
    public IBBotFragment createFragment() {
        IBBotFragment res = new IBBotFragment();
        res.setArguments(getIntent().getExtras());
        return res;
    }
}
