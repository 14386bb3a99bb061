/*
 * A text label that fills itself with a white-labeled string built from two placeholders when
 * constructed, and removes itself from the layout when the app runs white-labeled.
 */
package com.lannelor.shared.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import control.Control;

public class ImpactBrandLabelView extends AppCompatTextView {

    public ImpactBrandLabelView(Context context) {
        super(context);
        init();
    }

    public ImpactBrandLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImpactBrandLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setText(L.getWhiteLabeledString(R.string.IMPACT_IS_PRODUCT_OF_IB,
                new String[]{"${mobileTws}", "${companyNameLong}"}));
        // GONE rather than INVISIBLE, so in a white-labeled app the label takes no layout space at
        // all.
        setVisibility(Control.whiteLabeled() ? View.GONE : View.VISIBLE);
    }
}
