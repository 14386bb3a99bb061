/*
 * Link menu helper that adds "TAX_OPTIMIZER" to its base's static items.
 */
package com.lannelor.activity.navmenu;

public final class AccountListMenuExpandableHelper extends MenuExpandableLinksHelper {

    public AccountListMenuExpandableHelper() {
        getStaticItems().add("TAX_OPTIMIZER");
    }
    
}
