/*
 * Defines the table column that shows a dividend row's amount. For a cash dividend, the view
 * holder builds styled text with the currency code in front and draws that code in a caption
 * style. Any other dividend shows the raw amount. The holder also passes any extra width from the
 * table to a fixed-width text view.
 */
package com.lannelor.impact.dividends;

import amc.table.BaseTableRow;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.FixedColumnTextView;
import com.lannelor.shared.ui.table.FixedColumnTextViewHolder;
import com.lannelor.shared.ui.table.IExtraWidthSupport;
import com.lannelor.shared.ui.table.ViewHolder;
import com.connection.util.BaseUtils;

public final class DividentAmountColumn extends Column {
    public static final class DividendAmountViewHolder extends FixedColumnTextViewHolder implements IExtraWidthSupport {

        public DividendAmountViewHolder(View view, int width) {
            super(view, R.id.TEXT, width);
        }

        @Override
        public String getText(BaseTableRow row) {
            // Plain text is always null here; the cell content is built in getFormattedText
            // instead.
            return null;
        }

        @Override
        public CharSequence getFormattedText(BaseTableRow row) {
            if (row instanceof DividendsTableRow) {
                DividendsTableRow divRow = (DividendsTableRow) row;
                if (divRow.cashDividend()) {
                    // Joins the currency code and the amount with a single space, so currency
                    // "USD" and amount "1.25" give "USD 1.25"; notNull wraps each part before
                    // joining.
                    SpannableString spannableString = new SpannableString(
                            BaseUtils.notNull(divRow.currencyCode()) + " " + BaseUtils.notNull(divRow.dividendAmount())
                    );

                    // Styles only the currency prefix. For "USD 1.25" the span covers indices 0 to
                    // 3. With a null code the range is 0 to 0, so no text is styled.
                    spannableString.setSpan(
                            new TextAppearanceSpan(context(), R.style.CaptionTextAppearance),
                            0,
                            divRow.currencyCode() != null ? divRow.currencyCode().length() : 0,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );

                    return spannableString;
                } else {
                    // A non-cash dividend shows the amount alone, with no currency prefix and no
                    // styling.
                    return divRow.dividendAmount();
                }
            }

            return null;
        }

        @Override
        public void extraWidth(int extraWidth) {
            // Only a FixedColumnTextView can take the extra width; any other text view is left
            // unchanged.
            TextView view = textView();
            if (view instanceof FixedColumnTextView) {
                ((FixedColumnTextView) view).extraWidth(extraWidth);
            }
        }
    }


    public DividentAmountColumn() {
        super(
                "idh.da",
                33, Gravity.START, R.id.COLUMN_2,
                new String[] {L.getString(R.string.DIVIDEND_AMOUNT)}
        );

        cellLayoutId(R.layout.impact_dividend_cell);
        headerCellLayoutId(R.layout.impact_dividend_table_header_cell);
    }

    @Override
    public void setupHeader(TextView view) {
        if (view != null) {
            view.setText(shortTitle());
            view.setGravity(align());
        }
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        // The column's weight() is handed to the holder as its fixed width.
        return new DividendAmountViewHolder(view, weight());
    }
}
