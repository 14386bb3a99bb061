/*
 * Reads the clarification text tag from the reply's id map once at construction and exposes it;
 * the text can be null, which the manager caches as is.
 */
package crypto;

import messages.MessageProxy;
import messages.tags.FixTags;

public class ContractClarificationResponse {

    public final String m_contractClarificationText;

    public ContractClarificationResponse(MessageProxy message) {
        m_contractClarificationText = FixTags.CHECK_CONTRACT_CLARIFICATION_TEXT.fromStream(message.idMap());
    }

    public String contractClarificationText() {
        return m_contractClarificationText;
    }

}
