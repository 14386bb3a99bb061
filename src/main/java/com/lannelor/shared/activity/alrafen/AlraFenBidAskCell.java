/*
 * Bid or ask cell of the ladder whose background layers an AlraFenBidAskDrawable beneath the cell
 * background drawable. The drawable fills the two halves with colors from the current SizeInfo and
 * prints any order type vertically along the left edge. The cell keeps the drawable's paint size
 * and its own start padding in step with its text size, widening the start padding while an order
 * type is shown.
 */
package com.lannelor.shared.activity.alrafen;

import amc.datamodel.alrafen.AlraFenBaseRow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.FixedColumnTextView;
import com.connection.util.BaseUtils;

public class AlraFenBidAskCell extends FixedColumnTextView {
    private AlraFenBidAskDrawable m_drawable;
    private final int m_padding;

    public AlraFenBidAskCell(Context context) {
        super(context);
        m_padding = L.getDimensionPixels(R.dimen.book_trader_row_padding);
        init(context);
    }

    public AlraFenBidAskCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_padding = L.getDimensionPixels(R.dimen.book_trader_row_padding);
        init(context);
    }

    public AlraFenBidAskCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_padding = L.getDimensionPixels(R.dimen.book_trader_row_padding);
        init(context);
    }

    private void init(Context context) {
        // The drawable gets its own copy of this view's paint, so changing that copy's size or
        // color leaves the cell text unchanged.
        m_drawable = new AlraFenBidAskDrawable(new TextPaint(getPaint()), context);

        setBackgroundDrawable(new LayerDrawable(new Drawable[]{
                m_drawable,
                L.getDrawable(R.drawable.alrafen_cell_bg)}));
    }

    @Override
    public void textSize(float size) {
        super.textSize(size);
        m_drawable.addInfoPaint().setTextSize(size);
        updatePadding();
    }

    public void setSizeInfo(AlraFenBaseRow.SizeInfo sizeInfo) {
        setText(sizeInfo.getValue());
        m_drawable.sizeInfo(sizeInfo);
        updatePadding();
    }

    private void updatePadding() {
        // Start padding is half the text size, rounded up, when the size info has an order type
        // string, and 0 otherwise; text size 15 gives 8. The other sides always use the row
        // padding dimension.
        final int padding = m_drawable.sizeInfo() != null && !BaseUtils.isNull(m_drawable.sizeInfo().getOrderTypeString()) ?
                (int) Math.ceil(textSize() / 2) : 0;

        // Padding is reset only when the start value changes, which avoids needless layout
        // requests.
        if (padding != getPaddingStart()) {
            setPaddingRelative(padding, m_padding, m_padding, m_padding);
        }
    }
}
