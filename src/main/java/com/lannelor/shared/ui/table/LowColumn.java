/*
 * Supplies the table column that shows a record's low from the LOW market data field. Its view
 * holder reads the text through obtainRecordValue and formats it with PriceRenderer after the
 * parent update. The accessibility description is set once, from the cell resource id, when the
 * holder is created. The configurable instance sorts values as doubles.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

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
 * Column for a Low
 */
public class LowColumn extends MktDataColumn {
   public LowColumn(int weightPercent) {
      // Right-aligned cell in COLUMN_6 with one localized header string.
      super("q.low", weightPercent, Gravity.RIGHT, R.id.COLUMN_6, new String[] {L.getString(R.string.LOW)});
   }

   /**
    * Create configurable LowColumn
    */
   public static Column configurable() {
      return Column.configurable(new LowColumn(CONFIGURABLE_WEIGHT), Sorter.DOUBLE_SORTER);
   }

   @Override
   public Integer[] getMktDataField() {
      return new Integer[] {MktDataField.LOW};
   }

   @Override
   public String obtainRecordValue(AbstractRecord record) {
      // The record must be a Record, or the cast throws ClassCastException.
      return ((Record) record).low();
   }

   @Override
   public ViewHolder createViewHolder(View view) {
      final int cellRes = cellResourceId();
      final String desc = "LOW_COLUMN";
      // Unlike the other price columns, the description is set once per holder from the cell
      // resource id, not for each value.
      BaseUIUtil.accessabilityDescription(view, cellRes, desc);
      return new RecordMktColumnViewHolder(view, cellRes, weight()) {
         @Override
         public String getValue(AbstractRecord record) {
            return LowColumn.this.obtainRecordValue(record);
         }

         @Override
         public void update(BaseTableRow row, int recordStatus) {
            // The parent update runs first and the price formatting second, the reverse of
            // LastColumn's order.
            super.update(row, recordStatus);
            PriceRenderer.prepare(getCashPriceSupport(row), textView(), getText(row));
         }
      };
   }
}
