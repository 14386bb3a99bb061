/*
 * Wraps an incoming portfolio reply and passes the server-id and partition-row-id tags to
 * PortfolioReplyMessage as delimiters. The subtype and the contract clarification type are read
 * once, at construction. The other accessors read their tag from the message's id map on each
 * call.
 */
package zalbevio;

import control.Record;

import messages.MessageProxy;
import messages.tags.FixTags;

import portfolio.PortfolioReplyMessage;

public class ZalbeVioReplyMessage extends PortfolioReplyMessage {
    public final String m_subType;
    public final String m_contractClarificationType;
    /**
     * The tag ids the superclass uses as delimiters; how it uses them is decided there.
     */
    public static final int[] DELIMITERS = new int[] {FixTags.SERVER_ID.fixId(), FixTags.PARTITION_ROW_ID.fixId()};
    
    public ZalbeVioReplyMessage(MessageProxy msg) {
        super(msg, DELIMITERS);
        m_subType = FixTags.SUBMSG_TYPE.fromStream( msg.idMap() );
        m_contractClarificationType = FixTags.CONTRACT_CLARIFICATION_TYPE.fromStream( msg.idMap() );
    }
    
    public Integer viewportPos() { return FixTags.VIEWPORT_START.fromStream( message().idMap() );  }
    public Integer listSize() { return FixTags.LIST_SIZE.fromStream( message().idMap() ); }
    public Integer genId() { return FixTags.GENERATION_ID.fromStream( message().idMap() ); }
    public String positionsHolderId() { return FixTags.POSITIONS_HOLDER_ID.fromStream( message().idMap() ); }
    public String commonCurrency() { return FixTags.COMMON_CURRENCY.fromStream( message().idMap() ); }
    public String subType() { return m_subType; }
    public String contractClarificationType() { 
        // While the Record.s_simulateContractClarificationType flag is set, a fixed constant is
        // returned in place of the parsed tag.
        if (Record.s_simulateContractClarificationType) return "CRYPTO_PAXOS";
        return m_contractClarificationType;
    }
}
