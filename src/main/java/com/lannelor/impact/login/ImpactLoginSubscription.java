/*
 * Adjusts the login subscription for the impact app: it supplies an ImpactFyiCounterHandler as the
 * in-nutshell FYI counter handler, and when the base class asks for menu items to be cleaned it
 * clears the items held by the shared ImpactMenuItemProvider.
 */
package com.lannelor.impact.login;

import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.LoginSubscription;
import com.lannelor.impact.navigation.ImpactMenuItemProvider;
import com.lannelor.impact.notify.ImpactFyiCounterHandler;
import com.lannelor.shared.app.InNutshellFyiCounterHandler;

public class ImpactLoginSubscription extends LoginSubscription {

    //------------------------------------------------------------------------------
    public ImpactLoginSubscription(Client client) {
        super(client);
    }

    @Override
    public InNutshellFyiCounterHandler createInNutshellFyiCounterHandler() {
        return new ImpactFyiCounterHandler();
    }

    @Override
    public void cleanMenuItems() {
        ImpactMenuItemProvider.INSTANCE.clearMenuItems();
    }
}
