/*
 * Supplies the portfolio volume column, with a full VOLUME title and a short VOL header. The value
 * is read from Position or Record. The cell holder only wraps the column's getValue to set an
 * accessibility description on the parent view, leaving the rest of rendering to the inherited
 * holder. Static factories create the configurable ("p.volume") and partition ("pp.volume")
 * instances with their resource weights.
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

public class PortfolioVolumeColumn extends PortfolioMarketColumn {
   /**
    * The weights are read from integer resources once, at class load.
    */
   public static final int WEIGHT = L.getInteger( R.integer.portfolio_volume_width);
   public static final int WEIGHT_PARTITION = L.getInteger( R.integer.partition_portfolio_volume_width);
   public PortfolioVolumeColumn(String id, int weight) {
      super(id, weight, R.id.COLUMN_6, L.getString( R.string.VOLUME));
   }
   @Override
   public String shortTitle() {
      return L.getString( R.string.VOL);
   }

   @Override
   public String getPositionValue(Position position) {
      return position.volume();
   }

   @Override
   public String getRecordValue(Record record) {
      return record.volume();
   }

   @Override
   public PortfolioMarketDataViewHolder createMarketDataViewHolder(View parent) {
      // Only getValue is overridden, so colouring and updates follow PortfolioMarketDataViewHolder
      // unchanged.
      PortfolioMarketDataViewHolder viewHolder = new PortfolioMarketDataViewHolder(parent, cellResourceId(), weight()) {
         @Override
         public String getValue(Position position) {
            String rv = PortfolioVolumeColumn.this.getValue( position);
            // Every value fetch relabels the captured parent view with the tag "VOLUME_COLUMN".
            BaseUIUtil.accessabilityDescription( parent, rv, "VOLUME_COLUMN");
            return rv;
         }
      };
      return viewHolder;
   }
   public static Column configurable() {
      return Column.configurable(new PortfolioVolumeColumn("p.volume", WEIGHT));
   }
   public static Column forPartition() {
      return Column.forPartition(new PortfolioVolumeColumn("pp.volume", WEIGHT_PARTITION));
   }

   /**
    * The column subscribes to the VOLUME market data field only.
    */
   @Override public Integer[] getMktDataField() { return new Integer[] {MktDataField.VOLUME};
   }
}
