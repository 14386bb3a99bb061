/*
 * Describes each section of a contract-details screen as an enum constant that pairs a code name
 * with a NATIVE or WEB type and an underlying-mode flag, and overrides only the hooks it needs.
 * Those hooks cover creating the section's fragment, deciding per record and tab whether it may
 * appear, listing its market-data and partition fields, adding start arguments and naming the
 * screen positions it can occupy. The static getters group constants into fixed per-tab lists, and
 * the position streams filter all constants by where they may be placed. prepareFragmentBundle
 * builds a fragment's arguments from the record and data, then merges in the constant's own
 * extraArgs. Every sectionMktDataFlags override starts from the base version, so underlying-conid
 * fields and per-security-type cached webapp fields are merged in before the section-specific
 * fields.
 */
package com.lannelor.activity.contractdetails4.config;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.activity.combo.webapp.WebAppComboFragment;
import com.lannelor.activity.contractdetails.BondDataField;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.activity.contractdetails2.ContractDetailsMarketField;
import com.lannelor.activity.contractdetails4.section.ContractDetails4AskIbotSectionFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4AsxFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4BaseWebappFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4BookFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4CalendarFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4FundamentalsCompanyWebappFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4FundamentalsEtfProfileWebappFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4FundamentalsFundMetricsWebappFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4FundamentalsFundProfileWebappFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4FundamentalsHoldingsWebappFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4FundamentalsMainWebappFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4CalteLorFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4HotNewsFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4LegsFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4MarginSectionFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4NewsFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4OptionsSectionFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4PerformanceSectionFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4PositionSectionFragment;
import com.lannelor.activity.contractdetails4.section.bonds.ContractDetails4BondCharacteristicsFragment;
import com.lannelor.activity.contractdetails4.section.bonds.ContractDetails4BondDescriptionFragment;
import com.lannelor.activity.contractdetails4.section.bonds.ContractDetails4BondGeneralInfoFragment;
import com.lannelor.activity.contractdetails4.section.bonds.ContractDetails4BondNextOptFragment;
import com.lannelor.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import com.lannelor.activity.contractdetails4.section.crypto.ContractDetails4ClarificationSectionFragment;
import com.lannelor.activity.contractdetails4.section.orders.ContractDetails4OrdersSectionFragment;
import com.lannelor.activity.contractdetails4.section.related.ContractDetails4RelatedPositionsFragment;
import com.lannelor.activity.caltelor.CalteLorUtils;
import com.lannelor.handydsa.Client;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AllowedFeatures;
import control.Control;
import control.MktDataAvailability;
import control.Record;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import portfolio.PartitionAllocationFlagsHolder;

import utils.PairData;
import utils.S;

/**
 * Declaration order is the order values() returns, so it sets the order of the position streams
 * below; byCodeName's result does not depend on it because every code name here is distinct.
 */
public enum ContractDetails4SectionDescriptor {
    /**
     * Built with the one-argument constructor, so it is NATIVE without underlying mode; the base
     * flag set it starts from is therefore empty, and all of its fields come from this override.
     */
    MAIN_CONTAINER("main_container_section") {
        @Override
        public Fragment createFragment() {
            // No fragment is produced for this descriptor; what it contributes here is its
            // market-data field set.
            return null;
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            FlagsHolder flagsHolder = super.sectionMktDataFlags(data);

            // This fixed set is requested for every record regardless of security type; the two
            // checks below can only add to it, never remove.
            flagsHolder.addAll(Arrays.asList(MktDataField.LISTING_EXCHANGE,
                    MktDataField.SYMBOL,
                    MktDataField.SEC_TYPE,
                    MktDataField.COMPANY_NAME,
                    MktDataField.CONTRACT_DESCRIPTION_1,
                    MktDataField.CONTRACT_DESCRIPTION_2,
                    MktDataField.CONTRACT_DESCRIPTION_4,
                    MktDataField.UNDERLYING_CONID,
                    MktDataField.ULTIMATE_UNDERLYING_CONID,
                    MktDataField.COMBO_CAPABILITIES,
                    MktDataField.CONTRACT_RESEARCH_CAPABILITY,
                    MktDataField.PARTIAL_CLOSE_COMBO_POSITION,
                    MktDataField.HAS_TRADING_PERMISSION,
                    MktDataField.TRADING_INELIGIBILITY_REASONS,
                    MktDataField.EXIT_STRATEGY_TOOL_AVAILABILITY,
                    MktDataField.EXTERNAL_POSITION_HOLDER,
                    MktDataField.CONTRACT_CLARIFICATION_TYPE,
                    MktDataField.CURRENCY,
                    MktDataField.LAST_PRICE,
                    MktDataField.CHANGE_PRICE,
                    MktDataField.CHANGE_PERCENT,
                    MktDataField.BID_SIZE,
                    MktDataField.BID_PRICE,
                    MktDataField.ASK_SIZE,
                    MktDataField.ASK_PRICE,
                    MktDataField.BBO_EXCHANGE_MAP,
                    MktDataField.BID_NBBO_EXCHANGE_CODES,
                    MktDataField.ASK_NBBO_EXCHANGE_CODES,
                    MktDataField.LAST_NBBO_EXCHANGE_CODES,
                    MktDataField.HIGH,
                    MktDataField.LOW,
                    MktDataField.MARK_PRICE,
                    MktDataField.MID_PRICE,
                    MktDataField.CAN_BE_TRADED,
                    MktDataField.CAN_CLOSE_POSITION,
                    MktDataField.MARKET_DATA_AVAILABILITY,
                    MktDataField.AVAILABLE_CHART_PERIODS,
                    MktDataField.WIDE_PRICE_ATTRIBUTES,
                    MktDataField.PRICE_RENDIRING_HINT,
                    MktDataField.IS_ZERO_COMMISSION_SECURITY,
                    MktDataField.REALIZED_PNL,
                    MktDataField.LAST_SIZE,
                    MktDataField.DIRECTED_EXCHANGE,
                    MktDataField.US_OVERNIGHT_TRADING,
                    MktDataField.CONTRACT_DETAILS_SECTIONS_4,
                    MktDataField.IS_EVENT_TRADING,
                    MktDataField.OPEN,
                    MktDataField.SPREAD,
                    MktDataField.MARKET_TRADING_HOUR_STATUS,
                    MktDataField.MARKET_TIME_TILL_OPEN,
                    MktDataField.MARKET_TIME_TILL_CLOSE,
                    MktDataField.BOND_REPORT,
                    MktDataField.HIGH_52_WEEK,
                    MktDataField.LOW_52_WEEK,
                    MktDataField.FUND_CLASSIFICATION_DETAILS,
                    MktDataField.FUND_TOTAL_NET_EXPENSE,
                    MktDataField.MID_PRICE,
                    MktDataField.ALLOW_IN_CONDITIONAL_ORDERS,
                    MktDataField.ALLOW_RECURRING_INV,
                    MktDataField.FUTURES_EXCHANGES
            ));

            // The feature switch is read on each call, so a change in allowed features takes
            // effect the next time the fields are gathered.
            if (Control.instance().allowedFeatures().allowQuoteInfoPermissions()) {
                flagsHolder.addAll(ContractDetailsActivity2.QuoteInfoPermissionBar.QUOTE_INFO_MARKET_FLAGS);
            }

            // The bond test takes the record's secType string (data.record().secType()), whereas
            // other sections use data.secType(); when it passes, ask, bid and last yields are
            // requested.
            if (ContractDetailsData.isBondDataAllowed(data.record().secType())) {
                flagsHolder
                        .add(MktDataField.YIELD_ASK)
                        .add(MktDataField.YIELD_BID)
                        .add(MktDataField.LAST_YIELD)
                        .add(MktDataField.BOND_REPORT);
            }

            return flagsHolder;
        }
    },
    /**
     * No fragment and no overrides beyond createFragment, so sectionAllowed falls back to the base
     * false and the flags stay the empty base set.
     */
    TAB_CONTAINER("tab_container") {
        @Override
        public Fragment createFragment() {
            return null;
        }
    },
    CHART("chart") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4ChartSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // Beyond integrated-chart support, the inner clause fails only for a non-event-trading
            // combo: an event-trading record passes on the first test, a non-derivative on the
            // second, and a non-event option, FOP or warrant passes the third because it is not a
            // combo.
            return (ChartUtils.supportsIntegratedChart(record) &&
                    (record.isEventTrading() || isNotDerivative(record) || (!record.isEventTrading() && !SecType.isCombo(record.secTypeObj())))
            );

        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            // BASE_MARKET_DATA_FLAGS is added to the base set first, then the price-scale and
            // classification fields, all in the same holder that is returned.
            FlagsHolder holder = super.sectionMktDataFlags(data).addAll(ContractDetailsData.BASE_MARKET_DATA_FLAGS);
            holder.addAll(new FlagsHolder(
                    MktDataField.MINMOV,
                    MktDataField.MINMOV2,
                    MktDataField.PRICE_SCALE,
                    MktDataField.INDUSTRY,
                    MktDataField.CATEGORY
            ));
            return holder;
        }
    },
    /**
     * The third argument turns on underlying mode, so the base flags include both underlying conid
     * fields, plus the cached webapp fields because the type is WEB.
     */
    HOT_NEWS("hot_news", SectionType.WEB, true) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4HotNewsFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // Futures and non-derivatives qualify, and a demo user is excluded either way; for
            // example a stock passes for a normal user, while an option fails even before the demo
            // check.
            return (
                    record.secTypeObj() == SecType.FUT
                            || isNotDerivative(record))
                    && !Client.instance().isDemoUser();
        }

        @Override
        public RestWebAppDataHolder restWebAppDataHolder(Record record) {
            // Passing this makes the code name "hot_news" the key for the wrapper-id lookup in the
            // static helper.
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(record, this);
        }
    },
    MARGIN("margins") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4MarginSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // Checked case by case, each record meets one clause: an event-trading record is
            // either an option, FOP, warrant or combo (first clause) or not (second), and every
            // other record meets the third.
            return ((record.isEventTrading() && isOptionFOPWarrantCombo(record))
                    || isNotDerivative(record)
                    || !record.isEventTrading());
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            FlagsHolder holder = super.sectionMktDataFlags(data);

            // The check is static on AllowedFeatures; when it fails, only the base fields are
            // returned, which for this NATIVE section without underlying mode is an empty set.
            if (AllowedFeatures.allowMargins()) {
                // Each MARGIN_FLAGS entry is mapped to its market-data field one by one rather
                // than added as a group.
                for (ContractDetailsMarketField contractDetailsMarketField : ContractDetailsMarketField.MARGIN_FLAGS) {
                    holder.add(contractDetailsMarketField.mktDataFlag());
                }
            }

            return holder;
        }
    },
    ASX_PRODUCT("asx") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4AsxFragment();
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            return  super.sectionMktDataFlags(data)
                    .add(MktDataField.ASX_PRODUCT_DATA);
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // Switching on a null enum throws NullPointerException in Java, so a missing tab is
            // answered with false before the switch is reached.
            if (tabDescriptor == null) {
                return false;
            }

            switch (tabDescriptor) {
                case quote: {
                    // On the quote tab only non-event-trading, non-derivative, non-crypto records
                    // qualify, e.g. a plain stock.
                    return !record.isEventTrading() && isNotDerivative(record) && record.secTypeObj() != SecType.CRYPTO;
                }
                case options: {
                    // On the options tab the opposite holds: only options, FOPs, warrants and
                    // combos qualify, still excluding crypto.
                    return isOptionFOPWarrantCombo(record) && record.secTypeObj() != SecType.CRYPTO;
                }
            }

            // Any tab other than quote and options falls through to false.
            return false;
        }
    },
    IBOT("ibot") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4AskIbotSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // With !isEventTrading required at the top level, the last alternative inside the
            // parentheses always holds once that is true, so the result reduces to the feature
            // switch plus not being event trading.
            return Control.instance().allowedFeatures().allowIBotShortcuts() &&
                    !record.isEventTrading() &&
                    (
                            (record.isEventTrading() && isOptionFOPWarrantCombo(record)) ||
                                    isNotDerivative(record) ||
                                    !record.isEventTrading()
                    );
        }
    },
    /**
     * A WEB section with underlying mode, so its base flags carry both underlying conid fields and
     * the cached webapp fields.
     */
    CALENDAR_COMPACT("calendar_compact", SectionType.WEB, true) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4CalendarFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // Futures and non-derivatives pass the first part, then crypto and indexes are
            // removed; for example an index fails, a future passes, and an option fails at the
            // first part.
            return (isNotDerivative(record) || record.secTypeObj() == SecType.FUT) && !SecType.isCrypto(record.secTypeObj()) && record.secTypeObj() != SecType.IND;
        }

        @Override
        public RestWebAppDataHolder restWebAppDataHolder(Record record) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(record, this);
        }
    },
    OPTIONS("options", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4OptionsSectionFragment();
        }

        @Override
        public Bundle extraArgs(Record record, SectionPosition sectionPosition) {
            // The base bundle holding the UI position is passed in and extended with the
            // contract's conid-exchange, underlying and security type; the last two arguments are
            // given as null.
            return WebAppComboFragment.prepareStartArgs(
                    super.extraArgs(record, sectionPosition),
                    record.conidExch(),
                    record.underlying(),
                    record.secType(),
                    null,
                    null);
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return ContractDetailsUtils.allowOptionTrader(record);
        }
    },
    FUTURES("futures") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4CalteLorFragment();
        }

        @Override
        public Bundle extraArgs(Record record, SectionPosition sectionPosition) {
            // Starts from the base bundle so the UI position key is present before the other
            // arguments are merged.
            Bundle args = super.extraArgs(record, sectionPosition);

            // Bundle.putAll replaces existing keys, so a key in these arguments that matches the
            // UI position key would overwrite it.
            args.putAll(CalteLorUtils.createCalteLorArgs(record));
            return args;
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return CalteLorUtils.isCalteLorAvailable(record);
        }
    },
    /**
     * Although WEB, this constant does not override restWebAppDataHolder, so it gets the base
     * null; its visibility depends only on whether the server lists "contract_news".
     */
    NEWS("contract_news", SectionType.WEB, true) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4NewsFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return isWebSectionAllowed(record, this);
        }
    },
    FUNDAMENTALS_MAIN("main", SectionType.WEB, true) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsMainWebappFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // The server listing alone is not enough: event-trading records and every tab other
            // than quote are refused first.
            return !record.isEventTrading() &&
                    tabDescriptor == ContractDetails4TabDescriptor.quote &&
                    isWebSectionAllowed(record, this);
        }

        @Override
        public RestWebAppDataHolder restWebAppDataHolder(Record record) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(record, this);
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            // Each fundamentals section adds REUTERS2_CD_SECTIONS on top of the base WEB set of
            // cached webapp fields and, where underlying mode is on, the underlying conid fields.
            return super.sectionMktDataFlags(data)
                    .add(MktDataField.REUTERS2_CD_SECTIONS);
        }
    },
    FUNDAMENTALS_COMPANY("company", SectionType.WEB, true) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsCompanyWebappFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return isWebSectionAllowed(record, this);
        }

        @Override
        public RestWebAppDataHolder restWebAppDataHolder(Record record) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(record, this);
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            return super.sectionMktDataFlags(data)
                    .add(MktDataField.REUTERS2_CD_SECTIONS);
        }
    },
    /**
     * The two-argument constructor leaves underlying mode off, so for this and the following fund
     * and ETF sections the base flags hold only the cached webapp fields.
     */
    FUNDAMENTALS_HOLDINGS("fund_holdings", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsHoldingsWebappFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return isWebSectionAllowed(record, this);
        }

        @Override
        public RestWebAppDataHolder restWebAppDataHolder(Record record) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(record, this);
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            return super.sectionMktDataFlags(data)
                    .add(MktDataField.REUTERS2_CD_SECTIONS);
        }
    },
    FUNDAMENTALS_FUND_PROFILE("mf_profile", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsFundProfileWebappFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return isWebSectionAllowed(record, this);
        }

        @Override
        public RestWebAppDataHolder restWebAppDataHolder(Record record) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(record, this);
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            return super.sectionMktDataFlags(data)
                    .add(MktDataField.REUTERS2_CD_SECTIONS);
        }
    },
    FUNDAMENTALS_FUND_METRICS("mf_metrics", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsFundMetricsWebappFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return isWebSectionAllowed(record, this);
        }

        @Override
        public RestWebAppDataHolder restWebAppDataHolder(Record record) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(record, this);
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            return super.sectionMktDataFlags(data)
                    .add(MktDataField.REUTERS2_CD_SECTIONS);
        }
    },
    FUNDAMENTALS_ETF_PROFILE("etf_profile", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4FundamentalsEtfProfileWebappFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return isWebSectionAllowed(record, this);
        }

        @Override
        public RestWebAppDataHolder restWebAppDataHolder(Record record) {
            return ContractDetails4SectionDescriptor.restWebAppDataHolder(record, this);
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            return super.sectionMktDataFlags(data)
                    .add(MktDataField.REUTERS2_CD_SECTIONS);
        }
    },
    TIME_AND_SALES("sales_dbook") {
        @Override
        public Fragment createFragment() {
            // placeholder
            return new Fragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // False for every record and tab, so a filter built on sectionAllowed never keeps this
            // section.
            return false;
        }
    },
    POSITION("position") {
        @Override
        public List<SectionPosition> sectionPositions() {
            // Bottom sheet only, replacing the base MAIN placement; this puts POSITION in
            // getBottomSheetSections.
            return Arrays.asList(SectionPosition.BOTTOM_SHEET);
        }

        @Override
        public Fragment createFragment() {
            return new ContractDetails4PositionSectionFragment();
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {

            // Read once and reused for the four feature checks below instead of being fetched for
            // each.
            AllowedFeatures allowedFeatures = Control.instance().allowedFeatures();

            FlagsHolder flagsHolder = super.sectionMktDataFlags(data)
                    .add(MktDataField.MARKET_VALUE)
                    .add(MktDataField.AVERAGE_PRICE)
                    .add(MktDataField.COST_BASIS)
                    .add(MktDataField.FORMATTED_UNREALIZED_PNL)
                    .add(MktDataField.REALIZED_PNL)
                    .add(MktDataField.UNREALIZED_PNL_PERC)
                    .add(MktDataField.EXIT_STRATEGY_TOOL_AVAILABILITY)
                    .add(MktDataField.CURRENCY)
                    .add(MktDataField.EXTERNAL_POSITION_HOLDER)
                    .add(MktDataField.CONTRACT_CLARIFICATION_TYPE)
                    .add(MktDataField.BASE_VALUE_CONVERSION);

            // Exactly one position field is requested: the formatted one for bonds, the raw one
            // for every other security type.
            if (SecType.isBond(data.secType())) {
                flagsHolder.add(MktDataField.FORMATTED_POSITION);
            } else {
                flagsHolder.add(MktDataField.POSITION);
            }

            // The two daily P&L fields are added together or not at all, depending on the client
            // setting.
            if (Client.instance().allowContractPnl()) {
                flagsHolder.add(MktDataField.DAILY_PNL);
                flagsHolder.add(MktDataField.DAILY_PNL_PCT);
            }

            // Each of these four switches adds its own field independently of the others, so any
            // combination of them can be present.
            if (allowedFeatures.allowPositionContext()) {
                flagsHolder.add(MktDataField.POSITION_CONTEXT);
            }
            if (allowedFeatures.allowShowPositionContext()) {
                flagsHolder.add(MktDataField.SHOW_POSITION_CONTEXT);
            }
            if (allowedFeatures.allowPhysicalDelivery()) {
                flagsHolder.add(MktDataField.IS_PHYSICAL_DELIVERY_CONTRACT);
            }

            if (allowedFeatures.allowWebTaxOpt()) {
                flagsHolder.add(MktDataField.CAN_SHOW_TAXLOTS);
            }

            return flagsHolder;
        }

        @Override
        public PartitionAllocationFlagsHolder sectionPartitionFlags(ContractDetailsData data) {
            // The partition flag codes are passed to the holder exactly as written here.
            PartitionAllocationFlagsHolder allocationFlagsHolder = new PartitionAllocationFlagsHolder(
                    "c",
                    "cs",
                    "fp",
                    "p",
                    "ap",
                    "fupl",
                    "uplp",
                    "rpl",
                    "mv",
                    "a",
                    "cb"
            );

            // The extra code is gated by the same allowContractPnl check as the daily P&L market
            // fields above, so both sets change together.
            if (Client.instance().allowContractPnl()) {
                allocationFlagsHolder.addFlag("dpl");
            }

            return allocationFlagsHolder;
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // Allowed for every record and tab.
            return true;
        }
    },
    /**
     * Bottom-sheet section allowed for every record; with no flag override and the NATIVE type
     * without underlying mode, its market-data set is empty.
     */
    ORDERS("orders") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4OrdersSectionFragment();
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            return Arrays.asList(SectionPosition.BOTTOM_SHEET);
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return true;
        }
    },
    /**
     * WEB without underlying mode and without a restWebAppDataHolder override, so it gets the base
     * null holder; its flags are the cached webapp fields plus POSITION.
     */
    ANALYSIS("analysis", SectionType.WEB) {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4PerformanceSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // All three must hold: not event trading, the static performance-details switch, and
            // availability derived from the record's own market-data availability value.
            return !record.isEventTrading() &&
                    AllowedFeatures.allowPerformanceDetails() &&
                    MktDataAvailability.isPerformanceDetailsEnabled(record.mktDataAvailability());
        }

        @Override
        public FlagsHolder sectionMktDataFlags( ContractDetailsData data) {
            return super.sectionMktDataFlags(data).add(MktDataField.POSITION);
        }
    },
    /**
     * This and the next three bond sections share the same SecType.isBond check and differ only in
     * fragment and requested fields.
     */
    BOND_NEXT_OPTION("bond_next_option") {

        @Override
        public Fragment createFragment() {
            return new ContractDetails4BondNextOptFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return SecType.isBond(record.secTypeObj());
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            return super.sectionMktDataFlags(data)
                    .add(BondDataField.NEXT_OPTION.mktDataField());
        }
    },
    BOND_DESCRIPTION("bond_description") {

        @Override
        public Fragment createFragment() {
            return new ContractDetails4BondDescriptionFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return SecType.isBond(record.secTypeObj());
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            // The field list is built from the extended description list computed with
            // EXCLUDE_NEXT_OPTION as its argument.
            return super.sectionMktDataFlags(data)
                    .addAll(BondDataField.createFlagsList(BondDataField.descriptionSectionExtendedList(BondDataField.EXCLUDE_NEXT_OPTION)));
        }
    },
    BOND_CHARACTERISTICS("bond_characteristics") {

        @Override
        public Fragment createFragment() {
            return new ContractDetails4BondCharacteristicsFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return SecType.isBond(record.secTypeObj());
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            return super.sectionMktDataFlags(data)
                    .addAll(BondDataField.createFlagsList(BondDataField.CONTRACT_DETAILS_4_FEATURES));
        }
    },
    BOND_GENERAL_INFORMATION("bond_general_information") {

        @Override
        public Fragment createFragment() {
            return new ContractDetails4BondGeneralInfoFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return SecType.isBond(record.secTypeObj());
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            return super.sectionMktDataFlags(data)
                    .addAll(BondDataField.createFlagsList(BondDataField.GENERAL_EXTENDED));
        }
    },
    BOOK("book") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4BookFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // Both conditions must pass: the record's canTrade value and
            // ContractDetailsUtils.allowAlraFen for the record.
            return S.safeUnbox(record.canTrade(), false) &&
                    ContractDetailsUtils.allowAlraFen(record);
        }
    },
    CRYPTO_CLARIFICATION("crypto_clarification") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4ClarificationSectionFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return SecType.isCrypto(record.secTypeObj());
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            // Adds the clarification type and POSITION to the base fields, which are empty for
            // this NATIVE section without underlying mode.
            return super.sectionMktDataFlags(data)
            .add(MktDataField.CONTRACT_CLARIFICATION_TYPE)
            .add(MktDataField.POSITION);
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            // Listed under two positions, so this section counts as a MAIN section and also
            // appears in getBottomSheetSections.
            return Arrays.asList(SectionPosition.MAIN, SectionPosition.BOTTOM_SHEET);
        }
    },
    LEGS("legs") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4LegsFragment();
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            // Only combos qualify, unlike the option checks elsewhere that also include options,
            // FOPs and warrants.
            return SecType.isCombo(record.secTypeObj());
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
            return super.sectionMktDataFlags(data)
                    .add(MktDataField.CONIDEX_FLIPPED);
        }
    },
    /**
     * Has no fragment and no sectionAllowed override, so the base false applies; it is the only
     * constant placed at TOP and the only one getTopPanelSections returns.
     */
    MKT_DATA("mkt_data") {
        @Override
        public Fragment createFragment() {
            return null;
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            return Arrays.asList(SectionPosition.TOP);
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {

            FlagsHolder flagsHolder = super.sectionMktDataFlags(data).add(MktDataField.SEC_TYPE)
                    .add(MktDataField.LAST_PRICE)
                    .add(MktDataField.CHANGE_PRICE)
                    .add(MktDataField.CHANGE_PERCENT)
                    .add(MktDataField.UNDERLYING_CONID)
                    .add(MktDataField.IS_EVENT_TRADING);

            // When the security type supports the market panel, the column fields of that type's
            // panel layout, looked up by its key, are added to the fixed fields.
            if (WebAppColumnsDescriptorWrapper.isMktPanelSupported(data.secType())) {
                flagsHolder.addAll(BaseLayoutManager.getMktDataPanelLayout(data.secType().key()).getColumnsMktDataField());
            }

            return flagsHolder;
        }
    },
    /**
     * Bottom-sheet section allowed for every record; the single extra field covers all related
     * positions.
     */
    RELATED_POSITIONS("related_pos") {
        @Override
        public Fragment createFragment() {
            return new ContractDetails4RelatedPositionsFragment();
        }

        @Override
        public List<SectionPosition> sectionPositions() {
            return Arrays.asList(SectionPosition.BOTTOM_SHEET);
        }

        @Override
        public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {

            return super.sectionMktDataFlags(data)
                    .add(MktDataField.RELATED_POSITIONS_ALL);
        }

        @Override
        public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
            return true;
        }
    };

    /**
     * Used both as the server-side code name and as the fragment tag, so changing it changes both
     * lookups and byCodeName.
     */
    private final String m_codeName;
    /**
     * Chooses whether the base sectionMktDataFlags adds the cached webapp fields; only WEB does.
     */
    private final SectionType m_sectionType;
    /**
     * When true, the base sectionMktDataFlags adds both underlying conid fields for this section.
     */
    private final boolean m_supportsUnderlying;

    /**
     * Bundle key under which the section name is passed.
     */
    public static final String SECTION_NAME_KEY = "contract_detail4_section_name";

    /**
     * Fixed order of candidate sections for the quote tab; whether each one appears is still
     * decided by its own sectionAllowed.
     */
    public static List<ContractDetails4SectionDescriptor> getQuoteSections() {
        return Arrays.asList(
                CHART,
                CRYPTO_CLARIFICATION,
                HOT_NEWS,
                CALENDAR_COMPACT,
                FUNDAMENTALS_MAIN,
                ASX_PRODUCT,
                MARGIN,
                IBOT);
    }

    /**
     * singletonList and Arrays.asList both return fixed-size lists, so callers cannot add to or
     * remove from these groupings.
     */
    public static List<ContractDetails4SectionDescriptor> getOptionsSections() {
        return Collections.singletonList(OPTIONS);
    }

    public static List<ContractDetails4SectionDescriptor> getFuturesSections() {
        return Collections.singletonList(FUTURES);
    }

    public static List<ContractDetails4SectionDescriptor> getNewsSections() {
        return Arrays.asList(NEWS);
    }

    public static List<ContractDetails4SectionDescriptor> getCompanySections() {
        return Arrays.asList(FUNDAMENTALS_COMPANY);
    }

    public static List<ContractDetails4SectionDescriptor> getAnalysisSections() {
        return Arrays.asList(ANALYSIS);
    }

    public static List<ContractDetails4SectionDescriptor> getBookSections() {
        return Arrays.asList(BOOK);
    }

    public static List<ContractDetails4SectionDescriptor> getBondSections() {
        // CHART and IBOT are reused here, so the same constant can sit in more than one tab list.
        return Arrays.asList(CHART, BOND_NEXT_OPTION, BOND_GENERAL_INFORMATION, BOND_CHARACTERISTICS, BOND_DESCRIPTION, IBOT);
    }

    public static List<ContractDetails4SectionDescriptor> getOptionDetailsSections() {
        // Option-details list: chart, legs, margins and the IBOT section, in that order.
        return Arrays.asList(CHART, LEGS, MARGIN, IBOT);
    }

    public static List<ContractDetails4SectionDescriptor> getFundProfileSections() {
        return Arrays.asList(FUNDAMENTALS_FUND_PROFILE);
    }

    public static List<ContractDetails4SectionDescriptor> getFundMetricsSections() {
        return Arrays.asList(FUNDAMENTALS_FUND_METRICS);
    }

    public static List<ContractDetails4SectionDescriptor> getEtfProfileSections() {
        return Arrays.asList(FUNDAMENTALS_ETF_PROFILE);
    }

    public static List<ContractDetails4SectionDescriptor> getHoldingsSections() {
        return Arrays.asList(FUNDAMENTALS_HOLDINGS);
    }

    /**
     * NATIVE is the default from the one-argument constructor; only WEB changes behaviour in the
     * code here, via the cached webapp fields.
     */
    public enum SectionType {
        NATIVE,
        WEB,
    }

    private static boolean isNotDerivative(Record record) {
        // Plain negation of isOptionFOPWarrantCombo, so combos also count as derivatives here.
        return !isOptionFOPWarrantCombo(record);
    }

    private static boolean isOptionFOPWarrantCombo(Record record) {
        SecType secType = record.secTypeObj();
        // True for options, FOPs, warrants and combos; every other security type, including
        // futures and crypto, returns false.
        return SecType.isOptionOrFOPorWarrant(secType) || SecType.isCombo(secType);
    }

    /**
     * Checks whether web section is allowed by IServer response.
     *
     * @param contractDetails4SectionDescriptor section whose IServer code name is looked up.
     * @return true if iServer sends this section, false otherwise.
     */
    private static boolean isWebSectionAllowed(Record record,
                                               ContractDetails4SectionDescriptor contractDetails4SectionDescriptor) {
        // Only the map's keys matter; the values are ignored by this check.
        Map<?, ?> allowedWebSections = record.webSectionsAndParamsCD4();
        // A record without a web-section map allows no web section, so NEWS and every fundamentals
        // section stay hidden for it.
        if (allowedWebSections != null) {
            return allowedWebSections.keySet().contains(contractDetails4SectionDescriptor.iServerCodeName());
        }
        return false;
    }

    private static RestWebAppDataHolder restWebAppDataHolder(Record record,
                                                             ContractDetails4SectionDescriptor sectionDesc) {
        // Two-step lookup: the code name is turned into a local id, and that id is resolved to a
        // wrapper.
        CdSectionWrapperId wrapperId = CdSectionWrapperId.byId(
                CdSectionWrapperId.localIdForR2Section(sectionDesc.iServerCodeName())
        );

        // An unknown code name or local id ends here with no holder.
        if (wrapperId == null) {
            return null;
        }

        CdSectionWrapperId.UrlHolder url = wrapperId.url();
        // A known wrapper without a URL also yields null, so callers get either a complete holder
        // or nothing.
        if (url != null) {
            // The holder combines the wrapper's base and section URLs with the record's
            // conid-exchange string.
            return new RestWebAppDataHolder()
                    .baseUrl(url.baseUrl())
                    .relUrl(url.sectionUrl())
                    .conidExStr(record.conidExch())
                    ;
        }

        return null;
    }

    /**
     * Each constant overrides this; some return null where no fragment is built.
     */
    public abstract Fragment createFragment();

    /**
     * Returns the same value as fragmentTag.
     */
    public String iServerCodeName() {
        return m_codeName;
    }

    public String fragmentTag() {
        return m_codeName;
    }

    /**
     * Every section gets the UI position under "CD4_FRAGMENT_UI_POSITION"; sectionPosition must be
     * non-null because codeName() is called on it.
     */
    public Bundle extraArgs(Record record, SectionPosition sectionPosition) {
        Bundle args = new Bundle();
        args.putString("CD4_FRAGMENT_UI_POSITION",sectionPosition.codeName());
        return args;
    }

    /**
     * Default for sections without a web data source; only constants that delegate to the static
     * helper return a holder.
     */
    public RestWebAppDataHolder restWebAppDataHolder(Record record) {
        return null;
    }

    /**
     * Default deny: a constant without an override is never allowed.
     */
    public boolean sectionAllowed(Record record, ContractDetails4TabDescriptor tabDescriptor) {
        return false;
    }

    /**
     * Both margin methods return zero pairs, and no constant here overrides them.
     */
    public PairData sideMargins() {
        return new PairData(0, 0);
    }

    public PairData topBottomMargins() {
        return new PairData(0, 0);
    }

    public SectionType sectionType() {
        return m_sectionType;
    }

    /**
     * The base set for every section, which every override in this enum extends: for example
     * HOT_NEWS (WEB, underlying) starts with two conid fields plus cached fields,
     * FUNDAMENTALS_HOLDINGS (WEB) with cached fields only, and CHART (NATIVE) empty.
     */
    public FlagsHolder sectionMktDataFlags(ContractDetailsData data) {
        FlagsHolder flagsHolder = new FlagsHolder();

        if (supportsUnderlyingMode()) {
            flagsHolder.add(MktDataField.ULTIMATE_UNDERLYING_CONID);
            flagsHolder.add(MktDataField.UNDERLYING_CONID);
        }

        if (sectionType() == SectionType.WEB) {
            // The cached fields are added into the same holder, so they sit alongside the
            // underlying fields when both apply.
            addCachedFlagsForWebapps(data, flagsHolder);
        }

        return flagsHolder;
    }

    /**
     * Default is an empty holder; only POSITION supplies partition flag codes.
     */
    public PartitionAllocationFlagsHolder sectionPartitionFlags(ContractDetailsData data) {
        return new PartitionAllocationFlagsHolder();
    }

    public boolean supportsUnderlyingMode() {
        return m_supportsUnderlying;
    }

    /**
     * One-argument form yields NATIVE without underlying mode.
     */
    ContractDetails4SectionDescriptor(String codeName) {
        this(codeName, SectionType.NATIVE);
    }

    /**
     * Two-argument form keeps underlying mode off.
     */
    ContractDetails4SectionDescriptor(String codeName, SectionType sectionType) {
        this(codeName, sectionType, false);
    }

    ContractDetails4SectionDescriptor(String codeName, SectionType sectionType, boolean supportsUnderlying) {
        this.m_codeName = codeName;
        this.m_sectionType = sectionType;
        this.m_supportsUnderlying = supportsUnderlying;
    }

    public static ContractDetails4SectionDescriptor byCodeName(String codeName) {
        // Linear scan over all constants; since code names are distinct, at most one can match.
        for (ContractDetails4SectionDescriptor sectionDescriptor : ContractDetails4SectionDescriptor.values()) {
            if (BaseUtils.equals(codeName, sectionDescriptor.m_codeName)) {
                return sectionDescriptor;
            }
        }

        // Unknown names return null, not a default section, so callers must check for it.
        return null;
    }

    /**
     * Positions where a section can be placed, each with its own code name; UNK is what unmatched
     * lookups return.
     */
    public enum SectionPosition {
        TOP("top"), MAIN("main"), BOTTOM_SHEET("bottom_sheet"),UNK("unknown");
        private final String m_codeName;

        SectionPosition(String codeName) {
            this.m_codeName = codeName;
        }

        public static SectionPosition byCodeName(String codeName) {
            // String.equals returns false for null, so a null name reaches orElse; e.g.
            // "bottom_sheet" gives BOTTOM_SHEET while "side" or null gives UNK.
            return Arrays.stream(values())
                    .filter(pos -> pos.m_codeName.equals(codeName))
                    .findFirst()
                    .orElse(UNK);
        }

        public String codeName() {
            return m_codeName;
        }
    }

    public List<SectionPosition> sectionPositions() {
        // Default placement for every constant that does not override it.
        return Arrays.asList(SectionPosition.MAIN);
    }

    public static Stream<ContractDetails4SectionDescriptor> getBottomSheetSections() {
        // Builds a fresh lazy stream on each call, in declaration order: POSITION, ORDERS,
        // CRYPTO_CLARIFICATION, RELATED_POSITIONS.
        return Arrays.stream(values()).filter(pos -> pos.sectionPositions().contains(SectionPosition.BOTTOM_SHEET));
    }

    public static Stream<ContractDetails4SectionDescriptor> getTopPanelSections() {
        // Same filter for TOP, which only MKT_DATA declares.
        return Arrays.stream(values()).filter(pos -> pos.sectionPositions().contains(SectionPosition.TOP));
    }

    public static Bundle prepareFragmentBundle(ContractDetails4SectionDescriptor sectionDescriptor, Record record, ContractDetailsData data, SectionPosition sectionPosition, int counter, int itemPosition) {
        Bundle bundle = new Bundle();
        bundle.putInt("com.lannelor.intent.counter", counter);
        bundle.putInt("com.lannelor.activity.contractdetails4.carousel_idx", itemPosition);
        bundle.putString("com.lannelor.activity.conidExchange", record.conidExch());
        bundle.putString("com.lannelor.activity.legs.position", record.positionContextRequest());
        bundle.putString(SECTION_NAME_KEY, sectionDescriptor.fragmentTag());
        // The contract-details data is stored as a Parcelable under its own key, next to the
        // counter, carousel index, conid-exchange, position context and section tag.
        bundle.putParcelable("com.lannelor.contractdetails.data", data.data());

        // Merged last, so a key in extraArgs that matches one of the keys above replaces it; the
        // section's own arguments win.
        bundle.putAll(sectionDescriptor.extraArgs(record, sectionPosition));
        return bundle;
    }

    public FlagsHolder addCachedFlagsForWebapps(ContractDetailsData data, FlagsHolder holder) {
        // The cache is keyed by security type; a type with no cached entry leaves the holder
        // unchanged.
        FlagsHolder cachedWebappFlags = ContractDetails4BaseWebappFragment.ContractDetails4BaseWebappSubscription.Companion.getCachedWebappFlags().get(data.secType());
        if (cachedWebappFlags != null) {
            holder.addAll(cachedWebappFlags);
        }

        // Returns the same holder it was given, which lets the base sectionMktDataFlags keep
        // adding to it.
        return holder;
    }
}
