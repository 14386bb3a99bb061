/*
 * An expandable header that, in initComponents, inflates the order-entry header layout into a stub
 * in its container and keeps that layout's legs count view. updateComboLegSizeIfNecessary shows
 * the view with the given number, and hideNumIcon hides it. Both do nothing when no stub was
 * found, because m_numIcon then stays null.
 */
package com.lannelor.shared.ui;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.shared.R;

public class OrderEntryExpandableHeader extends ExpandableHeader {

    public TextView m_numIcon;

    public OrderEntryExpandableHeader(@NonNull View container, @DrawableRes int expandedDrawableId,
                                      @DrawableRes int collapsedDrawableId,
                                      @Nullable String headline, boolean isExpanded) {
        super(container, expandedDrawableId, collapsedDrawableId, headline, isExpanded);
    }

    @Override
    public void initComponents() {
        // A ViewStub replaces itself when inflated, so a later call finds no stub and leaves
        // m_numIcon as it was.
        ViewStub orderEntryHeaderStub = container().findViewById(R.id.order_entry_header_stub);
        if (orderEntryHeaderStub != null) {
            orderEntryHeaderStub.setLayoutResource(R.layout.oe_expandable_header);
            View orderEntryHeader = orderEntryHeaderStub.inflate();
            m_numIcon = orderEntryHeader.findViewById(R.id.legs_sum);
        }
    }

    public void updateComboLegSizeIfNecessary(int comboLegSize) {
        if (m_numIcon != null) {
            m_numIcon.setVisibility(View.VISIBLE);
            m_numIcon.setText(Integer.toString(comboLegSize));
        }
    }

    public void hideNumIcon() {
        if (m_numIcon != null) {
            m_numIcon.setVisibility(View.GONE);
        }
    }
}
