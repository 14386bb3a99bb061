/*
 * A padded, vertically centered card that inflates its own layout and shows an instrument's
 * dividend details. init runs from the constructor and must finish before updateUiFromRecord,
 * because it looks up the three text views that the update writes to. The update copies the
 * ex-dividend date, dividend and yield strings from the record as they are.
 */
package com.lannelor.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import control.Record;

public class ImpactOptionDetailDividendView extends LinearLayout {

    public TextView m_exDividendDateTV;
    public TextView m_dividendTV;
    public TextView m_yieldTV;

    public ImpactOptionDetailDividendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        // Passing this as the root attaches the layout's children directly under this
        // LinearLayout, which is why the findViewById calls below find them.
        inflate(context, R.layout.impact_option_detail_dividend_view, this);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.drawable.impact_card_small_transparent_shape);

        int m = L.getDimensionPixels(R.dimen.impact_m);
        setPadding(m, m, m, m);

        m_exDividendDateTV = findViewById(R.id.ex_dividend_date);
        m_dividendTV = findViewById(R.id.dividend);
        m_yieldTV = findViewById(R.id.yield);
    }

    public void updateUiFromRecord(Record record) {
        m_exDividendDateTV.setText(record.exDate());
        m_dividendTV.setText(record.dividend());
        m_yieldTV.setText(record.dividendYield());
    }
}
