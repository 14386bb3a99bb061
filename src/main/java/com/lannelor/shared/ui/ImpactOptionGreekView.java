/*
 * A view that shows four option greeks taken from a record. The constructor inflates the greeks
 * layout into the view and looks up one text view per greek. updateUiFromRecord then copies each
 * greek string from the record into its view. GREEK_FLAGS lists the same four market data fields
 * that updateUiFromRecord reads: delta, gamma, theta and vega.
 */
package com.lannelor.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannelor.shared.R;

import control.Record;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public class ImpactOptionGreekView extends LinearLayout {

    public static final FlagsHolder GREEK_FLAGS = new FlagsHolder(
        MktDataField.DELTA_GREEK,
        MktDataField.GAMMA_GREEK,
        MktDataField.THETA_GREEK,
        MktDataField.VEGA_GREEK
    );

    public TextView m_gammaValueTV;
    public TextView m_thetaValueTV;
    public TextView m_vegaValueTV;
    public TextView m_deltaValueTV;

    public ImpactOptionGreekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public final void init(Context context) {
        inflate(context, R.layout.impact_greeks_mkt_fields, this);
        // Clears gravity, so children take the default top-start placement instead of being
        // centered as in the dividend view.
        setGravity(Gravity.NO_GRAVITY);

        m_gammaValueTV = findViewById(R.id.gammaValue);
        m_thetaValueTV = findViewById(R.id.thetaValue);
        m_vegaValueTV = findViewById(R.id.vegaValue);
        m_deltaValueTV = findViewById(R.id.deltaValue);
    }

    public void updateUiFromRecord(Record record) {
        m_deltaValueTV.setText(record.delta());
        m_gammaValueTV.setText(record.gamma());
        m_thetaValueTV.setText(record.theta());
        m_vegaValueTV.setText(record.vega());
    }
}
