/*
 * Links helper for the transfer list menu that registers three static link ids and can limit
 * dynamic links to paid users.
 */
package com.lannelor.activity.navmenu;

import com.lannelor.handydsa.Client;

public final class TransferListMenuExpandableHelper extends MenuExpandableLinksHelper {
    public final boolean m_staticOnlyForNonPaidUsers;

    public TransferListMenuExpandableHelper(boolean staticOnlyForNonPaidUsers) {
        m_staticOnlyForNonPaidUsers = staticOnlyForNonPaidUsers;
        getStaticItems().add("DEPOSIT_CHECK");
        getStaticItems().add("DEPOSIT_HISTORY");
        getStaticItems().add("DIRECT_DEBITS");
    }

    @Override
    public boolean showDynamicLinks() {
        // Dynamic links show whenever the flag is off; with it on, they show only to paid users.
        return !m_staticOnlyForNonPaidUsers || Client.instance().isPaidUser();
    }
}
