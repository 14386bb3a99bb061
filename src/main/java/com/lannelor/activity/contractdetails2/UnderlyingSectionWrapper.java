/*
 * Shows a contract-details section with live market data for the underlying of the displayed
 * contract. The section's own subscription asks only for the underlying conid. onRecordChangedInUI
 * passes that conid to the section's subscription. Records for the underlying then reach
 * UnderlyingRecordListenable, which stores each one and posts a runnable to the UI thread. That
 * runnable works out the display mode, shows or hides the section, enables the more button and
 * refreshes the expanded or collapsed view. The fields requested for the underlying depend on
 * whether the section is expanded, and the more button opens contract details for the underlying
 * itself.
 */
package com.lannelor.activity.contractdetails2;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.IRecordListenableWithFlags;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ContractInfo;
import contract.SecType;

import control.AbstractRecord;
import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import portfolio.PartitionAllocation;
import portfolio.PartitionAllocationData;
import portfolio.PartitionAllocationFlagsHolder;

public class UnderlyingSectionWrapper extends BaseCdSectionWrapper {
    
    /**
     * Section id given to the base constructor.
     */
    public static CdSectionWrapperId ID = CdSectionWrapperId.UNDERLYING;
    
    
    /**
     * Field set for the expanded view: built from FLAGS in init, plus fields allowed by feature
     * checks.
     */
    public FlagsHolder m_flags;
    /**
     * Partition fields for the expanded view, built in init from PARTITION_FLAGS, with "dpl" added
     * when contract PnL is allowed.
     */
    public PartitionAllocationFlagsHolder m_partFlags;
    public UnderlyingRecordListenable m_underlyingRecordListenable = new UnderlyingRecordListenable();

    public UnderlyingOnlyWrapper m_underlyingOnlyWrapper;
    public UnderlyingWrapper m_underlyingWrapper;
    public View m_moreBtn;
    /**
     * Display mode of the latest underlying record, set by the update runnable before showSection
     * reads it, so showSection depends on that order.
     */
    public int m_displayMode; 
    
    /**
     * Full field list for the expanded view: quote, bid/ask, high/low, position and description
     * fields.
     */
    public static final FlagsHolder FLAGS = new FlagsHolder(MktDataField.LAST_PRICE, MktDataField.CHANGE_PERCENT, MktDataField.BID_PRICE, MktDataField.BID_SIZE, MktDataField.ASK_PRICE, MktDataField.ASK_SIZE, MktDataField.HIGH, MktDataField.LOW, MktDataField.POSITION, MktDataField.WIDE_PRICE_ATTRIBUTES, 
            MktDataField.PRICE_RENDIRING_HINT, MktDataField.LISTING_EXCHANGE, MktDataField.SYMBOL, MktDataField.SEC_TYPE, MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2, MktDataField.CONTRACT_DESCRIPTION_4);
    /**
     * Collapsed subset: last price, change percent and the fields needed for rendering and the
     * title, with no bid/ask, high/low or position.
     */
    public static final FlagsHolder COLLAPSED_FLAGS = new FlagsHolder(MktDataField.LAST_PRICE, MktDataField.CHANGE_PERCENT, MktDataField.WIDE_PRICE_ATTRIBUTES, 
            MktDataField.PRICE_RENDIRING_HINT, MktDataField.LISTING_EXCHANGE, MktDataField.SYMBOL, MktDataField.SEC_TYPE, MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2, MktDataField.CONTRACT_DESCRIPTION_4);
    
    public static final String[] PARTITION_FLAGS = new String[] {"c", "cl", "fp", "p"};
    /**
     * The only field this section requests for the main contract; see flags().
     */
    public static final FlagsHolder UNDERLYING_CONID_FLAG = new FlagsHolder(MktDataField.UNDERLYING_CONID);
    
    public UnderlyingSectionWrapper(ViewGroup contractDetailsRoot, ICdSectionHelper sectionHelper, ContractInfo contractInfo, String sectionTitle) {
        // Uses the underlying section layout and the UNDERLYING id.
        super(ID.id(), contractDetailsRoot, sectionHelper, contractInfo, R.layout.contract_details_section_underlying, sectionTitle);
    }
    
    @Override
    public void init(Object state) {
        // The section stays hidden until the first underlying update decides whether to show it.
        View root = sectionRoot();
        root.setVisibility(View.GONE);
        m_underlyingOnlyWrapper = new UnderlyingOnlyWrapper(root);
        m_partFlags = new PartitionAllocationFlagsHolder(PARTITION_FLAGS);
        m_flags = new FlagsHolder(FLAGS);
        // Daily PnL is added both as a market-data field and as a partition field, so expanded
        // partition rows can receive it.
        if (Client.instance().allowContractPnl()) {
            m_flags.add(MktDataField.DAILY_PNL);
            m_partFlags.addFlag("dpl");
        }
        if (Control.instance().allowedFeatures().allowShowPositionValuesInBaseCurrency()) {
            m_flags.add(MktDataField.BASE_VALUE_CONVERSION);
        }
        if (Control.instance().allowedFeatures().allowPhysicalDelivery()) {
            m_flags.add(MktDataField.IS_PHYSICAL_DELIVERY_CONTRACT);
        }
    }
    
    @Override
    public View initTitle(String sectionTitle) {
        // Adds the extra value layout into the title bar's extra container, returning the bar
        // built by the base class.
        View titleBar = super.initTitle(sectionTitle);
        ViewGroup container = (ViewGroup)titleBar.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(titleBar.getContext()).inflate(R.layout.contract_details_section_underlying_value, container);
        return titleBar;
    }
    
    @Override
    public void onInflated() {
      // The full wrapper is created here, after inflation, while the collapsed wrapper is created
      // in init.
      m_underlyingWrapper = new UnderlyingWrapper(sectionRoot());
      m_moreBtn = sectionRoot().findViewById(R.id.btn_more);
      m_moreBtn.setOnClickListener(new View.OnClickListener() {  
        @Override
        public void onClick(View view) {
          openContractDetailsForUnderlying();
        }
      });
      // Disabled until an underlying record with a known sec type arrives, so a tap cannot open
      // details before any underlying is known.
      m_moreBtn.setEnabled(false);
    }


    @Override
    public void onRecordChangedInUI(Record r) {
        // Assumes the section's subscription is an UnderlyingSectionSubscription; a different type
        // would throw ClassCastException here.
        UnderlyingSectionSubscription defaultSubscription = (UnderlyingSectionSubscription) subscription();
        defaultSubscription.setUnderlyingRecordAndSubscribeIfNeeded(r.underlyingConid());
    }
    
    /**
     * Does nothing until the subscription holds an underlying record. Otherwise it builds a quote
     * item from the record's conid and exchange, adds the underlying and company name only when
     * contract details are present, and starts the contract-details activity with it.
     */
    public final void openContractDetailsForUnderlying() {
      UnderlyingSectionSubscription defaultSubscription = (UnderlyingSectionSubscription) subscription();
      AbstractRecord underlyingRecord = defaultSubscription.underlyingRecord();
      if (underlyingRecord != null) {
        QuotePersistentItem item = new QuotePersistentItem(underlyingRecord.conidExchObj());
        if (underlyingRecord.contractDetails() != null) {
          item.underlying(underlyingRecord.contractDetails().underlying());
          item.companyName(underlyingRecord.contractDetails().companyName());
        }
        item.secType(underlyingRecord.secType());

        Activity activity = helper().activity();
        Intent i = new Intent(activity, SharedFactory.getClassProvider().getContractDetailsActivity());
        ContractSelectedParcelable contract = new ContractSelectedParcelable(item);
        i.putExtra("com.lannelor.contractdetails.data", contract);
        activity.startActivity(i);
      }
    }

    @Override
    public FlagsHolder flags() {
        // The main contract is subscribed only for its underlying conid; the underlying's own
        // fields come from UnderlyingRecordListenable.flags().
        return UNDERLYING_CONID_FLAG;
    }

    public UnderlyingRecordListenable underlyingRecordListenable() {
        return m_underlyingRecordListenable;
    }

    /**
     * Receives updates for the underlying record and applies them to the views on the UI thread.
     */
    public class UnderlyingRecordListenable implements IRecordListenableWithFlags {
        public Record m_underlyingRecord;
        public Runnable m_mdUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Reads the shared field once so every step of this update uses the same record,
                // even if updateFromRecord replaces it meanwhile.
                Record record = m_underlyingRecord;
                // Mode must be computed first: showSection and both wrappers read it.
                m_displayMode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false);
                BaseUIUtil.visibleOrGone(sectionRoot(), showSection());
                if (record.secType() != null) {
                  // Nothing here disables the button again, so it stays enabled after the first
                  // record with a sec type.
                  m_moreBtn.setEnabled(true);
                }
                // Only the wrapper for the current expand state is refreshed; the other one keeps
                // whatever it last showed.
                if (isExpanded()) {
                    m_underlyingWrapper.update(record, m_displayMode);
                }
                else {
                    if (m_underlyingOnlyWrapper != null) {
                        m_underlyingOnlyWrapper.update(record, m_displayMode);
                    }
                }
            }
            
        };
        
        public final boolean showSection() {
            // Hidden when the underlying is an index (SecType.IND) or when the display mode does
            // not allow market data. For example, an IND underlying stays hidden whatever the
            // mode.
            boolean allowUnerlyingSections = BaseUIUtil.getDisplayMktDataShowMode(m_displayMode);
            return SecType.get(m_underlyingRecord.secType()) != SecType.IND && allowUnerlyingSections;
        }

        @Override
        public FlagsHolder flags() {
            // Collapsing switches the requested fields to COLLAPSED_FLAGS, so bid/ask and position
            // data are not asked for while collapsed.
            return isExpanded() ? m_flags : COLLAPSED_FLAGS;
        }

        @Override
        public PartitionAllocationFlagsHolder partitionFlags() {
            // No partition fields are requested while collapsed.
            return isExpanded() ? m_partFlags : PartitionAllocationFlagsHolder.EMPTY_HOLDER;
        }
        
        @Override
        public void updateFromRecord(Record record) {
            // Stores the record, then posts the single shared runnable, which reads the latest
            // stored record when it runs.
            m_underlyingRecord = record;
            helper().activity().runOnUiThread(m_mdUpdateRunnable);
        }
    }

    /**
     * Collapsed view: title, last price and change percent. Theme colors are resolved once in the
     * constructor and reused on every update.
     */
    public class UnderlyingOnlyWrapper {
        public final TextView m_title;
        public final TextView m_lastValue;
        public final TextView m_chgPercent;
        /**
         * Last title text applied; the title is rewritten only when this text changes.
         */
        public String m_lastDescExch;
        public final int m_posColor;
        public final int m_negColor;
        public final int m_defaultColor;
        public final int m_naColor;
        public final int m_haltedColor;
        public final int m_haltedBgColor;
        public final int m_delayBgColor;
        public final int m_posFrozenTextColor;
        public final int m_negFrozenTextColor;
        public final int m_defaultBgColor;
        
        public UnderlyingOnlyWrapper(View root) {
            Context ctx = root.getContext();
            m_title = (TextView)root.findViewById(R.id.sectionTitle);
            m_lastValue = (TextView)root.findViewById(R.id.last);
            m_chgPercent = (TextView)root.findViewById(R.id.chg_percent);
            m_posColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.positive);
            m_negColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.negative);
            m_defaultColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.primary_text);
            m_naColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.na_color);
            m_haltedColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.halted_fg);
            m_haltedBgColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.halted_bg);
            m_delayBgColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.delayed_bg);
            m_posFrozenTextColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.frozen_up);
            m_negFrozenTextColor = BaseUIUtil.getColorFromTheme(ctx, R.attr.frozen_down);
            m_defaultBgColor = BaseUIUtil.getColorFromTheme(ctx, android.R.attr.windowBackground);
        }
        
        /**
         * Text is set before colors because setTextAndBackgroundColor reads the text view's
         * current text to choose the sign color.
         */
        public void update(Record r, int mode) {
            setDescription(m_title, r);
            m_lastValue.setText(BaseUIUtil.createPipsPrice(r.lastPrice(), r.priceRenderingHint()));
            m_chgPercent.setText(BaseUIUtil.createPipsPrice(r.changePercent(), r.priceRenderingHint()));
            setTextAndBackgroundColor(m_lastValue, r, mode, false);
            setTextAndBackgroundColor(m_chgPercent, r, mode, true);
        }
        
        public final void setDescription(TextView tv, Record r) {
            // BaseUtils.notNull guards each part before joining. For example, description "ABC"
            // and exchange "XYZ" give "ABC XYZ", which is then compared with the cached text.
            String desc = BaseUIUtil.getDescription(ContractInfo.getDescription(r), r.secType());
            String ex = r.getExchangeOrListingExchange();
            String descExch = BaseUtils.notNull(desc) + ' ' + BaseUtils.notNull(ex);
            if (!descExch.equals(m_lastDescExch)) {
                m_lastDescExch = descExch;
                // With an exchange, the text is styled by symbolExchangeDisplay. Otherwise the
                // plain joined text is shown. Both paths set the accessibility description.
                if (ex != null && ex.length() > 0) {
                    CharSequence cs = BaseUIUtil.symbolExchangeDisplay(descExch, desc, tv.getContext());
                    tv.setText(cs);
                    BaseUIUtil.accessabilityDescription(tv, cs.toString(), "CONTRACT_DESC");
                }
                else {
                    tv.setText(descExch);
                    BaseUIUtil.accessabilityDescription(tv, descExch, "CONTRACT_DESC");
                }
            }
            
        }
       
        public void setTextAndBackgroundColor(TextView tv, Record r, int mode, boolean appySign) {
            // Halted coloring applies only when the feature set does not allow halted display.
            boolean bgHalted = r.halted() && !Control.instance().allowedFeatures().allowHalted();
            // display mode 1 is delayed data, 6 is frozen data
            boolean bgDelayed = mode == 1;
            boolean colorizeBgFrozen = mode == 6;
            // Text color priority: halted, then sign color when requested, then the default color.
            // Frozen mode affects only the sign colors.
            tv.setTextColor(bgHalted ? m_haltedColor : appySign ? getPositionRelatedTextColor(colorizeBgFrozen, tv.getText().toString()) : m_defaultColor);
            setBackgroundColor(tv, bgHalted, bgDelayed);
        }
        
        public void setBackgroundColor(TextView tv, boolean bgHalted, boolean bgDelayed) {
            // Background priority: halted, then delayed, then the window background.
            tv.setBackgroundColor(bgHalted ? m_haltedBgColor : bgDelayed ? m_delayBgColor : m_defaultBgColor);
        }

        /**
         * Non-numeric text gets the n/a color, a value reported down gets the negative color and
         * anything else gets the positive color. Frozen mode switches to the frozen variants, for
         * example a down change in mode 6 gets m_negFrozenTextColor.
         */
        public final int getPositionRelatedTextColor(boolean isFrozen, String str) {
            if (BaseUIUtil.isNotNumeric(str)) {
                return m_naColor;
            }

            boolean isDown = BaseUIUtil.isMarketValueDown(str);
            if (isDown) {
                return isFrozen ? m_negFrozenTextColor : m_negColor;
            }
            return isFrozen ? m_posFrozenTextColor : m_posColor;
        }
        
    }
    
    /**
     * Expanded view: adds bid/ask, high/low and a nested area holding either one position section
     * or one section per non-zero partition allocation.
     */
    public class UnderlyingWrapper extends UnderlyingOnlyWrapper {
        public final TextView m_bidValue;
        public final TextView m_bidSize;
        public final View m_bidX;
        public final TextView m_askValue;
        public final TextView m_askSize;
        public final View m_askX;
        public final TextView m_high;
        public final TextView m_low;
        public final ViewGroup m_sectionsHolder;
        public final View m_moreSeparator;
        public PositionSectionWrapper m_positionSection; 
        /**
         * Kept index-aligned with the non-zero allocation list, so entry i is updated with
         * allocation i.
         */
        public ArrayList m_partitionSections = new ArrayList();
        public UnderlyingWrapper(View root) {
            super(root);
            m_bidValue = (TextView)root.findViewById(R.id.bid_value);
            m_bidSize = (TextView)root.findViewById(R.id.bid_size);
            m_bidX = root.findViewById(R.id.bid_x);
            m_askValue = (TextView)root.findViewById(R.id.ask_value);
            m_askSize = (TextView)root.findViewById(R.id.ask_size);
            m_askX = root.findViewById(R.id.ask_x);
            m_high = (TextView)root.findViewById(R.id.high);
            m_low = (TextView)root.findViewById(R.id.low);
            m_moreSeparator = root.findViewById(R.id.more_separator);
            m_sectionsHolder = (ViewGroup)root.findViewById(R.id.sections_container);
        }
        
        @Override
        public void update(Record r, int mode) {
            super.update(r, mode);
            m_bidValue.setText(BaseUIUtil.createBidAskPrice(r.bidPrice(), r.priceRenderingHint()));
            m_bidSize.setText(r.bidSize());
            // The bid separator shows when either the bid price or the bid size is present; the
            // ask side works the same way.
            BaseUIUtil.visibleOrGone(m_bidX, !BaseUtils.isNull(r.bidPrice()) || !BaseUtils.isNull(r.bidSize()));
            m_askValue.setText(BaseUIUtil.createBidAskPrice(r.askPrice(), r.priceRenderingHint()));
            m_askSize.setText(r.askSize());
            BaseUIUtil.visibleOrGone(m_askX, !BaseUtils.isNull(r.askPrice()) || !BaseUtils.isNull(r.askSize()));
            m_high.setText(BaseUIUtil.createPipsPrice(r.high(), r.priceRenderingHint()));
            m_low.setText(BaseUIUtil.createPipsPrice(r.low(), r.priceRenderingHint()));
            // Bid and ask fields get only the background; their text color is not set here.
            boolean bgHalted = r.halted() && !Control.instance().allowedFeatures().allowHalted();
            boolean bgDelayed = mode == 1;
            setBackgroundColor(m_bidValue, bgHalted, bgDelayed);
            setBackgroundColor(m_bidSize, bgHalted, bgDelayed);
            setBackgroundColor(m_askValue, bgHalted, bgDelayed);
            setBackgroundColor(m_askSize, bgHalted, bgDelayed);
            setTextAndBackgroundColor(m_high, r, mode, false);
            setTextAndBackgroundColor(m_low, r, mode, false);
            PartitionAllocationData partitions = r.getPartitionAllocationData();
            boolean hasFills = false;
            // Partition sections are rebuilt only when the count changes. For example, going from
            // 2 to 3 allocations clears the holder and creates three sections, while a same-count
            // update reuses the existing sections by index.
            if (partitions != null && PartitionAllocationData.showAllocationSection(r)) {
                java.util.List allocations = partitions.getNonZeroPartitionAllocations();
                if (m_partitionSections.size() != allocations.size()) {
                    m_sectionsHolder.removeAllViews();
                    m_partitionSections.clear();
                    m_positionSection = null;
                    for (int i = 0; i < allocations.size(); ++i) {
                        m_partitionSections.add(PartitionAllocationSectionWrapper.createNestedPartitionAllocationSectionWrapper(((PartitionAllocation)allocations.get(i)).id(), m_sectionsHolder, helper(), contractInfo()));
                    }

                }

                for (int i = 0; i < m_partitionSections.size(); ++i) {
                    ((PartitionAllocationSectionWrapper)m_partitionSections.get(i)).update(r, (PartitionAllocation)allocations.get(i));
                }

            } else {
                // The position section replaces any partition sections and is created once. The
                // pass that creates it does not forward the record; later passes call
                // onRecordChangedInUI on it.
                if (m_positionSection == null) {
                    m_sectionsHolder.removeAllViews();
                    m_partitionSections.clear();
                    m_positionSection = null;
                    m_positionSection = new PositionSectionWrapper(m_sectionsHolder, helper(), contractInfo(), false);
                } else
                    m_positionSection.onRecordChangedInUI(r);
            }
            // The separator shows when partition sections are shown or the position is non-null
            // and not "0"; for example, a position of "0" without partitions hides it.
            if (partitions != null && PartitionAllocationData.showAllocationSection(r) || !BaseUtils.isNull(r.position()) && !BaseUtils.equals(r.position(), "0")) {
                hasFills = true;
            }

            BaseUIUtil.visibleOrGone(m_moreSeparator, hasFills);
        }
    }
}
