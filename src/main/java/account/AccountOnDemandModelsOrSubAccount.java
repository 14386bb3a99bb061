/*
 * Builds on-demand requests for models ("am") or sub-accounts ("ac"), which may be scoped to a
 * parent allocation id, and offers static helpers that recognise those type strings.
 */
package account;

import com.connection.connect.IDoNotNeedLoginMessage;
import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.tags.FixTags;

public class AccountOnDemandModelsOrSubAccount extends BaseMessage implements IDoNotNeedLoginMessage {
    public static boolean isModelType(final String messageType) {
        return BaseUtils.equals(messageType, "am");
    }

    public static boolean isSubAccountType(final String messageType) {
        return BaseUtils.equals(messageType, "ac");
    }

    public static boolean isSubAccountOrModel(final String messageType) {
        return isModelType(messageType) || isSubAccountType(messageType);
    }

    public AccountOnDemandModelsOrSubAccount(final String requestType, final String accountId) {
        super(requestType);

        addRequestId();

        // A null parent id, as the global-models factory passes, leaves out the parent tag. That
        // missing tag is the only difference between the global request and a per-parent models
        // request.
        if (!BaseUtils.isNull(accountId)) {
            add(FixTags.PARENT_LEVEL_ALLOCATION_ID.mkTag(accountId));
        }
    }

    /**
     * Uses the same "am" type as per-parent model requests, but with no parent tag.
     */
    public static AccountOnDemandModelsOrSubAccount createGlobalModelsRequests() {
        return createModelsRequests(null);
    }

    public static AccountOnDemandModelsOrSubAccount createModelsRequests(String parentId) {
        return new AccountOnDemandModelsOrSubAccount("am", parentId);
    }

    public static AccountOnDemandModelsOrSubAccount createSubAccountsRequests(String parentId) {
        return new AccountOnDemandModelsOrSubAccount("ac", parentId);
    }
}
