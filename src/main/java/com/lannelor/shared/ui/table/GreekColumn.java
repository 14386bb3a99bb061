/*
 * Provides a right-aligned market-data column for option greeks, with one nested subclass each for
 * delta, gamma, theta and vega. Each subclass supplies a column id, a title, a Record accessor and
 * one MktDataField constant. configurable maps the enum to a configurable column with a double
 * sorter. The view holder calls the subclass accessor and also sets the accessibility description
 * on the row root.
 */
package com.lannelor.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

public abstract class GreekColumn extends MktDataColumn {
    /**
     * Read once from an integer resource when the class loads, and shared by all four greek
     * columns.
     */
    public static final int WEIGHT = L.getInteger(R.integer.greek_col_width_percent);
    public String m_title;

    public enum GreekColumnType {
        DELTA, GAMMA, THETA, VEGA
    }

    public GreekColumn(String id, String... names) {
        super(id, WEIGHT, Gravity.RIGHT, R.id.COLUMN_4, names);
        // At least one name is required; each subclass passes exactly one.
        m_title = names[0];
    }

    /**
     * The fallback null is reached for no current enum value. A null type makes the switch throw.
     */
    public static Column configurable(GreekColumnType type) {
        switch (type) {
            case DELTA:
                return Column.configurable(new GreekColumn.Delta(), Sorter.DOUBLE_SORTER);
            case GAMMA:
                return Column.configurable(new GreekColumn.Gamma(), Sorter.DOUBLE_SORTER);
            case THETA:
                return Column.configurable(new GreekColumn.Theta(), Sorter.DOUBLE_SORTER);
            case VEGA:
                return Column.configurable(new GreekColumn.Vega(), Sorter.DOUBLE_SORTER);
            default:
                break;
        }
        return null;
    }

    @Override
    public ViewHolder createViewHolder(View root) {
        // Read into locals so the anonymous holder receives plain values.
        final int cellResourceId = cellResourceId();
        final int weight = weight();
        return new RecordMktColumnViewHolder(root, cellResourceId, weight) {
            @Override
            public String getValue(AbstractRecord record) {
                // Dispatches through the outer column, so each subclass's accessor produces the
                // text. The accessibility description is refreshed on every read.
                String value = GreekColumn.this.obtainRecordValue(record);
                BaseUIUtil.accessabilityDescription(root, value, "GREEK_COLUMN");
                return value;
            }

        };

    }

    @Override
    public String shortTitle() {
        return m_title;
    }

    public static class Delta extends GreekColumn {
        public Delta() {
            super("q.delta", L.getString(R.string.DELTA_COLUMN));
        }

        @Override
        public String obtainRecordValue(AbstractRecord record) {
            // Rows are expected to hold a Record; any other AbstractRecord fails the cast.
            return ((Record) record).delta();
        }

        @Override
        public Integer[] getMktDataField() {
            return new Integer[] { MktDataField.DELTA_GREEK };
        }
    }

    public static class Theta extends GreekColumn {
        public Theta() {
            super("q.theta", L.getString(R.string.THETA_COLUMN));
        }

        @Override
        public String obtainRecordValue(AbstractRecord record) {
            return ((Record) record).theta();
        }

        @Override
        public Integer[] getMktDataField() {
            return new Integer[] { MktDataField.THETA_GREEK };
        }
    }

    public static class Gamma extends GreekColumn {
        public Gamma() {
            super("q.gamma", L.getString(R.string.GAMMA_COLUMN));
        }

        @Override
        public String obtainRecordValue(AbstractRecord record) {
            return ((Record) record).gamma();
        }

        @Override
        public Integer[] getMktDataField() {
            return new Integer[] { MktDataField.GAMMA_GREEK };
        }
    }

    public static class Vega extends GreekColumn {
        public Vega() {
            super("q.vega", L.getString(R.string.VEGA_COLUMN));
        }

        @Override
        public String obtainRecordValue(AbstractRecord record) {
            return ((Record) record).vega();
        }

        @Override
        public Integer[] getMktDataField() {
            return new Integer[] { MktDataField.VEGA_GREEK };
        }
    }
}
