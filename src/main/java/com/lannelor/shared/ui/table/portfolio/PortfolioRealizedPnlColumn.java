/*
 * Supplies the portfolio column for realized profit and loss, with a full name and a short header.
 * The value is read from Position or Record. The holder from createMarketDataViewHolder labels the
 * view for accessibility and picks a text colour in two steps. First it asks frozenColorIfNeeded
 * for an override. If none is given, it uses the market colour derived from the cell text in
 * normal display, or the inherited colour in show mode.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioRealizedPnlColumn extends PortfolioMarketColumn {
   public static final int WEIGHT = L.getInteger( R.integer.portfolio_rpnl_width_port);
   public static final int WEIGHT_PARTITION = L.getInteger( R.integer.partition_portfolio_rpnl_width_port);
   public PortfolioRealizedPnlColumn(String id, int weight) {
      super(id, weight, R.id.COLUMN_6, L.getString( R.string.REALIZED_P_L));
   }
   @Override public String shortTitle() {
      return L.getString( R.string.REALIZED_P_L_HEADER);
   }
   @Override
   public String getPositionValue(Position position) {
      return position.realizedPnl();
   }

   @Override public String getRecordValue(Record record) {
      return record.realizedPnl();
   }

   /**
    * columnName returns the same full REALIZED_P_L string the constructor uses as the title.
    */
   @Override
   public String columnName() {
      return L.getString(R.string.REALIZED_P_L);
   }

   @Override
   public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
      PortfolioMarketDataViewHolder viewHolder = new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()) {
         @Override
         public String getValue(Position position) {
            String rv = PortfolioRealizedPnlColumn.this.getValue(position);
            BaseUIUtil.accessabilityDescription(view, rv, "REALIZED_PNL_COLUMN");
            return rv;
         }
         @Override
         public int showModeFgColor(BaseTableRow row, int id) {
            // frozenColorIfNeeded returns Integer.MAX_VALUE to mean no override, so any other
            // value replaces the show-mode colour.
            int rc = frozenColorIfNeeded(row);
            return rc == Integer.MAX_VALUE ? super.showModeFgColor(row, id) : rc;
         }
         @Override
         public int getFgColor(BaseTableRow row) {
            int rc = frozenColorIfNeeded(row);
            // Example: with no frozen override, the colour comes from the cell text via
            // getMarketTextColor; any other returned value is used as is.
            return rc == Integer.MAX_VALUE ? BaseUIUtil.getMarketTextColor(this.getText(row), context()) : rc;
         }
      };
      return viewHolder;
   }
   public static Column configurable() {
      return Column.configurable(new PortfolioRealizedPnlColumn("p.rlz.pnl", WEIGHT));
   }
   public static Column forPartition() {
      return Column.forPartition(new PortfolioRealizedPnlColumn("pp.rlz.pnl", WEIGHT_PARTITION));
   }
   /**
    * The column requests only the REALIZED_PNL market data field.
    */
   @Override public Integer[] getMktDataField() { return new Integer[] {MktDataField.REALIZED_PNL};}
}
