/*
 * Table column that shows a portfolio row's description text in the view with id description. Its
 * view holder binds only IPortfolioRow rows that have a position. It logs rows without a position
 * and skips any other row type, and in both cases leaves the earlier text in the recycled view.
 */
package com.lannelor.activity.exercise;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;
import com.connection.util.BaseUtils;

import portfolio.IPortfolioRow;

import utils.S;

public class OptionExerciseDescriptionColumn extends Column {

    public OptionExerciseDescriptionColumn() {
        super("no",
                Integer.MAX_VALUE,
                Gravity.LEFT,
                R.id.description,
                new String[0]);
    }

    @Override
    public ViewHolder createViewHolder(View columnView) {
        return new OptionExerciseDescriptionColumnViewHolder(columnView);
    }

    public static class OptionExerciseDescriptionColumnViewHolder extends ViewHolder {
        public final TextView m_description;

        public OptionExerciseDescriptionColumnViewHolder(View columnView) {
            super(columnView);
            m_description = (TextView) columnView.findViewById(R.id.description);
        }

        @Override
        public final void update(BaseTableRow baseRow) {
            // Rows of any other type return early, so the TextView keeps whatever it last showed.
            if (!(baseRow instanceof IPortfolioRow)) {
                return;
            }

            IPortfolioRow row = (IPortfolioRow) baseRow;
            // A row with no position is logged and not bound.
            if (row.position() == null) {
                S.err("no position for row: " + row);
                return;
            }

            String description = row.getDescription();
            m_description.setText(BaseUtils.notNull(description));
        }
    }

}
