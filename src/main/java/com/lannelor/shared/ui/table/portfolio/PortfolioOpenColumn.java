/*
 * Supplies the portfolio table column for a position's open value. The value is read from either a
 * Position or a Record. The cell holder built by createMarketDataViewHolder fetches it through the
 * column's getValue, labels the parent view for accessibility, and sets up the text view for the
 * row's cash price support before each update. Two static factories build a configurable variant
 * and a partition variant, each with its own id and weight.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseMktColumnViewHolder;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioOpenColumn extends PortfolioMarketColumn {
   /**
    * Both weights are read from integer resources once, when the class loads; the partition
    * variant has a separate resource.
    */
   public static final int WEIGHT = L.getInteger( R.integer.portfolio_open_width);
   public static final int WEIGHT_PARTITION = L.getInteger( R.integer.partition_portfolio_open_width);

   public PortfolioOpenColumn(String id, int weight) {
      super(id, weight, R.id.COLUMN_6, L.getString( R.string.OPEN));
   }

   @Override public String getPositionValue(Position position) {
      return position.open();
   }

   @Override public String getRecordValue(Record record) {
      return record.open();
   }

   @Override public PortfolioMarketDataViewHolder createMarketDataViewHolder(View parent) {
      int resId = cellResourceId();
      int weight = weight();
      // The anonymous holder captures parent, so each accessibility label goes on the view this
      // holder was built for, tagged "OPEN_COLUMN".
      PortfolioMarketDataViewHolder viewHolder = new PortfolioMarketDataViewHolder(parent, resId, weight) {
         @Override public String getValue(Position position) {
            String rv = PortfolioOpenColumn.this.getValue(position);
            BaseUIUtil.accessabilityDescription(parent, rv, "OPEN_COLUMN");
            return rv;
         }
         @Override public void update(BaseTableRow row, int textId) {
            TextView textView = textView();
            // Price rendering is prepared before super.update, so the base update writes into a
            // text view already set up for this row's cash price support.
            PriceRenderer.prepare( BaseMktColumnViewHolder.getCashPriceSupport(row), textView, getText(row));
            super.update(row, textId);
         }
      };
      return viewHolder;
   }

   public static Column configurable() {
      return Column.configurable(new PortfolioOpenColumn("p.open", WEIGHT));
   }

   public static Column forPartition() {
      return Column.forPartition(new PortfolioOpenColumn("pp.open", WEIGHT_PARTITION));
   }

   /**
    * The column asks for one market data field, OPEN.
    */
   @Override public Integer[] getMktDataField() {
      return new Integer[]{MktDataField.OPEN};
   }
}
