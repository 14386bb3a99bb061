package com.lannelor.shared.chart;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

/**
 * Which price of an order a chart trader line stands for.
 */
public enum ChartTraderLinePriceType {
    limit(R.string.LIMIT_PRICE),
    stop(R.string.STOP_PRICE),
    trigger(R.string.TRIGGER_PRICE),
    priceCap(R.string.PRICE_CAP);

    private final int m_descriptionId;

    ChartTraderLinePriceType(int descriptionId) {
        m_descriptionId = descriptionId;
    }

    public String description() {
        return L.getString(m_descriptionId);
    }
}
