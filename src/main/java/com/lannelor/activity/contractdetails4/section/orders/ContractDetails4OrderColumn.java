/*
 * Table column for the contract's orders list, whose view holder adds a status icon and fill text
 * on top of the shared order row layout. Recurring-investment rows get the accent-tinted recurring
 * icon, their instruction text and the next scheduled date. Other order rows get an icon chosen by
 * comparing the row's background colour with the status colours. Auxiliary rows and rows that are
 * not orders keep only the base holder's update.
 */
package com.lannelor.activity.contractdetails4.section.orders;

import amc.datamodel.orders.BaseOrderRow;
import amc.table.BaseTableRow;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.contractdetails.BaseContractOrderViewHolder;
import com.lannelor.shared.activity.liveorders.LiveOrderRecurringInvestmentRow;
import com.lannelor.shared.activity.liveorders.StatusView;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.RecurringInvestmentStatusHelper;

import utils.DateFormatHelper;

public class ContractDetails4OrderColumn extends Column
{
	public ContractDetails4OrderColumn()
	{
		// A single column with width 100, left gravity and one empty header string.
		super(100,Gravity.LEFT,-1,new String[]{""});
	}

	@Override
	public ViewHolder createViewHolder(View view)
	{
		return new ContractOrderViewHolder(view,true);
	}

	public static class ContractOrderViewHolder extends BaseContractOrderViewHolder
	{
		public final ImageView m_statusImage;

		public final View m_labelFill;

		public final int m_filledIconTint;
		public final int m_accentColor;

		public ContractOrderViewHolder(View view,boolean clickable)
		{
			super(view,clickable);

			m_statusImage = view.findViewById(R.id.view_status);
			m_labelFill = view.findViewById(R.id.label_fill);
			// Both theme colours are resolved once per holder, not on every update.
			m_filledIconTint = BaseUIUtil.getColorFromTheme(view,R.attr.primary_text);
			m_accentColor = BaseUIUtil.getColorFromTheme(view,R.attr.colorAccent);
		}

		@Override
		public void update(BaseTableRow row)
		{
			super.update(row);

			if((row instanceof BaseOrderRow) && !row.auxiliary())
			{
				boolean isRecInvestment = row instanceof LiveOrderRecurringInvestmentRow;
				// The fill label is hidden for recurring investments and shown for every other
				// order row, so a reused view never keeps the wrong state.
				BaseUIUtil.visibleOrGone(m_labelFill, !isRecInvestment);

				if(isRecInvestment)
				{
					LiveOrderRecurringInvestmentRow recRow = (LiveOrderRecurringInvestmentRow)row;

					m_statusImage.setImageResource(R.drawable.ic_recurring_investments);
					m_statusImage.setImageTintList(ColorStateList.valueOf(m_accentColor));

					m_description.setText(RecurringInvestmentStatusHelper.getTwsInstruction(recRow.data()));
					// The fill text shows the next maturity date, formatted month-day-year, inside
					// the scheduled-date string.
					m_fill.setText(L.getString(R.string.RI_SCHEDULED_DATE, DateFormatHelper.MONTH_DAY_YEAR_FORMAT.format(recRow.data().nextMaturityDate())));
				}
				else
				{
					BaseOrderRow brow = (BaseOrderRow)row;

					// A null tint is applied for cancelled orders, which clears any tint a
					// recycled view carried over from a previous row.
					ColorStateList iconTint = null;
					int imagesRes;

					// The status is taken from the row's background colour: the cancelled colour
					// gives the cancelled icon, the filled colour gives a checkmark in the primary
					// text colour, and any other colour gives the pending icon tinted with that
					// same colour.
					if(brow.getBgColor() == StatusView.CANCELED_COLOR)
						imagesRes = R.drawable.ic_orders_cancelled;

					else if(brow.getBgColor() == StatusView.FILLED_COLOR)
					{
						iconTint = ColorStateList.valueOf(m_filledIconTint);
						imagesRes = R.drawable.ic_checked;
					}
					else
					{
						iconTint = ColorStateList.valueOf(brow.getBgColor());
						imagesRes = R.drawable.ic_orders_pending;
					}

					ImageViewCompat.setImageTintList(m_statusImage,iconTint);
					m_statusImage.setImageResource(imagesRes);
				}
			}
		}
	}
}
