/*
 * Shows a contract-details section of bond name/value rows that can switch between a short and a
 * long field list. init caches both lists from the subclass's reducedDataFields and dataFields.
 * onInflated builds the panel from the short list and wires the show-more button.
 * extendedDataChanged rebuilds the panel for the chosen list, relabels the button and refills the
 * rows from the helper's current record. The toggle is saved under the section id and restored,
 * and init must set m_reducedFields before onInflated builds the panel from it.
 */
package com.lannelor.activity.contractdetails2;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.activity.contractdetails.BondDataField;
import com.lannelor.handydsa.R;

import contract.ContractInfo;

import control.Record;

import java.util.List;

import mktdata.FlagsHolder;

abstract public class BondBaseDataSectionWrapper extends BaseCdSectionWrapper {

    public BondDataWrapper m_dataWrapperPanel;
    public boolean m_extendedData = false;

    public TextView m_showMoreButton;


    public List m_reducedFields;
    public List m_fields;

    public BondBaseDataSectionWrapper(String groupId, ViewGroup containerView, ICdSectionHelper helper, ContractInfo ci, String sectionTitle) {
        super(groupId, containerView, helper, ci, R.layout.contract_details_section_bond_data, sectionTitle);
    }

    @Override
    public FlagsHolder flags() {
        // A collapsed section asks for no flags (an empty FlagsHolder); when expanded, the flags
        // follow the list currently shown, so toggling show more changes the flag set.
        return isExpanded() ? BondDataField.createFlagsList(m_extendedData ? dataFields() : reducedDataFields()) : new FlagsHolder();
    }

    @Override
    public void init(Object initialData) {
        m_reducedFields = reducedDataFields();
        m_fields = dataFields();
    }

    abstract public List reducedDataFields();

    abstract public List dataFields();


    @Override
    public void onInflated() {
        m_dataWrapperPanel = new BondDataWrapper(helper().activity(), sectionRoot(), m_reducedFields, BondDataWrapper.DataType.VALUE_TYPE);

        m_showMoreButton = (TextView) sectionRoot().findViewById(R.id.show_more_btn);
        m_showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before the rebuild because extendedDataChanged reads it to
                // pick the list; passing true marks this as a user action so the subscription is
                // renewed for the new flag set.
                m_extendedData = !m_extendedData;
                extendedDataChanged(true);
            }
        });
    }

    @Override
    public void onRecordChangedInUI(Record r) {
        if (m_dataWrapperPanel != null) {
            m_dataWrapperPanel.updateFromRecord(r);
        }
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        outState.putBoolean(id(), m_extendedData);
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        // Falls back to the short list when nothing was saved under this id; this needs onInflated
        // to have run, since extendedDataChanged uses m_showMoreButton.
        m_extendedData = savedInstanceState.getBoolean(id(), false);
        extendedDataChanged(false);
    }

    public final void extendedDataChanged(boolean isUiAction) {
        // A fresh BondDataWrapper clears both columns and inflates one row per field, so the old
        // rows are replaced rather than added to.
        m_dataWrapperPanel = new BondDataWrapper(helper().activity(), sectionRoot(), m_extendedData ? m_fields : m_reducedFields, BondDataWrapper.DataType.VALUE_TYPE);

        m_showMoreButton.setText(m_extendedData ? R.string.SHOW_LESS : R.string.SHOW_MORE);
        if(isUiAction && subscription()!=null){
            subscription().resubscribeOnExpandedStateChange(this);
        }
        // New rows start hidden, so refilling them from the current record shows the ones with
        // values at once instead of waiting for the next update.
        onRecordChangedInUI(helper().record());
    }
}
