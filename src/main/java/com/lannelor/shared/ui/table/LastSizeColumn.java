/*
 * Supplies the table column that shows a record's last traded size from the LAST_SIZE market data
 * field. Its view holder reads the value through obtainRecordValue and sets an accessibility
 * description on every read. The configurable instance sorts values as doubles and uses a short
 * header title.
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

/**
 * Column for Last Size
 */
public class LastSizeColumn extends MktDataColumn {
   public LastSizeColumn(int weightPercent) {
      // Right-aligned cell in COLUMN_6 with one localized header string.
      super("q.lst.sz", weightPercent, Gravity.RIGHT, R.id.COLUMN_6, new String[] {L.getString(R.string.LAST_SIZE)});
   }

   /**
    * Create configurable LastSizeColumn
    */
   public static Column configurable() {
      // Uses the inherited CONFIGURABLE_WEIGHT.
      return Column.configurable(new LastSizeColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
   }

   @Override
   public Integer[] getMktDataField() {
      return new Integer[] {MktDataField.LAST_SIZE};
   }

   @Override
   public String obtainRecordValue(AbstractRecord record) {
      // The record must be a Record, or the cast throws ClassCastException.
      return ((Record) record).lastSize();
   }

   @Override
   public ViewHolder createViewHolder(View view) {
      final int cellRes = cellResourceId();
      return new RecordMktColumnViewHolder(view, cellRes, weight()) {
         @Override
         public String getValue(AbstractRecord record) {
            // The description is set per value, so it tracks the displayed size.
            String value = LastSizeColumn.this.obtainRecordValue(record);
            BaseUIUtil.accessabilityDescription(view, value, "LAST_SIZE_COLUMN");
            return value;
         }
      };
   }

   @Override
   public String shortTitle() {
      return L.getString(R.string.LAST_SZ);
   }
}
