/*
 * Base for position sections that show a tappable option-exercise text tooltip. Once the section
 * layout is inflated, onInflated finds the tooltip views and wires a tap toggle.
 * updateZigzagTooltip shows or hides the tooltip based on the record's text. The record comes only
 * from record(Record), so both paths do nothing until it is set.
 */
package com.lannelor.activity.contractdetails2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.util.ZigzagUtil;
import com.connection.util.BaseUtils;

import contract.ContractInfo;

import control.Record;

public abstract class BasePositionSectionWrapper extends BaseCdSectionWrapper {
    public View m_zigzagTooltip;
    public TextView m_zigzagTooltipTV;
    public Record m_record;

    public BasePositionSectionWrapper(String id, ViewGroup root, ICdSectionHelper helper,
                                      ContractInfo contractInfo, int sectionResId, String title, boolean expandable) {
        super(id, root, helper, contractInfo, sectionResId, title, expandable);
    }

    @Override
    public void onInflated() {
        initZigzagTooltip();
    }

    public final void initZigzagTooltip() {
        // Looked up from the whole section root, not only from the inflated section view.
        m_zigzagTooltip = sectionRoot().findViewById(R.id.zigzagTooltip);
        m_zigzagTooltipTV = (TextView)m_zigzagTooltip.findViewById(R.id.tooltip);

        m_zigzagTooltip.setOnClickListener(v -> {
            final String zigzag = (m_record != null) ? m_record.optionExerciseZigzag() : null;
            if (BaseUtils.isNotNull(zigzag)) {
                // A one-line tooltip expands to unlimited lines, and any other line count
                // collapses back to one.
                boolean needExpand = m_zigzagTooltipTV.getMaxLines() == 1;
                m_zigzagTooltipTV.setMaxLines(needExpand ? Integer.MAX_VALUE : 1);
            }
        });
    }

    public void updateZigzagTooltip() {
        if (m_record != null) {

            String zigzag = m_record.optionExerciseZigzag();

            // The text is set only when the helper reports the tooltip is shown for this value.
            if (ZigzagUtil.setZigzagIconVisibility(m_zigzagTooltip, zigzag)) {
                m_zigzagTooltipTV.setText(zigzag);
            }
        }
    }

    public void record(final Record record) {
        m_record = record;
    }
}
