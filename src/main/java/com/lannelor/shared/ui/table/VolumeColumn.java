/*
 * Defines the quote-table volume column, which reads the volume string from a Record and
 * subscribes to the volume market-data field. Its view holder returns that same value and also
 * sets it as the cell's accessibility description.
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

public class VolumeColumn extends MktDataColumn {
  public static final int WEIGHT = L.getInteger(R.integer.volume_column_width_percent);
  public static final int WEIGHT_LANDSCAPE = L.getInteger(R.integer.volume_column_width_percent_landscape);
  public VolumeColumn(boolean portrait) {
    // The orientation chooses between the two width weights. The text is right-aligned in the
    // COLUMN_4 view, and the title is the localized volume string.
    super("q.volume", portrait? WEIGHT : WEIGHT_LANDSCAPE, Gravity.RIGHT, R.id.COLUMN_4, new String[]{L.getString(R.string.VOLUME)});
  }

  @Override
  public String shortTitle(){
    return L.getString(R.string.VOL);
  }

  @Override
  public Integer[] getMktDataField() {
    return new Integer[]{MktDataField.VOLUME};
  }

  public static Column configurable(){
    // Builds a portrait-width instance that sorts with the double sorter.
    return Column.configurable(new VolumeColumn(true), Sorter.DOUBLE_SORTER);

  }

  @Override
  public String obtainRecordValue(AbstractRecord record) {
    // The cast assumes every record handed to this column is a Record.
    return ((Record)record).volume();
  }

  @Override
  public ViewHolder createViewHolder(View view) {
    // A positive cellResourceId overrides the default volume view id; zero or a negative value
    // falls back to R.id.volume.
    final int resId = cellResourceId() > 0 ? cellResourceId() : R.id.volume;
    return new RecordMktColumnViewHolder(view, resId, weight()) {
      @Override
      public String getValue(AbstractRecord record) {
        String value = VolumeColumn.this.obtainRecordValue(record);
        BaseUIUtil.accessabilityDescription(view, value, "VOLUME_COLUMN");
        return value;
      }
    };
  }
}
