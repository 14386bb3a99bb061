/*
 * Table model for the option exercise list. It installs an OptionExerciseListLogic as its helper
 * during construction and creates an OptionExerciseListRow for each position. A sorting change is
 * never treated as needing action, and expanded-row keys go straight to the helper.
 */
package com.lannelor.activity.exercise;

import amc.datamodel.portfolio.PortfolioBaseRow;

import com.lannelor.activity.portfolio.BaseRegularPortfolioTableModel;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.Layout;

import portfolio.Position;

import zalbevio.ZalbeVioSorting;
import zalbevio.ZalbeVioType;

public class OptionExerciseListTableModel extends BaseRegularPortfolioTableModel {
    public OptionExerciseListTableModel(OptionExerciseListAdapter table, ZalbeVioType portfolioType, ZalbeVioSorting sortingType, boolean displayZeroPositions, final int offset, final int itemsLimit, final Integer groupId, final Integer groupLevel) {
        super(table);

        // The logic receives this model, so the model and its helper refer to each other from
        // construction onward.
        helper(new OptionExerciseListLogic(this, portfolioType, sortingType, displayZeroPositions, offset, itemsLimit, groupId, groupLevel));
    }

    public static Layout optionExerciseLayout() {
        return BaseLayoutManager.getOptionExerciseLayout();
    }

    @Override
    public String loggerName() {
        return "OptionExerciseListTableModel";
    }

    @Override
    public PortfolioBaseRow createPortfolioRow(Position position) {
        return new OptionExerciseListRow(position);
    }

    @Override
    public boolean sortingTypeChanged(ZalbeVioSorting sortingType, boolean portfolioTypeChanged, boolean pnlDisplayTypeChanged, boolean displayZeroPositionsChanged) {
        // Returns false whatever changed: sorting, portfolio type, P&L display or zero-position
        // display.
        return false;
    }

    public void expandedRowKey(String rowKey) {
        // Delegates to the helper installed in the constructor.
        helper().expandedRowKey(rowKey);
    }
}
