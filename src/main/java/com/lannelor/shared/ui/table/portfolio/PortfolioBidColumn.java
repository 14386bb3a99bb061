/*
 * Defines the portfolio bid-price column, which mirrors the ask column. Its value comes from
 * Position.bid or Record.bidPrice, and it subscribes to the bid-price field. The cell holder
 * passes the row's cash-price support, its text view and its text to PriceRenderer before the base
 * update, and it sets the value as the accessibility description. Unlike the ask column, the
 * constructor does not call Column.configurable itself.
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

public class PortfolioBidColumn extends PortfolioMarketColumn {
  public static final int WEIGHT = L.getInteger(R.integer.portfolio_bid_width);
  public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_bid_width);
  public PortfolioBidColumn(String cid, int width){
    super(cid, width, R.id.COLUMN_6, new String[]{L.getString(R.string.BID)});
  }

  @Override
  public String getPositionValue(Position position) {
    return position.bid();
  }

  @Override
  public String getRecordValue(Record record) {
    return record.bidPrice();
  }

  @Override
  public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
    return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()){
      @Override
      public String getValue(Position position) {
        // Takes the outer column's value for the position and reuses it as the accessibility
        // description under the bid key.
        String value = PortfolioBidColumn.this.getValue(position);
        BaseUIUtil.accessabilityDescription(view, value, "BID_COLUMN");
        return  value;
      }

      @Override
      public void update(BaseTableRow row, int requestedState) {
        TextView textView = textView();
        // The price preparation runs before super.update on every update.
        PriceRenderer.prepare(
                BaseMktColumnViewHolder.getCashPriceSupport(row),
                textView,
                getText(row)
        );
        super.update(row, requestedState);
      }
    };
  }

  public static Column configurable(){
      // There are two variants. The "p.bid" id uses the normal weight, and the "pp.bid" id uses
      // the partition weight.
      return Column.configurable(new PortfolioBidColumn("p.bid", WEIGHT));
  }

  public static Column forPartition(){
    return Column.forPartition(new PortfolioBidColumn("pp.bid", WEIGHT_PARTITION));
  }

  @Override
  public Integer[] getMktDataField() {
    // The column subscribes only to the bid-price field.
    return new Integer[]{MktDataField.BID_PRICE};
  }
}
