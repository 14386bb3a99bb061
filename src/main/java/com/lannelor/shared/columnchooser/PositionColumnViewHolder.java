/*
 * Formats portfolio cells. For portfolio rows, the text is rebuilt through
 * BaseUIUtil.formatPosition using the position's combo aggregation setting. Other rows keep their
 * text as a plain SpannableString, and either result goes to the base updateField.
 */
package com.lannelor.shared.columnchooser;

import amc.table.BaseTableRow;

import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.util.BaseUIUtil;

import portfolio.IPortfolioRow;
import portfolio.Position;

import utils.S;

public class PositionColumnViewHolder extends WebAppColumnViewHolder {

    public PositionColumnViewHolder(WebAppColumn column, View layout, int layoutId, int layoutIdForFlash, boolean buildOtherRows) {
        super(column, layout, layoutId, layoutIdForFlash, buildOtherRows);
    }

    @Override
    public void updateField(BaseTableRow tableRow, int row, TextView tv, CharSequence text, String key, boolean isSpecialStringCase) {
        SpannableString ss = new SpannableString(S.notNull(text));
        if (tableRow instanceof IPortfolioRow) {
            final Position position = ((IPortfolioRow) tableRow).position();
            ss = BaseUIUtil.formatPosition(S.notNull(text).toString(), position.showComboPositionAggregationContext());
        }
        super.updateField(tableRow, row, tv, ss, key, isSpecialStringCase);
    }

}
