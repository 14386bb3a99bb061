/*
 * Switches an info icon between showing a tappable column tooltip on click and doing nothing,
 * depending on whether a screen reader is on. The last tooltip shown is kept so it can be
 * cancelled when a screen reader turns on.
 */
package com.lannelor.impact.portfolio;

import android.view.Gravity;
import android.widget.ImageView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.ui.tooltip.TooltipFactory;
import com.lannelor.shared.ui.tooltip.TooltipType;
import com.lannelor.shared.util.AccessibilityUtils;

public class TappableTooltipHolder {

    public Tooltip m_tooltip;

    public void setupTappableColumnTooltipForInfoIcon(final ImageView infoIcon, final BaseActivity activity) {
        if (!AccessibilityUtils.isScreenReaderOn(activity)) {
            infoIcon.setOnClickListener(v -> {
                // Each tap builds a new tooltip anchored top-end and shows it on the icon.
                final Tooltip tooltip = TooltipFactory.instance().getTooltipByType(activity, TooltipType.TAPPABLE_COLUMN_INFO, Gravity.TOP | Gravity.END);
                activity.showTooltip(tooltip, infoIcon);

                m_tooltip = tooltip;
            });
        } else {
            // Any tooltip still showing is cancelled before the click handler is removed.
            if (m_tooltip != null) {
                m_tooltip.cancel();
            }
            infoIcon.setOnClickListener(null);
        }
    }
}
