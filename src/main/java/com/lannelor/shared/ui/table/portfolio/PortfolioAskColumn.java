/*
 * Defines the portfolio ask-price column. Its value comes from Position.ask or Record.askPrice,
 * and it subscribes to the ask-price field. The cell holder passes the row's cash-price support,
 * its text view and the row text to PriceRenderer before handing over to the base update, and it
 * sets the value as the accessibility description.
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

public class PortfolioAskColumn extends PortfolioMarketColumn {
  public static final int WEIGHT = L.getInteger(R.integer.portfolio_ask_width);
  public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_ask_width);

  public PortfolioAskColumn(String cid, int width){
    super(cid, width, R.id.COLUMN_6, new String[]{L.getString(R.string.ASK)});


    // This runs for every instance built by the constructor, so the instance that forPartition
    // wraps has already been passed through Column.configurable too.
    Column.configurable(this);
  }

  @Override
  public String getPositionValue(Position position) {
    return position.ask();
  }

  @Override
  public String getRecordValue(Record record) {
    return record.askPrice();
  }

  @Override
  public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
    return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()){
      @Override
      public String getValue(Position position) {
        // The outer column's value is fetched once and used both for display and for the
        // accessibility text.
        String value = PortfolioAskColumn.this.getValue(position);
        BaseUIUtil.accessabilityDescription(view, value, "ASK_COLUMN");

        return  value;
      }

      @Override
      public void update(BaseTableRow row, int requestedState) {
        TextView textView = textView();
        // The price preparation is ordered ahead of super.update on each update, using the current
        // row text.
        PriceRenderer.prepare(
                BaseMktColumnViewHolder.getCashPriceSupport(row),
                textView,
                getText(row)
        );
        super.update(row, requestedState);
      }
    };
  }

  /**
   * There are two variants. The "p.ask" id uses the normal weight, and the "pp.ask" id uses the
   * partition weight.
   */
  public static Column configurable(){
      return Column.configurable(new PortfolioAskColumn("p.ask", WEIGHT));
  }

  public static Column forPartition(){
    return Column.forPartition(new PortfolioAskColumn("pp.ask", WEIGHT_PARTITION));
  }

  @Override
  public Integer[] getMktDataField() {
    return new Integer[]{MktDataField.ASK_PRICE};
  }
}
