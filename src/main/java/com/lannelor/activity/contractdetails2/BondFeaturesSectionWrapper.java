/*
 * Shows icon rows for the BondDataField.FEATURES flags that are true on the record. initTitle
 * inflates a none label into the title's extra container and keeps the expand indicator.
 * onInflated builds a BOOLEAN_TYPE panel. On each record update, if no feature is true the none
 * label shows, the indicator hides and the section is made non-expandable. Otherwise the rows are
 * refreshed. flags() requests every feature whether or not the section is expanded, so this check
 * has values even while collapsed.
 */
package com.lannelor.activity.contractdetails2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.contractdetails.BondDataField;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import contract.ContractInfo;

import control.Record;

import java.util.List;

import mktdata.FlagsHolder;

public class BondFeaturesSectionWrapper extends BaseCdSectionWrapper {

    public BondDataWrapper m_dataWrapperPanel;
    public List m_fields;

    public View m_noneLabel;
    public View m_expandIndicator;

    public BondFeaturesSectionWrapper(ViewGroup containerView, ICdSectionHelper helper, ContractInfo ci) {
        super("bond_features", containerView, helper, ci, R.layout.contract_details_section_bond_features, L.getString(R.string.BOND_FEATURES));
    }

    @Override
    public void init(Object initialData) {
        m_fields = BondDataField.FEATURES;
    }

    @Override
    public View initTitle(String title) {
        View superView = super.initTitle(title);
        ViewGroup container = superView.findViewById(R.id.sectionTitleExtraContainer);
        LayoutInflater inflater = LayoutInflater.from(superView.getContext());
        // The two-argument inflate attaches the layout to the container, which is why none_label
        // can then be looked up inside it.
        inflater.inflate(R.layout.contract_details_section_bonds_features_none, container);
        m_noneLabel = container.findViewById(R.id.none_label);
        m_expandIndicator = superView.findViewById(R.id.sectionIndicator);
        return superView;
    }

    @Override
    public void onInflated() {
        m_dataWrapperPanel = new BondDataWrapper(helper().activity(), sectionRoot(), m_fields, BondDataWrapper.DataType.BOOLEAN_TYPE);
    }

    @Override
    public void onRecordChangedInUI(Record r) {
        final boolean hasValues = m_dataWrapperPanel.isAnyValueTrue(r);
        BaseUIUtil.visibleOrGone(m_noneLabel, !hasValues);
        BaseUIUtil.visibleOrGone(m_expandIndicator, hasValues);
        expandable(hasValues);

        // With no true feature the rows are left untouched, because the section cannot be expanded
        // and the none label is shown instead.
        if(hasValues && m_dataWrapperPanel != null) {
            m_dataWrapperPanel.updateFromRecord(r);
        }
    }

    @Override
    public FlagsHolder flags() {
        return BondDataField.createFlagsList(m_fields);
    }
}
