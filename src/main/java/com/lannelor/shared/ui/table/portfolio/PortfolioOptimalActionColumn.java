/*
 * Supplies the portfolio column for a position's optimal action, with a full title and a shorter
 * header title. The value comes from Position or Record. The holder returned by
 * createMarketDataViewHolder reads it through the column's getValue, labels the view for
 * accessibility, and prepares price rendering from the row's cash price support before delegating
 * each update. Static factories give configurable ("p.opt.act") and partition ("pp.opt.act")
 * instances with the matching resource weights.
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

public class PortfolioOptimalActionColumn extends PortfolioMarketColumn {
    public static final int WEIGHT = L.getInteger( R.integer.portfolio_ask_width);
    public static final int WEIGHT_PARTITION = L.getInteger( R.integer.partition_portfolio_ask_width);
   public PortfolioOptimalActionColumn(String id, int weight) {
      super(id, weight, R.id.COLUMN_6, L.getString( R.string.OPTIMAL_ACTION));
      Column.configurable(this);
   }

   /**
    * shortTitle gives the compact header text; the constructor passes the full OPTIMAL_ACTION
    * string as the main title.
    */
   @Override
   public String shortTitle() {
      return L.getString( R.string.OPTIMAL_ACTION_SHORT);
   }

   @Override
   public String getPositionValue(Position position) {
      return position.optimalAction();
   }

   @Override public String getRecordValue(Record position) {
      return position.optimalAction();
   }

   @Override public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
      // The holder is returned directly. It captures view as the target of every accessibility
      // description it sets.
      return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
         @Override public String getValue(Position position) {
            String rv = PortfolioOptimalActionColumn.this.getValue(position);
            BaseUIUtil.accessabilityDescription(view, rv, "OPTIMAL_ACTION_COLUMN");
            return rv;
         }
         @Override public void update(BaseTableRow row, int textId) {
            TextView textView = this.textView();
            // The prepare call goes first, so the inherited update works on a view already set up
            // for this row's cash price support.
            PriceRenderer.prepare( BaseMktColumnViewHolder.getCashPriceSupport(row), textView, this.getText(row));
            super.update(row, textId);
         }
      };
   }
   public static Column configurable() {
      return Column.configurable(new PortfolioOptimalActionColumn("p.opt.act", WEIGHT));
   }
   public static Column forPartition() {
      return Column.forPartition(new PortfolioOptimalActionColumn("pp.opt.act", WEIGHT_PARTITION));
   }

   /**
    * The column requests only the OPTIMAL_ACTION market data field.
    */
   @Override public Integer[] getMktDataField() { return new Integer[] {MktDataField.OPTIMAL_ACTION};}
}
