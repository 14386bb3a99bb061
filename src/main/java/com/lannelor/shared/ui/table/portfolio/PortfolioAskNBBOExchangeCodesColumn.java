/*
 * Defines the portfolio column that shows the exchange codes for the ask side. It reads the codes
 * from a Position or a Record and builds its cell with the NBBO exchange-code holder. The holder's
 * raw value comes from getPortfolioValue, and the value it returns becomes the accessibility
 * description.
 */
package com.lannelor.shared.ui.table.portfolio;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.NBBOExchangeCodesPortfolioViewHolder;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioAskNBBOExchangeCodesColumn extends PortfolioMarketColumn {
  /**
   * Both width weights are read from the last-size width resources, not from ask-specific ones.
   */
  public static final int WEIGHT = L.getInteger(R.integer.portfolio_last_size_width);
  public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_last_size_width_port);

  public PortfolioAskNBBOExchangeCodesColumn(String cid, int width){
    super(cid, width, R.id.COLUMN_6, new String[]{L.getString(R.string.ASK_NBBO_EXCHANGE_CODES)});
  }

  @Override
  public String shortTitle(){
    return L.getString(R.string.ASK_EX);
  }

  @Override
  public String getPositionValue(Position position) {
    return position.askNBBOExchangeCodes();
  }

  @Override
  public String getRecordValue(Record record) {
    return record.askNBBOExchangeCodes();
  }

  @Override
  public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
    return new NBBOExchangeCodesPortfolioViewHolder(view, cellResourceId(), weight()){
      @Override
      public String getValue(Position position) {
        // Unlike the sibling columns, this calls the holder's own getValue rather than the outer
        // column, so the text used for accessibility is whatever the NBBO holder produces.
        String value = super.getValue(position);
        BaseUIUtil.accessabilityDescription(view, value, "ASK_NBBO_COLUMN");

        return value;
      }

      @Override
      public String getPortfolioValue(Position position) {
        // Supplies the holder with the column's value for the position.
        return PortfolioAskNBBOExchangeCodesColumn.this.getValue(position);
      }
    };
  }

  public static Column configurable(){
      return Column.configurable(new PortfolioAskNBBOExchangeCodesColumn("p.ask.nbbo.ec", WEIGHT));
  }

  public static Column forPartition(){
    return Column.forPartition(new PortfolioAskNBBOExchangeCodesColumn("pp.ask.nbbo.ec", WEIGHT_PARTITION));
  }

  @Override
  public Integer[] getMktDataField() {
    // Two fields are requested. One is the ask codes and the other is the exchange map, which the
    // cell needs alongside the codes.
    return new Integer[]{MktDataField.ASK_NBBO_EXCHANGE_CODES, MktDataField.BBO_EXCHANGE_MAP};
  }
}
