/*
 * Drives an app-bar title made of an order side plus a suffix, such as "Buy 100 XYZ". While the
 * app bar is away from offset 0, the description replaces the suffix and the side-switch icon and
 * click are turned off. At offset 0 they come back unless side changes were blocked. setSide, the
 * offset listener and direct updateTitle calls all rebuild the text from the stored fields.
 */
package com.lannelor.activity.orders;

import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.google.android.material.appbar.AppBarLayout;

import utils.S;

public class TitleViewModel {
    public final LinearLayout m_titleContainer;
    public TextView m_titletextView = null;
    public String sideText;
    public String titleSuffix;
    public final int m_endIconId;
    public boolean m_forceDescription;
    public boolean m_blockSideChange;
    public CharSequence m_description;

    /**
     * Expects the title TextView as the container's first child. If that fails, the error is
     * logged and the text view stays null, and showTitle then returns without changing anything.
     */
    public TitleViewModel(LinearLayout titleContainer, AppBarLayout appBarLayout, String description, int endIconId) {
        m_titleContainer = titleContainer;
        try {
            m_titletextView = (TextView) m_titleContainer.getChildAt(0);
        } catch (Exception e) {
            S.err(e.getMessage());
        }
        m_endIconId = endIconId;
        this.m_description = description;
        appBarLayout.addOnOffsetChangedListener(new OnOffsetChangeListener());
    }

    public void blockSideChange() {
        this.m_blockSideChange = true;
        this.m_titleContainer.setClickable(false);
        this.setSwitchIconVisibility(false);
    }

    /**
     * When side change is blocked, the branch that is not forced leaves the icon and click state
     * as blockSideChange set them.
     */
    public final void updateTitle() {
        if (getForceDescription()) {
            showTitle(sideText, m_description);
            setSwitchIconVisibility(false);
            m_titleContainer.setClickable(false);
        } else {
            showTitle(sideText, titleSuffix);
            if (!isSideChangeBlocked()) {
                setSwitchIconVisibility(true);
                m_titleContainer.setClickable(true);
            }
        }
    }

    public void showTitle(String side, CharSequence suffix) {
        if (m_titletextView == null) return;

        // A null suffix shows the side alone; otherwise the two are joined by one space, so "Sell"
        // and "50 XYZ" become "Sell 50 XYZ".
        if (suffix != null) m_titletextView.setText(String.format("%s %s", side, suffix));
        else m_titletextView.setText(side);
    }

    public void setSide(char side) {
        // 'B' and 'S' map to the buy and sell strings; any other char shows the order-status text.
        switch (side) {
            case 'B':
                sideText = L.getString(R.string.BUY);
                break;
            case 'S':
                sideText = L.getString(R.string.SELL);
                break;
            default:
                sideText = L.getString(R.string.ORDER_STATUS);
        }
        updateTitle();
    }

    public void setTitleColor(int color) {
        m_titletextView.setTextColor(color);

        // Tints the compound drawables as well, so the switch icon follows the text color.
        for (Drawable drawable : m_titletextView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.setTint(color);
            }
        }
    }

    public final void setSwitchIconVisibility(boolean show) {
        if (show) {
            // The icon goes in the end slot, which is on the left in right-to-left layouts, and is
            // tinted to the current text color.
            m_titletextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null,
                    AppCompatResources.getDrawable(m_titletextView.getContext(), m_endIconId), null
            );
            setTitleColor(m_titletextView.getCurrentTextColor());
        } else {
            m_titletextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    public boolean getForceDescription() {
        return m_forceDescription;
    }

    public boolean isSideChangeBlocked() {
        return m_blockSideChange;
    }

    /**
     * These setters only store the value; the title changes on the next updateTitle.
     */
    public void setDescription(String description) {
        m_description = description;
    }

    public void setTitleSuffix(String suffix) {
        titleSuffix = suffix;
    }

    public class OnOffsetChangeListener implements AppBarLayout.OnOffsetChangedListener {
        /**
         * Starts at -1, so the first callback updates unless it reports -1. For example, offsets
         * 0, -12, -12 give an update with the suffix, then an update with the description, then
         * nothing.
         */
        public int m_lastOffset = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (verticalOffset != m_lastOffset) {
                m_lastOffset = verticalOffset;
                m_forceDescription = verticalOffset != 0;
                updateTitle();
            }
        }
    }
}
