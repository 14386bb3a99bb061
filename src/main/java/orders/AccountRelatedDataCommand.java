/*
 * Turns each successful reply into an AccountRelatedData for the processor. The reply carries the
 * requested account, a JSON payload of key/value pairs and a cash-account flag, compliance
 * annotate data as JSON, and two cash balance fields. A failure logs the error, passes it to the
 * processor and sets the failed flag. finished() reports true only after a failure or when there
 * is no processor, so a working command keeps taking replies.
 */
package orders;

import account.AccountAnnotateData;

import command.BaseOkFailCommand;
import command.IContinuousCommand;
import command.ISingleTypeCommand;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ExtensionsKt;
import utils.NamedLogger;

// expected to be a long running command
public final class AccountRelatedDataCommand extends BaseOkFailCommand implements IContinuousCommand.IFinalableContinuousCommand, ISingleTypeCommand {
    public final NamedLogger logger;

    public final IAccountRelatedDataProcessor processor;
    /**
     * Set only by fail() and read by finished(); once true the command reports itself done.
     */
    public boolean failed;

    public AccountRelatedDataCommand(IAccountRelatedDataProcessor processor) {
        this.processor = processor;
        this.logger = new NamedLogger("AccountRelatedDataCommand");
    }

    @Override
    public void ok(MessageProxy message) {
        if (message == null) { return; }

        String accountRequested = FixTags.REQUESTED_ACCT.fromStream(message.idMap());
        String accountRelatedInfoStr = FixTags.JSON_PAYLOAD.fromStream(message.idMap());

        // A missing JSON payload leaves the info null, so the key map stays null and the
        // cash-account flag is passed as null.
        AccountRelatedInfo accountRelatedInfo = accountRelatedInfoStr != null ? ExtensionsKt.parseFromJson(accountRelatedInfoStr, AccountRelatedInfo.class) : null;

        List<AccountRelatedDataPair> accountRelatedDataKeys = accountRelatedInfo != null ? accountRelatedInfo.getAccountRelatedDataKeys() : null;
        Map<String, String> map = null;
        if (accountRelatedDataKeys != null) {
            // The capacity comes from the list size run through Kotlin's map-capacity sizing, then
            // raised to at least 16, so a list of 3 pairs still gets capacity 16.
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(accountRelatedDataKeys, 10)), 16);
            map = new LinkedHashMap<>(capacity);
            for (AccountRelatedDataPair pair : accountRelatedDataKeys) {
                // A repeated key overwrites the earlier value but keeps the position where it was
                // first inserted.
                map.put(pair.getKey(), pair.getValue());
            }
        }

        String complAnnotateData = FixTags.COMPLIANCE_ANNOTATE_FIELD.fromStream(message.idMap());
        AccountAnnotateData complianceAnnotateData = complAnnotateData != null ? AccountAnnotateData.createFromJsonString(complAnnotateData ,null)  :null;
        // With no processor the parsed data is dropped, and finished() already reports the command
        // as done.
        if (processor != null) {
            processor.onAccountRelatedData(
                    new AccountRelatedData(map,
                            accountRelatedInfo != null ? accountRelatedInfo.isCashAccount() : null,
                            complianceAnnotateData,
                            FixTags.AVAILABLE_CASH_BALANCE.fromStream(message.idMap()),
                            FixTags.AVAILABLE_CASH_ESTIMATED.fromStream(message.idMap()),
                            accountRequested
                    ));
        }

    }

    @Override
    public void fail(String errorMessage) {
        // A null error becomes an empty string for both the log and the processor.
        logger.err(errorMessage != null ? errorMessage : "");
        if (processor != null) {
            processor.fail(errorMessage != null ? errorMessage : "");
        }
        failed = true;
    }

    @Override
    public boolean finished() {
        return failed || processor == null;
    }

    @Override
    public String typeId() {
        return "ACCOUNT_RELATED_DATA";
    }

}
