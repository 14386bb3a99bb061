/*
 * Supplies the portfolio column for time value as a percentage, with a full title and a short
 * header. The value comes from Position or Record. The cell holder only adds an accessibility
 * label to the column's getValue result. It leaves colouring and updates to the inherited
 * behaviour. Static factories build the configurable and partition instances.
 */
package com.lannelor.shared.ui.table.portfolio;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioTimeValuePercentColumn extends PortfolioMarketColumn {
   /**
    * Both constants are read from the same time_value_column_weight resource, so the two variants
    * get equal widths.
    */
   public static final int WEIGHT = L.getInteger( R.integer.time_value_column_weight);
   public static final int WEIGHT_PARTITION = L.getInteger( R.integer.time_value_column_weight);

   public PortfolioTimeValuePercentColumn(String id, int weight) {
      super(id, weight, R.id.COLUMN_4, L.getString( R.string.TIME_VALUE_PCT_FULL));
   }

   @Override public String shortTitle() { return L.getString( R.string.TIME_VALUE_PCT);}

   @Override public PortfolioMarketDataViewHolder createMarketDataViewHolder(View parent) {
      int resId = cellResourceId();
      int weight = weight();
      // Only getValue is overridden, so every other rendering step comes from
      // PortfolioMarketDataViewHolder.
      PortfolioMarketDataViewHolder viewHolder = new PortfolioMarketDataViewHolder(parent, resId, weight) {
         @Override public String getValue(Position position) {
            String rv = PortfolioTimeValuePercentColumn.this.getValue(position);
            // Each value read also sets the parent view's accessibility description, tagged
            // "PORTFOLIO_TIME_VALUE_COLUMN".
            BaseUIUtil.accessabilityDescription(parent, rv, "PORTFOLIO_TIME_VALUE_COLUMN");
            return rv;
         }
      };
      return viewHolder;
   }

   @Override public String getPositionValue(Position position) {
      return position.timeValuePercent();
   }

   @Override public String getRecordValue(Record record) {
      return record.timeValuePercent();
   }
   /**
    * The column asks for the TIME_VALUE_PERCENT market data field only.
    */
   @Override public Integer[] getMktDataField() {
      return new Integer[] {MktDataField.TIME_VALUE_PERCENT};
   }
   public static Column configurable() {
      // The configurable instance uses the id "p.time.val.pct"; the partition instance below uses
      // "pp.time.val.pct".
      return Column.configurable(new PortfolioTimeValuePercentColumn("p.time.val.pct", WEIGHT));
   }

   public static Column forPartition() {
      return Column.forPartition(new PortfolioTimeValuePercentColumn("pp.time.val.pct", WEIGHT_PARTITION));
   }
}
