/*
 * Base type for table columns. It holds the id, alignment, weight, layout ids and optional sorter,
 * plus a list of titles whose index is the current mode. Subclasses supply createViewHolder. The
 * static configurable and forPartition helpers point cells at partition_text_cell and R.id.TEXT,
 * which also makes isConfigurableColumn true. When the table key is not -1, the mode is read from
 * and written back to Config's switching-column string under that key. Equality and hashing
 * combine the column id with the table key.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.shared.R;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.connection.util.BaseUtils;

import java.util.ArrayList;

import ui.table.TableUtil;

public abstract class Column {
    public final String m_columnId;
    public Sorter m_sorter;
    public ArrayList m_titles;
    /**
     * This is an index into m_titles, and title() returns "" when it is out of range.
     */
    public int m_currentMode;
    public final int m_resourceId;
    /**
     * The weight is the column's relative width share; the no-argument constructor sets 100.
     */
    public int m_weight = 0;
    public int m_align;
    /**
     * The default of -1 means no cell layout; any positive value marks the column as configurable.
     */
    public int m_cellLayoutId = -1;
    public int m_cellResourceId =-1;
    /**
     * A key of -1 means the mode is neither restored from nor stored to Config.
     */
    public final int m_columnTableKey;
    public int m_headerCellLayoutId;

    public Column() {
        // The chain ends with weight 100, START alignment, resource id -1, a single empty title,
        // id "no" and table key -1.
        this(100, Gravity.START, -1, "");
    }
    
    public Column(String columnId, int weight, int align, int resourceId, String... titles) {
        this(columnId, -1, weight, align, resourceId, titles);
    }
    public Column(int weight, int align, int resourceId, String... titles) {
        this(-1, weight, align, resourceId, titles);
    }

    public Column(int columnTableKey, int weight, int align, int resourceId, String... titles) {
        // Constructors without an explicit id use "no", so two such columns are equal whenever
        // their table keys match.
        this("no", columnTableKey, weight, align, resourceId, titles);
    }

    public Column(String columnId, int columnTableKey, int weight, int align, int resourceId, String... titles) {
        m_columnId = columnId;
        m_resourceId = resourceId;
        // The titles must be in place before switchToMode below, which checks the mode against
        // m_titles.size().
        setTheTitles(titles);
        m_weight = weight;
        m_align = align;
        m_columnTableKey = columnTableKey;
        m_headerCellLayoutId = R.layout.table_header_cell;
        // This must come after m_columnTableKey is assigned, because restoreCurrentMode reads the
        // field, not its argument. A restored mode at or past the title count keeps mode 0; for
        // example, a stored 3 with two titles stays 0. switchToMode then writes the mode back for
        // keyed columns.
        switchToMode(restoreCurrentMode(columnTableKey));
    }

    public static Column configurable(Column column, Sorter sorter) {
        // The sorter is applied after the layout; with a null sorter, the base isSortable stays
        // false.
        configurable(column);
        column.sorter(sorter);
        return column;
    }

    public static Column configurable(Column column) {
        column.cellLayoutId(R.layout.partition_text_cell);
        column.cellResourceId(R.id.TEXT);
        return column;
    }

    public static Column forPartition(Column column, Sorter sorter) {
        forPartition(column);
        column.sorter(sorter);
        return column;
    }

    public static Column forPartition(Column column) {
        // Unlike configurable(), this also resets the header cell layout to table_header_cell.
        column.cellLayoutId(R.layout.partition_text_cell);
        column.cellResourceId(R.id.TEXT);
        column.headerCellLayoutId(R.layout.table_header_cell);
        return column;
    }

    public final int restoreCurrentMode(int columnTableKey) {
        int currentMode = 0;
        // An unkeyed column skips the Config lookup and always starts in mode 0.
        if (m_columnTableKey != -1) {
            final String customFieldsValue = Config.INSTANCE.switchingColumnConfig();
            String columnModeValue = null;
            if (BaseUtils.isNotNull(customFieldsValue)) {
                columnModeValue = TableUtil.getColumnStoredValue(customFieldsValue, String.valueOf(m_columnTableKey));
            }
            if (BaseUtils.isNotNull(columnModeValue)) {
                // A stored value that is not an integer falls back to mode 0.
                try {
                    currentMode = Integer.parseInt(columnModeValue);
                } catch (NumberFormatException e) {
                    currentMode = 0;
                }
            }
        }
        return currentMode;
    }

    public final void storeColumnMode() {
        final String customFieldsValue;
        if (m_columnTableKey == -1) {
            return;
        }
        customFieldsValue = Config.INSTANCE.switchingColumnConfig();
        // Only this key's entry in the shared string is replaced, and then the whole string is
        // written back to Config.
        String updatedValue = TableUtil.replaceColumnStoredValue(customFieldsValue, String.valueOf(m_columnTableKey),  String.valueOf(m_currentMode));
        Config.INSTANCE.switchingColumnConfig(updatedValue);
    }
    
    public abstract ViewHolder createViewHolder(View row);

    public ViewHolder createColumnViewHolder(View row, boolean configuration) {
        // The configuration flag is not used here; the call goes straight to createViewHolder.
        return this.createViewHolder(row);
    }

    public void setTheTitles(String... titles) {
        // Any previous list is discarded; with no titles, the list is empty and title() returns
        // "".
        m_titles = new ArrayList(titles.length);
        for (String title : titles) {
            m_titles.add(title);
        }
    }

    public void switchToNextMode() {
        // After the last title the mode wraps to 0. With three titles it runs 0, 1, 2, 0; with one
        // or no titles it stays 0.
        m_currentMode = (m_currentMode >= m_titles.size() - 1) ? 0 : m_currentMode + 1;
        storeColumnMode();
    }

    public void switchToMode(int mode) {
        // A mode at or past the title count keeps the current mode but is still stored. For
        // example, with two titles, switchToMode(5) leaves the mode unchanged.
        m_currentMode = mode >= m_titles.size() ? m_currentMode : mode;
        storeColumnMode();
    }

    /**
     * The first matching title wins, and unlike the switch methods, nothing is stored; an unknown
     * title changes nothing.
     */
    public void switchToTitle(String title) {
        for (int i = 0; i < m_titles.size(); i++) {
            if (((String) m_titles.get(i)).equals(title)) {
                m_currentMode = i;
                break;
            }
        }
    }

    public String title() {
        // This guards against a mode beyond the list, such as one set through currentMode(int),
        // which does no bounds check.
        if (m_currentMode >= m_titles.size()) {
            return "";
        }
        return (String) m_titles.get(m_currentMode);
    }
    
    public String shortTitle() {
        return title();
    }

    public ArrayList titles() {
        return m_titles;
    }

    public boolean switchable() {
        // A column can switch only when it has two or more titles.
        return m_titles.size() > 1;
    }

    public boolean switchableOnTap() {
        return false;
    }

    public int weight() {
        return m_weight;
    }

    public void weight(int w) {
        m_weight = w;
    }

    public String columnId() {
        return m_columnId;
    }

    // ID of the column used for log or aqa
    public String getIdForLogOrAqa() {
        return columnId();
    }

    public String idForSorting() {
        return columnId();
    }

    public Sorter sorter() {
        return m_sorter;
    }

    public void sorter(Sorter sorter) {
        m_sorter = sorter;
    }

    public Object getValueForSort(BaseTableRow row) {
        return null;
    }

    public int resourceId() {
        return m_resourceId;
    }

    public int align() {
        return m_align;
    }

    public void align(int align) {
        m_align = align;
    }

    public int currentMode() {
        return m_currentMode;
    }

    public void currentMode(int mode) {
        m_currentMode = mode;
    }

    public int cellLayoutId() {
        return m_cellLayoutId;
    }

    public void cellLayoutId(int cellLayoutId) {
        m_cellLayoutId = cellLayoutId;
    }

    public int headerCellLayoutId() {
        return m_headerCellLayoutId;
    }

    public void headerCellLayoutId(int headerCellLayoutId) {
        m_headerCellLayoutId = headerCellLayoutId;
    }

    public int headerCellResourceId() {
        return R.id.TEXT;
    }

    public int cellResourceId() {
        return m_cellResourceId;
    }

    public void cellResourceId(int cellResourceId) {
        m_cellResourceId = cellResourceId;
    }

    public String columnName() {
        return title();
    }

    public boolean isConfigurableColumn() {
        // Only positive layout ids count, so the -1 default is never configurable.
        return m_cellLayoutId > 0;
    }

    public boolean isSortable() {
        // A column sorts only when it has both a cell layout and a sorter.
        return isConfigurableColumn() && m_sorter != null;
    }

    public String descriptorColumnID() {
        // It returns null when no descriptor wrapper exists or the map has no entry for this
        // column id.
        WebAppColumnsDescriptorWrapper columnsDescriptor = WebAppColumnsDescriptorWrapper.instance();
        if (columnsDescriptor == null) {
            return null;
        }

        WebAppColumnsDescriptorWrapper.ColumnDescriptor columnDescription = (WebAppColumnsDescriptorWrapper.ColumnDescriptor) columnsDescriptor.columnsMap().get(columnId());
        return columnDescription != null ? columnDescription.id() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Column) {
            // Equality uses the column id and the table key, as hashCode does.
            return BaseUtils.equals(m_columnId, ((Column) o).m_columnId)
                    && m_columnTableKey == ((Column) o).m_columnTableKey;
        }
        return false;
    }

    public void setupHeader(TextView header) {
        if (header != null) {
            // The header shows the upper-cased shortTitle, which several subclasses override with
            // an abbreviation.
            header.setText(shortTitle().toUpperCase());
            header.setGravity(align());
        }
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        if (BaseUtils.isNotNull(m_columnId)) {
            hashCode += m_columnId.hashCode();
        }
        
        // Integer.valueOf(k).hashCode() equals k, so when this branch runs the result is the id's
        // hash plus the key.
        if (!BaseUtils.isNull(m_columnTableKey)) {
            hashCode += Integer.valueOf(m_columnTableKey).hashCode();
        }
        return hashCode;
    }
    
    public boolean respectHeaderWeight() {
        return true;
    }
    
    public int headerExtraWidth() {
        return 0;
    }

    public interface ISpanColumnHeader {
        /**
         * Specifies how many adjacent headers in a table this header spans
         */
        int span();
    }
}
