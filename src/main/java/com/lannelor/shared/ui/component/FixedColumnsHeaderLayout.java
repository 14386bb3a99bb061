/*
 * A linear layout that implements IFixedColumnsWrapperLayout by showing or hiding its fixed-column
 * shadow child through BaseUIUtil.visibleOrInvisible.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

public class FixedColumnsHeaderLayout extends LinearLayout implements IFixedColumnsWrapperLayout {

    public View m_fixedColumnShadow;

    public FixedColumnsHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Looked up on attach, so showShadow does nothing before attach or when no child has this
        // id.
        m_fixedColumnShadow = findViewById(R.id.fixed_column_shadow);
    }

    @Override
    public void showShadow(boolean visibility) {
        if (m_fixedColumnShadow != null)
            BaseUIUtil.visibleOrInvisible(m_fixedColumnShadow, visibility);
    }
}
