/*
 * Maps each partition allocation field to a short flag string and to an account-data key, and
 * reads that field from a PartitionAllocation through the constant's own data method. Callers can
 * go from a flag or an account-data key to the value shown for one partition. The static lists
 * group flags that particular views use together. Several pairs of constants share one
 * account-data key and differ only in returning a formatted or an unformatted value, so that key
 * alone does not pick out one constant.
 */
package portfolio;

import account.AccountDataMktWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum PartitionAllocationDataAdapter {
    /**
     * Each constant body overrides data() with one PartitionAllocation getter. A new field needs a
     * new constant with its flag, its account-data key and such a body.
     */
    MAINTENANCE_MARGIN("mm", AccountDataMktWrapper.MAINTENANCE_MARGIN){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.mntMng();
        }
    }
    ,
    NET_LIQUIDATION("nl", AccountDataMktWrapper.NET_LIQUIDATION){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.netLiq();
        }
    }
    ,
    /**
     * Shares the NET_LIQUIDATION key with the constant above; the flag tells them apart, and this
     * one returns the unformatted value. DAILY_PNL, BUYING_POWER and CASH follow the same
     * formatted/unformatted pairing.
     */
    UNFORMATTED_NET_LIQUIDATION("unl", AccountDataMktWrapper.NET_LIQUIDATION){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.unformattedNetLiq();
        }
    }
    ,
    EXCESS_LIQUIDITY("el", AccountDataMktWrapper.EXCESS_LIQUIDITY){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.exLiq();
        }
    }
    ,
    SMA("sm", AccountDataMktWrapper.SMA) {
        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.sma();
        }
    },
    UNREALIZED_PNL("fupl", AccountDataMktWrapper.UNREALIZED_PNL){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.formattedUnrealizedPnl();
        }
    }
    ,
    UNREALIZED_PNL_PCT("uplp", AccountDataMktWrapper.UNREALIZED_PNL_PCT){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.unrealizedPnlPct();
        }
    }
    ,
    DAILY_PNL("dpl", AccountDataMktWrapper.DAILY_PNL){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.dailyPnl();
        }
    }
    ,
    UNFORMATTED_DAILY_PNL("udpl", AccountDataMktWrapper.DAILY_PNL){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.unformattedDailyPnl();
        }
    }
    ,
    DAILY_PNL_PCT("pdpl", AccountDataMktWrapper.DAILY_PNL_PCT){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.dailyPnlPct();
        }
    }
    ,
    REALIZED_PNL("rpl", AccountDataMktWrapper.REALIZED_PNL){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.realizedPnl();
        }
    }
    ,
    DELTA("idt", AccountDataMktWrapper.DELTA){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.delta();
        }
    }
    ,
    THETA("gt", AccountDataMktWrapper.THETA){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.theta();
        }
    }
    ,
    VEGA("gv", AccountDataMktWrapper.VEGA){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.vega();
        }
    }
    ,
    FUNDS_ON_HOLD("foh", AccountDataMktWrapper.FUNDS_ON_HOLD){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.fundsOnHold();
        }
    }
    ,
    BUYING_POWER("fbpwr", AccountDataMktWrapper.BUYING_POWER){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.buyingPower();
        }
    }
    ,
    UNFORMATTED_BUYING_POWER("ubpwr", AccountDataMktWrapper.BUYING_POWER){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.unformattedBuyingPower();
        }
    }
    ,
    /**
     * Unlike the other constants, this flag is a full name rather than a short code, while its
     * unformatted partner uses a short code.
     */
    CASH("TotalCashValue", AccountDataMktWrapper.CASH){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.cash();
        }
    }
    ,
    UNFORMATTED_CASH("tcvr", AccountDataMktWrapper.CASH){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.unformattedCash();
        }
    }
    ,
    MARKET_VALUE("mv", AccountDataMktWrapper.MARKET_VALUE){

        @Override
        public String data(PartitionAllocation partitionAllocation) {
            return partitionAllocation.marketValue();
        }
    };

    /**
     * Built in the static block at the end, which Java runs after all constants exist, so the
     * flag() calls there read initialised fields.
     */
    public static final List<String> ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS;
    public static final List<String> ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS;
    public static final List<String> ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS;
    /**
     * Flag string for this field; no two constants share one.
     */
    private final String m_flag;
    /**
     * Account-data key from AccountDataMktWrapper; it is not unique, see the formatted and
     * unformatted pairs.
     */
    private final String m_accountDataConidEx;

    private PartitionAllocationDataAdapter(String flag, String accountDataConidEx) {
        this.m_flag = flag;
        this.m_accountDataConidEx = accountDataConidEx;
    }

    public String flag() {
        return this.m_flag;
    }

    public String conidEx() {
        return this.m_accountDataConidEx;
    }

    /**
     * Returns the field as the allocation holds it; no conversion is applied here.
     */
    public abstract String data(PartitionAllocation partitionAllocation);

    static {
        // The lists are unmodifiable, so adding to them throws. The navigation-menu list also
        // carries "af", which is not the flag of any constant here. The order-conditions list
        // pairs the unformatted daily P&L with the daily P&L percentage, while the trade list uses
        // the formatted daily P&L.
        ATWS_PORTFOLIO_TOTALS_NAVMENU_FLAGS = Collections.unmodifiableList(Arrays.asList(UNFORMATTED_NET_LIQUIDATION.flag(), UNFORMATTED_BUYING_POWER.flag(), UNFORMATTED_CASH.flag(), UNFORMATTED_DAILY_PNL.flag(), FUNDS_ON_HOLD.flag(), "af"));
        ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS = Collections.unmodifiableList(Arrays.asList(DAILY_PNL.flag(), DAILY_PNL_PCT.flag()));
        ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS = Collections.unmodifiableList(Arrays.asList(UNFORMATTED_DAILY_PNL.flag(), DAILY_PNL_PCT.flag()));
    }
}
