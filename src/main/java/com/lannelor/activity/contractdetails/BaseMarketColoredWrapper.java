package com.lannelor.activity.contractdetails;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Record;

/**
 * Resolves the market colors once from the context theme and uses them to color position-related
 * values and a price change line. getPositionRelatedTextColor picks the not available, down or up
 * color, with separate frozen variants. setPriceChange builds the change text from the record and
 * colors it either per part with spans or as a whole.
 */
public abstract class BaseMarketColoredWrapper {
    public final int m_positiveColor;
    public final int m_negativeColor;
    public final int m_positiveFrozenTextColor;
    public final int m_negativeFrozenTextColor;
    public final int m_naColor;
    public final int m_haltedColor;
    public final int m_haltedBgColor;
    public final int m_delayBgColor;
    public final int m_defaultBgColor;
    public final int m_positionColor;

    public BaseMarketColoredWrapper(Context context) {
        m_haltedColor = BaseUIUtil.getColorFromTheme(context, R.attr.halted_fg);
        m_haltedBgColor = BaseUIUtil.getColorFromTheme(context, R.attr.halted_bg);
        m_delayBgColor = BaseUIUtil.getColorFromTheme(context, R.attr.delayed_bg);
        m_defaultBgColor = L.getColor(R.color.transparent_black);
        m_positiveColor = BaseUIUtil.getColorFromTheme(context, R.attr.positive);
        m_negativeColor = BaseUIUtil.getColorFromTheme(context, R.attr.negative);
        m_naColor = BaseUIUtil.getColorFromTheme(context, R.attr.na_color);
        m_positiveFrozenTextColor = BaseUIUtil.getColorFromTheme(context, R.attr.frozen_up);
        m_negativeFrozenTextColor = BaseUIUtil.getColorFromTheme(context, R.attr.frozen_down);
        // obtainPositionColor can be overridden and runs during construction, after the other
        // colors are set. By default it returns the theme's primary text color.
        m_positionColor = obtainPositionColor(context);
    }


    public int obtainPositionColor(Context context) {
        return BaseUIUtil.getColorFromTheme(context, R.attr.primary_text);
    }

    public int getPositionRelatedTextColor(boolean isMarketDataFrozen, String value) {
        // Non-numeric values are checked first, so they get m_naColor even when data is frozen.
        // Otherwise, a value that BaseUIUtil counts as down gets the negative color, and any other
        // value gets the positive one.
        if (BaseUIUtil.isNotNumeric(value)) {
            return m_naColor;
        } else if (BaseUIUtil.isMarketValueDown(value)) {
            return isMarketDataFrozen ? m_negativeFrozenTextColor : m_negativeColor;
        } else {
            return isMarketDataFrozen ? m_positiveFrozenTextColor : m_positiveColor;
        }
    }

    public void setPriceChange(TextView changeTextView, Record record) {
        String changePriceString = record.changePriceFormatted();
        String changePercentString = "";

        String changeString = "";
        if (BaseUtils.isNotNull(changePriceString)) {
            changeString += changePriceString;
        }
        String changePercentCurrentLocale = record.changePercent();
        if (BaseUtils.isNotNull(changePercentCurrentLocale)) {
            // A percent that starts with a digit has no sign, so "+" is added. For example,
            // "1.25%" becomes " (+1.25%)", and with a price of "0.50" the text is "0.50 (+1.25%)".
            // A value that already starts with a sign is left as it is.
            char firstChar = changePercentCurrentLocale.charAt(0);
            if (Character.isDigit(firstChar)) {
                changePercentCurrentLocale = "+" + changePercentCurrentLocale;
            }
            changePercentString = " (" + changePercentCurrentLocale + ")";
            changeString += changePercentString;
        }


        SpannableString spanString = new SpannableString(changeString);

        if (BaseUtils.isNotNull(changePriceString) && BaseUtils.isNotNull(changePercentString)) {
            // The first span covers the price. The second runs from the end of the price to the
            // end of the text, so the " (" and ")" take the percent's color.
            spanString.setSpan(new ForegroundColorSpan(BaseUIUtil.isMarketValueDown(changePriceString) ? m_negativeColor : m_positiveColor), 0, changePriceString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(BaseUIUtil.isMarketValueDown(changePercentCurrentLocale) ? m_negativeColor : m_positiveColor), changePriceString.length(), spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // Color single value
            if (!BaseUtils.isNotNull(changePriceString)) changePriceString = changePercentCurrentLocale;

            changeTextView.setTextColor(BaseUIUtil.isMarketValueDown(changePriceString) ? m_negativeColor : m_positiveColor);
        }

        // The spanned text goes through forceLTRTextDirection. The content description uses the
        // plain string after the localized change label, and the view is hidden when the combined
        // string fails BaseUtils.isNotNull.
        changeTextView.setText(BaseUIUtil.forceLTRTextDirection(spanString));
        changeTextView.setContentDescription(L.getString(R.string.CHANGE_PRICE_FULL) + " " + changeString);

        BaseUIUtil.visibleOrGone(changeTextView, BaseUtils.isNotNull(changeString));
    }
}
