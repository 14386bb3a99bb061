/*
 * Links list screen for account management that hosts an AccountLinksFragment with the intent's
 * extras and supplies the privacy mode warning: dialog id 157 and a general warning text formatted
 * with the account management string.
 */
package com.lannelor.activity.links;

import a0.ActivityFragment;

import com.lannelor.handydsa.R;

import h8.ResourceStrings;

public class AccountLinksActivity extends LinksListActivity
{
    @Override
    public ActivityFragment createFragment()
    {
        AccountLinksFragment accountLinksFragment = new AccountLinksFragment();
        accountLinksFragment.setArguments(getIntent().getExtras());
        return accountLinksFragment;
    }

    @Override
    public int privacyModeWarningDialogId()
    {
        return 157;
    }

    @Override
    public String privacyModeWarningText()
    {
        String warningMessage = ResourceStrings.format(R.string.PRIVACY_MODE_GENERAL_WARNING, ResourceStrings.get(R.string.ACCOUNT_MANAGEMENT));
        return warningMessage;
    }
}
