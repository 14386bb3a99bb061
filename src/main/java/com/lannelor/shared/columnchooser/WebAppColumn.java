/*
 * Builds a table column from the web app column descriptor that the shared descriptor wrapper maps
 * to the column id. The constructor takes the weight from a per-layout weight table, and the
 * title, alignment and cell layout from the descriptor. The cell layout is chosen by the
 * descriptor's display rules. createColumnViewHolder then picks the view holder class from the
 * descriptor and the layout type. The sorting queries and value readers each answer with a neutral
 * value when no descriptor was found, so the column still works with only its id.
 */
package com.lannelor.shared.columnchooser;

import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import column.WebAppColumnsDescriptorWrapper;
import column.WebAppColumnsDescriptorWrapper.ColumnDescriptor;
import column.WebAppColumnsDescriptorWrapper.DisplayRules;
import column.WebAppColumnsDescriptorWrapper.FieldDescriptor;
import column.WebColumnOptionData;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.LayoutType;
import com.lannelor.shared.ui.table.ViewHolder;
import com.connection.util.BaseUtils;

import control.AbstractRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Table column described by the web app column descriptor: its id names a ColumnDescriptor, whose
 * fields give the FIX values shown in the cell. Columns are equal when their descriptor ids are.
 */
public class WebAppColumn extends Column {
    /**
     * Null when the wrapper instance is not there yet or its map has no entry for the id; every
     * method below that reads it checks for null first.
     */
    public final ColumnDescriptor m_columnDescriptor;
    public final LayoutType m_layoutType;

    public WebAppColumn(String descriptorColumnId, LayoutType layoutType) {
        // weight is static, so it can run here, before any field of this object is set.
        super(descriptorColumnId, weight(descriptorColumnId, layoutType), Integer.MAX_VALUE, R.id.TEXT, "");
        m_layoutType = layoutType;
        WebAppColumnsDescriptorWrapper wrapper = WebAppColumnsDescriptorWrapper.instance();
        // The map is raw, hence the cast; a missing id leaves the descriptor null and the column
        // keeps only the defaults passed to super.
        m_columnDescriptor = wrapper != null ? (ColumnDescriptor) wrapper.columnsMap().get(descriptorColumnId) : null;
        if (m_columnDescriptor != null) {
            setTheTitles(m_columnDescriptor.displayName());
            align(m_columnDescriptor.gravity());
            List<DisplayRules> rules = m_columnDescriptor.displayRules();
            // the instrument's cell holds the views of WebAppSymbolViewHolder (symbol, exchange, holder, description)
            cellLayoutId(isInstrument() ? R.layout.contract_and_addinfo_with_icon
                    : rules.contains(DisplayRules.IMAGE) ? R.layout.web_app_column_cell_icon
                    : rules.contains(DisplayRules.ZIG_ZAG) ? R.layout.web_app_column_zig_zag_cell : R.layout.web_app_column_cell);
        }
        // Runs with or without a descriptor, so every cell layout looks up its text view by
        // R.id.TEXT.
        cellResourceId(R.id.TEXT);
    }

    /**
     * Weight for the column in its layout's table, 100 when the table lists none for it (or while
     * WebAppColumnsDescriptorUtil builds its own columns, before its weight map).
     */
    private static int weight(String columnId, LayoutType layoutType) {
        // Nested lookup: layout id to a map of column id to weight. For example, a null layoutType
        // or a column the layout's map lacks falls through to the weight 100.
        Map all = WebAppColumnsDescriptorUtil.weightMapForLegacyColumns();
        Map weights = layoutType != null && all != null ? (Map) all.get(layoutType.id()) : null;
        Integer weight = weights != null ? (Integer) weights.get(columnId) : null;
        return weight != null ? weight : 100;
    }

    /**
     * Non-WebAppColumn entries and columns without a descriptor are skipped; the first column
     * whose display rules form a two-row field combine ends the scan with true.
     */
    public static boolean hasTwoRowColumn(List columns) {
        for (Object column : columns) {
            if (column instanceof WebAppColumn && ((WebAppColumn) column).m_columnDescriptor != null
                    && WebAppBasedViewHolder.FieldsCombine.isTwoRowCombine(
                            WebAppBasedViewHolder.FieldsCombine.findCombine(((WebAppColumn) column).m_columnDescriptor.displayRules()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ViewHolder createViewHolder(View row) {
        // Header and single cells never build the extra rows.
        return createColumnViewHolder(row, false);
    }

    @Override
    public ViewHolder createColumnViewHolder(View row, boolean buildOtherRows) {
        // Order decides the holder: instrument first, then impact layouts, then the COMMISSION and
        // POSITION ids. For example, a COMMISSION column in an impact layout gets
        // ImpactWebAppColumnViewHolder, not CommissionColumnViewHolder.
        if (isInstrument()) {
            return new WebAppSymbolViewHolder(row, this);
        }
        if (m_layoutType != null && m_layoutType.isImpactType()) {
            return new ImpactWebAppColumnViewHolder(this, row, cellResourceId(), weight(), buildOtherRows);
        }
        if ("COMMISSION".equals(columnId())) {
            return new CommissionColumnViewHolder(this, row, cellResourceId(), weight(), buildOtherRows);
        }
        if ("POSITION".equals(columnId())) {
            return new PositionColumnViewHolder(this, row, cellResourceId(), weight(), buildOtherRows);
        }
        return new WebAppColumnViewHolder(this, row, cellResourceId(), weight(), buildOtherRows);
    }

    public void setupHeader(TextView header) {
        header.setText(title());
        // Integer.MAX_VALUE, the value passed to super, marks that no descriptor gravity was
        // applied, so the header keeps its own gravity.
        if (align() != Integer.MAX_VALUE) {
            header.setGravity(align());
        }
    }

    public ColumnDescriptor columnDescriptor() {
        return m_columnDescriptor;
    }

    public String descriptorColumnID() {
        return columnId();
    }

    public String columnName() {
        // Without a descriptor the raw id doubles as the display name.
        return m_columnDescriptor != null ? m_columnDescriptor.displayName() : columnId();
    }

    public String serverSortingKey() {
        return m_columnDescriptor != null ? m_columnDescriptor.serverSortKey() : null;
    }

    public boolean isServerSorted() {
        // Server sorting is looked up in the descriptor's sorting options, whereas absolute
        // sorting below is looked up in its general options.
        return m_columnDescriptor != null && WebColumnOptionData.containsOption(m_columnDescriptor.sortingOptions(), WebColumnOptionData.Type.SERVER_SORTING);
    }

    public boolean isAbsoluteSortingSupported() {
        return m_columnDescriptor != null && WebColumnOptionData.containsOption(m_columnDescriptor.options(), WebColumnOptionData.Type.SERVER_ABS_SORTING);
    }

    /** Market data mask ids of the fields that carry the ORDER_MASK option. */
    public List<Integer> getMktDataFieldForOrder() {
        // Never null: an empty list comes back when there is no descriptor.
        List<Integer> masks = new ArrayList<>();
        if (m_columnDescriptor != null) {
            for (FieldDescriptor field : (List<FieldDescriptor>) m_columnDescriptor.fieldsWithOrderMask()) {
                masks.add(field.maskId());
            }
        }
        return masks;
    }

    public String obtainFixDataValue(AbstractRecord record, int fixTag) {
        return record.getValueByFixTag(fixTag);
    }

    /** Value of the column's first field. */
    public String obtainFixDataValue(BaseTableRow row, FixFieldDataProviderParams params) {
        List fields = m_columnDescriptor != null ? m_columnDescriptor.fields() : null;
        // Only the first field's FIX tag is read, even when the descriptor lists several fields.
        return BaseUtils.isNull(fields) ? null : obtainFixDataValue(row, ((FieldDescriptor) fields.get(0)).fixTag(), params);
    }

    public String obtainFixDataValue(BaseTableRow row, int fixTag, FixFieldDataProviderParams params) {
        // A null row gives null rather than an exception.
        return row != null ? row.getFixValue(fixTag, params) : null;
    }

    public boolean isInstrument() {
        return WebAppColumnsDescriptorUtil.isInstrument(m_columnDescriptor);
    }

    public boolean isTradeTime() {
        return "TRADE_TIME".equals(columnId());
    }

    public boolean isAction() {
        return "ACTION".equals(columnId()) || "ACTION_T".equals(columnId());
    }

    public boolean isAskPriceSize() {
        return "ASK_PRICE_SIZE".equals(columnId());
    }

    public boolean isBidPriceSize() {
        return "BID_PRICE_SIZE".equals(columnId());
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so columns with the same id but different layout types are equal;
        // hashCode matches this and gives 0 for a null id.
        return o instanceof WebAppColumn && BaseUtils.equals(columnId(), ((WebAppColumn) o).columnId());
    }

    @Override
    public int hashCode() {
        return columnId() != null ? columnId().hashCode() : 0;
    }
}
