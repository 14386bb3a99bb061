package account;

import control.Control;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

/**
 * internal message arrives directly from server, or reply message indicating 
 * current pending accounts.
 * current accounts updated.
 */
public abstract class PendingAccountChange {

    /**
     * Control applies the pending list; a missing tag passes null through.
     */
    public static void process(MessageProxy messageProxy) {
        final String accountSetString = FixTags.PENDING_ACCOUNT_LIST.get(messageProxy.idMap());
        S.log("PendingAccountChange:" + accountSetString, true);
        Control.instance().parseAndUpdatePendingAccounts(accountSetString);
    }


}
