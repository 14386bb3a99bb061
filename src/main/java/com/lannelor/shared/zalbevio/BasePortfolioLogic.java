/*
 * Builds the set of market data fields that a portfolio view requests for its positions. The set
 * joins a fixed base list, the subclass's column fields, fields enabled by feature flags, and the
 * contract-details mandatory fields. It is computed once when the object is built and again in
 * resubscribeDataIfNeeded, which swaps in the new set when it differs and resubscribes only while
 * subscribed. Subclasses supply the columns, the subscription state and the actual resubscribe.
 */
package com.lannelor.shared.zalbevio;

import contract.ContractDetailsOpenLogic;

import control.AllowedFeatures;
import control.Control;

import java.util.Collection;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public abstract class BasePortfolioLogic {

    public int m_viewportPosition;
    public int m_lastRequestedViewportPosition;
    public int m_viewportEndPosition;
    public FlagsHolder m_positionDataFlags;

    /**
     * Fields requested for every position row; each computed set starts from a new holder built
     * from these.
     */
    public static final  FlagsHolder POSITION_DATA_FLAGS = new FlagsHolder(MktDataField.MARKET_DATA_AVAILABILITY,
            MktDataField.WIDE_PRICE_ATTRIBUTES, MktDataField.SYMBOL, MktDataField.CONTRACT_DESCRIPTION_1,
            MktDataField.CONTRACT_DESCRIPTION_2, MktDataField.SEC_TYPE, MktDataField.LISTING_EXCHANGE,
            MktDataField.PRICE_RENDIRING_HINT, MktDataField.AVAILABLE_CHART_PERIODS, MktDataField.COMBO_CAPABILITIES,
            MktDataField.COMPLIANCE_ANNOTATION, MktDataField.UNDERLYING_CONID,
            MktDataField.ULTIMATE_UNDERLYING_CONID, MktDataField.EXTERNAL_POSITION_HOLDER,
            MktDataField.CONTRACT_CLARIFICATION_TYPE, MktDataField.CURRENCY,
            MktDataField.DIRECTED_EXCHANGE, MktDataField.CAN_BE_TRADED, MktDataField.HAS_TRADING_PERMISSION, MktDataField.IS_EVENT_TRADING);
    {
        // The instance initializer runs before any subclass constructor body, so
        // getColumnsMktDataField is called before fields assigned there are set.
        m_positionDataFlags = createPositionDataFlags();
    }

    public abstract Collection getColumnsMktDataField();
    abstract public boolean subscribed();

    /**
     * @return String of clientPortfolio capabilities
     */
    public final String getClientPortfolioCapabilities() {
        StringBuilder b = new StringBuilder();
        buildClientPortfolioCapabilities(b);
        return b.toString();
    }

    /**
     * Appends the cash-row, zero-position and metals-row capabilities in that order; subclasses
     * can override to change the text that getClientPortfolioCapabilities returns.
     */
    public void buildClientPortfolioCapabilities(StringBuilder b) {
        ZalbeVioBaseLogic.getCashRowCapability(b);
        ZalbeVioBaseLogic.getZeroPositionsCapability(b);
        ZalbeVioBaseLogic.getMetalsRowCapability(b);
    }


    public FlagsHolder createPositionDataFlags()
    {
        final FlagsHolder ret = new FlagsHolder(POSITION_DATA_FLAGS);
        ret.addAll(getColumnsMktDataField());
        AllowedFeatures allowedFeatures = Control.instance().allowedFeatures();
        // Feature flags are read on each call, so a change in allowed features changes the result,
        // and resubscribeDataIfNeeded detects that.
        if (allowedFeatures.allowPositionContext())
            ret.add(MktDataField.POSITION_CONTEXT);
        if (allowedFeatures.allowShowPositionContext())
            ret.add(MktDataField.SHOW_POSITION_CONTEXT);
        if (allowedFeatures.allowShowPositionValuesInBaseCurrency())
            ret.add(MktDataField.BASE_VALUE_CONVERSION);

        // Impact builds add trade eligibility and CONTRACT_DESCRIPTION_4 along with the
        // descriptive fields.
        if (AllowedFeatures.impactBuild()) {
            ret.add(MktDataField.IMPACT_TRADE_ELIGIBLE);
            ret.add(MktDataField.SEC_TYPE);
            ret.add(MktDataField.SYMBOL);
            ret.add(MktDataField.CONTRACT_DESCRIPTION_1);
            ret.add(MktDataField.CONTRACT_DESCRIPTION_2);
            ret.add(MktDataField.CONTRACT_DESCRIPTION_4);
        }

        ret.addAll(ContractDetailsOpenLogic.mandatoryDataFlags());
        return ret;
    }

    public void resubscribeDataIfNeeded() {
        final FlagsHolder positionDataFlags = createPositionDataFlags();
        // When nothing changed, the existing holder is kept and no resubscription happens.
        if (MktDataField.isChanged(m_positionDataFlags, positionDataFlags))
        {
            m_positionDataFlags = positionDataFlags;
            // While unsubscribed, the new set is only stored, and positionDataFlags returns it to
            // later callers.
            if (subscribed())
                resubscribeData();
        }
    }

    abstract public void resubscribeData();
    /**
     * No-op by default; subclasses override to release what they bind.
     */
    public void unbind() {
    }

    public FlagsHolder positionDataFlags() {
        return m_positionDataFlags;
    }
}
