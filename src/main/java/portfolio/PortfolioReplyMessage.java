/*
 * Parses a portfolio reply into position rows and plain partition rows. The constructor splits the
 * raw message into token groups at the given marker ids and sorts each group by its content. A
 * group with a server id becomes a Position filled by fillPosition, one with a partition row id
 * becomes a Partition filled by fillMessage, and any other group is dropped. fillPosition gathers
 * leg tokens into per-leg lists and hands each list to addLegToPosition. That method builds a
 * child Position and files it under the parent's legs by conid.
 */
package portfolio;

import control.Control;
import control.RecordManager;

import java.util.ArrayList;
import java.util.List;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.FixToken;
import messages.MessageProxy;
import messages.tags.FixTag;
import messages.tags.FixTags;

import utils.S;

public abstract class PortfolioReplyMessage {
    public static final int PARTITION_ROW_ID_FIX = FixTags.PARTITION_ROW_ID.fixId();
    public static final int SERVER_ID_FIX = FixTags.SERVER_ID.fixId();
    public final List m_positions;
    /**
     * Set from whether a request id is present in the message's id map, not from its value.
     */
    public final boolean m_first;
    /**
     * Stays null when no group had a partition row id, so partitionsPlain() can return null rather
     * than an empty list.
     */
    public List m_partitionsPlain;
    public Boolean m_hideHeader;
    public final MessageProxy m_message;

    public PortfolioReplyMessage(MessageProxy message, int[] ids) {
        utils.ArrayList tokens = FixParsingHelper.splitByMarkersToList(ids, message.message(), false);
        this.m_positions = new ArrayList();
        this.m_first = FixTags.REQUEST_ID.get(message.idMap()) != null;
        Control.instance().marketDataAvailabilityListener();
        int numOfgroups = tokens.size();
        for (int i = 0; i < numOfgroups; ++i) {
            utils.ArrayList group = (utils.ArrayList)tokens.get(i);
            // The server-id check comes first, so a group carrying both ids is read as a position.
            if (PortfolioReplyMessage.containsFixId(group, SERVER_ID_FIX)) {
                Position position = new Position();
                PortfolioReplyMessage.fillPosition(group, position);
                this.m_positions.add(position);
                continue;
            }
            if (PortfolioReplyMessage.getValueByFixId(group, PARTITION_ROW_ID_FIX) == null) continue;
            Partition partitionPlain = new Partition();
            PortfolioReplyMessage.fillMessage(group, partitionPlain);
            this.addPartitionPlain(partitionPlain);
        }
        this.m_hideHeader = FixTags.HIDE_HEADER.fromStream(message.idMap());
        this.m_message = message;
    }

    public final void addPartitionPlain(Partition partition) {
        if (this.m_partitionsPlain == null) {
            this.m_partitionsPlain = new ArrayList();
        }
        this.m_partitionsPlain.add(partition);
    }

    public static void fillPosition(utils.ArrayList template, Position position) {
        ArrayList<FixToken> legTemplate = null;
        for (FixToken token : (Iterable<FixToken>) template) {
            int fixId = token.tag();
            FixTags.FixTagDescription tagDescription = FixTags.findOrCreateDynamic(fixId);
            if (tagDescription == null) {
                S.err("FixTag for fixId=" + fixId + " not found");
                continue;
            }
            // Tags whose description type is 16 go to leg handling, and tokens of that type seen
            // before the first LEG_CONIDEX are dropped. Example: A, LEG_CONIDEX x, L1, LEG_CONIDEX
            // y, L2 gives a position holding A, with leg x holding L1 and leg y holding L2.
            if (16 == tagDescription.type()) {
                // each LEG_CONIDEX starts a new leg; following leg tokens belong to it
                if (tagDescription == FixTags.LEG_CONIDEX) {
                    if (legTemplate != null) {
                        PortfolioReplyMessage.addLegToPosition(legTemplate, position);
                    }
                    legTemplate = new ArrayList<FixToken>();
                    legTemplate.add(token);
                    continue;
                }
                if (legTemplate == null) continue;
                legTemplate.add(token);
                continue;
            }
            // This token updates RecordManager's exchange map and is not stored on the position.
            if (FixTags.BBO_EXCHANGE_MAP.equals(tagDescription)) {
                RecordManager.setupBBOExchangeMap(token.getString());
                continue;
            }
            FixTag value = tagDescription.fromString(token.getString());
            position.add(value);
        }
        // Flushes the last leg, since no later LEG_CONIDEX would close it.
        if (legTemplate != null) {
            PortfolioReplyMessage.addLegToPosition(legTemplate, position);
        }
    }

    public static void fillMessage(utils.ArrayList template, BaseMessage message) {
        for (FixToken token : (Iterable<FixToken>) template) {
            int fixId = token.tag();
            FixTags.FixTagDescription tagDescription = FixTags.findOrCreateDynamic(fixId);
            if (tagDescription == null) {
                S.err("FixTag for fixId=" + fixId + " not found");
                continue;
            }
            FixTag value = tagDescription.fromString(token.getString());
            message.add(value);
        }
    }

    /**
     * Leg tags listed in LEG_DETAILS_FIELDS_ACCORDANCE_MAP are stored on the leg under their
     * mapped tag, and all others under their own tag. The leg is attached to a record before being
     * keyed by its conid.
     */
    public static void addLegToPosition(List template, Position position) {
        Position leg = new Position(position);
        for (FixToken token : (List<FixToken>) template) {
            FixTags.FixTagDescription tagDescription = FixTags.findTag(token.tag());
            FixTags.FixTagDescription useDescription = (FixTags.FixTagDescription)FixTags.LEG_DETAILS_FIELDS_ACCORDANCE_MAP.get(tagDescription);
            String valString = token.getString();
            if (useDescription != null) {
                FixTag value = useDescription.fromString(valString);
                leg.add(value);
                continue;
            }
            FixTag value = tagDescription.fromString(valString);
            leg.add(value);
        }
        leg.attachRecord();
        position.legs().put(leg.conid(), leg);
    }

    /**
     * Returns the string of the first token with this tag, or null when no token has it;
     * containsFixId relies on that null.
     */
    public static String getValueByFixId(utils.ArrayList template, int fixId) {
        for (FixToken token : (Iterable<FixToken>) template) {
            if (token.tag() != fixId) continue;
            return token.getString();
        }
        return null;
    }

    public static boolean containsFixId(utils.ArrayList template, int fixId) {
        return PortfolioReplyMessage.getValueByFixId(template, fixId) != null;
    }

    public Boolean hideHeader() {
        return this.m_hideHeader;
    }

    public MessageProxy message() {
        return this.m_message;
    }

    public List partitionsPlain() {
        return this.m_partitionsPlain;
    }

    public List positions() {
        return this.m_positions;
    }

    public boolean response() {
        return this.m_first;
    }
}
