/*
 * Links list fragment whose content comes from an AccountLinksLogic instead of the default
 * LinksLogic.
 */
package com.lannelor.activity.links;

import t6.AccountLinksLogic;
import t6.LinksLogic;

public class AccountLinksFragment extends LinksListFragment
{
    @Override
    public LinksLogic createLogic()
    {
        return new AccountLinksLogic();
    }
}
