/*
 * Defines the portfolio ask-size column. It reads the ask size from a Position or a Record,
 * requests the ask-size field, and uses a plain market-data holder that sets the value as the
 * accessibility description. Factories create the configurable variant ("p.ask.sz") and the
 * partition variant ("pp.ask.sz") with separate weights.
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

public class PortfolioAskSizeColumn extends PortfolioMarketColumn {
  public static final int WEIGHT = L.getInteger(R.integer.portfolio_ask_size_width);
  public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_ask_size_width);

  public PortfolioAskSizeColumn(String cid, int width){
    super(cid, width, R.id.COLUMN_6, new String[]{L.getString(R.string.ASK_SIZE)});
  }

  @Override
  public String shortTitle(){
    // The short title is the abbreviated size label, used where the full title does not fit.
    return L.getString(R.string.ASK_SZ);
  }

  @Override
  public String getPositionValue(Position position) {
    return position.askSize();
  }

  @Override
  public String getRecordValue(Record record) {
    return record.askSize();
  }

  @Override
  public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
    return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()){
      @Override
      public String getValue(Position position) {
        // Delegates to the outer column's getValue and uses the result both for display and for
        // accessibility.
        String value = PortfolioAskSizeColumn.this.getValue(position);
        BaseUIUtil.accessabilityDescription(view, value, "ASK_SIZE_COLUMN");

        return  value;
      }
    };
  }

  public static Column configurable(){
      return Column.configurable(new PortfolioAskSizeColumn("p.ask.sz", WEIGHT));
  }

  public static Column forPartition(){
    return Column.forPartition(new PortfolioAskSizeColumn("pp.ask.sz", WEIGHT_PARTITION));
  }

  @Override
  public Integer[] getMktDataField() {
    // The column subscribes only to the ask-size field.
    return new Integer[]{MktDataField.ASK_SIZE};
  }
}
