/*
 * Builds the outgoing request messages for assembling a combo leg by leg. Each message starts as
 * type "C" with sub-type "I" and then gets a request id. One shared builder appends a tag for each
 * value that is present. Four narrower factories cover the stages of the exchange: the initial
 * request, the strikes request, the leg details request and the complete combo request. Each
 * factory fills its own subset of arguments and passes null for the rest, so the shared builder
 * leaves those tags out.
 */
package combo;

import com.connection.util.BaseUtils;

import contract.Right;
import contract.SecType;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.UDataFlagMask;

import utils.ArrayList;
import utils.S;

public class BuildComboByLegMessage extends BaseMessage {
    public BuildComboByLegMessage() {
        // The message type and sub-type are set before any factory adds tags, so every built
        // message carries them first.
        super("C");
        add( FixTags.SUBMSG_TYPE.mkTag( "I" ));
    }

    /**
     * Tags are appended in call order. Conidex and symbol are added without a null check, while
     * every later value is added only when present. Null and "no tag" therefore mean the same
     * thing for the optional arguments.
     */
    public static BuildComboByLegMessage createBuildComboByLegMessage(
            String conidex, String symbol, String secType,
            UDataFlagMask mask,
            Boolean resetSnapshot, String months, String right, String strike,
            String exchange, String optStrikes, String optStdDeviation,
            String optTimePeriod, String optTradingClass) {

        BuildComboByLegMessage m = new BuildComboByLegMessage();
        // The request id goes in right after the type tags and before any data tag.
        m.addRequestId();

        m.add( FixTags.CONIDEX.mkTag(conidex));
        m.add( FixTags.SYMBOL.mkTag(symbol));

        if (BaseUtils.isNotNull(secType)) {
            m.add( FixTags.SEC_TYPE.mkTag(secType));
        }

        // The mask is Base64-encoded and sent only when UDataFlagMask.sendable accepts it.
        if (UDataFlagMask.sendable(mask)) {
            m.add( FixTags.DATA_FLAGS_EXTENDED.mkTag( UDataFlagMask.toBase64Stream( mask) ));
        }

        if (resetSnapshot != null) { // boolean with null means no value set. True and False must be set
            // A true value is written as 1 and a false value as 0.
            m.add( FixTags.RESET_SNAPSHOT.mkTag( resetSnapshot ? 1 : 0 ));
        }

        if (BaseUtils.isNotNull(months)) {
            m.add( FixTags.MONTHS.mkTag(months));
        }

        if (BaseUtils.isNotNull(right)) {
            m.add( FixTags.RIGHT.mkTag(right));
        }

        if (BaseUtils.isNotNull(strike)) {
            m.add( FixTags.STRIKE.mkTag(strike));
        }

        if (BaseUtils.isNotNull(exchange)) {
            m.add( FixTags.EXCHANGE.mkTag(exchange));
        }

        // "All" counts as absent. An optStrikes of "All" adds no OPT_STRIKES tag, the same result
        // as passing null.
        if (BaseUtils.isNotNull(optStrikes) && !"All".equals(optStrikes)) {
            m.add( FixTags.OPT_STRIKES.mkTag(optStrikes));
        }

        if (BaseUtils.isNotNull(optStdDeviation)) {
            m.add( FixTags.OPT_STD_DEVIATION.mkTag(optStdDeviation));
        }

        if (BaseUtils.isNotNull(optTimePeriod)) {
            m.add( FixTags.OPT_TIME_PERIOD.mkTag(optTimePeriod));
        }

        if (BaseUtils.isNotNull(optTradingClass)) {
            m.add( FixTags.OPT_TRADING_CLASS.mkTag(optTradingClass));
        }

        return m;
    }
    /**
     * Besides the common fields, this sends only exchange, time period and trading class. Months,
     * right, strike, strike range and standard deviation are null, so those tags are left out.
     */
    public static BuildComboByLegMessage createInitialRequest(String conidex,
                                                              String symbol, String secType, UDataFlagMask mask, Boolean resetSnapshot,
                                                              String exchange, String optTimePeriod, String optTradingClass) {
        BuildComboByLegMessage m =  createBuildComboByLegMessage(conidex, symbol, secType, mask,
                                                            resetSnapshot, null, null, null, exchange, null,
                                                            null, optTimePeriod, optTradingClass);
       return m;
    }
    /**
     * Sends months, strike selection and standard deviation. Right, strike, exchange, time period
     * and trading class are left out.
     */
    public static BuildComboByLegMessage createStrikesRequest(String conidex, String symbol, String secType,
        String months, UDataFlagMask mask, Boolean resetSnapshot, String optStrikes, String optStdDeviation) {
        return createBuildComboByLegMessage(conidex, symbol, secType, mask, resetSnapshot,
            months, null, null, null, optStrikes,
            optStdDeviation, null, null);
    }

    public static BuildComboByLegMessage createLegDetailsRequest(
            String conidex, String symbol, String secType,
            UDataFlagMask mask, Boolean resetSnapshot,
            String months, Right right, ArrayList orderedStrikes) {
        String expiry = null;
        String callOrPut = null;
        String strikes = null;

        // stock legs are requested without expiry, right and strikes
        if (!SecType.STK.keyEquals( secType)) {
            expiry = months;
            // A null right gives a null code, so no RIGHT tag is added.
            callOrPut = right != null ? right.code() : null;
            strikes = S.toSeparated( orderedStrikes, ",");
        }

        return createBuildComboByLegMessage(conidex, symbol, secType,
            mask, resetSnapshot, expiry, callOrPut, strikes, null, null,
            null, null, null);
    }

    /**
     * Only the combo conidex and mask carry values. Because resetSnapshot is null, no
     * RESET_SNAPSHOT tag is added, but SYMBOL is still passed a null value.
     */
    public static BuildComboByLegMessage createCompleteComboRequest(String comboConidex, UDataFlagMask mask) {
        return createBuildComboByLegMessage(
            comboConidex, null, null,
            mask, null, null, null,
            null, null, null, null,
            null, null
        );
    }
}
