/*
 * Defines the portfolio market-value column. It reads the market value from a Position or a
 * Record, requests the market-value data field, and builds a cell holder that sets the shown value
 * as the accessibility description. Two factories give a configurable instance and a partition
 * instance, each with its own id and width weight.
 */
package com.lannelor.shared.ui.table.portfolio;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import lang.CL;

import mktdata.MktDataField;

import portfolio.Position;

public class MarketValueColumn extends PortfolioMarketColumn{
  public static final int WEIGHT = L.getInteger(R.integer.portfolio_market_value_width);
  public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_market_value_width);

  public MarketValueColumn(String cid, int width){
    // Every instance renders into COLUMN_6 with the localized market-value title; only the id and
    // weight vary.
    super(cid, width, R.id.COLUMN_6, new String[]{L.getString(R.string.MARKET_VALUE)});
  }

  @Override
  public String shortTitle(){
    // The short title comes from CL rather than the localized string resources the other titles
    // use.
    return CL.get(CL.MV);
  }

  @Override
  public String getPositionValue(Position position) {
    return position.marketValue();
  }

  @Override
  public String getRecordValue(Record record) {
    return record.marketValue();
  }

  @Override
  public PortfolioMarketColumn.PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
    return new PortfolioMarketColumn.PortfolioMarketDataViewHolder(view, cellResourceId(), weight()){
      @Override
      public String getValue(Position position) {
        // Goes through the outer column's getValue so the cell shows what the column computes for
        // the position, then reuses that string for accessibility.
        String value = MarketValueColumn.this.getValue(position);
        BaseUIUtil.accessabilityDescription(view, value, "MARKET_VALUE_COLUMN");

        return  value;
      }
    };
  }

  public static Column configurable(){
      // The "p." id marks the configurable variant, and "pp." with the partition weight marks the
      // partition variant.
      return Column.configurable(new MarketValueColumn("p.mkt.val", WEIGHT));
  }

  public static Column forPartition(){
    return Column.forPartition(new MarketValueColumn("pp.mkt.val", WEIGHT_PARTITION));
  }

  @Override
  public Integer[] getMktDataField() {
    return new Integer[]{MktDataField.MARKET_VALUE};
  }
}
