/*
 * Record-based market-data cell whose text comes from a subclass's getRecordValue; rows that are
 * not a Record show an empty string. The foreground color is a frozen color when
 * frozenColorIfNeeded supplies one, and otherwise a market text color derived from the cell text.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.interfaces.SharedFactory;

import control.AbstractRecord;
import control.Record;

public abstract class BaseRealizedPnlViewHolder extends RecordMktColumnViewHolder {

    public BaseRealizedPnlViewHolder(final View view, final int id, final int weight) {
        super(view, id, weight);
    }

    @Override
    public String getValue(final AbstractRecord r) {
        return (r instanceof Record) ? getRecordValue((Record) r) : "";
    }

    public abstract String getRecordValue(final Record r);
    
    @Override
    public int getFgColor(final BaseTableRow r) {
        final int frozenColorIfNeeded = frozenColorIfNeeded(r);
        // Integer.MAX_VALUE is the no-frozen-color sentinel; in that case the color is picked from
        // the displayed text by the shared UI utility.
        return frozenColorIfNeeded == Integer.MAX_VALUE ?
                SharedFactory.getUIUtil().getMarketTextColor(getText(r), context()) :
                frozenColorIfNeeded;
    }

    @Override
    public int showModeFgColor(final BaseTableRow r, final int bkgType) {

        final int frozenColorIfNeeded = frozenColorIfNeeded(r);
        // Same sentinel check, but with no frozen color it falls back to the show-mode color from
        // the base class.
        return frozenColorIfNeeded == Integer.MAX_VALUE ?
                super.showModeFgColor(r, bkgType) :
                frozenColorIfNeeded;
    }
}
