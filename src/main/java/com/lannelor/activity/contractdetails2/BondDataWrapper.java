/*
 * Lays out bond fields as rows across one or two column views and keeps each row in step with
 * record updates. The constructor clears the columns, inflates one row per field and pairs each
 * row with a sub-adapter. SubAdapter rows show a text value. IconSubAdapter rows show a fixed
 * label and icon and are visible only when the field's value parses as true. updateFromRecord
 * forwards a record to each sub-adapter in field order, and isAnyValueTrue reports whether any
 * field's value parses as true.
 */
package com.lannelor.activity.contractdetails2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.activity.contractdetails.BondDataField;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.contractdetails.StringSubAdapter;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Record;

import java.util.ArrayList;
import java.util.List;

public class BondDataWrapper {
    /**
     * VALUE_TYPE gives name/value text rows with SubAdapter; BOOLEAN_TYPE gives icon rows with
     * IconSubAdapter.
     */
    public enum DataType{VALUE_TYPE, BOOLEAN_TYPE}
    public interface ISubAdapter{
        void updateFromRecord(Record r);
        String valueByRecord(Record r);
    };

    /**
     * Holds column1, plus column2 only when the inflated layout contains it.
     */
    public final List m_columns = new ArrayList();

    public ArrayList m_fields = new ArrayList();

    public BondDataWrapper(Activity activity, View rootView, List fields, DataType dataType) {
        m_columns.add((ViewGroup) rootView.findViewById(R.id.bond_data_column1));
        final ViewGroup column2 = (ViewGroup) rootView.findViewById(R.id.bond_data_column2);
        if (column2 != null) {
            m_columns.add(column2);
        }

        // Clearing first lets a new wrapper be built over the same root to swap field lists
        // without leaving the previous rows behind.
        for (ViewGroup column : (List<ViewGroup>) m_columns) {
            column.removeAllViews();
        }

        for (int i = 0; i < fields.size(); i++) {
            final BondDataField f = (BondDataField) fields.get(i);

            ViewGroup column;
            // The first fields up to half the count (rounded up) go to the first column and the
            // rest to the last: with 5 fields and 2 columns, indices 0 to 2 satisfy i < 2.5 and go
            // left, and 3 and 4 go right. Dividing as double avoids 5 / 2 = 2, which would leave
            // only two rows on the left. With one column every index is below the count, so all
            // rows land in column1.
            if (i < (double) fields.size() / m_columns.size()) {
                column = (ViewGroup) m_columns.get(0);
            } else {
                column = (ViewGroup) m_columns.get(m_columns.size() - 1);
            }

            // attachToRoot is false so the row gets the column's layout params but is added
            // explicitly on the next line.
            final View rowView = activity.getLayoutInflater().inflate((dataType == DataType.VALUE_TYPE)? R.layout.bond_data_name_value : R.layout.contract_details_pic_value, column, false);


            column.addView(rowView);
            m_fields.add((dataType == DataType.VALUE_TYPE)? new SubAdapter(rowView, f) : new IconSubAdapter(rowView, f));
        }
    }

    public void updateFromRecord(Record r) {
        for (ISubAdapter row: (ArrayList<ISubAdapter>) m_fields) {
            row.updateFromRecord(r);
        }
    }

    public boolean isAnyValueTrue(Record r){
        for(ISubAdapter f : (ArrayList<ISubAdapter>) m_fields){
            // Stops at the first true value; a null value parses as false, so a field with no
            // value never counts.
            if(Boolean.parseBoolean(f.valueByRecord(r)))
                return true;
        }
        return false;
    }

    public class IconSubAdapter implements ISubAdapter{
        public final View m_parent;
        public BondDataField m_field;

        public IconSubAdapter(View parent, BondDataField field) {
            m_parent = parent;
            m_field = field;

            TextView label = BaseUIUtil.findTextView(parent, R.id.label);
            int labelId = field.labelResourceId();
            // A label id of zero or below means no label, and the text is cleared rather than left
            // as the layout default.
            if (labelId > 0) {
                label.setText(labelId);
            } else {
                label.setText("");
            }
            ImageView img = (ImageView) parent.findViewById(R.id.icon);
            int imgId = field.imgResourceId();
            if (imgId > 0) {
                img.setImageResource(imgId);
            }
            // Icon rows start hidden and only appear once updateFromRecord finds a true value.
            parent.setVisibility(View.GONE);
        }

        @Override
        public void updateFromRecord(Record r) {
            boolean visible = Boolean.parseBoolean(valueByRecord(r));
            BaseUIUtil.visibleOrGone(m_parent, visible);
        }

        @Override
        public String valueByRecord(Record r) {
            // A record without bond data yields null, which parses as false and keeps the icon row
            // hidden.
            return r.bondData() != null? m_field.value(r) : null;
        }
    }

    public class SubAdapter extends StringSubAdapter implements ISubAdapter {
        public final View m_parent;
        public BondDataField m_field;

        public SubAdapter(View parent, BondDataField field) {
            super(parent, R.id.value, PrivacyDisplayMode.NORMAL);
            m_parent = parent;
            m_field = field;

            // Label ids of zero or below clear the label, as in IconSubAdapter.
            TextView label = BaseUIUtil.findTextView(parent(), R.id.label);
            int labelId = field.labelResourceId();
            if (labelId > 0) {
                label.setText(labelId);
            } else {
                label.setText("");
            }
            parent.setVisibility(View.GONE);
        }

        @Override
        public void updateFromRecord(Record r) {
            String value = valueByRecord(r);
            setText(value);
            //Hide row if no value
            final boolean visible = !BaseUtils.isNull(value);
            BaseUIUtil.visibleOrGone(m_parent, visible);
        }

        @Override
        public String valueByRecord(Record r) {
            return m_field.value(r);
        }
    }
}
