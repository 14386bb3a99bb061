/*
 * Builds an "ad" request message. It carries a request id, the ConidEx string, an optional
 * semicolon-joined list of algo ids to include, and the description and parameters flags.
 */
package orders;

import contract.ConidEx;

import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.S;

public class AlgoConfigRequest extends BaseMessage {
    public AlgoConfigRequest(ConidEx conidEx, List<String> includeAlgoIds, boolean addDescription, boolean addParams) {
        super("ad");

        addRequestId();

        add(FixTags.CONIDEX.mkTag(conidEx.conIdExchange()));
        // Leaves the tag out when no id list is given, as in the list request from AlgoConfigMgr.
        if (!S.isNull(includeAlgoIds)) {
            add(FixTags.INCLUDE_ALGOS.mkTag(S.toSeparated(includeAlgoIds, ";")));
        }
        add(FixTags.ADD_DESCRIPTION.mkTag(addDescription));
        add(FixTags.ADD_PARAMS.mkTag(addParams));
    }
}
