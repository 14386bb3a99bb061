/*
 * Supplies the portfolio column for total benefits, with a full title and a short header. Values
 * are read from Position or Record. The holder returned by createMarketDataViewHolder reads them
 * through the column's getValue and labels the view for accessibility. Before each inherited
 * update, it prepares the text view with the row's cash price support. Static factories build
 * instances with the "p.total.bfts" and "pp.total.bfts" ids and their weights.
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

public class PortfolioTotalBenefitsColumn extends PortfolioMarketColumn {
   /**
    * The weights are read from integer resources when the class loads.
    */
   public static final int WEIGHT = L.getInteger( R.integer.portfolio_ask_width);
   public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_ask_width);

   public PortfolioTotalBenefitsColumn(String id, int weight) {
      super(id, weight, R.id.COLUMN_6, L.getString( R.string.TOTAL_BENEFITS));
      Column.configurable(this);
   }

   /**
    * shortTitle supplies the compact header; the constructor passes the full TOTAL_BENEFITS
    * string.
    */
   @Override
   public String shortTitle() {
      return L.getString( R.string.TOTAL_BENEFITS_SHORT);
   }

   @Override
   public String getPositionValue(Position position) {
      return position.totalBenefits();
   }

   @Override public String getRecordValue(Record position) {
      return position.totalBenefits();
   }

   @Override public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
      // The holder captures view, and each getValue call labels that view with the tag
      // "TOTAL_BENEFITS_COLUMN".
      return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
         @Override public String getValue(Position position) {
            String rv = PortfolioTotalBenefitsColumn.this.getValue(position);
            BaseUIUtil.accessabilityDescription(view, rv, "TOTAL_BENEFITS_COLUMN");
            return rv;
         }
         @Override public void update(BaseTableRow row, int textId) {
            TextView textView = this.textView();
            // The preparation step comes before super.update, so the base update writes into an
            // already prepared text view.
            PriceRenderer.prepare( BaseMktColumnViewHolder.getCashPriceSupport(row), textView, this.getText(row));
            super.update(row, textId);
         }
      };
   }
   public static Column configurable() {
      return Column.configurable(new PortfolioTotalBenefitsColumn("p.total.bfts", WEIGHT));
   }
   public static Column forPartition() {
      return Column.forPartition(new PortfolioTotalBenefitsColumn("pp.total.bfts", WEIGHT_PARTITION));
   }

   /**
    * The column requests only the TOTAL_BENEFITS market data field.
    */
   @Override public Integer[] getMktDataField() { return new Integer[] {MktDataField.TOTAL_BENEFITS};}
}
