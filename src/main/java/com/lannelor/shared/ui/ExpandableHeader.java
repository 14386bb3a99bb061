/*
 * Drives a header with expand and collapse buttons over a panel. Clicking the header container
 * flips m_expanded, which shows one button, hides the other and shows or hides the panel.
 * Expanding through a click also moves focus to a hidden requester view, while the constructor
 * applies its initial state without focus. stopExpandCollapse detaches the click toggle and hides
 * both buttons; calling it with false restores them from the current state.
 */
package com.lannelor.shared.ui;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

/**
 * Header container with an expandable panel.
 * Expand/collapse and show/hide.
 */
public abstract class ExpandableHeader {
    public final View m_container;
    public final TextView m_headerLabel;
    public final View m_headerContainer;
    public final View m_expandButton;
    public final View m_collapseButton;
    public final View m_expandablePanel;
    public final View m_hiddenFocusRequester;
    public final View.OnClickListener m_expandListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            expand(!m_expanded);
        }
    };
    public boolean m_expanded;

    public ExpandableHeader(View component, int panelResource, int focusRequesterResource, String title, boolean expanded) {
        m_container = component;

        // initComponents runs before the view fields below are assigned and before subclass fields
        // are set, so it must not rely on either.
        initComponents();

        // header_label must exist, since its text is set without a null check. The header
        // container and the focus requester may be null and are checked before use.
        m_headerLabel = (TextView) component.findViewById(R.id.header_label);
        m_headerLabel.setText(title);
        m_expandButton = component.findViewById(R.id.expand_button);
        m_collapseButton = component.findViewById(R.id.collapse_button);
        m_expandablePanel = component.findViewById(panelResource);
        m_headerContainer = component.findViewById(R.id.header_container);
        if (m_headerContainer != null) {
            m_headerContainer.setOnClickListener(m_expandListener);
        }
        m_hiddenFocusRequester = component.findViewById(focusRequesterResource);

        // perform initial expansion
        expand(expanded, false);
    }

    public View container() { return m_container; }
    public boolean expanded() { return m_expanded; }

    public abstract void initComponents();

    public void expand(boolean expand) {
        expand(expand, true);
    }

    public void expand(boolean expand, boolean focus) {
        m_expanded = expand;
        BaseUIUtil.visibleOrGone(m_expandButton, !expand);
        BaseUIUtil.visibleOrGone(m_collapseButton, expand);
        BaseUIUtil.visibleOrGone(m_expandablePanel, expand);
        if (expand && focus) {
            moveToFocusRequester();
        }
    }

    public void show(boolean show) {
        container().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void stopExpandCollapse(boolean stop) {
        if (stop) {
            if (m_headerContainer != null) {
                m_headerContainer.setOnClickListener(null);
            }
            if (m_expandButton != null) {
                m_expandButton.setVisibility(View.GONE);
            }
            if (m_collapseButton != null) {
                // INVISIBLE rather than GONE keeps the collapse button's space, so the header
                // layout does not shift.
                m_collapseButton.setVisibility(View.INVISIBLE);
            }
        } else {
            if (m_headerContainer != null) {
                m_headerContainer.setOnClickListener(m_expandListener);
            }
            BaseUIUtil.visibleOrGone(m_expandButton, !m_expanded);
            BaseUIUtil.visibleOrGone(m_collapseButton, m_expanded);
        }
    }

    public void moveToFocusRequester() {
        if(m_hiddenFocusRequester == null) {
            return;
        }

        // post to end of event queue
        m_hiddenFocusRequester.post(new Runnable() {
            @Override
            public void run() {
                m_hiddenFocusRequester.requestFocus();
            }
        });
    }

}
