/*
 * Defines the phone table layouts as static LayoutType constants. Each constant is an anonymous
 * subclass whose createDefaultLayout builds a new Layout from three column groups: a leading slot,
 * a market-data list and a trailing (secondary) list. The leading slot is either one Column or a
 * List, and Java picks the matching Layout constructor overload from that argument's type. Some
 * types send the caller's id, or a fixed key, through
 * BaseLayoutManager.instance().getUniquelayoutId and use the returned id; others use the caller's
 * id unchanged. Client account flags, AllowedFeatures and integer or string resources read through
 * L are queried on every call, so a Layout keeps the columns chosen when it was built.
 */
package com.lannelor.ui.table;

import com.lannelor.activity.carbonoffsets.ImpactCarbonTransactionHistoryColumn;
import com.lannelor.activity.combo.OptionChainAskColumn;
import com.lannelor.activity.combo.OptionChainBidColumn;
import com.lannelor.activity.combo.OptionChainLastColumn;
import com.lannelor.activity.contractdetails2.RelatedPositionSymbolColumn;
import com.lannelor.activity.contractdetails4.section.related.RelatedPositionsCD4Column;
import com.lannelor.activity.exercise.OptionExerciseDescriptionColumn;
import com.lannelor.activity.exercise.OptionExerciseSymbolColumn;
import com.lannelor.activity.liveorders.OrdersActionColumn;
import com.lannelor.activity.liveorders.OrdersContractDetailsColumn;
import com.lannelor.activity.liveorders.OrdersFillPriceColumn;
import com.lannelor.activity.liveorders.OrdersTypeColumn;
import com.lannelor.activity.partitions.PartitionedPortfolioColumn;
import com.lannelor.activity.portfolio.PortfolioCashColumn;
import com.lannelor.activity.portfolio.PortfolioLastColumn;
import com.lannelor.activity.portfolio.PortfolioOrderColumn;
import com.lannelor.activity.portfolio.PortfolioSymbolColumn;
import com.lannelor.activity.portfolio.PortfolioValueUPnLColumn;
import com.lannelor.activity.quotes.QuotesDescriptionColumn;
import com.lannelor.activity.quotes.QuotesSymbolColumn;
import com.lannelor.activity.recurringinvesttment.ImpactRecurringInvestmentColumn;
import com.lannelor.activity.recurringinvesttment.TwsRecurringInvestmentColumn;
import com.lannelor.activity.scanners.ScannerMktCapPeDivColumn;
import com.lannelor.activity.scanners.ScannerPriceChangeColumn;
import com.lannelor.activity.scanners.ScannerSelectionColumn;
import com.lannelor.activity.scanners.ScannerSymbolColumn;
import com.lannelor.activity.selectcontract.CompanyNameColumn;
import com.lannelor.activity.selectcontract.RecentQuotesSymbolColumn;
import com.lannelor.activity.trades.CustomTradeAmountPnlColumn;
import com.lannelor.activity.trades.CustomTradeCommissionColumn;
import com.lannelor.activity.trades.CustomTradeDetailsColumn;
import com.lannelor.activity.trades.TradeActionColumn;
import com.lannelor.activity.trades.TradeAvgPriceColumn;
import com.lannelor.activity.trades.TradeColumn;
import com.lannelor.activity.trades.TradeCommissionColumn;
import com.lannelor.activity.trades.TradeExchangeColumn;
import com.lannelor.activity.trades.TradeQtyColumn;
import com.lannelor.activity.trades.TradeSymbolColumn;
import com.lannelor.activity.trades.TradeTimeColumn;
import com.lannelor.activity.trades.unlimited.UnlimitedTradesHeaderAccountColumn;
import com.lannelor.activity.trades.unlimited.UnlimitedTradesHeaderDateColumn;
import com.lannelor.activity.trades.unlimited.UnlimitedTradesHeaderPnlColumn;
import com.lannelor.activity.trades.unlimited.UnlimitedTradesPnlColumn;
import com.lannelor.activity.trades.unlimited.UnlimitedTradesPriceAmtCommColumn;
import com.lannelor.activity.trades.unlimited.UnlimitedTradesTradeColumn;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.impact.dividends.DividendDeclarationDateColumn;
import com.lannelor.impact.dividends.DividendExDividendDateColumn;
import com.lannelor.impact.dividends.DividentAmountColumn;
import com.lannelor.impact.options.ImpactOptionChainAskSizeColumn;
import com.lannelor.impact.options.ImpactOptionChainBidAskColumn;
import com.lannelor.impact.options.ImpactOptionChainBidSizeColumn;
import com.lannelor.impact.options.ImpactOptionChainBreakEvenColumn;
import com.lannelor.impact.options.ImpactOptionChainIvChgColumn;
import com.lannelor.impact.options.ImpactOptionChainStrikePriceColumn;
import com.lannelor.impact.options.ImpactOptionChainVolOpIntColumn;
import com.lannelor.impact.options.ImpactOptionLastColumn;
import com.lannelor.impact.options.ImpactOptionSymbolColumn;
import com.lannelor.impact.options.ImpactOptionsDescriptionColumn;
import com.lannelor.impact.portfolio.ImpactPartitionedPortfolioColumn;
import com.lannelor.impact.portfolio.ImpactPortfolioCashMktValueColumn;
import com.lannelor.impact.portfolio.ImpactPortfolioEmptyColumn;
import com.lannelor.impact.portfolio.ImpactPortfolioMktDataIconsColumn;
import com.lannelor.impact.portfolio.ImpactPortfolioMktValueColumn;
import com.lannelor.impact.portfolio.ImpactPortfolioMoreColumn;
import com.lannelor.impact.portfolio.ImpactPortfolioSymbolCashColumn;
import com.lannelor.impact.portfolio.ImpactPortfolioSymbolColumn;
import com.lannelor.impact.portfolio.ImpactPortfolioTripleColumn;
import com.lannelor.impact.quotes.ImpactChangeColumn;
import com.lannelor.impact.quotes.ImpactLastColumn;
import com.lannelor.impact.quotes.ImpactMktDataIconsColumn;
import com.lannelor.impact.quotes.ImpactQuotesDescriptionColumn;
import com.lannelor.impact.quotes.ImpactSymbolColumn;
import com.lannelor.impact.search.ImpactSearchAddColumn;
import com.lannelor.impact.search.ImpactSearchEffectColumn;
import com.lannelor.impact.search.ImpactSearchPriceChangeColumn;
import com.lannelor.impact.search.ImpactSearchSymbolColumn;
import com.lannelor.impact.search.ImpactSearchSymbolWithIconColumn;
import com.lannelor.impact.search.ImpactStaticQuotesDescriptionColumn;
import com.lannelor.impact.search.ImpactStaticSymbolColumn;
import com.lannelor.impact.search.columns.ImpactSearchIVPercentileColumn;
import com.lannelor.impact.search.columns.ImpactSearchOptionVolColumn;
import com.lannelor.impact.trades.ImpactTradeColumn;
import com.lannelor.impact.transactionhistory.ImpactOrderColumn;
import com.lannelor.shared.activity.liveorders.LiveOrderColumn;
import com.lannelor.shared.activity.liveorders.OrdersFillQtyColumn;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.AddContractColumn;
import com.lannelor.shared.ui.table.AskColumn;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.BidColumn;
import com.lannelor.shared.ui.table.ChangePercentColumn;
import com.lannelor.shared.ui.table.ChangePriceColumn;
import com.lannelor.shared.ui.table.DailyPnlColumn;
import com.lannelor.shared.ui.table.GreekColumn;
import com.lannelor.shared.ui.table.LastColumn;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.LayoutType;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.MktDataColumn;
import com.lannelor.shared.ui.table.PositionColumn;
import com.lannelor.shared.ui.table.UnrealizedPnlColumn;
import com.lannelor.shared.ui.table.VolumeColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioChangePriceColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioDailyPnlColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioGreekColumn;
import com.lannelor.shared.ui.table.portfolio.PortfolioPositionColumn;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds no instance state. Every constant is created once when the class loads. Column objects are
 * created only inside createDefaultLayout, so two calls on the same type return Layouts that share
 * no column instances.
 */
public class PhoneLayoutType {
    /**
     * Watchlist default with a QuotesSymbolColumn as the single leading column, four configurable
     * market-data columns, and a secondary list whose length depends on the account.
     */
    public static LayoutType WATCHLIST = new LayoutType("WATCHLIST") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            QuotesSymbolColumn primaryColumn = new QuotesSymbolColumn();

            List<Column> watchlistMktDataColumns = new ArrayList<>();
            // The order of these adds fixes the order of the market-data columns handed to Layout:
            // last, price change, percent change, volume.
            watchlistMktDataColumns.add(LastColumn.configurable());
            watchlistMktDataColumns.add(ChangePriceColumn.configurable());
            watchlistMktDataColumns.add(ChangePercentColumn.configurable());
            watchlistMktDataColumns.add(VolumeColumn.configurable());
            // Declared as a raw List, unlike the typed market-data list, so the compiler does not
            // check the adds below against Column.
            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new QuotesDescriptionColumn());
            // Read at build time. A free user gets two secondary columns (description,
            // add-contract) and any other user gets five. A Layout built before this flag changes
            // keeps the set chosen then.
            if (!Client.instance().isFreeUser()) {
                secondaryColumns.add(new PositionColumn());
                secondaryColumns.add(new UnrealizedPnlColumn());
                secondaryColumns.add(new DailyPnlColumn());
            }
            // Added after the optional block, so the add-contract column stays last whichever
            // branch ran.
            secondaryColumns.add(new AddContractColumn());

            // The caller's id and this type go to BaseLayoutManager, and the returned value
            // replaces the argument. The Layout is built with the returned id.
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this, primaryColumn, watchlistMktDataColumns,
                    secondaryColumns);
        }

    };


    /**
     * The name string given to LayoutType is "MARKET_DATA_PANEL", not the field name. The default
     * layout has no columns at all.
     */
    public static LayoutType CONTRACT = new LayoutType("MARKET_DATA_PANEL") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            // The id is used exactly as passed, with no BaseLayoutManager call. The three groups
            // are new mutable ArrayLists, unlike the immutable Collections.emptyList() used by
            // some types below.
            return new Layout(uniquelayoutId, this, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>());
        }

    };

    /**
     * Passes true as the second LayoutType argument, like most Impact and search types here. Its
     * id is used as passed, without BaseLayoutManager.
     */
    public static LayoutType IMPACT_WATCHLIST = new LayoutType("IMPACT_WATCHLIST", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            // Each column width comes from an integer resource read through L on every call. The
            // symbol column below takes its width from impact_symbol_column_width_perc.
            watchlistMktDataColumns.add(new ImpactLastColumn("iq.l", L.getInteger(R.integer.impact_last_column_width_perc)));
            watchlistMktDataColumns.add(new ImpactChangeColumn("iq.c", L.getInteger(R.integer.impact_change_column_width_perc)));

            List secondaryColumns = new ArrayList<>();
            // Three secondary columns in this order: description, market-data icons, add-contract.
            secondaryColumns.add(new ImpactQuotesDescriptionColumn());
            secondaryColumns.add(new ImpactMktDataIconsColumn());
            secondaryColumns.add(new AddContractColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSymbolColumn("q.sy", L.getInteger(R.integer.impact_symbol_column_width_perc)),
                    watchlistMktDataColumns,
                    secondaryColumns);
        }
    };

    /**
     * Impact search of recent contracts: a search symbol column, an effect column and an add
     * column, plus one description column. The search types that follow are variations on this
     * set.
     */
    public static LayoutType IMPACT_SEARCH_CONTRACTS_RECENT = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            // Effect comes before add, so the add column is rightmost among the market-data
            // columns.
            mktDataColumnsImpactRecent.add(new ImpactSearchEffectColumn("is.e", L.getInteger(R.integer.impact_search_effect_column_width_perc)));
            mktDataColumnsImpactRecent.add(new ImpactSearchAddColumn("is.a", L.getInteger(R.integer.impact_search_add_column_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactQuotesDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolColumn("q.sy", L.getInteger(R.integer.impact_search_contract_column_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * The name string says CONTRACTS while the field says CONTRACT. This field and
     * IMPACT_DIVIDENDS are the only ones declared final.
     */
    public static final LayoutType IMPACT_SEARCH_CONTRACT_RECENT_OPTIONS = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT_OPTIONS", true) {

        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            // The literal 25 sits where other constructors here receive a *_width_perc resource.
            // With the 50 given to the symbol column below, the three values add to 100.
            // MOST_ACTIVE_OPTIONS builds the same two columns.
            mktDataColumnsImpactRecent.add(new ImpactSearchIVPercentileColumn("is.iv.p", 25));
            mktDataColumnsImpactRecent.add(new ImpactSearchOptionVolColumn("is.opt.vol.avg", 25));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactQuotesDescriptionColumn());
            // Adds market-data icons after the description, which the plain recent-search types do
            // not.
            secondaryColumnsImpactSearchRecents.add(new ImpactMktDataIconsColumn());

            // This symbol column is built with id "is.s.s" rather than the "q.sy" used by the
            // other search symbol columns. It also gets a localized header from R.string.SYMBOL as
            // a third argument.
            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolColumn("is.s.s", 50, L.getString(R.string.SYMBOL)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Same columns and widths as IMPACT_SEARCH_CONTRACTS_RECENT, except for the symbol and
     * description columns. It uses ImpactSearchSymbolWithIconColumn and
     * ImpactStaticQuotesDescriptionColumn instead.
     */
    public static LayoutType IMPACT_SEARCH_CONTRACTS_INDUSTRY = new LayoutType("IMPACT_SEARCH_CONTRACTS_INDUSTRY", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            mktDataColumnsImpactRecent.add(new ImpactSearchEffectColumn("is.e", L.getInteger(R.integer.impact_search_effect_column_width_perc)));
            mktDataColumnsImpactRecent.add(new ImpactSearchAddColumn("is.a", L.getInteger(R.integer.impact_search_add_column_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactStaticQuotesDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolWithIconColumn("q.sy", L.getInteger(R.integer.impact_search_contract_column_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Recent-search layout without the add column, so the effect column is the only market-data
     * column.
     */
    public static LayoutType IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD = new LayoutType("IMPACT_SEARCH_CONTRACTS_RECENT_NO_ADD", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            mktDataColumnsImpactRecent.add(new ImpactSearchEffectColumn("is.e", L.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactQuotesDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolColumn("q.sy", L.getInteger(R.integer.impact_search_contract_column_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Industry-search layout without the add column. It has the icon symbol column, the static
     * description and one effect column.
     */
    public static LayoutType IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD = new LayoutType("IMPACT_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            mktDataColumnsImpactRecent.add(new ImpactSearchEffectColumn("is.e", L.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactStaticQuotesDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolWithIconColumn("q.sy", L.getInteger(R.integer.impact_search_contract_column_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Search layout for swaps. The add column is replaced by a price-change column placed before
     * the effect column, and market-data icons follow the static description.
     */
    public static LayoutType IMPACT_SEARCH_CONTRACTS_FOR_SWAP = new LayoutType("IMPACT_SEARCH_CONTRACTS_FOR_SWAP", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            // The price-change width is read from impact_search_last_column_width_perc.
            mktDataColumnsImpactRecent.add(new ImpactSearchPriceChangeColumn("is.pc",
                    L.getInteger(R.integer.impact_search_last_column_width_perc)));
            mktDataColumnsImpactRecent.add(new ImpactSearchEffectColumn("is.e", L.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactStaticQuotesDescriptionColumn());
            secondaryColumnsImpactSearchRecents.add(new ImpactMktDataIconsColumn());

            // Uses the _small symbol width resource instead of the one used by the non-swap search
            // types.
            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolWithIconColumn("q.sy", L.getInteger(R.integer.impact_search_contract_column_width_perc_small)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Same column set and widths as IMPACT_SEARCH_CONTRACTS_FOR_SWAP. The only difference is
     * ImpactStaticSymbolColumn in place of ImpactSearchSymbolWithIconColumn as the leading column.
     */
    public static LayoutType IMPACT_SWAP_HOLDINGS_CONTRACTS = new LayoutType("IMPACT_SWAP_HOLDINGS_CONTRACTS", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            mktDataColumnsImpactRecent.add(new ImpactSearchPriceChangeColumn("is.pc",
                    L.getInteger(R.integer.impact_search_last_column_width_perc)));
            mktDataColumnsImpactRecent.add(new ImpactSearchEffectColumn("is.e", L.getInteger(R.integer.impact_search_effect_column_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactStaticQuotesDescriptionColumn());
            secondaryColumnsImpactSearchRecents.add(new ImpactMktDataIconsColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactStaticSymbolColumn("q.sy", L.getInteger(R.integer.impact_search_contract_column_width_perc_small)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Global counterpart of the recent-search layout. It has no effect column, so add is the only
     * market-data column. The symbol width comes from global_search_contract_column_width_perc.
     */
    public static LayoutType GLOBAL_SEARCH_CONTRACTS_RECENT = new LayoutType("GLOBAL_SEARCH_CONTRACTS_RECENT", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            mktDataColumnsImpactRecent.add(new ImpactSearchAddColumn("is.a", L.getInteger(R.integer.impact_search_add_column_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactQuotesDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolColumn("q.sy", L.getInteger(R.integer.global_search_contract_column_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Global industry search: icon symbol column, one add column and the static description.
     */
    public static LayoutType GLOBAL_SEARCH_CONTRACTS_INDUSTRY = new LayoutType("GLOBAL_SEARCH_CONTRACTS_INDUSTRY", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            mktDataColumnsImpactRecent.add(new ImpactSearchAddColumn("is.a", L.getInteger(R.integer.impact_search_add_column_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactStaticQuotesDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolWithIconColumn("q.sy", L.getInteger(R.integer.global_search_contract_column_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * The market-data list is left empty, so rows show only the symbol and the description below
     * it.
     */
    public static LayoutType GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD = new LayoutType("GLOBAL_SEARCH_CONTRACTS_RECENT_NO_ADD", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactQuotesDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolColumn("q.sy", L.getInteger(R.integer.global_search_contract_column_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Global industry search without add: an empty market-data list, the icon symbol column and
     * the static description.
     */
    public static LayoutType GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD = new LayoutType("GLOBAL_SEARCH_CONTRACTS_INDUSTRY_NO_ADD", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactStaticQuotesDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolWithIconColumn("q.sy", L.getInteger(R.integer.global_search_contract_column_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Global swap search. It keeps the price-change column but, unlike the Impact swap type, has
     * no effect column.
     */
    public static LayoutType GLOBAL_SEARCH_CONTRACTS_FOR_SWAP = new LayoutType("GLOBAL_SEARCH_CONTRACTS_FOR_SWAP", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            mktDataColumnsImpactRecent.add(new ImpactSearchPriceChangeColumn("is.pc",
                    L.getInteger(R.integer.impact_search_last_column_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactStaticQuotesDescriptionColumn());
            secondaryColumnsImpactSearchRecents.add(new ImpactMktDataIconsColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolWithIconColumn("q.sy", L.getInteger(R.integer.impact_search_contract_column_width_perc_small)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Same as GLOBAL_SEARCH_CONTRACTS_FOR_SWAP, but with ImpactStaticSymbolColumn as the leading
     * column.
     */
    public static LayoutType GLOBAL_SWAP_HOLDINGS_CONTRACTS = new LayoutType("GLOBAL_SWAP_HOLDINGS_CONTRACTS", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            mktDataColumnsImpactRecent.add(new ImpactSearchPriceChangeColumn("is.pc",
                    L.getInteger(R.integer.impact_search_last_column_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactStaticQuotesDescriptionColumn());
            secondaryColumnsImpactSearchRecents.add(new ImpactMktDataIconsColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactStaticSymbolColumn("q.sy", L.getInteger(R.integer.impact_search_contract_column_width_perc_small)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };


    /**
     * Impact portfolio with a market-value column and a triple column, and market-data icons as
     * the only secondary column. The triple column reuses the id "iq.c" that IMPACT_WATCHLIST
     * gives to ImpactChangeColumn.
     */
    public static LayoutType IMPACT_PORTFOLIO = new LayoutType("IMPACT_PORTFOLIO", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            watchlistMktDataColumns.add(new ImpactPortfolioMktValueColumn("ip.m", L.getInteger(R.integer.impact_last_column_width_perc)));
            watchlistMktDataColumns.add(new ImpactPortfolioTripleColumn("iq.c", L.getInteger(R.integer.impact_change_column_width_perc)));

            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new ImpactPortfolioMktDataIconsColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactPortfolioSymbolColumn("q.sy", L.getInteger(R.integer.impact_symbol_column_width_perc)),
                    watchlistMktDataColumns,
                    secondaryColumns);
        }
    };

    /**
     * Partitioned variant of IMPACT_PORTFOLIO. All three widths come from the _for_pp resources,
     * and ImpactPartitionedPortfolioColumn follows the icons in the secondary list.
     */
    public static LayoutType IMPACT_PARTITIONED_PORTFOLIO = new LayoutType("IMPACT_PARTITIONED_PORTFOLIO", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            watchlistMktDataColumns.add(new ImpactPortfolioMktValueColumn("ip.m", L.getInteger(R.integer.impact_last_column_width_perc_for_pp)));
            watchlistMktDataColumns.add(new ImpactPortfolioTripleColumn("iq.c", L.getInteger(R.integer.impact_change_column_width_perc_for_pp)));

            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new ImpactPortfolioMktDataIconsColumn());
            secondaryColumns.add(new ImpactPartitionedPortfolioColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactPortfolioSymbolColumn("q.sy", L.getInteger(R.integer.impact_symbol_column_width_perc_for_pp)),
                    watchlistMktDataColumns,
                    secondaryColumns);
        }
    };

    /**
     * Passes Collections.emptyList() in the leading slot, which selects the list overload of
     * Layout with no leading column. The three dividend columns become the market-data group.
     */
    public static final LayoutType IMPACT_DIVIDENDS = new LayoutType("IMPACT_DIVIDENDS", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            watchlistMktDataColumns.add(new DividendDeclarationDateColumn());
            watchlistMktDataColumns.add(new DividendExDividendDateColumn());
            watchlistMktDataColumns.add(new DividentAmountColumn());

            return new Layout(uniquelayoutId, this,
                    Collections.emptyList(),
                    watchlistMktDataColumns,
                    new ArrayList<>());
        }
    };

    /**
     * Passes false explicitly as the second LayoutType argument. The only column is the
     * RecentQuotesSymbolColumn, and both lists stay empty.
     */
    public static LayoutType RECENT_CONTRACTS = new LayoutType("RECENT_CONTRACTS", false) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            return new Layout(uniquelayoutId, this,
                    new RecentQuotesSymbolColumn("q.sy", L.getInteger(R.integer.global_search_contract_column_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Phone portfolio with a PortfolioSymbolColumn leading and four configurable market-data
     * columns.
     */
    public static LayoutType PORTFOLIO = new LayoutType("PORTFOLIO") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            PortfolioSymbolColumn primaryColumn = new PortfolioSymbolColumn();
            watchlistMktDataColumns.add(PortfolioLastColumn.configurable());
            watchlistMktDataColumns.add(PortfolioChangePriceColumn.configurable());
            watchlistMktDataColumns.add(PortfolioPositionColumn.configurable());
            // The fourth column depends on the account flag read at build time:
            // PortfolioDailyPnlColumn when contract P&L is allowed, otherwise
            // PortfolioValueUPnLColumn. Either way the list has exactly four columns.
            if (Client.instance().allowContractPnl()) {
                watchlistMktDataColumns.add(PortfolioDailyPnlColumn.configurable());
            } else {
                watchlistMktDataColumns.add(PortfolioValueUPnLColumn.configurable());
            }
            // The caller's id is discarded and the fixed key "PORTFOLIO" is sent instead, so every
            // caller gets the id BaseLayoutManager returns for that key.
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, "PORTFOLIO");
            // null is passed as the secondary group, where most types here pass an empty list.
            return new Layout(uniquelayoutId, this, primaryColumn, watchlistMktDataColumns,
                    null);
        }

    };

    /**
     * Trades table with a list of two columns in the leading slot (time, then symbol), five in the
     * market-data slot, and one TradeColumn as secondary.
     */
    public static LayoutType TRADES = new LayoutType("TRADES") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> firstMktDataColumns = new ArrayList<>();
            firstMktDataColumns.add(new TradeTimeColumn());
            firstMktDataColumns.add(new TradeSymbolColumn());

            List<Column> secondMktDataColumns = new ArrayList<>();
            secondMktDataColumns.add(new TradeActionColumn());
            secondMktDataColumns.add(new TradeQtyColumn());
            secondMktDataColumns.add(new TradeAvgPriceColumn());
            secondMktDataColumns.add(new TradeExchangeColumn());
            secondMktDataColumns.add(new TradeCommissionColumn());

            List secondaryColumns = new ArrayList<>();
            // TradeColumn is built with a zero-length String array.
            secondaryColumns.add(new TradeColumn(new String[0]));

            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this, firstMktDataColumns, secondMktDataColumns,
                    secondaryColumns);
        }
    };

    /**
     * All three custom trade columns go in the leading list. The market-data slot gets an
     * immutable empty list and the secondary slot a mutable empty one.
     */
    public static LayoutType TRADES_NEW = new LayoutType("TRADES_NEW") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> columns = new ArrayList<>();
            columns.add(new CustomTradeDetailsColumn());
            columns.add(new CustomTradeCommissionColumn());
            columns.add(new CustomTradeAmountPnlColumn());
            List secondaryColumns = new ArrayList<>();
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this, columns, Collections.emptyList(), secondaryColumns);
        }
    };

    /**
     * Impact trades with TradeSymbolColumn as the only leading column and ImpactTradeColumn as the
     * only secondary column. The market-data group is an immutable empty list.
     */
    public static LayoutType IMPACT_TRADES = new LayoutType("IMPACT_TRADES") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> firstMktDataColumns = new ArrayList<>();
            firstMktDataColumns.add(new TradeSymbolColumn());

            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new ImpactTradeColumn());

            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this, firstMktDataColumns,
                    Collections.emptyList(), secondaryColumns);
        }
    };

    /**
     * Carbon-offset history. The leading list and the market-data list are empty, so
     * ImpactCarbonTransactionHistoryColumn in the secondary slot is the only column.
     */
    public static LayoutType IMPACT_CARBON_OFFSETS = new LayoutType("IMPACT_CARBON_OFFSETS") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> columns = new ArrayList<>();
            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new ImpactCarbonTransactionHistoryColumn());
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this, columns, Collections.emptyList(), secondaryColumns);
        }
    };

    /**
     * Same shape as IMPACT_CARBON_OFFSETS, with ImpactRecurringInvestmentColumn as the only
     * column.
     */
    public static LayoutType IMPACT_RECURRING_INVESTMENTS = new LayoutType("IMPACT_RECURRING_INVESTMENTS") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> columns = new ArrayList<>();
            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new ImpactRecurringInvestmentColumn());
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this, columns, Collections.emptyList(), secondaryColumns);
        }
    };

    /**
     * Same shape again, with TwsRecurringInvestmentColumn as the only column.
     */
    public static LayoutType RECURRING_INVESTMENTS = new LayoutType("RECURRING_INVESTMENTS") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> columns = new ArrayList<>();
            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new TwsRecurringInvestmentColumn());
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this, columns, Collections.emptyList(), secondaryColumns);
        }
    };

    /**
     * Live orders with OrdersContractDetailsColumn leading, then action, type, fill quantity and
     * fill price as market-data columns, and one LiveOrderColumn as secondary.
     */
    public static LayoutType ORDERS = new LayoutType("ORDERS") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            OrdersContractDetailsColumn primaryColumn = new OrdersContractDetailsColumn();
            List<Column> mktDataColumns = new ArrayList<>();
            Column actionColumn = new OrdersActionColumn();
            mktDataColumns.add(actionColumn);
            Column mktDataColumn = new OrdersTypeColumn();
            mktDataColumns.add(mktDataColumn);
            Column fillOrderQty = new OrdersFillQtyColumn();
            mktDataColumns.add(fillOrderQty);
            mktDataColumns.add(new OrdersFillPriceColumn());
            List secondaryColumns = new ArrayList<>();
            // The final column gets the CONFIGURABLE_COLUMNS_STYLE constant from
            // LayoutType.LAYOUT_STYLE.
            LiveOrderColumn finalColumn = new LiveOrderColumn(LayoutType.LAYOUT_STYLE.CONFIGURABLE_COLUMNS_STYLE);
            secondaryColumns.add(finalColumn);
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this, primaryColumn, mktDataColumns, secondaryColumns);
        }
    };

    /**
     * The list named mktDataColumns is passed in the third (secondary) slot, while the market-data
     * slot gets an immutable empty list. ImpactOrderColumn therefore sits after the
     * contract-details column with nothing between them.
     */
    public static LayoutType IMPACT_ORDERS = new LayoutType("IMPACT_ORDERS") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            OrdersContractDetailsColumn primaryColumn = new OrdersContractDetailsColumn();
            List<Column> mktDataColumns = new ArrayList<>();
            mktDataColumns.add(new ImpactOrderColumn());
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this,
                    primaryColumn,
                    Collections.emptyList(),
                    mktDataColumns);
        }
    };

    /**
     * Partitioned counterpart of PORTFOLIO. It builds every column through forPartition()
     * factories and adds PartitionedPortfolioColumn as secondary.
     */
    public static LayoutType PARTITIONED_PORTFOLIO = new LayoutType("PARTITIONED_PORTFOLIO") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            PortfolioSymbolColumn primaryColumn = PortfolioSymbolColumn.forPartition();
            watchlistMktDataColumns.add(PortfolioLastColumn.forPartition());
            watchlistMktDataColumns.add(PortfolioChangePriceColumn.forPartition());
            watchlistMktDataColumns.add(PortfolioPositionColumn.forPartition());
            // Same account check as PORTFOLIO, choosing the partition variant of daily P&L or of
            // value/UPnL as the fourth column.
            if (Client.instance().allowContractPnl()) {
                watchlistMktDataColumns.add(PortfolioDailyPnlColumn.forPartition());
            } else {
                watchlistMktDataColumns.add(PortfolioValueUPnLColumn.forPartition());
            }
            // Fixed key "PARTITIONED_PORTFOLIO", so the caller's id is ignored, as in PORTFOLIO.
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, "PARTITIONED_PORTFOLIO");
            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new PartitionedPortfolioColumn());
            return new Layout(uniquelayoutId, this, primaryColumn, watchlistMktDataColumns,
                    secondaryColumns);
        }

    };

    // The cash column is passed in the last (secondary) column slot
    public static LayoutType CASH_ROW_LAYOUT = new LayoutType("CASH_ROW") {
        // Picks the cash column from the caller's id, then replaces that id with the one returned
        // for the fixed key "CASH_ROW".
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            // The check must run before the reassignment below, which overwrites the argument.
            // "PARTITIONED_PORTFOLIO_CASH_ROW" gives PortfolioCashColumn.forPartition(), and
            // "PORTFOLIO_CASH_ROW" gives a plain PortfolioCashColumn. Any other id leaves the list
            // empty, so the Layout has no columns.
            if (BaseUtils.equals("PARTITIONED_PORTFOLIO_CASH_ROW", uniquelayoutId)) {
                watchlistMktDataColumns.add(PortfolioCashColumn.forPartition());
            } else if (BaseUtils.equals("PORTFOLIO_CASH_ROW", uniquelayoutId)) {
                watchlistMktDataColumns.add(new PortfolioCashColumn());
            }
            // Partitioned and non-partitioned cash rows both end up with the id returned for the
            // same "CASH_ROW" key.
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, "CASH_ROW");
            // Despite its name, this list goes in the leading slot. Collections.EMPTY_LIST is the
            // shared immutable empty list, and any attempt to add to it throws
            // UnsupportedOperationException.
            List secondaryColumns = Collections.EMPTY_LIST;
            return new Layout(uniquelayoutId, this,
                    secondaryColumns,
                    Collections.EMPTY_LIST,
                    watchlistMktDataColumns);
        }

    };

    /**
     * Order row inside the portfolio, shaped like IMPACT_ORDERS. The contract-details column
     * leads, the market-data slot is immutable and empty, and PortfolioOrderColumn sits in the
     * third slot. The id comes from the fixed key "PORTFOLIO_ORDER_ROW".
     */
    public static LayoutType PORTFOLIO_ORDER_ROW_LAYOUT = new LayoutType("PORTFOLIO_ORDER_ROW") {

        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            OrdersContractDetailsColumn primaryColumn = new OrdersContractDetailsColumn();
            List<Column> mktDataColumns = new ArrayList<>();
            mktDataColumns.add(new PortfolioOrderColumn());
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, "PORTFOLIO_ORDER_ROW");
            return new Layout(uniquelayoutId, this, primaryColumn, Collections.EMPTY_LIST, mktDataColumns);
        }
    };

    /**
     * Cash row for the Impact partitioned portfolio. Column order and kinds depend on an
     * AllowedFeatures flag, widths come from resources, and ImpactPartitionedPortfolioColumn is
     * added as secondary.
     */
    public static LayoutType IMPACT_PARTITIONED_CASH_ROW_LAYOUT = new LayoutType("IMPACT_PARTITIONED_CASH_ROW") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            // When the AllowedFeatures flag is set, an ImpactPortfolioEmptyColumn comes first and
            // the cash market value second. Otherwise the cash value comes first and an
            // ImpactPortfolioMoreColumn second. Either way there are two columns, with ids "ip.e"
            // and "ip.cm".
            if (AllowedFeatures.useHsbcUi()) {
                watchlistMktDataColumns.add(
                        new ImpactPortfolioEmptyColumn("ip.e", L.getInteger(R.integer.impact_cash_more_column_width_perc)));
                watchlistMktDataColumns.add(
                        new ImpactPortfolioCashMktValueColumn("ip.cm", L.getInteger(R.integer.impact_cash_value_column_width_perc_for_pp)));
            } else {
                watchlistMktDataColumns.add(
                        new ImpactPortfolioCashMktValueColumn("ip.cm", L.getInteger(R.integer.impact_cash_value_column_width_perc_for_pp)));
                // The third argument is true here and false in IMPACT_CASH_ROW_LAYOUT. The width
                // uses the _for_pp more-column resource.
                watchlistMktDataColumns.add(
                        new ImpactPortfolioMoreColumn("ip.e", L.getInteger(R.integer.impact_cash_more_column_width_perc_for_pp), true));
            }

            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);

            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new ImpactPartitionedPortfolioColumn());
            // The symbol cash column's third argument is the negation of the same flag, so it is
            // true exactly when the more column is present.
            return new Layout(uniquelayoutId, this,
                    new ImpactPortfolioSymbolCashColumn("ic.s",
                            L.getInteger(R.integer.impact_cash_symbol_column_width_perc_for_pp),
                            !AllowedFeatures.useHsbcUi()),
                    watchlistMktDataColumns,
                    secondaryColumns
            );
        }
    };

    /**
     * Non-partitioned Impact cash row. It follows the same flag-driven column choice using the
     * resources without the _for_pp suffix, passes false to the more column, and has no secondary
     * column.
     */
    public static LayoutType IMPACT_CASH_ROW_LAYOUT = new LayoutType("IMPACT_CASH_ROW") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            if (AllowedFeatures.useHsbcUi()) {
                watchlistMktDataColumns.add(
                        new ImpactPortfolioEmptyColumn("ip.e", L.getInteger(R.integer.impact_cash_more_column_width_perc)));
                watchlistMktDataColumns.add(
                        new ImpactPortfolioCashMktValueColumn("ip.cm", L.getInteger(R.integer.impact_cash_value_column_width_perc)));
            } else {
                watchlistMktDataColumns.add(
                        new ImpactPortfolioCashMktValueColumn("ip.cm", L.getInteger(R.integer.impact_cash_value_column_width_perc)));
                watchlistMktDataColumns.add(
                        new ImpactPortfolioMoreColumn("ip.e", L.getInteger(R.integer.impact_cash_more_column_width_perc), false));
            }

            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this,
                    new ImpactPortfolioSymbolCashColumn("ic.s", L.getInteger(R.integer.impact_cash_symbol_column_width_perc),
                            !AllowedFeatures.useHsbcUi()),
                    watchlistMktDataColumns,
                    Collections.EMPTY_LIST
            );
        }
    };

    /**
     * Option chain with an empty leading list and configurable bid, ask and last in the
     * market-data slot (the list named finalColumns), plus an empty secondary list.
     */
    public static LayoutType OPTION_CHAIN = new LayoutType("OPTION_CHAIN") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumns = new ArrayList<>();
            List finalColumns = new ArrayList<>();
            finalColumns.add(OptionChainBidColumn.configurable());
            finalColumns.add(OptionChainAskColumn.configurable());
            finalColumns.add(OptionChainLastColumn.configurable());
            List secondaryColumns = new ArrayList<>();
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, uniquelayoutId);
            return new Layout(uniquelayoutId, this, mktDataColumns, finalColumns, secondaryColumns);
        }
    };

    /**
     * Option exercise with OptionExerciseSymbolColumn leading, position and a Greek column as
     * market data, and a description as secondary. The id comes from the fixed key
     * "OPTION_EXERCISE".
     */
    public static LayoutType OPTION_EXERCISE = new LayoutType("OPTION_EXERCISE") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            watchlistMktDataColumns.add(PortfolioPositionColumn.configurable());
            // The Greek column is fixed to GreekColumnType.DELTA.
            watchlistMktDataColumns.add(
                    PortfolioGreekColumn.configurable(GreekColumn.GreekColumnType.DELTA));
            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, "OPTION_EXERCISE");

            OptionExerciseSymbolColumn primaryColumn = new OptionExerciseSymbolColumn();
            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new OptionExerciseDescriptionColumn());
            return new Layout(uniquelayoutId, this, primaryColumn, watchlistMktDataColumns, secondaryColumns);
        }

    };

    /**
     * Impact option expiration. It reuses ImpactPortfolioMktValueColumn with id "ip.m" next to an
     * option last column, with widths from the *_options_with_perc resources. Its id is used as
     * passed.
     */
    public static LayoutType IMPACT_OPTION_EXPIRATION = new LayoutType("IMPACT_OPTION_EXPIRATION") {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> watchlistMktDataColumns = new ArrayList<>();
            watchlistMktDataColumns.add(new ImpactPortfolioMktValueColumn("ip.m", L.getInteger(R.integer.impact_mkt_value_column_options_with_perc)));
            watchlistMktDataColumns.add(new ImpactOptionLastColumn("io.l", L.getInteger(R.integer.impact_last_column_options_with_perc)));


            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new ImpactOptionsDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactOptionSymbolColumn("q.sy", L.getInteger(R.integer.impact_symbol_column_options_with_perc)),
                    watchlistMktDataColumns,
                    secondaryColumns);
        }
    };

    /**
     * Related positions with a symbol column leading and the columns from getPossibleColumns as
     * market data.
     */
    public static LayoutType RELATED_POSITIONS = new LayoutType("RELATED_POSITIONS") {

        // Returns a new raw list on each call holding the forRelatedPositions variants of
        // position, last, bid and ask, in that order.
        public List getPossibleColumns() {
            List possibleColumns = new ArrayList();
            possibleColumns.add(PositionColumn.forRelatedPositions());
            possibleColumns.add(LastColumn.forRelatedPositions());
            possibleColumns.add(BidColumn.forRelatedPositions());
            possibleColumns.add(AskColumn.forRelatedPositions());
            return possibleColumns;
        }

        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            // All four possible columns go into the market-data slot, so the default shows every
            // one of them.
            List possibleColumns = getPossibleColumns();

            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, "RELATED_POSITIONS");
            RelatedPositionSymbolColumn primaryColumn = new RelatedPositionSymbolColumn();
            // Fixed key "RELATED_POSITIONS" is used above, and null is passed as the secondary
            // group.
            return new Layout(uniquelayoutId, this, primaryColumn, possibleColumns, null);
        }
    };

    /**
     * Related positions variant with RelatedPositionsCD4Column as its only column.
     */
    public static LayoutType RELATED_POSITIONS_CD4 = new LayoutType("RELATED_POSITIONS_CD4") {

        // Returns a new empty list on every call, so the Layout built below has no market-data
        // columns.
        public List getPossibleColumns() {
            return new ArrayList();
        }

        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List possibleColumns = getPossibleColumns();

            uniquelayoutId = BaseLayoutManager.instance().getUniquelayoutId(this, "RELATED_POSITIONS_CD4");
            RelatedPositionsCD4Column primaryColumn = new RelatedPositionsCD4Column();
            return new Layout(uniquelayoutId, this, primaryColumn, possibleColumns, null);
        }
    };

    /**
     * Simple Impact option chain with a strike column leading and break-even plus bid/ask columns,
     * all sized from the *_perc2 resources.
     */
    public static LayoutType IMPACT_OPTION_CHAIN_SIMPLE = new LayoutType("IMPACT_OPTION_CHAIN_SIMPLE", true) {

        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            return new Layout(uniquelayoutId, this,
                    new ImpactOptionChainStrikePriceColumn("io.st", L.getInteger(R.integer.impact_option_strike_width_perc2)),
                    Arrays.asList(new MktDataColumn[]{
                            new ImpactOptionChainBreakEvenColumn("io.be", L.getInteger(R.integer.impact_option_break_width_perc2)),
                            new ImpactOptionChainBidAskColumn("io.ba", L.getInteger(R.integer.impact_option_bidask_width_perc2))}),
                    new ArrayList<>()
            );
        }
    };

    /**
     * Detailed Impact option chain with the strike column leading, followed by four market-data
     * columns.
     */
    public static LayoutType IMPACT_OPTION_CHAIN_DETAILED = new LayoutType("IMPACT_OPTION_CHAIN_DETAILED", true) {

        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> columns = new ArrayList<>();
            // The first column has its own width resource
            // (impact_option_detailed_width_perc_first). The other three share
            // impact_option_detailed_width_perc.
            columns.add(new ImpactOptionChainIvChgColumn("io.ic", L.getInteger(R.integer.impact_option_detailed_width_perc_first)));
            columns.add(new ImpactOptionChainVolOpIntColumn("io.vo", L.getInteger(R.integer.impact_option_detailed_width_perc)));
            columns.add(new ImpactOptionChainBidSizeColumn("io.bs", L.getInteger(R.integer.impact_option_detailed_width_perc)));
            columns.add(new ImpactOptionChainAskSizeColumn("io.as", L.getInteger(R.integer.impact_option_detailed_width_perc)));

            // The strike width uses impact_option_strike_width_perc here, not the perc2 resource
            // used by the simple chain.
            return new Layout(uniquelayoutId, this,
                    new ImpactOptionChainStrikePriceColumn("io.st", L.getInteger(R.integer.impact_option_strike_width_perc)),
                    columns,
                    new ArrayList<>()
            );
        }
    };

    /**
     * The name string given to LayoutType is "IMPACT_LIST_QUOTES", not the field name. Columns are
     * the icon symbol column, a price-change column, an add column and the static description.
     */
    public static LayoutType IMPACT_SCANNER_INSTRUMENTS = new LayoutType("IMPACT_LIST_QUOTES", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            // Besides the id and width, the price-change column gets a header string from
            // R.string.IMPACT_LAST_CHANGE_PERC.
            mktDataColumnsImpactRecent.add(new ImpactSearchPriceChangeColumn("is.pc",
                    L.getInteger(R.integer.impact_change_column_list_width_perc), L.getString(R.string.IMPACT_LAST_CHANGE_PERC)));
            mktDataColumnsImpactRecent.add(new ImpactSearchAddColumn("is.a", L.getInteger(R.integer.impact_add_column_list_width_perc)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactStaticQuotesDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolWithIconColumn("q.sy", L.getInteger(R.integer.impact_symbol_column_list_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Same as IMPACT_SCANNER_INSTRUMENTS without the add column, so price change is the only
     * market-data column.
     */
    public static LayoutType IMPACT_SCANNER_INSTRUMENTS_NO_ADD = new LayoutType("IMPACT_SCANNER_INSTRUMENTS_NO_ADD", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            mktDataColumnsImpactRecent.add(new ImpactSearchPriceChangeColumn("is.pc",
                    L.getInteger(R.integer.impact_change_column_list_width_perc), L.getString(R.string.IMPACT_LAST_CHANGE_PERC)));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactStaticQuotesDescriptionColumn());

            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolWithIconColumn("q.sy", L.getInteger(R.integer.impact_symbol_column_list_width_perc)),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * A phone screen layout table for displaying scanner instruments
     */
    public static LayoutType SCANNER_INSTRUMENTS = new LayoutType("SCANNER_INSTRUMENTS", false) {
        // Scanner results on phone with two lists: selection and symbol in the leading slot,
        // market cap/PE/dividend and price change in the market-data slot, and the company name as
        // secondary. The id is used as passed.
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> firstMktDataColumns = new ArrayList<>();
            // The selection column is added first, so it is the leftmost column, ahead of the
            // symbol.
            firstMktDataColumns.add(new ScannerSelectionColumn("q.se", L.getInteger(R.integer.selection_column_width_perc)));
            firstMktDataColumns.add(new ScannerSymbolColumn("q.sy", L.getInteger(R.integer.scanner_symbol_column_list_width_perc)));

            List<Column> secondMktDataColumns = new ArrayList<>();
            secondMktDataColumns.add(new ScannerMktCapPeDivColumn("q.mkt.cap", L.getInteger(R.integer.mkt_column_width_perc)));
            secondMktDataColumns.add(new ScannerPriceChangeColumn("q.ch", L.getInteger(R.integer.last_change_column_width_perc)));

            List secondaryColumns = new ArrayList<>();
            secondaryColumns.add(new CompanyNameColumn());

            return new Layout(uniquelayoutId, this, firstMktDataColumns, secondMktDataColumns,
                    secondaryColumns);
        }
    };


    /**
     * Same two market-data columns and secondary columns as IMPACT_SEARCH_CONTRACT_RECENT_OPTIONS.
     * Only the leading column differs: the icon symbol column with id "q.sy" and no header string.
     */
    public static LayoutType MOST_ACTIVE_OPTIONS = new LayoutType("MOST_ACTIVE_OPTIONS", true) {
        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumnsImpactRecent = new ArrayList<>();
            mktDataColumnsImpactRecent.add(new ImpactSearchIVPercentileColumn("is.iv.p", 25));
            mktDataColumnsImpactRecent.add(new ImpactSearchOptionVolColumn("is.opt.vol.avg", 25));

            List secondaryColumnsImpactSearchRecents = new ArrayList<>();
            secondaryColumnsImpactSearchRecents.add(new ImpactQuotesDescriptionColumn());
            secondaryColumnsImpactSearchRecents.add(new ImpactMktDataIconsColumn());

            // The literal 50 plus the two 25s above add to 100.
            return new Layout(uniquelayoutId, this,
                    new ImpactSearchSymbolWithIconColumn("q.sy", 50),
                    mktDataColumnsImpactRecent,
                    secondaryColumnsImpactSearchRecents);
        }
    };

    /**
     * Trade row for the unlimited trades list: a trade column built with 50, followed by
     * price/amount/commission and P&L columns built with 25 each.
     */
    public static LayoutType UNLIMITED_TRADES_ROW_LAYOUT = new LayoutType("UNLIMITED_TRADES") {

        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumns = new ArrayList<>();
            mktDataColumns.add(new UnlimitedTradesPriceAmtCommColumn("t.pac", 25));
            mktDataColumns.add(new UnlimitedTradesPnlColumn("t.pnl", 25));
            List finalColumns = new ArrayList<>();

            return new Layout(uniquelayoutId, this,
                    new UnlimitedTradesTradeColumn("t.sy", 50),
                    mktDataColumns,
                    finalColumns);
        }
    };

    public static LayoutType UNLIMITED_TRADES_DATE_HEADER = new LayoutType("UNLIMITED_TRADES_DATE_HEADER") {


        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            // The date header row reuses the ids "t.sy" and "t.pnl" from the trade row, with 50
            // for the date column and 25 for the header P&L column.
            List<Column> mktDataColumns = new ArrayList<>();
            mktDataColumns.add(new UnlimitedTradesHeaderPnlColumn("t.pnl", 25));
            List finalColumns = new ArrayList<>();

            return new Layout(uniquelayoutId, this,
                    new UnlimitedTradesHeaderDateColumn("t.sy", 50),
                    mktDataColumns,
                    finalColumns);
        }
    };

    /**
     * The account header row has a single leading column built with 100, and both lists are left
     * empty.
     */
    public static LayoutType UNLIMITED_TRADES_ACCOUNT_HEADER = new LayoutType("UNLIMITED_TRADES_ACCOUNT_HEADER") {


        @Override
        public Layout createDefaultLayout(String uniquelayoutId) {
            List<Column> mktDataColumns = new ArrayList<>();

            List finalColumns = new ArrayList<>();

            // The id is used as passed, as in the other two unlimited trades layouts.
            return new Layout(uniquelayoutId, this,
                    new UnlimitedTradesHeaderAccountColumn("t.sy", 100),
                    mktDataColumns,
                    finalColumns);
        }
    };
}
