/*
 * Base holder for change columns: subclasses supply the text for Record rows. The colour comes
 * from getMarketTextColor applied to the shown text, unless frozenColorIfNeeded gives one.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.interfaces.SharedFactory;

import control.AbstractRecord;
import control.Record;

public abstract class BaseChangeColumnViewHolder extends RecordMktColumnViewHolder {
    public BaseChangeColumnViewHolder(View view, int id, int weight) {
        super(view, id, weight);
    }

    @Override
    public String getValue(AbstractRecord rec) {
        // Rows whose record is not a Record show an empty string.
        return rec instanceof Record ? getRecordValue((Record) rec) : "";
    }

    @Override
    public int getFgColor(BaseTableRow row) {
        int frozen = frozenColorIfNeeded(row);
        // Integer.MAX_VALUE from frozenColorIfNeeded means no frozen colour, so the market colour
        // of the displayed text is used.
        return frozen == Integer.MAX_VALUE ? SharedFactory.getUIUtil().getMarketTextColor(getText(row), context()) : frozen;
    }

    @Override
    public int showModeFgColor(BaseTableRow row, int type) {
        int frozen = frozenColorIfNeeded(row);
        return frozen == Integer.MAX_VALUE ? super.showModeFgColor(row, type) : frozen;
    }

    public abstract String getRecordValue(Record rec);
}
