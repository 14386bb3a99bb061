/*
 * Handles each reply for a combo request and forwards it to a ComboProcessor. A reply that reports
 * failure is passed to fail and goes no further. Otherwise the fields the callbacks need are read
 * from the tag map, and the leg contracts are parsed from the raw message. Exactly one callback is
 * then chosen by which parts of the reply are filled.
 */
package combo;

import com.connection.util.BaseUtils;

import command.ICommand;
import command.IContinuousCommand;

import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

public class ComboCommand implements ICommand, IContinuousCommand {
    /**
     * This processor receives every callback. It is set once in the constructor.
     */
    public final ComboProcessor m_processor;

    public ComboCommand( ComboProcessor p) {
        m_processor = p;
    }

    @Override
    public void process( MessageProxy messageProxy) {
        MapIntToString data = messageProxy.idMap();
        // A failure is recognised only when IS_OK is present and false. A reply without IS_OK is
        // treated as success.
        if (FixTags.IS_OK.isSet( data) && !FixTags.IS_OK.isTrue( data)) {
            m_processor.fail( FixTags.TEXT.get( data), FixTags.ERROR_CODE.fromStream( data));
            return;
        }
        String conidex = FixTags.CONIDEX.get( data);
        String months = FixTags.MONTHS.get( data);
        String underlyingIds = FixTags.UNDERLYING_IDS.get( data);
        String regularExpiry = FixTags.REGULAR_EXPIRY.get( data);
        String strikesCall = FixTags.STRIKES_CALL.get( data);
        String right = FixTags.RIGHT.get( data);
        String strikesPut = FixTags.STRIKES_PUT.get( data);
        String strike = FixTags.ATM_STRIKE.get( data);
        String comboDbid = FixTags.CONTRACT_DESCRIPTION_3.get( data);
        String comboName = FixTags.CONTRACT_DESCRIPTION_4.get( data);
        String comboPremium = FixTags.COMBO_PREMIUM.get( data);
        String comboMultiplier = FixTags.COMBO_MULTIPLIER.get( data);
        String exchange = FixTags.EXCHANGE.get( data);
        String optExpirationType = FixTags.OPT_EXPIRATION_TYPE.get( data);
        String optTimePeriods = FixTags.DAYS_TO_EXPIRATION.get( data);
        String fopUnderlying = FixTags.FOP_UNDERLYING_CONIDS.get( data);

        // Legs are parsed before the dispatch because a non-empty leg list takes priority over all
        // other reply kinds.
        LegContractsReply legContracts = new LegContractsReply( messageProxy);

        String secType = FixTags.CONTRACT_DESCRIPTION_1.get( data);
        String tradingClass = FixTags.CONTRACT_DESCRIPTION_2.get( data);
        // the kind of reply is told by which of its parts are filled
        if (!legContracts.contracts().isEmpty()) {
            // The order of the checks decides overlaps. For example, a reply with both call
            // strikes and a combo dbid goes to onStrikesResponse.
            m_processor.onLegDetailsResponse(conidex, months, strikesCall, right, legContracts);
        } else if (BaseUtils.isNotNull( strikesCall)) {
            // The at-the-money strike is passed as the strike argument, next to the call and put
            // strike lists.
            m_processor.onStrikesResponse(conidex, months, right, strikesCall, strikesPut,
                strike, secType, tradingClass);
        } else if (BaseUtils.isNotNull( comboDbid)) {
            m_processor.onValidCombo(conidex, tradingClass, comboDbid, comboName, comboPremium, comboMultiplier);
        } else {
            // This is the fallback. It is also reached when a reply fills none of the checked
            // parts.
            m_processor.onInitialResponse(conidex, months, underlyingIds,
                optExpirationType, regularExpiry, exchange, optTimePeriods, fopUnderlying);
        }
    }
}
