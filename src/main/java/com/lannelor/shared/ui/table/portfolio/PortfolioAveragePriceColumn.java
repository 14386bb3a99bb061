/*
 * Defines the portfolio average-price column. Its value comes from Position.avgPrice or
 * Record.averagePrice. The cell holder prepares the price text the same way the bid and ask
 * columns do, colours the text from its value unless a frozen colour applies, always defers
 * display, and never flashes its foreground or background on change.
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

public class PortfolioAveragePriceColumn extends PortfolioMarketColumn {
  public static final int WEIGHT = L.getInteger(R.integer.portfolio_avg_price_width);
  public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_avg_price_width);

  public PortfolioAveragePriceColumn(String cid, int width){
    super(cid, width, R.id.COLUMN_6, new String[]{L.getString(R.string.AVG_PRICE)});
  }

  @Override
  public String shortTitle(){
    return L.getString(R.string.AVG_PX);
  }

  @Override
  public String getPositionValue(Position position) {
    return position.avgPrice();
  }

  @Override
  public String getRecordValue(Record record) {
    return record.averagePrice();
  }

  @Override
  public PortfolioMarketDataViewHolder createMarketDataViewHolder(View view) {
    return new PortfolioMarketDataViewHolder(view, cellResourceId(), weight()){
      @Override
      public String getValue(Position position) {
        String value = PortfolioAveragePriceColumn.this.getValue(position);
        BaseUIUtil.accessabilityDescription(view, value, "AVG_PRICE_COLUMN");

        return  value;
      }

      @Override
      public void update(BaseTableRow row, int requestedState) {
        TextView textView = textView();
        // The cash-price preparation runs before super.update on each update, fed with the row's
        // current text.
        PriceRenderer.prepare(
                BaseMktColumnViewHolder.getCashPriceSupport(row),
                textView,
                getText(row)
        );
        super.update(row, requestedState);
      }

      @Override
      public int getFgColor(BaseTableRow row) {
        // Integer.MAX_VALUE is the marker for no frozen colour. Only then is the colour taken from
        // getMarketTextColor applied to the displayed text; otherwise the frozen colour wins.
        int frozenFgColor = frozenColorIfNeeded(row);
        return frozenFgColor == Integer.MAX_VALUE
                ? BaseUIUtil.getMarketTextColor(getText(row), context())
                : frozenFgColor;
      }

      @Override
      public boolean forceDelayedDisplay() {
        // The method always returns true, so this column takes the delayed-display path regardless
        // of the row.
        return true;
      }

      @Override
      public boolean highlightForegroundValue() {
        // Both highlight flags are false, so value changes in this column are not highlighted. The
        // other portfolio columns shown here do not override these flags.
        return false;
      }

      @Override
      public boolean highlightBackgroundValue() {
        return false;
      }
    };
  }

  public static Column configurable(){
      // The "p.avg.price" id is the configurable variant, and "pp.avg.price" with the partition
      // weight is the partition variant.
      return Column.configurable(new PortfolioAveragePriceColumn("p.avg.price", WEIGHT));
  }

  public static Column forPartition(){
    return Column.forPartition(new PortfolioAveragePriceColumn("pp.avg.price", WEIGHT_PARTITION));
  }

  @Override
  public Integer[] getMktDataField() {
    return new Integer[]{MktDataField.AVERAGE_PRICE};
  }
}
