/*
 * Lists the ASX product values shown as rows. Each constant pairs a label string resource with a
 * key passed to Record.parseAsxProductData, and getTooltip gives -1 unless a constant overrides
 * it.
 */
package com.lannelor.activity.contractdetails2;

import com.lannelor.handydsa.R;

import control.Record;

public enum AsxDataField {
    ECONOMIC_VALUE_RULE_NAME(R.string.ECONOMIC_VALUE_RULE) {
        @Override
        public String value(Record record) {
            return record.parseAsxProductData(ECONOMIC_VALUE_RULE_NAME_ID);
        }
    },
    APPROXIMATION_MULTIPLIER(R.string.APPROXIMATION) {
        @Override
        public String value(Record record) {
            return record.parseAsxProductData(APPROXIMATION_MULTIPLIER_ID);
        }

        @Override
        public int getTooltip() {
            return R.string.ASX_MULTIPLIER_TOOLTIP;
        }
    },
    SETTLEMENT_METHOD(R.string.SETTLEMENT_METHOD) {
        @Override
        public String value(Record record) {
            return record.parseAsxProductData(SETTLEMENT_METHOD_ID);
        }
    };

    /**
     * Keys for looking up each value in the record's ASX product data.
     */
    public static final String ECONOMIC_VALUE_RULE_NAME_ID = "economic_value_rule_name";
    public static final String APPROXIMATION_MULTIPLIER_ID = "approximation_multiplier";
    public static final String SETTLEMENT_METHOD_ID        = "settlement_method";

    private final int m_labelResourceId;

    AsxDataField(int resourceId) {
        m_labelResourceId = resourceId;
    }

    public abstract String value(Record record);

    public int getTooltip() {
        // -1 means no tooltip; callers show an icon only for values above zero.
        return -1;
    }

    public int labelResourceId() {
        return m_labelResourceId;
    }
}
