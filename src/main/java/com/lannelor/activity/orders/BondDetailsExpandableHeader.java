/*
 * Expandable order-entry header that holds a bond data panel for the ORDER_ENTRY_DESCRIPTION
 * fields. flags() returns the market data flags for those same fields, and onRecordUpdated passes
 * each record update to the panel.
 */
package com.lannelor.activity.orders;

import android.app.Activity;
import android.view.View;

import com.lannelor.activity.contractdetails.BondDataField;
import com.lannelor.activity.contractdetails2.BondDataWrapper;
import com.lannelor.shared.ui.OrderEntryExpandableHeader;

import control.Record;

import mktdata.FlagsHolder;

public class BondDetailsExpandableHeader extends OrderEntryExpandableHeader {

    public BondDataWrapper m_dataWrapperPanel;

    //----------------------------------------------------------------------------------------------
    public BondDetailsExpandableHeader(Activity activity, View root, int headerId, int iconId, String title, boolean open) {
        super(root, headerId, iconId, title, open);

        // The panel is placed in the header's container(), so it shows and hides with the
        // expandable section.
        m_dataWrapperPanel = new BondDataWrapper(activity, container(), BondDataField.ORDER_ENTRY_DESCRIPTION, BondDataWrapper.DataType.VALUE_TYPE);
    }

    //----------------------------------------------------------------------------------------------
    public FlagsHolder flags() {
        return BondDataField.createFlagsList(BondDataField.ORDER_ENTRY_DESCRIPTION);
    }

    @Override
    public void initComponents() {
        super.initComponents();
        // The number icon is hidden only after the base initialization has run.
        hideNumIcon();
    }

    //----------------------------------------------------------------------------------------------
    public void onRecordUpdated(Record record) {
        // Records that arrive before the constructor has assigned the panel are ignored.
        if (m_dataWrapperPanel != null) {
            m_dataWrapperPanel.updateFromRecord(record);
        }
    }
}
