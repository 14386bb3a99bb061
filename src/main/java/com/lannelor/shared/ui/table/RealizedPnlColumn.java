/*
 * Column for realized profit and loss; it requests only the realized PnL field and sorts
 * numerically. The width weight depends on orientation. The holder builds on
 * BaseRealizedPnlViewHolder, feeding it the value from obtainRecordValue and adding an
 * accessibility description to the text it returns.
 */
package com.lannelor.shared.ui.table;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

/**
 *
 * Column to show realized PnL
 *
 */
public class RealizedPnlColumn extends MktDataColumn {

  public static final int WEIGHT = L.getInteger(R.integer.realized_pnl_column_width_percent);
  public static final int WEIGHT_LANDSCAPE = L.getInteger(R.integer.realized_pnl_column_width_percent_landscape);

  /**
   * Configurable instances always use the portrait weight.
   */
  public static Column configurable() {
    return Column.configurable(new RealizedPnlColumn(true), Sorter.DOUBLE_SORTER);
  }

  public RealizedPnlColumn(boolean portrait) {
    super("q.rlz.pnl", portrait ? WEIGHT : WEIGHT_LANDSCAPE, Gravity.RIGHT, R.id.COLUMN_3, L.getString(R.string.REALIZED_P_L));
  }

	@Override public String shortTitle() {
		return L.getString(R.string.REALIZED_P_L_HEADER);
	}

  @Override
  public Integer[] getMktDataField() {
    return new Integer[] { MktDataField.REALIZED_PNL};
  }

  @Override public String obtainRecordValue(AbstractRecord record) {
    return ((Record)record).realizedPnl();
  }

  @Override
  public ViewHolder createViewHolder(View container) {
    int cellResourceId = cellResourceId();
    // A non-positive cell id means none was configured, so the holder falls back to the
    // realized_pnl view.
    if(cellResourceId <= 0) {
      cellResourceId = R.id.realized_pnl;
    }

    return new BaseRealizedPnlViewHolder(container, cellResourceId, weight()) {
      @Override public String getValue(AbstractRecord record) {
        String s = super.getValue(record);
        BaseUIUtil.accessabilityDescription(container, s, "REALIZED_PNL_COLUMN");
        return s;
      }
      @Override public String getRecordValue(Record record) {
        // Routes the base holder's value lookup back to the column, so its obtainRecordValue is
        // the single source of the text.
        return RealizedPnlColumn.this.obtainRecordValue(record);
      }
    };
  }

}
