/*
 * Record-based market-data cell whose text comes from a subclass's getRecordValue, with null
 * results and non-Record rows shown as an empty string. The foreground color uses a frozen color
 * when frozenColorIfNeeded supplies one, and otherwise a color derived from the cell text or the
 * show mode.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.interfaces.SharedFactory;

import control.AbstractRecord;
import control.Record;

public abstract class BaseUnrealizedPnlPercentViewHolder extends RecordMktColumnViewHolder {

    public BaseUnrealizedPnlPercentViewHolder(final View view, final int id, final int weight) {
        super(view, id, weight);
    }

    @Override
    public String getValue(final AbstractRecord r) {
        final String val = (r instanceof Record) ? getRecordValue((Record) r) : "";
        // A null from getRecordValue becomes "", so callers of getValue never receive null.
        return (val != null) ? val : "";
    }

    public abstract String getRecordValue(final Record r);

    @Override
    public int getFgColor(final BaseTableRow r) {
        final int frozenColorIfNeeded = frozenColorIfNeeded(r);
        // Integer.MAX_VALUE from frozenColorIfNeeded means no frozen color; the color is then
        // derived from the cell text.
        return frozenColorIfNeeded == Integer.MAX_VALUE ?
                SharedFactory.getUIUtil().getMarketTextColor(getText(r), context()) :
                frozenColorIfNeeded;
    }

    @Override
    public int showModeFgColor(final BaseTableRow r, final int bkgType) {

        final int frozenColorIfNeeded = frozenColorIfNeeded(r);
        // With no frozen color, this falls back to the base show-mode color.
        return frozenColorIfNeeded == Integer.MAX_VALUE ?
                super.showModeFgColor(r, bkgType) :
                frozenColorIfNeeded;
    }
}
