/*
 * Binds an order row to a description view, colouring it by the order side, and to an optional
 * fill view, plus an optional child-order shift holder. update ignores non-order and auxiliary
 * rows and blanks the text for recurring-investment rows. Subclasses call it first and then add
 * their own binding.
 */
package com.lannelor.shared.activity.contractdetails;

import amc.datamodel.orders.BaseOrderRow;
import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.liveorders.ChildOrderShiftViewHolder;
import com.lannelor.shared.activity.liveorders.LiveOrderRecurringInvestmentRow;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Side;

import utils.SharedUtils;

public abstract class BaseContractOrderViewHolder extends ViewHolder {

    public final TextView m_description;
    /**
     * This may be absent from the layout, so every use is null-checked.
     */
    public final TextView m_fill;
    /**
     * Present only when the constructor flag is true; otherwise it stays null and update skips it.
     */
    public ChildOrderShiftViewHolder m_childOrderShiftViewHolder;

    public BaseContractOrderViewHolder(View v, boolean addChildOrderShiftViewHolder) {
        super(v);
        m_description = BaseUIUtil.findTextView(v, R.id.text_description);
        m_fill = BaseUIUtil.findTextView(v, R.id.text_fill);

        if (addChildOrderShiftViewHolder) {
            m_childOrderShiftViewHolder = new ChildOrderShiftViewHolder(v);
        }
    }

    @Override
    public void update(BaseTableRow modelRow) {
        // Such rows leave the views exactly as the last bound row left them.
        if (!(modelRow instanceof BaseOrderRow) || modelRow.auxiliary()) {
            return;
        }

        // Recurring investment rows are skipped and clear the text left by a previously bound row.
        if (modelRow instanceof LiveOrderRecurringInvestmentRow) {
            LiveOrderRecurringInvestmentRow rfqRow = (LiveOrderRecurringInvestmentRow) modelRow;
            m_description.setText("");
            if (m_fill != null) {
                m_fill.setText("");
            }

            return;
        }

        BaseOrderRow row = (BaseOrderRow) modelRow;
        Character sideC = row.getSide();
        // A missing side is passed on as null to the colouring call rather than rejected.
        Side side = sideC == null ? null : Side.get(sideC);

        // notNull keeps a null description from reaching the colouring code.
        m_description.setText(SharedUtils.colorSideOfDescription(m_description.getContext(), BaseUtils.notNull(row.getDescription()), side));
        if (m_fill != null) {
            m_fill.setText(row.getFillString());
        }

        if (m_childOrderShiftViewHolder != null) {
            m_childOrderShiftViewHolder.update(row);
        }
    }

}
