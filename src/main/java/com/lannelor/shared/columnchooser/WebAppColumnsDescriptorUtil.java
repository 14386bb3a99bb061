/*
 * Supplies static column data for the web app's table layouts and one repair step for saved column
 * lists. A fixed map turns a layout name into the table name whose defaults apply. A second map
 * gives each layout's column width weights, read once from integer resources.
 * injectRequiredColumnsIfNeeded appends the contract column to a list that lacks it, but only when
 * defaultLayoutsHasColumn finds that column in the layout's default ids from the
 * WebAppColumnsDescriptorWrapper singleton. Both maps are built while the class is initialized,
 * and their accessors hand out the same HashMap objects to every caller.
 */
package com.lannelor.shared.columnchooser;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.LayoutType;
import com.connection.util.BaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.S;

import static com.lannelor.shared.R.integer.*;
import static com.lannelor.shared.i18n.L.getInteger;

/**
 * Helpers for web app column descriptors: layout-to-table mapping,
 * injection of required columns and weights of legacy columns.
 */
public abstract class WebAppColumnsDescriptorUtil {

    /** Layout name to table name. */
    public static final Map s_layoutTypeTableMap = createLayoutTypeTableMap();
    /**
     * Returns the shared map itself, not a copy, so a put by any caller changes the lookup for
     * every other caller; createLayoutTypeTableMap gives a separate instance.
     */
    public static Map layoutTypeTableMap() {
        return s_layoutTypeTableMap;
    }
    /**
     * Builds a new map on each call, and most layout names map to themselves. Only three are
     * renamed: PARTITIONED_PORTFOLIO looks up the PORTFOLIO table, OPTION_CHAIN the OPTION_CHAINS
     * table and MARKET_DATA_PANEL the CONTRACT table. A layout name not listed here gets null from
     * get.
     */
    public static Map createLayoutTypeTableMap() {
        Map m = new HashMap();
        m.put("WATCHLIST", "WATCHLIST");
        m.put("IMPACT_WATCHLIST", "IMPACT_WATCHLIST");
        m.put("IMPACT_SEARCH_CONTRACTS_RECENT", "IMPACT_SEARCH_CONTRACTS_RECENT");
        m.put("IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD", "IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD");
        m.put("IMPACT_SEARCH_CONTRACTS_INDUSTRY", "IMPACT_SEARCH_CONTRACTS_INDUSTRY");
        m.put("IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", "IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD");
        m.put("IMPACT_SEARCH_CONTRACTS_FOR_SWAP", "IMPACT_SEARCH_CONTRACTS_FOR_SWAP");
        m.put("IMPACT_SWAP_HOLDINGS_CONTRACTS", "IMPACT_SWAP_HOLDINGS_CONTRACTS");
        m.put("GLOBAL_SEARCH_CONTRACTS_RECENT", "GLOBAL_SEARCH_CONTRACTS_RECENT");
        m.put("GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD", "GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD");
        m.put("GLOBAL_SEARCH_CONTRACTS_INDUSTRY", "GLOBAL_SEARCH_CONTRACTS_INDUSTRY");
        m.put("GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", "GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD");
        m.put("GLOBAL_SEARCH_CONTRACTS_FOR_SWAP", "GLOBAL_SEARCH_CONTRACTS_FOR_SWAP");
        m.put("GLOBAL_SWAP_HOLDINGS_CONTRACTS", "GLOBAL_SWAP_HOLDINGS_CONTRACTS");
        m.put("TRADES", "TRADES");
        m.put("ORDERS", "ORDERS");
        m.put("PORTFOLIO", "PORTFOLIO");
        // Partitioned portfolio shares the plain portfolio table; defaultLayoutsHasColumn applies
        // the same folding with its own string check rather than through this map.
        m.put("PARTITIONED_PORTFOLIO", "PORTFOLIO");
        // The layout key is singular and the table name plural, so code that mixes the two names
        // will miss this entry.
        m.put("OPTION_CHAIN", "OPTION_CHAINS");
        m.put("OPTION_EXERCISE", "OPTION_EXERCISE");
        m.put("MARKET_DATA_PANEL", "CONTRACT");
        return m;
    }
    
    /** Descriptors for the contract column. */
    public static final WebAppColumn INSTRUMENT_COLUMN = 
        new WebAppColumn("INSTRUMENT", LayoutType.NULL);
    /**
     * Trades use a separate contract column id, INSTRUMENT_T. Both constants carry LayoutType.NULL
     * and act as the probe values passed to List.contains in injectRequiredColumnsIfNeeded.
     */
    public static final WebAppColumn INSTRUMENT_COLUMN_FOR_TRADES = 
        new WebAppColumn("INSTRUMENT_T", LayoutType.NULL);
    /**
     * True when the descriptor's id is either contract id, so callers need not know that trades
     * use INSTRUMENT_T while other layouts use INSTRUMENT.
     */
    public static boolean isInstrument(WebAppColumnsDescriptorWrapper.ColumnDescriptor wacd) {
        // A null descriptor becomes a null id here instead of being dereferenced.
        String id = wacd != null ? wacd.id() : null;
        return BaseUtils.equals(id, "INSTRUMENT") ||
            BaseUtils.equals(id, "INSTRUMENT_T");
    }
    
    /**
     * Injects the contract column if the list lacks it and the default layout has it.
     */
    public static void injectRequiredColumnsIfNeeded(
        List columns, String layoutType, String logSource) 
    {
        // When S.isNull reports no list, the method returns at once and logs nothing.
        if (S.isNull(columns))
            return;
        WebAppColumn cd;
        // Only a layout named exactly TRADES takes the INSTRUMENT_T branch; every other name is
        // checked for INSTRUMENT instead.
        if (BaseUtils.equals("TRADES", layoutType)) {
            // Presence is decided by contains, so it rests on WebAppColumn equality with the
            // LayoutType.NULL constant. The default layout lookup runs only when that test finds
            // the column absent.
            if (!columns.contains(INSTRUMENT_COLUMN_FOR_TRADES) && 
                defaultLayoutsHasColumn(layoutType, "INSTRUMENT_T")
            ) {
                // Unlike the probe constant, the injected column carries the real layout type from
                // LayoutType.get. It is appended at the end of the list, so the caller's list must
                // support add.
                cd = new WebAppColumn("INSTRUMENT_T", LayoutType.get(layoutType));
                columns.add(cd);
                // The message names the caller passed as logSource, the layout and the injected
                // id, and true is passed as the second argument to S.log in both branches.
                S.log(String.format("%s.injectRequiredColumnIfNeeded" + ":in \"%s\"" + "is missing mandatory column \"%s\", injected", logSource, layoutType, "INSTRUMENT_T"), true);
            }
        } else if (!columns.contains(INSTRUMENT_COLUMN) && 
                defaultLayoutsHasColumn(layoutType, "INSTRUMENT")
        ) {
            // Same injection for every non-trade layout, using the id INSTRUMENT. For example, a
            // PORTFOLIO list without INSTRUMENT, whose defaults contain INSTRUMENT, ends with one
            // new INSTRUMENT column. If the defaults lack it, the list is left unchanged and
            // nothing is logged.
            cd = new WebAppColumn("INSTRUMENT", LayoutType.get(layoutType));
            columns.add(cd);
            S.log(String.format("%s->injectRequiredColumnIfNeeded" + ":in \"%s\"" + "is missing mandatory column \"%s\", injected", logSource, layoutType, "INSTRUMENT"), true);
        }
    }

    /**
     * Reports whether the layout's default column ids contain the given id, after uppercasing that
     * id. Returns false when the descriptor singleton or its default list is missing.
     */
    public static boolean defaultLayoutsHasColumn(String layoutType, String columnIdU) {
        // PARTITIONED_PORTFOLIO defaults are looked up under PORTFOLIO, matching the PORTFOLIO
        // table it maps to in the layout map.
        if (BaseUtils.equals(layoutType, "PARTITIONED_PORTFOLIO"))
            layoutType = "PORTFOLIO";
        List<String> dc = null;
        WebAppColumnsDescriptorWrapper descr = WebAppColumnsDescriptorWrapper.instance();
        // With no singleton, dc stays null and the method returns false without touching
        // columnIdU.
        if (descr != null)
            dc = descr.tableDefaultColumnIds(layoutType);
        // Only the column id is uppercased, not the layout name, so "instrument" matches a default
        // list holding INSTRUMENT. If the list exists and columnIdU is null, toUpperCase throws
        // NullPointerException.
        return S.isNotNull(dc) && dc.contains(columnIdU.toUpperCase());
    }
    
    //-------------------
    //COLUMN WEIGHTS
    //-------------------
    /** Layout name to map of column id to column width weight. */
    public static final Map s_weightMapForLegacyColumns = createWheightMapForLecacyColumns();
    /**
     * Returns the one map built at class load, so resource values read then are never reread, and
     * any edit to it is seen by every caller.
     */
    public static Map weightMapForLegacyColumns() {
        return s_weightMapForLegacyColumns;
    }
    /**
     * @return layout name to column id to weight
     */
    public static Map createWheightMapForLecacyColumns() {
        // Outer keys are layout names, not table names: PARTITIONED_PORTFOLIO has its own entry
        // and OPTION_CHAIN is spelled without the final S. Each inner map is filled in its own
        // block so the local name ot can be reused. Layouts with no entry, such as
        // IMPACT_WATCHLIST, get null from a lookup.
        final Map out = new HashMap();
        {
            final Map ot = new HashMap();
            ot.put("ACTION", getInteger(orders_action_column_weight));
            ot.put("ORDER_TYPE", getInteger(orders_type_column_weight));
            ot.put("LAST", getInteger(orders_last_column_weight));
            ot.put("AVG_PRICE", getInteger(orders_fill_price_column_weight));
            ot.put("FILL_QTY", getInteger(orders_fill_column_weight));
            ot.put("AVG_PRICE", getInteger(orders_fill_price_column_weight));
            ot.put("INSTRUMENT", getInteger(orders_contracct_det_column_weight)); 
            out.put("ORDERS", ot);
        }//end of Orders
        {
            final Map ot = new HashMap();
            // Trade weights use the trade-specific ids ACTION_T, AVG_PRICE_T and INSTRUMENT_T.
            // INSTRUMENT_T is the same id that injectRequiredColumnsIfNeeded adds for TRADES.
            ot.put("ACTION_T", getInteger(trade_action_column_weight));
            ot.put("AVG_PRICE_T", getInteger(trade_avg_price_column_weight));
            ot.put("COMMISSION", getInteger(trade_comission_column_weight));
            ot.put("EXCHANGE", getInteger(trade_exchange_column_weight));
            ot.put("QTY", getInteger(trade_qty_column_weight));
            ot.put("INSTRUMENT_T", getInteger(trade_symbol_column_weight));
            ot.put("TRADE_TIME", getInteger(trade_time_column_weight));
            out.put("TRADES", ot);
        }//end of Trades
        {
            // One value c fills fourteen simple watchlist columns, from LAST_SIZE through the
            // three exchange code columns. Changing simple_column_width_percent therefore resizes
            // all of them together; L.getInteger is the same method as the statically imported
            // getInteger.
            final int c = L.getInteger(R.integer.simple_column_width_percent);
            final Map ot = new HashMap();
            {
              ot.put("INSTRUMENT", getInteger(contract_column_width_percent));
              ot.put("LAST", getInteger(last_column_width_percent));
              ot.put("LAST_SIZE", c);
              ot.put("BID", c);
              ot.put("BID_SIZE", c);
              ot.put("ASK", c);
              ot.put("ASK_SIZE", c);
              ot.put("OPEN", c);
              ot.put("CLOSE", c);
              ot.put("HIGH", c);
              ot.put("LOW", c);
              ot.put("CHANGE", getInteger(change_price_column_width_percent));
              ot.put("PCT_CHANGE", getInteger(change_percent_column_width_percent));
              ot.put("VOLUME", getInteger(volume_column_width_percent));
              ot.put("AVG_PRICE", c);
              ot.put("AVG_DAILY_VOLUME", c);
              ot.put("DIV_YIELD", getInteger(dividend_yield_width_percent));
              ot.put("DIV_DATE", getInteger(dividend_data_width_percent));
              ot.put("DIV_AMT", getInteger(dividend_amount_width_percent));
              ot.put("DAYS_TO_LTD", getInteger(quotes_calendar_day_to_ltd_weight));
              // Within each layout, the four greek columns share one resource, here
              // greek_col_width_percent.
              ot.put("DELTA", getInteger(greek_col_width_percent));
              ot.put("GAMMA", getInteger(greek_col_width_percent));
              ot.put("THETA", getInteger(greek_col_width_percent));
              ot.put("VEGA", getInteger(greek_col_width_percent));
              ot.put("BID_EXCH_CODES", c);
              ot.put("ASK_EXCH_CODES", c);
              ot.put("LAST_EXCH_CODES", c);
              ot.put("TIME_VALUE_PCT", getInteger(time_value_column_weight));
              ot.put("REALIZED_PL", getInteger(realized_pnl_column_width_percent));
              ot.put("UNREALIZED_PL_PCT", getInteger(unrealized_pnl_perc_column_width_percent));
            }
            out.put("WATCHLIST", ot);
        }
        {
            final Map ot = new HashMap();
            {
                // Portfolio weights come from portfolio_ resources. TIME_VALUE_PCT is the
                // exception: it reads time_value_column_weight, which the watchlist, partitioned
                // portfolio and option chain maps also use.
                ot.put("INSTRUMENT", getInteger(portfolio_symbol_width_port));
                ot.put("LAST", getInteger(portfolio_last_width_port));
                ot.put("LAST_SIZE", getInteger(portfolio_last_size_width));
                ot.put("BID", getInteger(portfolio_bid_width));
                ot.put("BID_SIZE", getInteger(portfolio_bid_size_width));
                ot.put("ASK", getInteger(portfolio_ask_width));
                ot.put("ASK_SIZE", getInteger(portfolio_ask_size_width));              
                ot.put("OPEN", getInteger(portfolio_open_width));
                ot.put("CLOSE", getInteger(portfolio_close_width));
                ot.put("HIGH", getInteger(portfolio_high_width));
                ot.put("LOW", getInteger(portfolio_low_width));
                ot.put("CHANGE", getInteger(portfolio_change_price_width_port));
                ot.put("PCT_CHANGE", getInteger(portfolio_change_percent_width));
                ot.put("AVG_DAILY_VOLUME", getInteger(portfolio_avg_daily_volume_width));
                ot.put("DIV_YIELD", getInteger(portfolio_dividend_yield_width));
                ot.put("DIV_DATE", getInteger(portfolio_dividend_date_width));
                ot.put("DIV_AMT", getInteger(portfolio_dividend_amount_width));
                ot.put("DAYS_TO_LTD", getInteger(portfolio_calendar_day_to_ltd_weight));
                ot.put("DELTA", getInteger(portfolio_greek_col_width));
                ot.put("GAMMA", getInteger(portfolio_greek_col_width));
                ot.put("THETA", getInteger(portfolio_greek_col_width));
                ot.put("VEGA", getInteger(portfolio_greek_col_width));               
                // The three exchange code columns reuse the last size width instead of having
                // their own resource.
                ot.put("BID_EXCH_CODES", getInteger(portfolio_last_size_width));
                ot.put("ASK_EXCH_CODES", getInteger(portfolio_last_size_width));
                ot.put("LAST_EXCH_CODES", getInteger(portfolio_last_size_width));
                ot.put("TIME_VALUE_PCT", getInteger(time_value_column_weight));
                ot.put("REALIZED_PL", getInteger(portfolio_rpnl_width_port));
                ot.put("UNREALIZED_PL", getInteger(portfolio_upnl_width_port));
                ot.put("UNREALIZED_PL_PCT", getInteger(portfolio_upnl_perc_width_port));
                // DAILY_PL reads the same resource as UNREALIZED_PL_PCT, so the two columns always
                // get equal weights in this layout.
                ot.put("DAILY_PL", getInteger(portfolio_upnl_perc_width_port));
                ot.put("MARKET_VALUE", getInteger(portfolio_market_value_width));
                ot.put("AVG_PRICE", getInteger(portfolio_avg_price_width));
                ot.put("VOLUME", getInteger(portfolio_volume_width));
                ot.put("COST_BASIS", getInteger(portfolio_cost_basis_width));
                ot.put("POSITION", getInteger(portfolio_position_width));
            }
            out.put("PORTFOLIO", ot);
        }//end of Portfolio
        {
            final Map ot = new HashMap();
            {
                // Partitioned portfolio mostly reads partition_ resources. DAYS_TO_LTD, the
                // greeks, UNREALIZED_PL_PCT and POSITION read the plain portfolio_ ones, so
                // editing those resources changes both layouts.
                ot.put("INSTRUMENT", getInteger(partition_portfolio_symbol_width_port));
                ot.put("LAST", getInteger(partition_portfolio_last_width_port));
                ot.put("LAST_SIZE", getInteger(partition_portfolio_last_size_width_port));
                ot.put("BID", getInteger(partition_portfolio_bid_width));
                ot.put("BID_SIZE", getInteger(partition_portfolio_bid_size_width));
                ot.put("ASK", getInteger(partition_portfolio_ask_width));
                ot.put("ASK_SIZE", getInteger(partition_portfolio_ask_size_width));              
                ot.put("OPEN", getInteger(partition_portfolio_open_width));
                ot.put("CLOSE", getInteger(partition_portfolio_close_width));
                ot.put("HIGH", getInteger(partition_portfolio_high_width));
                ot.put("LOW", getInteger(partition_portfolio_low_width));
                ot.put("CHANGE", getInteger(partition_portfolio_change_price_width_port));
                ot.put("PCT_CHANGE", getInteger(partition_portfolio_change_percent_width));
                ot.put("AVG_DAILY_VOLUME", getInteger(partition_portfolio_avg_daily_volume_width));
                ot.put("DIV_YIELD", getInteger(partition_portfolio_dividend_yield_width));
                ot.put("DIV_DATE", getInteger(partition_portfolio_dividend_date_width));
                ot.put("DIV_AMT", getInteger(partition_portfolio_dividend_amount_width));
                ot.put("DAYS_TO_LTD", getInteger(portfolio_calendar_day_to_ltd_weight));
                ot.put("DELTA", getInteger(portfolio_greek_col_width));
                ot.put("GAMMA", getInteger(portfolio_greek_col_width));
                ot.put("THETA", getInteger(portfolio_greek_col_width));
                ot.put("VEGA", getInteger(portfolio_greek_col_width));               
                ot.put("BID_EXCH_CODES", getInteger(partition_portfolio_last_size_width_port));
                ot.put("ASK_EXCH_CODES", getInteger(partition_portfolio_last_size_width_port));
                ot.put("LAST_EXCH_CODES", getInteger(partition_portfolio_last_size_width_port));
                ot.put("TIME_VALUE_PCT", getInteger(time_value_column_weight));
                ot.put("REALIZED_PL", getInteger(partition_portfolio_rpnl_width_port));
                ot.put("UNREALIZED_PL", getInteger(partition_portfolio_upnl_width_port));
                ot.put("UNREALIZED_PL_PCT", getInteger(portfolio_upnl_perc_width_port));
                ot.put("DAILY_PL", getInteger(partition_portfolio_upnl_perc_width_port));
                ot.put("MARKET_VALUE", getInteger(partition_portfolio_market_value_width));
                ot.put("AVG_PRICE", getInteger(partition_portfolio_avg_price_width));
                ot.put("VOLUME", getInteger(partition_portfolio_volume_width));
                ot.put("COST_BASIS", getInteger(partition_portfolio_cost_basis_width));
                ot.put("POSITION", getInteger(portfolio_position_width));
            }
            out.put("PARTITIONED_PORTFOLIO", ot);
        }//end of Partitioned Portfolio
        {
            final Map ot = new HashMap();
            {
                // Apart from its symbol width, option exercise borrows every weight. Position,
                // greek, dividend and ask widths come from the portfolio and partitioned portfolio
                // sets, and IN_THE_MONEY uses the simple watchlist width.
                ot.put("INSTRUMENT", getInteger(option_exercise_symbol_width_port));
                ot.put("POSITION", getInteger(portfolio_position_width));
                ot.put("DELTA", getInteger(portfolio_greek_col_width));
                ot.put("DIV_AMT", getInteger(partition_portfolio_dividend_amount_width));
                ot.put("DIV_DATE", getInteger(partition_portfolio_dividend_date_width));
                ot.put("IN_THE_MONEY", getInteger(R.integer.simple_column_width_percent));
                ot.put("OPTIMAL_ACTION", getInteger(portfolio_ask_width));
                ot.put("TOTAL_BENEFITS", getInteger(partition_portfolio_ask_width));
            }
            out.put("OPTION_EXERCISE", ot);
        }//end of Exercise
        {
            final Map ot = new HashMap();
            {
                // sideWeight is shared by eight side columns, DELTA, GAMMA, THETA and VEGA among
                // them. Unlike the other layouts, the chain's greeks do not use a greek width
                // resource, and the chain map has no INSTRUMENT entry.
                final int sideWeight = L.getInteger(R.integer.side_column_weight); 
                ot.put("POSITION", getInteger(portfolio_position_width));
                ot.put("TIME_VALUE_PCT", getInteger(time_value_column_weight));
                ot.put("LAST_CHANGE_PRICE", sideWeight);
                ot.put("ASK_PRICE_SIZE", sideWeight);
                ot.put("BID_PRICE_SIZE", sideWeight);
                ot.put("OPTION_OPEN_INTEREST", sideWeight);
                ot.put("DELTA", sideWeight);
                ot.put("GAMMA", sideWeight);
                ot.put("THETA", sideWeight);
                ot.put("VEGA", sideWeight);
            }
            out.put("OPTION_CHAIN", ot);
        }//end of OP_CHAIN
        // Returns a new outer map with seven layout entries. Every inner value is read during this
        // call, so calling the method again rereads the resources.
        return out;
    }//end of create()
}
