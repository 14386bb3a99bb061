/*
 * Draws three stacked dots, centered horizontally at the middle of each third of the view's
 * height, to act as a configuration icon. When attached, it widens its touch area within its
 * parent. Static helpers find such an icon by its fixed id and show or hide it.
 */
package com.lannelor.shared.ui.component;

import amc.util.TwsColor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;

public class VerticalEllipsisForConfig extends AppCompatTextView {

    /**
     * Outside the layout editor this holds a color value. In the editor it holds a resource id,
     * but onDraw never applies it there.
     */
    private int m_ellipsisForeground = !isInEditMode() ? TwsColor.LIGHT_GRAY : R.color.neutral_40;

    /**
     * Inside the layout editor the dimension is read from resources directly instead of through L.
     */
    private final float m_dotRadius = !isInEditMode() ? L.getDimension(R.dimen.vertical_ellipsis_dot_radius) : getResources().getDimension(R.dimen.vertical_ellipsis_dot_radius);

    @SuppressWarnings("unused")
    public VerticalEllipsisForConfig(Context context) {
        super(context);

    }

    @SuppressWarnings("unused")
    public VerticalEllipsisForConfig(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @SuppressWarnings("unused")
    public VerticalEllipsisForConfig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            final int clickGap = L.getDimensionPixels(R.dimen.vertical_ellipsis_click_left_gap);
            // This runs on attach because getParent is null before then.
            BaseUIUtil.increaseClickableArea(VerticalEllipsisForConfig.this, (View) getParent(), -5, -clickGap, 5, clickGap);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        final Paint paint = getPaint();
        final int viewHeight = getMeasuredHeight();
        final int viewWidth = getMeasuredWidth();

        if (!isInEditMode()) {
            paint.setColor(m_ellipsisForeground);
        }

        // For example, a height of 30 gives thirds of 10. A radius of 5 fills a third exactly, so
        // it drops to 4, and the dots sit at y = 5, 15 and 25.
        final float oneThirdMeasure = viewHeight / 3f;
        float dotRadius = m_dotRadius;
        // The radius shrinks by only one pixel, so a radius well above a sixth of the height still
        // makes neighboring dots overlap.
        if (dotRadius * 2f >= oneThirdMeasure) {
            dotRadius = dotRadius - 1;
        }

        canvas.drawCircle(viewWidth / 2f, oneThirdMeasure / 2, dotRadius, paint);
        canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, dotRadius, paint);
        canvas.drawCircle(viewWidth / 2f, viewHeight - oneThirdMeasure / 2, dotRadius, paint);
    }

    public static void showHidePageConfigurationIcon(final View aParentView, final boolean aShowIcon) {
        showHidePageConfigurationIcon(aShowIcon, getConfigIcon(aParentView));
    }

    /**
     * Visibility and clickability both follow the flag. A null icon is ignored.
     */
    public static void showHidePageConfigurationIcon(final boolean aShowIcon, final View aConfigIcon) {
        if (aConfigIcon != null) {
            aConfigIcon.setVisibility(aShowIcon ? VISIBLE : GONE);
            aConfigIcon.setClickable(aShowIcon);
        }
    }

    public static View getConfigIcon(final View aParentView) {
        // Returns null when the parent is null or has no view with this id, which the setter above
        // accepts.
        return aParentView != null ? aParentView.findViewById(R.id.vertical_ellipsis_icon_id) : null;
    }
}
