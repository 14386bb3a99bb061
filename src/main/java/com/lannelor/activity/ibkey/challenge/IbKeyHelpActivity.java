/*
 * Activity that hosts the IB Key help screen and is always allowed to show.
 */
package com.lannelor.activity.ibkey.challenge;

import com.lannelor.activity.ibkey.IbKeyActivity;

public class IbKeyHelpActivity extends IbKeyActivity<IbKeyHelpHostFragment> {

    @Override
    public IbKeyHelpHostFragment createHostFragment() {
        return new IbKeyHelpHostFragment();
    }

    @Override
    public boolean allowedToShow() {
        return true;
    }

}
