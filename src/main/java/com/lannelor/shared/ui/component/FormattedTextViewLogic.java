/*
 * Turns a Number into display text for FormattedTextView. The number is formatted by a shared
 * format chosen from an XML attribute, or by toString if none was chosen. It can then be inserted
 * into a format-string wrapper and coloured with a span. A null number gives an empty string.
 */
package com.lannelor.shared.ui.component;

import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.text.Format;

import utils.NumberUtils;

public class FormattedTextViewLogic {

    /**
     * Null when no recognised formatter attribute was given; formattedNumber then uses
     * Number.toString.
     */
    public Format m_formatter;

    public FormattedTextViewLogic(Format formatter) {
        super();
        m_formatter = formatter;
    }

    public CharSequence getWrappedNumber(Number number, String wrapper) {
        if (number != null) {
            return formattedNumber(number, wrapper);
        } else {
            return "";
        }
    }

    /**
     * The colour span covers the whole formatted string, wrapper text included.
     */
    public CharSequence getNumberWithColor(Number number, String wrapper, int color) {
        if (number != null) {
            String formatted = formattedNumber(number, wrapper);
            SpannableString spannableString = new SpannableString(formatted);
            spannableString.setSpan(new ForegroundColorSpan(color), 0, formatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        } else {
            return "";
        }
    }

    public final String formattedNumber(Number number, String wrapper) {
        String formatted;
        if (m_formatter != null) {
            formatted = m_formatter.format(number);
        } else {
            formatted = number.toString();
        }

        // The wrapper is a String.format pattern with the number as its only argument: "(%s)" with
        // 5 and no formatter puts the direction-forced 5 inside parentheses, while a wrapper with
        // no placeholder leaves the number out.
        if (BaseUtils.isNotNull(wrapper)) {
            formatted = String.format(wrapper, BaseUIUtil.forceLTRTextDirection(formatted));
        }
        return formatted;
    }

    public static FormattedTextViewLogic create(FormattedTextView formattedTextView, AttributeSet attrs) {
        Format formatter = null;

        if (attrs != null) {
            // The styled attribute array is recycled in finally, so it is released even if reading
            // the attribute throws.
            TypedArray attributeArray = formattedTextView.getContext().obtainStyledAttributes(attrs, R.styleable.FormattedTextView);
            try {
                String formatterAttribute = attributeArray.getString(R.styleable.FormattedTextView_formatter);
                if (BaseUtils.isNotNull(formatterAttribute)) {
                    // Only "cash" and "simple" select a formatter; any other value leaves it null.
                    switch (formatterAttribute) {
                        case "cash":
                            formatter = NumberUtils.CASH_BALANCE_FORMATTER;
                            break;
                        case "simple":
                            formatter = NumberUtils.SIMPLE_BALANCE_FORMATTER;
                            break;
                        default:
                            break;
                    }
                }
            } finally {
                attributeArray.recycle();
            }
        }

        return new FormattedTextViewLogic(formatter);
    }
}
