/*
 * Drives the market-data section of a contract-details screen, whose fields depend on the
 * contract's security type. When a type becomes known, onSecTypeUpdated calls sectionInit, which
 * picks the full and collapsed field lists, builds both flag sets and creates a title header for
 * the first collapsed field plus a panel for the rest. While the section is visible, record
 * updates refresh the header, and refresh the panel only when expanded; flags() switches flag sets
 * on the same expanded state. A CFD section stays hidden until its underlying's type resolves,
 * either directly or through UnderlyingRecordListener, and destroy drops that listener.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.IRecordListener;
import control.MktDataChangesSet;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import utils.S;

public class MktDataSectionWrapper extends BaseCdSectionWrapper {

    public static CdSectionWrapperId ID = CdSectionWrapperId.MKT_DATA;

    /**
     * m_fields holds every field for the type, m_collapsedFields the subset shown in the title,
     * and m_expanderFields the rest, which goes to the expanded panel.
     */
    public List m_fields;
    public List m_collapsedFields;
    public List m_expanderFields;
    public FlagsHolder m_flags;
    public FlagsHolder m_collapsedFlags;
    public SecType m_secType;
    public MktDataWrapper m_contractDetailsPanel;
    public HeaderWrapper m_headerWrapper;
    public Record m_underlyingRecord;
    public IRecordListener m_underlyingRecordListener;

    public MktDataSectionWrapper(ViewGroup section,
                                 ICdSectionHelper helper,
                                 ContractInfo ci) {
        super(ID.id(), section, helper, ci,
              R.layout.contract_details_section_mkt_data,
              ID.captionId());

        // Sets the section up at once when the helper's record already knows its type; otherwise
        // the field lists stay null until onSecTypeUpdated runs with a known type.
        SecType secType = SecType.get(helper.record().secType());
        if (!SecType.isNULL(secType)) {
            onSecTypeUpdated(secType);
        }
    }

    @Override
    public void init(Object persistentData) {
    }

    public void sectionInit() {
        // m_secType must already be assigned, which onSecTypeUpdated does before calling this.
        // Related types share lists, such as FOP and BAG; any type not listed gets empty lists and
        // a hidden section root.
        if (m_secType.equals(SecType.STK)) {
            m_fields = ContractDetailsMarketField.STK_FLAGS;
            m_collapsedFields = ContractDetailsMarketField.STK_CFD_TOP_FLAG;
        } else if (m_secType.equals(SecType.CFD)) {
            m_fields = ContractDetailsMarketField.CFD_FLAGS;
            m_collapsedFields = ContractDetailsMarketField.STK_CFD_TOP_FLAG;
        } else if (m_secType.equals(SecType.FUT)) {
            m_fields = ContractDetailsMarketField.FUT_FLAGS;
            m_collapsedFields = ContractDetailsMarketField.FUT_TOP_FLAG;
        } else if (m_secType.equals(SecType.FOP) || m_secType.equals(SecType.BAG)) {
            m_fields = ContractDetailsMarketField.FOP_BAG_FLAGS;
            m_collapsedFields = ContractDetailsMarketField.OPT_FOP_BAG_TOP_FLAG;
        } else if (m_secType.equals(SecType.OPT)) {
            m_fields = ContractDetailsMarketField.OPT;
            m_collapsedFields = ContractDetailsMarketField.OPT_FOP_BAG_TOP_FLAG;
        } else if (m_secType.equals(SecType.IND)) {
            m_fields = ContractDetailsMarketField.IND_FLAGS;
            m_collapsedFields = ContractDetailsMarketField.IND_TOP_FLAG;
        } else if (m_secType.equals(SecType.WAR) || m_secType.equals(SecType.IOPT)) {
            m_fields = ContractDetailsMarketField.WAR_IOPT_FLAGS;
            m_collapsedFields = ContractDetailsMarketField.WAR_IOPT_TOP_FLAG;
        } else if (m_secType.equals(SecType.CASH) || m_secType.equals(SecType.CMDTY)) {
            m_fields = ContractDetailsMarketField.CASH_CMDY_FLAGS;
            m_collapsedFields = ContractDetailsMarketField.CASH_CMDY_TOP_FLAG;
        } else {
            m_fields = new ArrayList();
            m_collapsedFields = new ArrayList();
            sectionRoot().setVisibility(View.GONE);
        }

        // Example: for STK the panel gets STK_FLAGS minus STK_CFD_TOP_FLAG, so the field already
        // shown in the title is not repeated below it.
        m_expanderFields = new ArrayList(m_fields);
        m_expanderFields.removeAll(m_collapsedFields);

        // Both sets are built after m_secType is assigned, so a CFD's sets include the underlying
        // conid that the CFD branch of onRecordChangedInUI reads.
        m_flags = createFlagsList(m_fields);
        m_collapsedFlags = createFlagsList(m_collapsedFields);

        // The header and panel are rebuilt on every type change, replacing any earlier ones.
        m_headerWrapper = new HeaderWrapper(sectionRoot(), m_collapsedFields);

        m_contractDetailsPanel = new MktDataWrapper(helper(),
                contractInfo(),
                m_expanderFields,
                sectionContainer()
        );
    }

    @Override
    public View initTitle(String caption) {
        View baseWrapper = super.initTitle(caption);
        ViewGroup titleCont = (ViewGroup)baseWrapper.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater.from(baseWrapper.getContext()).inflate(R.layout.contract_details_section_mkt_data_value, titleCont);
        return baseWrapper;
    }

    @Override
    public void onInflated() {
        // will be displayed when CFD will resolve
        BaseUIUtil.visibleOrGone(sectionRoot(), false);
    }

    @Override
    public void onRecordChangedInUI(Record r) {
        int mode = BaseUIUtil.getMktDataShowMode(r, r.getExchangeOrListingExchange(), false);
        // The null checks cover a record that arrives before any type has run sectionInit.
        if (sectionVisible()) {
            if (m_headerWrapper != null) {
                m_headerWrapper.update(r, mode);
            }
            if (isExpanded() && m_contractDetailsPanel != null) {
                m_contractDetailsPanel.updateFromRecord(r, mode);
            }
        } else if (m_secType == SecType.CFD) {
            // A hidden CFD section looks up its underlying once. A known underlying type shows
            // the section unless it is CASH; an unknown type waits for the listener.
            String undConid = r.underlyingConid();
            if (BaseUtils.isNotNull(undConid) && m_underlyingRecord == null) {
                ConidEx conidEx = new ConidEx(undConid);
                m_underlyingRecord = Control.instance()
                                            .recordManager()
                                            .getRecord(conidEx, null, null);
                SecType secType = SecType.get(m_underlyingRecord.secType());
                if (secType != SecType.UNKNOWN) {
                    showSection(secType != SecType.CASH);
                } else {
                    // Kept in a field so destroy can unsubscribe it if the type never resolves.
                    UnderlyingRecordListener listener = new UnderlyingRecordListener();
                    m_underlyingRecordListener = listener;
                    m_underlyingRecord.subscribe(listener);
                }
            }
        }
    }

    @Override
    public void onSecTypeUpdated(SecType newSecType) {
        // Repeating the current type does nothing, so fields, header and subscription are rebuilt
        // only on a real change.
        if (!newSecType.equals(m_secType)) {
            super.onSecTypeUpdated(newSecType);
            m_secType = newSecType;

            sectionInit();

            BaseCDSectionSubscription subs = subscription();
            subs.secType(m_secType);
            subs.setSubscribed(true);
            // A CFD stays hidden here even with fields, since its visibility waits on the
            // underlying's type; any other type is shown only when it has fields.
            showSection(m_secType != SecType.CFD && !m_fields.isEmpty());
        }
    }

    @Override
    public FlagsHolder flags() {
        // Collapsed, the section asks only for the title fields; expanded, it asks for all of
        // them.
        return isExpanded() ? m_flags : m_collapsedFlags;
    }

    public final FlagsHolder createFlagsList(List fields) {
        FlagsHolder flags = ContractDetailsMarketField.createFlagsList(fields);
        // The underlying conid goes into either set, so the CFD lookup works whether the section
        // is expanded or collapsed.
        if (m_secType == SecType.CFD) {
            flags.add(MktDataField.UNDERLYING_CONID);
        }
        return flags;
    }

    @Override
    public void destroy() {
        // The listener can still be registered if the underlying's type never became known.
        if (m_underlyingRecord != null && m_underlyingRecordListener != null) {
            m_underlyingRecord.unsubscribe(m_underlyingRecordListener);
        }
        super.destroy();
    }

    public class UnderlyingRecordListener implements IRecordListener {

        @Override
        public FlagsHolder flags() {
            return new FlagsHolder(MktDataField.SEC_TYPE);
        }

        @Override
        public void onRecordChanged(Record r, MktDataChangesSet c) {
            // Updates whose change set is null or carries no SEC_TYPE change are ignored.
            Object newValue = S.isNull(c) ?
                    null :
                    c.changedDataForFlag(MktDataField.SEC_TYPE);
            if (newValue != null) {
                SecType secType = SecType.get(r.secType());
                if (secType != SecType.UNKNOWN) {
                    // Once the type is known the listener removes itself. A CASH underlying leaves
                    // the section hidden, and any other type posts showSection to the UI thread,
                    // but only while the helper still has an activity.
                    r.unsubscribe(this);
                    if (secType != SecType.CASH) {
                        Activity activity = helper().activity();
                        if (activity != null) {
                            activity.runOnUiThread(() -> showSection(true));
                        }
                    }
                }
            }
        }
    }

    public static class HeaderWrapper {
        public final TextView m_value;
        public final TextView m_label;
        public final int m_delayBgColor;
        public final int m_haltedBgColor;
        public final int m_textColorPrimary;
        public final int m_haltedColor;
        public final int m_frozenColor;
        public ContractDetailsMarketField m_field;

        /**
         * Only the first collapsed field is shown; with an empty list m_field stays null and
         * update writes an empty string. Both views start hidden.
         */
        public HeaderWrapper(View wrapper, List fields) {
            m_value = (TextView)wrapper.findViewById(R.id.value);
            m_label = (TextView)wrapper.findViewById(R.id.label);
            if (fields.size() > 0) {
                m_field = (ContractDetailsMarketField)fields.get(0);
                m_label.setText(m_field.labelResourceId());
            }
            m_value.setVisibility(View.GONE);
            m_label.setVisibility(View.GONE);
            Context context = wrapper.getContext();
            m_haltedBgColor = BaseUIUtil.getColorFromTheme(context, R.attr.halted_bg);
            m_delayBgColor = BaseUIUtil.getColorFromTheme(context, R.attr.delayed_bg);
            m_textColorPrimary = BaseUIUtil.getColorFromTheme(context, R.attr.primary_text);
            m_haltedColor = BaseUIUtil.getColorFromTheme(context, R.attr.halted_fg);
            m_frozenColor = BaseUIUtil.getColorFromTheme(context, R.attr.frozen_fg);

        }

        public void update(Record r, int mktDataMode) {
            // The views become visible on the first non-empty value and are never hidden again
            // here, while an empty value still overwrites the text.
            String val = m_field != null ? m_field.recordValue(r) : "";
            if (BaseUtils.isNotNull(val)) {
                m_value.setVisibility(View.VISIBLE);
                m_label.setVisibility(View.VISIBLE);
            }
            m_value.setText(val);
            updateDecoration(m_value, mktDataMode);
        }

        // state: 1 = delayed, 5 = halted, 6 = frozen
        public final void updateDecoration(TextView view, int state) {
            // The halted look applies only when the halted feature is not allowed. For example,
            // state 5 with allowHalted true gets a transparent background and primary text, state
            // 1 gets the delayed background with primary text, and state 6 gets a transparent
            // background with the frozen colour.
            boolean isHalted = state == 5 &&
                    !Control.instance()
                            .allowedFeatures()
                            .allowHalted();
            view.setBackgroundColor(state == 1 ?
                    m_delayBgColor :
                    isHalted ?
                            m_haltedBgColor :
                            L.getColor(R.color.transparent_black));
            view.setTextColor(isHalted ?
                    m_haltedColor :
                    state == 6 ?
                            m_frozenColor :
                            m_textColorPrimary);
        }

    }


}
