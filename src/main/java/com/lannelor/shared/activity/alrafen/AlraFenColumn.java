/*
 * Binds each row view of a table column to an AlraFenBaseRow. createViewHolder gives every row
 * view a ViewHolderImpl, which finds the bid, ask and price text fields, gives each a share of the
 * row width and puts a drawable behind the price field. On each update the holder copies the row's
 * size info and price text, then picks the price text and background colours. The theme's text and
 * window-background colours are read once at construction and stand in for certain row colours.
 */
package com.lannelor.shared.activity.alrafen;

import amc.datamodel.alrafen.AlraFenBaseRow;
import amc.table.BaseTableRow;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.FixedColumnTextView;
import com.lannelor.shared.ui.table.IMeasurableLayout;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;

public class AlraFenColumn extends Column {

    @Override
    public ViewHolder createViewHolder(View rowView) {
        return new ViewHolderImpl(rowView);
    }

    public static class ViewHolderImpl extends ViewHolder {

        /**
         * Bid and ask cells each take 33% of the row width and the price cell 34%, so the three
         * fill 100%.
         */
        public final AlraFenBidAskCell m_bidText;
        public final AlraFenBidAskCell m_askText;
        public final FixedColumnTextView m_priceText;
        public final AlraFenPriceDrawable m_priceDrawable;

        public int m_fgColor;
        public int m_bgColor;

        public ViewHolderImpl(View rowView) {
            super(rowView);

            Context context = rowView.getContext();
            m_bidText = (AlraFenBidAskCell) getAndSetupTextField(rowView, R.id.text_bid, 33);
            m_askText = (AlraFenBidAskCell) getAndSetupTextField(rowView, R.id.text_ask, 33);
            m_priceText = (FixedColumnTextView) getAndSetupTextField(rowView, R.id.text_price, 34);
            m_priceDrawable = new AlraFenPriceDrawable(context);
            // Because this drawable is the price field's background, update recolours the
            // background by calling background on the drawable, not on the view.
            m_priceText.setBackgroundDrawable(m_priceDrawable);
            m_fgColor = BaseUIUtil.getColorFromTheme(context, R.attr.primary_text);
            m_bgColor = BaseUIUtil.getColorFromTheme(context, android.R.attr.windowBackground);
        }

        /**
         * Applies the field's current text size back through textSize, sets its width share, and
         * links it to the row only when the row view implements IMeasurableLayout. The cast throws
         * ClassCastException if the id points at another view type.
         */
        public final View getAndSetupTextField(View rowView, int id, int percentage) {
            FixedColumnTextView textView = (FixedColumnTextView) rowView.findViewById(id);
            float textSize = textView.getTextSize();
            textView.textSize(textSize);
            textView.fieldWidthPercentage(percentage);
            if (rowView instanceof IMeasurableLayout)
                textView.mesurableParent(((IMeasurableLayout) rowView));
            return textView;
        }

        @Override
        public void update(BaseTableRow tableRow) {
            AlraFenBaseRow row = (AlraFenBaseRow) tableRow;

            m_bidText.setSizeInfo(row.bidInfo());
            m_askText.setSizeInfo(row.askInfo());

            m_priceText.setText(row.price());

            // A row text colour of Color.BLACK is replaced with the theme's primary text colour;
            // any other colour is used as given.
            int fgColor = row.priceFGColor() == Color.BLACK
                    ? m_fgColor
                    : row.priceFGColor();

            m_priceText.setTextColor(fgColor);

            int bgColor;
            // In dark theme the background is chosen in this order: white becomes the window
            // background; a non-black text colour keeps the row background; otherwise the bid
            // colour if bid info has text, then the ask colour, else the row background. Example:
            // grey background, black text, bid value "5" gives the dark bid colour. Light theme
            // always keeps the row background.
            boolean isDarkTheme = TwsThemeUtils.isDarkTheme(context());
            if (isDarkTheme) {
                if (row.priceBGColor() == Color.WHITE) {
                    bgColor = m_bgColor;
                } else if (row.priceFGColor() != Color.BLACK) {
                    bgColor = row.priceBGColor();
                } else {
                    if (row.bidInfo().getValue().length() > 0) {
                        bgColor = L.getColor(R.color.book_trader_bid_bg_dark);
                    } else if (row.askInfo().getValue().length() > 0) {
                        bgColor = L.getColor(R.color.book_trader_ask_bg_dark);
                    } else {
                        bgColor = row.priceBGColor();
                    }
                }
            } else {
                bgColor = row.priceBGColor();
            }

            m_priceDrawable.background(bgColor);
        }
    }
}
