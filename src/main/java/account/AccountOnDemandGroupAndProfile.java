/*
 * Builds the on-demand request for allocation groups and profiles, with message type "ag", and
 * offers static checks for that type and for the other on-demand types.
 */
package account;

import com.connection.connect.IDoNotNeedLoginMessage;
import com.connection.util.BaseUtils;

import java.util.Arrays;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.S;

public class AccountOnDemandGroupAndProfile extends BaseMessage implements IDoNotNeedLoginMessage {
    public final AllocationDetailsHolder.AllocationType m_allocType;

    public static boolean isGroupOrProfile(final String messageType) {
        return BaseUtils.equals(messageType, "ag");
    }

    /**
     * True for "ag", and also for the "am" and "ac" types checked in
     * AccountOnDemandModelsOrSubAccount.
     */
    public static boolean isAccountOnDemandType(final String messageType) {
        return isGroupOrProfile(messageType) || AccountOnDemandModelsOrSubAccount.isSubAccountOrModel(messageType);
    }

    public AccountOnDemandGroupAndProfile() {
        this(AllocationDetailsHolder.AllocationType.UNKNOWN);
    }

    public AccountOnDemandGroupAndProfile(final AllocationDetailsHolder.AllocationType allocTypeToRequest) {
        super("ag");
        m_allocType = allocTypeToRequest;
        // Any other type is only logged as an error: construction goes on and that type is still
        // sent as a tag.
        if (allocTypeToRequest != AllocationDetailsHolder.AllocationType.UNKNOWN &&
                allocTypeToRequest != AllocationDetailsHolder.AllocationType.GROUP &&
                allocTypeToRequest != AllocationDetailsHolder.AllocationType.PROFILE) {
            S.err(String.format("AccountOnDemandGroupAndProfile: %s are expected only", Arrays.asList(
                    AllocationDetailsHolder.AllocationType.GROUP, AllocationDetailsHolder.AllocationType.PROFILE)));
        }
        // UNKNOWN, which the no-argument constructor uses, sends the request without an
        // allocation-type tag.
        if (allocTypeToRequest != AllocationDetailsHolder.AllocationType.UNKNOWN) {
            add(FixTags.ALLOCATION_TYPE.mkTag(allocTypeToRequest.shortCode()));
        }
    }
}
