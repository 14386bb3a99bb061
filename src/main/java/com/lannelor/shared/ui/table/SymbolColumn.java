/*
 * Base for an instrument column. It sets a left-aligned header titled with the localized
 * instrument string, dedicated cell and header layouts, and string sorting. Sort values and cell
 * contents come from the symbol of market-data rows. A row that is not an `IMktDataRow`, or is
 * auxiliary, gives a null sort value and leaves the cell unchanged. Subclasses provide the rest of
 * `Column`'s abstract behavior.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.connection.util.BaseUtils;

public abstract class SymbolColumn extends Column {
    public SymbolColumn(String preferenceName, int weightPercentage) {
        super(preferenceName, weightPercentage, Gravity.LEFT, R.id.COLUMN_0, L.getString(R.string.INSTRUMENT));
        cellLayoutId(R.layout.contract_and_addinfo_new);
        headerCellLayoutId(R.layout.table_header_cell);
        sorter(Sorter.STRING_SORTER);
    }

    @Override public ViewHolder createViewHolder(View cellView) {
        return new SymbolViewHolder(cellView); }
    @Override public Object getValueForSort(final BaseTableRow row) {
        // Returns null for auxiliary rows and for rows that are not market-data rows; otherwise
        // returns a new String built from the symbol.
        return (!(row instanceof IMktDataRow) || row.auxiliary()) ? null : new StringBuilder(BaseUtils.notNull(
            ((IMktDataRow)row).getSymbolOnlyString())).toString(); }

    public static class SymbolViewHolder extends BaseSymbolAddInfoViewHolder {
        public SymbolViewHolder(View cellView) {
            super(cellView); }
        @Override public void update(BaseTableRow row) {
            // Returns without touching the views, so they keep whatever they last showed;
            // `TableAdapter` hides the CONTENT view for auxiliary rows.
            if (!(row instanceof IMktDataRow) || row.auxiliary()) {
                return; }
            final IMktDataRow mktDataRow = (IMktDataRow)row;
            setSymbolText(mktDataRow.getSymbolOnlyString());
            setSymbolTextColor(defaultFgColor());
            // The AddInfo is hidden for rows that contain combo legs and visible otherwise:
            if (row.containsComboLegs()) {
                setAddInfoVisibility(View.GONE); }
            else {
                setAddInfoVisibility(View.VISIBLE);
                addInfoText(mktDataRow.getExchangeForDisplay(context())); }}}
    @Override public String columnName() {
        return L.getString(R.string.INSTRUMENT); }
}
