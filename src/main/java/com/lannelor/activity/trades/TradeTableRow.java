/*
 * Holds one label and value line of a trade-details table with fixed display settings, built
 * through a Builder. The name, value, privacy display mode and left-to-right flag are required
 * when the Builder is created. The liquidation flag and tooltip dialog id are optional and can be
 * chained. Every field is final once the row exists.
 */
package com.lannelor.activity.trades;

import com.lannelor.shared.ui.component.PrivacyDisplayMode;

public class TradeTableRow extends TradeDetailColumn.BaseTradeRow {

    public final boolean m_resolveLiquidationTrade;
    public final String m_name;
    public final CharSequence m_value;
    public final boolean m_forceLtr;
    public final PrivacyDisplayMode m_privacyDisplayMode;
    public final Integer m_tooltipSharedDialogId;

    /**
     * Copies each Builder field once, so later changes to the Builder's two mutable fields do not
     * reach a row that already exists.
     */
    public TradeTableRow(Builder builder) {
        m_name = builder.m_name;
        m_value = builder.m_value;
        m_privacyDisplayMode = builder.m_privacyDisplayMode;
        m_forceLtr = builder.m_forceLtr;
        m_resolveLiquidationTrade = builder.m_resolveLiquidationTrade;
        m_tooltipSharedDialogId = builder.m_tooltipSharedDialogId;
    }

    public static TradeTableRow from(Builder builder) {
        return new TradeTableRow(builder);
    }

    public boolean forceLtr() {
        return m_forceLtr;
    }

    public String name() {
        return m_name;
    }

    public PrivacyDisplayMode privacyDisplayMode() {
        return m_privacyDisplayMode;
    }

    /**
     * Reports the flag set through the Builder; it stays false unless
     * resolveLiquidationTrade(true) was called.
     */
    @Override
    public boolean resolveLiquidationTrade() {
        return m_resolveLiquidationTrade;
    }

    public Integer tooltipSharedDialogId() {
        return m_tooltipSharedDialogId;
    }

    public CharSequence value() {
        return m_value;
    }

    /**
     * Unset optional values stay at their Java defaults: false for the liquidation flag and null
     * for the tooltip id.
     */
    public static class Builder {
        public final String m_name;
        public final CharSequence m_value;
        public boolean m_resolveLiquidationTrade;
        public final boolean m_forceLtr;
        public final PrivacyDisplayMode m_privacyDisplayMode;
        public Integer m_tooltipSharedDialogId;

        public Builder(String name, CharSequence value, PrivacyDisplayMode privacyDisplayMode, boolean forceLtr) {
            m_name = name;
            m_value = value;
            m_privacyDisplayMode = privacyDisplayMode;
            m_forceLtr = forceLtr;
        }

        /**
         * Returns this Builder so optional settings can be chained before from(builder).
         */
        public Builder resolveLiquidationTrade(boolean resolveLiquidationTrade) {
            m_resolveLiquidationTrade = resolveLiquidationTrade;
            return this;
        }

        public Builder tooltipSharedDialogId(Integer tooltipSharedDialogId) {
            m_tooltipSharedDialogId = tooltipSharedDialogId;
            return this;
        }
    }
}
