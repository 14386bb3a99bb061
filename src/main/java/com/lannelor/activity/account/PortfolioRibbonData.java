package com.lannelor.activity.account;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

import java.util.ArrayList;
import java.util.List;

import portfolio.PartitionAllocationDataAdapter;

/**
 * A metric of the portfolio ribbon. Its id is what the saved ribbon order and visibility store.
 * Static metrics have fixed places in the ribbon; the others can be reordered and hidden by the user.
 * Each metric reads its value through the partition allocation adapter of the same name.
 */
public enum PortfolioRibbonData {
    NET_LIQUIDATION(true, R.string.NET_LIQ), UNFORMATTED_NET_LIQUIDATION(true, R.string.NET_LIQ),
    DAILY_PNL(true, R.string.DAILY_P_L), DAILY_PNL_PCT(true, R.string.DAILY_PNL_PCT),
    UNREALIZED_PNL(true, R.string.UNREALIZED_P_L), REALIZED_PNL(true, R.string.REALIZED_P_L), FUNDS_ON_HOLD(true, R.string.FUNDS_ON_HOLD),
    MARKET_VALUE(false, R.string.MARKET_VALUE), MAINTENANCE_MARGIN(false, R.string.MARGIN_MAINTENANCE),
    EXCESS_LIQUIDITY(false, R.string.EXCESS_LIQUIDITY), BUYING_POWER(false, R.string.BUYING_POWER), SMA(false, R.string.SMA),
    DELTA(false, R.string.DELTA), THETA(false, R.string.THETA), VEGA(false, R.string.VEGA);

    private final boolean m_static;
    private final int m_labelRes;

    PortfolioRibbonData(boolean isStatic, int labelRes) {
        m_static = isStatic;
        m_labelRes = labelRes;
    }

    public String getId() {
        return name();
    }

    public boolean isStatic() {
        return m_static;
    }

    public String getLabel() {
        return L.getString(m_labelRes);
    }

    public String getLongLabel() {
        return getLabel();
    }

    public boolean allowed() {
        return true;
    }

    /**
     * Funds on hold is left out of the ribbon while it has no value; other metrics show a dash.
     */
    public boolean visibleWhenValueIsEmpty() {
        return this != FUNDS_ON_HOLD;
    }

    public PartitionAllocationDataAdapter getPartitionAllocationDataAdapter() {
        return PartitionAllocationDataAdapter.valueOf(name());
    }

    public static List<PortfolioRibbonData> getAllowedValues() {
        List<PortfolioRibbonData> result = new ArrayList<>();
        for (PortfolioRibbonData data : values()) {
            if (data.allowed()) {
                result.add(data);
            }
        }
        return result;
    }
}
