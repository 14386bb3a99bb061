/*
 * Supplies the portfolio position column. It shows the formatted position text and uses its own
 * cell layout, which contains a zigzag icon. The holder built in createMarketDataViewHolder
 * colours the text from its content and always displays values with a delay. It turns off
 * foreground and background highlighting. After each row update it sets the icon's visibility from
 * the option-exercise zigzag value. getMktDataField adds the zigzag field to the subscription only
 * when the option-exercise feature is allowed, so the icon gets data only in that case.
 */
package com.lannelor.shared.ui.table.portfolio;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ZigzagUtil;

import control.Control;
import control.Record;

import mktdata.MktDataField;

import portfolio.Position;

public class PortfolioPositionColumn extends PortfolioMarketColumn {
   public static final int WEIGHT = L.getInteger( R.integer.portfolio_position_width_port);
   public static final int WEIGHT_PARTITION = L.getInteger( R.integer.partition_portfolio_position_width_port);
   public PortfolioPositionColumn(String id, int weight) {
      super(id, weight, R.id.COLUMN_5, L.getString( R.string.POSITION));
   }

   /**
    * The short header text comes from the POS string, and the full title from POSITION.
    */
   @Override public String shortTitle() {
      return L.getString( R.string.POS);
   }

   @Override
   public String getPositionValue(Position position) {
      return position.formattedPosition();
   }

   @Override
   public String getRecordValue(Record record) {
      return record.formattedPosition();
   }

   @Override
   public PortfolioMarketDataViewHolder createMarketDataViewHolder(View parent) {
      // The icon is looked up once, when the holder is created, and the holder reuses that view
      // reference for every row it updates.
      View zigzagIcon = parent.findViewById( R.id.zigzagIcon);
      PortfolioMarketDataViewHolder viewHolder = new PortfolioMarketDataViewHolder(parent, cellResourceId(), weight()) {
         @Override
         public String getValue(Position position) {
            String rv = PortfolioPositionColumn.this.getValue( position);
            BaseUIUtil.accessabilityDescription( parent, rv, "POSITION_COLUMN");
            return rv;
         }
         @Override
         public int getFgColor(BaseTableRow tableRow) {
            // The foreground colour is worked out from the displayed text itself through
            // BaseUIUtil.getMarketTextColor, not from a numeric field.
            return BaseUIUtil.getMarketTextColor( this.getText( tableRow), context());
         }
         @Override
         public void update(int pos, BaseTableRow tableRow) {
            // The base update runs first, then the icon is adjusted for the same row.
            super.update( pos, tableRow);
            Position position = getTableRowPosition( tableRow);
            String optionExerciseZigzag = getOptionExerciseZigzag( position);
            ZigzagUtil.setZigzagIconVisibility( zigzagIcon, optionExerciseZigzag);
         }

         // A leg position takes its zigzag value from its Record. If that record is null, the
         // result is an empty string, so the icon call never gets null from this branch. Any other
         // position supplies the value itself.
         public final String getOptionExerciseZigzag(Position position) {
            if( position.isLeg()) {
               Record record = position.record();
               return record != null ? record.optionExerciseZigzag() : "";
            } else
               return position.optionExerciseZigzag();
         }

         // Delayed display is forced on, and both kinds of value highlighting are off for this
         // column.
         @Override public boolean forceDelayedDisplay() {return true;}
         @Override public boolean highlightForegroundValue() {return false;}
         @Override public boolean highlightBackgroundValue() {return false;}
      };
      return viewHolder;
   }

   public static Column configurable() {
      return Column.configurable(new PortfolioPositionColumn("p.pos", WEIGHT));
   }

   public static Column forPartition() {
      return Column.forPartition(new PortfolioPositionColumn("pp.pos", WEIGHT_PARTITION));
   }

   @Override
   public Integer[] getMktDataField() {
      // The feature check runs on every call. Example: with option exercise allowed, the
      // subscription has two fields (FORMATTED_POSITION and OPTION_EXERCISE_ZIGZAG); without it,
      // the subscription has one.
      if( Control.instance().allowedFeatures().allowOptionExercise())
         return new Integer[]{MktDataField.FORMATTED_POSITION, MktDataField.OPTION_EXERCISE_ZIGZAG};
      else
         return new Integer[]{MktDataField.FORMATTED_POSITION};
   }

   /**
    * The column overrides the cell layout so that the layout provides the zigzagIcon view looked
    * up above.
    */
   @Override public int cellLayoutId() {return R.layout.portfolio_position_cell;}
}
