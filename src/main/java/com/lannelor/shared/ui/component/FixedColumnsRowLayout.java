/*
 * The same fixed-column shadow toggling as the header layout, built on
 * UiStatMeasurableLinearLayout.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

public class FixedColumnsRowLayout extends UiStatMeasurableLinearLayout implements IFixedColumnsWrapperLayout {

    public View m_fixedColumnShadow;

    public FixedColumnsRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Looked up on attach, so showShadow is ignored until then or when no child has this id.
        m_fixedColumnShadow = findViewById(R.id.fixed_column_shadow);
    }

    @Override
    public void showShadow(boolean visibility) {
        if (m_fixedColumnShadow != null)
            BaseUIUtil.visibleOrInvisible(m_fixedColumnShadow, visibility);
    }
}
