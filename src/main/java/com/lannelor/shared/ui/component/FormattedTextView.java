/*
 * Privacy-mode text view that shows numbers through a FormattedTextViewLogic built from its XML
 * attributes, and sends all text through getPrivacyModeFormattedText.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FormattedTextView extends PrivacyModeTextView {

    /**
     * Built in every constructor; the code-only constructor passes null attributes, so numbers
     * fall back to toString formatting.
     */
    FormattedTextViewLogic m_formattedTextViewLogic;

    public FormattedTextView(Context context) {
        super(context);
        m_formattedTextViewLogic = FormattedTextViewLogic.create(this, null);
    }

    public FormattedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_formattedTextViewLogic = FormattedTextViewLogic.create(this, attrs);
    }

    public FormattedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        m_formattedTextViewLogic = FormattedTextViewLogic.create(this, attrs);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Every text change passes through here, including the super.setText calls in the methods
        // below, because TextView routes setText(CharSequence) to this overload.
        super.setText(getPrivacyModeFormattedText(text), type);
    }

    public void setNumber(Number number) {
        setWrappedNumber(number, null);
    }

    public void setWrappedNumber(Number number, String wrapper) {
        super.setText(getPrivacyModeFormattedText(m_formattedTextViewLogic.getWrappedNumber(number, wrapper)));
    }

    /**
     * While privacy mode is active the colour span is left out and only the plain wrapped number
     * is set.
     */
    public void setNumberWithColor(Number number, String wrapper, int color) {
        if (isPrivacyModeActive()) {
            super.setText(m_formattedTextViewLogic.getWrappedNumber(number, wrapper));
        } else {
            super.setText(m_formattedTextViewLogic.getNumberWithColor(number, wrapper, color));
        }
    }
}
