/*
 * Supplies the portfolio column for unrealized profit and loss as a percentage. Unlike most
 * sibling columns, it passes the raw value through BaseUtils.notNull before returning it. The
 * holder labels the view for accessibility and chooses colours in two steps. A frozen colour from
 * frozenColorIfNeeded wins whenever one is returned. Otherwise normal display uses the market
 * colour derived from the cell text, and show mode uses the inherited colour.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioUnrealizedPnlPercColumn extends PortfolioMarketColumn {
   public static final int WEIGHT = L.getInteger( R.integer.portfolio_upnl_perc_width_port);
   public static final int WEIGHT_PARTITION = L.getInteger( R.integer.partition_portfolio_upnl_perc_width_port);
   public PortfolioUnrealizedPnlPercColumn(String id, int weight) {
      super(id, weight, R.id.COLUMN_4, L.getString( R.string.UNREALIZED_P_L_PERCENT));
   }
   @Override public String shortTitle() {
      return L.getString( R.string.UNREALIZED_P_L_PERCENT_HEADER_SHORT);
   }

   /**
    * Both readers apply BaseUtils.notNull, so the Position path and the Record path return values
    * handled the same way.
    */
   @Override
   public String getPositionValue(Position position) {
      return BaseUtils.notNull(position.unrealizedPnlPercent());
   }

   @Override
   public String getRecordValue(Record record) {
      return BaseUtils.notNull(record.unrealizedPnlPercent());
   }

   @Override
   public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
      PortfolioMarketDataViewHolder viewHolder = new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
         @Override
         public String getValue(Position position) {
            String rv = PortfolioUnrealizedPnlPercColumn.this.getValue(position);
            // The accessibility tag here is "UNREALIZED_PNL_COLUMN", the same text whether or not
            // the value is a percentage.
            BaseUIUtil.accessabilityDescription(view, rv, "UNREALIZED_PNL_COLUMN");
            return rv;
         }
         @Override
         public int getFgColor(BaseTableRow row) {
            // Integer.MAX_VALUE marks no frozen override. Example: if rc equals MAX_VALUE, the
            // colour comes from getMarketTextColor applied to the cell text; otherwise rc is used
            // directly.
            int rc = frozenColorIfNeeded(row);
            return rc == Integer.MAX_VALUE ? BaseUIUtil.getMarketTextColor(this.getText(row), context()) : rc;
         }
         @Override
         public int showModeFgColor(BaseTableRow row, int id) {
            int rc = frozenColorIfNeeded(row);
            // Show mode uses the same check and falls back to the inherited colour when no
            // override is returned.
            return rc == Integer.MAX_VALUE ? super.showModeFgColor(row, id) : rc;
         }
      };
      return viewHolder;
   }
   public static Column configurable() {
      return Column.configurable(new PortfolioUnrealizedPnlPercColumn("p.urlzd.pnl.perc", WEIGHT));
   }
   public static Column forPartition() {
      return Column.forPartition(new PortfolioUnrealizedPnlPercColumn("pp.urlzd.pnl.perc", WEIGHT_PARTITION));
   }
   /**
    * The column requests only the UNREALIZED_PNL_PERC market data field.
    */
   @Override public Integer[] getMktDataField() { return new Integer[] {MktDataField.UNREALIZED_PNL_PERC};}
}
