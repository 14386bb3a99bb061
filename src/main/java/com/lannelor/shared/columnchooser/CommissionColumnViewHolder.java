/*
 * Renders trade table cells, adding a small superscript asterisk after the text of sell trades
 * flagged as zero-commission. update passes the row's market-data show mode to the base update.
 * updateField decides whether the marker applies, then hands either the marked text or the
 * original text to the base implementation.
 */
package com.lannelor.shared.columnchooser;

import amc.table.BaseTableRow;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.TextView;

import trades.ITradeRow;
import trades.Trade;

import utils.S;

public class CommissionColumnViewHolder extends WebAppColumnViewHolder {

    public CommissionColumnViewHolder(WebAppColumn column, View layout, int layoutId, int layoutIdForFlash, boolean buildOtherRows) {
        super(column, layout, layoutId, layoutIdForFlash, buildOtherRows);
    }

    @Override
    public void update(int position, BaseTableRow row) {
        update(row, getMktDataShowMode(row));
    }

    @Override
    public void updateField(BaseTableRow tableRow, int row, TextView tv, CharSequence text, String key, boolean isSpecialStringCase) {
        SpannableString ss = null;
        if (tableRow instanceof ITradeRow) {
            Trade trade = ((ITradeRow) tableRow).trade();
            // The trade is null-checked before use. Only sells ('S') marked zero-commission get
            // the marker; buys and commissioned trades keep their plain text.
            if (trade!= null && trade.isZeroCommission() && trade.side().charValue() == 'S' ) {
                ss = new SpannableString(S.notNull(text) + "*");
                // Both spans cover only the appended asterisk: for text "1.25", start is 4 and the
                // spans run from 4 to 5.
                int start = S.notNull(text).length();
                ss.setSpan(new RelativeSizeSpan(0.75f), start, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set size
                ss.setSpan(new SuperscriptSpan (), start, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set superscript

            }
        }
        // ss stays null unless the marker was added, so rows without it pass the caller's text
        // through untouched.
        super.updateField(tableRow, row, tv, ss != null ? ss : text, key, isSpecialStringCase);
    }

}
