/*
 * Supplies an unsortable table column that shows the last NBBO exchange codes of a record. It
 * requests the exchange codes and the BBO exchange map fields. Its view holder, based on
 * NBBOExchangeCodesRecordViewHolder, gets the raw value from obtainRecordValue and adds an
 * accessibility description. The cell layout is fixed to the NBBO partition text cell.
 */
package com.lannelor.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

/**
 * Column for Last NBBO Exchange Codes
 */
public class LastNBBOExchangeCodesColumn extends MktDataColumn {
   public LastNBBOExchangeCodesColumn(int weightPercent) {
      // Right-aligned cell in COLUMN_6 with one localized header string.
      super("q.lst.nbbo.ec", weightPercent, Gravity.RIGHT, R.id.COLUMN_6,
            new String[] {L.getString(R.string.LAST_NBBO_EXCHANGE_CODES)});
   }

   @Override
   public Integer[] getMktDataField() {
      return new Integer[] {MktDataField.LAST_NBBO_EXCHANGE_CODES, MktDataField.BBO_EXCHANGE_MAP};
   }

   @Override
   public boolean isSortable() {
      // Matches configurable(), which passes a null sorter.
      return false;
   }

   @Override
   public String obtainRecordValue(AbstractRecord record) {
      // The record must be a Record; any other AbstractRecord subtype fails the cast with
      // ClassCastException.
      return ((Record) record).lastNBBOExchangeCodes();
   }

   @Override
   public int cellLayoutId() {
      // Always returns this layout, whatever cell layout id might be set on the column.
      return R.layout.nbbo_partition_text_cell;
   }

   @Override
   public ViewHolder createViewHolder(View view) {
      // Uses the cell resource id as set, with no fallback id as LastColumn has.
      final int cellRes = cellResourceId();
      return new NBBOExchangeCodesRecordViewHolder(view, cellRes, weight()) {
         @Override
         public String getValue(AbstractRecord record) {
            // The parent holder's getValue produces the text; this override only attaches the
            // accessibility description to it.
            String value = super.getValue(record);
            BaseUIUtil.accessabilityDescription(view, value, "LAST_NBBO_COLUMN");
            return value;
         }

         @Override
         public String getRecordValue(AbstractRecord abstractRecord) {
            // Lets the parent holder read the raw codes through the column's own extraction.
            return LastNBBOExchangeCodesColumn.this.obtainRecordValue(abstractRecord);
         }
      };
   }

   @Override
   public String shortTitle() {
      return L.getString(R.string.LST_EX);
   }

   /**
    * Create configurable LastNBBOExchangeCodesColumn
    */
   public static Column configurable() {
      // Uses the inherited CONFIGURABLE_WEIGHT and no sorter.
      return Column.configurable(new LastNBBOExchangeCodesColumn(CONFIGURABLE_WEIGHT), null);
   }
}
