package com.lannelor.activity.combo;

import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.NewButton;
import com.lannelor.shared.util.BaseUIUtil;

import combo.OptionChainSelectedLeg;

import java.util.List;

/**
 * Single button that acts as Order when exactly one leg is selected and as Strategy otherwise; it
 * keeps both listeners and attaches only the one for the current mode.
 */
public class OrderXorComboViewHolder {
    public final NewButton m_button;
    /**
     * This starts false while the button shows Strategy text with no listener attached, so the first
     * onSelectedLegsChanged call with zero or several legs changes nothing.
     */
    public boolean m_isOrder;

    public final CharSequence m_strategy = L.getString(R.string.STRATEGY);
    public final CharSequence m_order = L.getString(R.string.ORDER);

    public View.OnClickListener m_orderListener;
    public View.OnClickListener m_strategyListener;

    public final int m_buyColor;
    public final int m_sellColor;

    public OrderXorComboViewHolder(NewButton button) {
        m_buyColor = BaseUIUtil.getColorFromTheme(button, R.attr.buy_blue_100);
        m_sellColor = BaseUIUtil.getColorFromTheme(button, R.attr.common_red_100);

        m_button = button;
        m_button.setText(m_strategy);
    }

    public void setOrderOnClickListener(View.OnClickListener listener) {
        m_orderListener = listener;

        // A listener set while the other mode is active is only stored; it is attached when the
        // mode switches.
        if (m_isOrder) {
            m_button.setOnClickListener(m_orderListener);
        }
    }

    public void setStrategyOnClickListener(View.OnClickListener listener) {
        m_strategyListener = listener;

        if (!m_isOrder) {
            m_button.setOnClickListener(m_strategyListener);
        }
    }

    public void onSelectedLegsChanged(List<OptionChainSelectedLeg> selectedLegs) {
        boolean isOrder = selectedLegs.size() == 1;

        // The text, color and listener are updated when the mode changes, and always in Order mode
        // so the color follows the single selected leg.
        if (m_isOrder != isOrder || isOrder) {
            m_isOrder = isOrder;

            if (isOrder) {
                m_button.setText(m_order);
                // In Order mode the color follows the single leg's side; Strategy mode always uses
                // the buy color.
                int color = selectedLegs.get(0).isBuy() ? m_buyColor : m_sellColor;
                m_button.bgColor(color);
                m_button.setOnClickListener(m_orderListener);
            } else {
                m_button.setText(m_strategy);
                m_button.bgColor(m_buyColor);
                m_button.setOnClickListener(m_strategyListener);
            }
        }
    }
}
