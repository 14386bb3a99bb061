/*
 * Defines the portfolio average-daily-volume column. It reads the value from Position.avgDailyVol
 * or Record.avgDailyVolume and requests the average-daily-volume field. The cell holder sets the
 * same value as the accessibility description.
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

public class PortfolioAvgDailyVolumeColumn extends PortfolioMarketColumn {
  public static final int WEIGHT = L.getInteger(R.integer.portfolio_avg_daily_volume_width);
  public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_avg_daily_volume_width);

  public PortfolioAvgDailyVolumeColumn(String cid, int width){
    // Like the other portfolio columns, it renders into COLUMN_6; the constructor sets only the
    // id, the weight and the localized full title.
    super(cid, width, R.id.COLUMN_6, new String[]{L.getString(R.string.AVG_DAILY_VOLUME)});
  }

  @Override
  public String shortTitle(){
    // An abbreviated title for narrow layouts.
    return L.getString(R.string.AVG_VOL);
  }

  @Override
  public String getPositionValue(Position position) {
    return position.avgDailyVol();
  }

  @Override
  public String getRecordValue(Record record) {
    return record.avgDailyVolume();
  }

  @Override
  public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
    return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()){
      @Override
      public String getValue(Position position) {
        // Fetches through the outer column's getValue so the displayed text and the accessibility
        // text are the same string.
        String value = PortfolioAvgDailyVolumeColumn.this.getValue(position);
        BaseUIUtil.accessabilityDescription(view, value, "AVG_DLY_VOLUME_COLUMN");
        return  value;
      }
    };
  }

  public static Column configurable(){
      // The "p.avg.vol" id uses the normal weight, and "pp.avg.vol" uses the partition weight.
      return Column.configurable(new PortfolioAvgDailyVolumeColumn("p.avg.vol", WEIGHT));
  }

  public static Column forPartition(){
    return Column.forPartition(new PortfolioAvgDailyVolumeColumn("pp.avg.vol", WEIGHT_PARTITION));
  }

  @Override
  public Integer[] getMktDataField() {
    return new Integer[]{MktDataField.AVG_DAILY_VOLUME};
  }
}
