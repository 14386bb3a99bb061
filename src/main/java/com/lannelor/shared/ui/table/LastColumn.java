/*
 * Supplies the table column that shows a record's last price. It requests two market data fields,
 * reads the text from AbstractRecord.lastPrice(), and builds a view holder that passes the text
 * through PriceRenderer with frozen and tick-direction decorations. The view holder also sets an
 * accessibility description each time it reads a value. Static factories produce a configurable
 * instance sorted as doubles and a related-positions instance with its own cell resource and
 * layout.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;

import control.AbstractRecord;

import mktdata.MktDataField;

/**
 * Column for Last Price
 */
public class LastColumn extends MktDataColumn {
   /**
    * Resource-defined width percent, used by configurable().
    */
   public static final int WEIGHT = L.getInteger(R.integer.last_column_width_percent);

   /**
    * Uses the default column id "q.lst"; forRelatedPositions uses the two-argument form to supply
    * another id.
    */
   public LastColumn(int weightPercent) {this("q.lst", weightPercent);}

   public LastColumn(String colId, int weightPercent) {
      // Aligns the cell to the end, uses COLUMN_1, and has a single localized header string.
      super(colId, weightPercent, Gravity.END, R.id.COLUMN_1, new String[] {L.getString(R.string.LAST)});
   }

   /**
    * Create configurable LastColumn
    */
   public static Column configurable() {
      return Column.configurable(new LastColumn(WEIGHT), Sorter.DOUBLE_SORTER);
   }

   @Override
   public Integer[] getMktDataField() {
      // Both tags are collected by Layout.getColumnsMktDataField when this column is in the
      // layout's active column list.
      return new Integer[] {MktDataField.LAST_PRICE, MktDataField.TICKER};
   }

   @Override
   public String obtainRecordValue(AbstractRecord record) {
      return record.lastPrice();
   }

   @Override
   public ViewHolder createViewHolder(View view) {
      // A cell resource set on the column wins; otherwise R.id.LAST is used. For example,
      // forRelatedPositions sets R.id.TEXT, so its holder binds TEXT, while a plain LastColumn
      // with no positive id binds LAST.
      final int cellRes = cellResourceId() > 0 ? cellResourceId() : R.id.LAST;
      return new RecordMktColumnViewHolder(view, cellRes, weight()) {
         @Override
         public String getValue(AbstractRecord record) {
            // The accessibility description is refreshed with every value read, so it follows the
            // displayed price.
            String value = LastColumn.this.obtainRecordValue(record);
            BaseUIUtil.accessabilityDescription(view, value, "LAST_COLUMN");
            return value;
         }

         @Override
         public void update(BaseTableRow row, int recordStatus) {
            // status 4: show N/A, or empty text for rows with combo legs
            if (recordStatus == 4) {
               textView().setText(row.containsComboLegs() ? "" : L.getString(R.string.N_A));
            }
            // The price rendering and frozen decoration run for every status, including status 4.
            PriceRenderer.prepare(getCashPriceSupport(row), textView(), getText(row));
            PriceRenderer.prepareFrozenDecorationIfNeeded(textView(), recordStatus);
            if (row instanceof BaseQuotesTableRow) {
               BaseQuotesTableRow quotesTableRow = (BaseQuotesTableRow) row;
               AbstractRecord rec = quotesTableRow.record();
               PriceRenderer.prepareTickDecorationIfNeeded(textView(),
                  rec != null ? rec.tickerDirection() : 0);
            }
            // The parent update runs last, after all decorations are applied.
            super.update(row, recordStatus);
         }

         @Override
         public boolean preserveHaltedColor() {
            // Returning true keeps the halted colour on this cell.
            return true;
         }
      };
   }

   public static Column forRelatedPositions() {
      // Takes its width from the related_positions_bid_column_width resource rather than WEIGHT.
      LastColumn result = new LastColumn("rp.last", L.getInteger(R.integer.related_positions_bid_column_width));
      // A positive cell resource id here makes createViewHolder bind R.id.TEXT instead of falling
      // back to R.id.LAST.
      result.cellResourceId(R.id.TEXT);
      result.cellLayoutId(R.layout.related_pos_text_cell);
      result.sorter(Sorter.DOUBLE_SORTER);
      return result;
   }
}
