/*
 * Defines the symbol column of the option exercise table. The no-argument constructor uses the
 * abbreviation oe.sy, a width weight read from resources, the standard header cell layout and the
 * option_exercise_contract content layout. Each cell is bound through the base portfolio contract
 * details view holder.
 */
package com.lannelor.activity.exercise;

import android.view.View;

import com.lannelor.activity.portfolio.BasePortfolioSymbolColumn;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.ViewHolder;

public class OptionExerciseSymbolColumn extends BasePortfolioSymbolColumn {

    /**
     * Read from resources once, when the class is initialized, and shared by every column built
     * with the default constructor.
     */
    public static final int WEIGHT = L.getInteger(R.integer.option_exercise_symbol_width_port);

    public OptionExerciseSymbolColumn() {
        this("oe.sy", WEIGHT, R.layout.table_header_cell, R.layout.option_exercise_contract);
    }

    public OptionExerciseSymbolColumn(String abbrev,
                                      int weight,
                                      int headerLayout,
                                      int contentLayout) {
        super(abbrev, weight, headerLayout, contentLayout);
    }

    @Override
    public ViewHolder createViewHolder(View convertView) {
        return new BasePortfolioSymbolColumn.BasePortfolioContractDetailsViewHolder(convertView);
    }
}
