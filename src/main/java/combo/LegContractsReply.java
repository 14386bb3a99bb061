/*
 * Collects the leg descriptions from a combo reply. The raw message is first split into groups at
 * each STRIKE tag. When that gives no groups and the reply's security type is STK, the message is
 * split at LEG_CONIDEX tags instead. If that also gives no groups, the whole tag map becomes a
 * single leg. A non-stock reply with no strike groups yields an empty list, which ComboCommand
 * does not treat as a leg details reply.
 */
package combo;

import com.connection.util.BaseUtils;

import contract.SecType;

import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;

/**
 * Leg contract descriptions parsed from a combo reply.
 * @see LegContractDescription
 * @see ComboCommand
 */
public class LegContractsReply {
    /**
     * These are marker tag ids for splitByMarkersMap. Strike marks option legs, and leg conidex
     * marks stock legs.
     */
    public static final int[] SPLIT_MARKERS = { FixTags.STRIKE.fixId(), };
    public static final int[] SPLIT_MARKERS_FOR_STK_LEGS = { FixTags.LEG_CONIDEX.fixId() };
    public final ArrayList m_contracts = new ArrayList();

    public LegContractsReply(MessageProxy mp) {
        ArrayList list = FixParsingHelper.splitByMarkersMap( SPLIT_MARKERS, mp.message());
        if (list.size() == 0) {
            MapIntToString data = mp.idMap();
            String secType = FixTags.SEC_TYPE.fromStream( data);
            if (BaseUtils.isNotNull( secType) && SecType.STK.keyEquals( secType)) {
                // stock legs have no strike, so they are split by leg conidex
                ArrayList stkLegs = FixParsingHelper.splitByMarkersMap(SPLIT_MARKERS_FOR_STK_LEGS, mp.message());
                if (stkLegs.size() > 0) {
                    fillLegs( stkLegs);
                } else {
                    // When a stock reply has no leg conidex groups, the whole message map becomes
                    // a single leg.
                    m_contracts.add(new LegContractDescription( data));
                }
            }
        } else {
            fillLegs( list);
        }
    }

    public boolean isEmpty() {
        return m_contracts.isEmpty();
    }

    /**
     * Each group is cast to MapIntToString and appended in the order the split returned it.
     */
    public final void fillLegs(ArrayList list) {
        for (int i = 0; i < list.size(); i++) {
            MapIntToString stringMap = (MapIntToString) list.get(i);
            m_contracts.add(new LegContractDescription(stringMap));
        }
    }

    @Override
    public String toString() {
        return "LegContractsReply[contracts=" + m_contracts + ']';
    }

    public ArrayList contracts() { return m_contracts; }
}
