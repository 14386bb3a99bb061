/*
 * Holds the strategy builder's help label and swaps its text between two strings as the number of
 * selected legs crosses zero. The constructor shows the first string and routes link clicks in the
 * text to the given listener. onSelectedLegsChanged calls setText only when the zero state
 * actually changes.
 */
package com.lannelor.activity.combo;

import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.LinkTextView;
import com.lannelor.shared.util.BaseUIUtil;

public class HelpTextViewHolder
{
    public final LinkTextView m_helpTextView;
    public final CharSequence m_helpText1 = L.getString(R.string.STRATEGY_BUILDER_HELP_1);
    public final CharSequence m_helpText2 = BaseUIUtil.convertToStyledText(L.getString(R.string.STRATEGY_BUILDER_HELP_2));
    /**
     * Starts true to match the first text, so a first call with size 0 sets nothing again.
     */
    public boolean m_isZero;

    public HelpTextViewHolder(LinkTextView helpTextView, final View.OnClickListener onClickListener)
    {
        m_helpTextView = helpTextView;
        m_helpTextView.setText(m_helpText1);

        helpTextView.linkClickCallback(new Runnable()
        {
            @Override
            public void run()
            {
                onClickListener.onClick(m_helpTextView);
            }
        }, true);

        m_isZero = true;
    }

    public void onSelectedLegsChanged(int size)
    {
        // Negative sizes count as zero. For sizes 0, 2, 3 in turn, only the 2 switches the text;
        // the 3 leaves it alone.
        boolean updatedIsZero = size <= 0;
        if (m_isZero != updatedIsZero)
        {
            m_isZero = updatedIsZero;

            if (m_isZero)
            {
                m_helpTextView.setText(m_helpText1);
            }
            else
            {
                // The second string is styled text, so SPANNABLE is passed to keep its spans.
                m_helpTextView.setText(m_helpText2, TextView.BufferType.SPANNABLE);
            }
        }
    }
}
