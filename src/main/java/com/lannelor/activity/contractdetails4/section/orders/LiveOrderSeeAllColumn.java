/*
 * Table column whose only holder wires a "see all" button to open the full orders page for the
 * row's contract. Each click builds an intent from the row's contract data and starts it from the
 * button's own context.
 */
package com.lannelor.activity.contractdetails4.section.orders;

import amc.table.BaseTableRow;

import android.content.Intent;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.OrdersTradesIntentBuilder;

public class LiveOrderSeeAllColumn extends Column
{
	public LiveOrderSeeAllColumn(){}

	@Override
	public ViewHolder createViewHolder(View view){ return new LiveOrderSeeAllViewHolder(view); }

	public static class LiveOrderSeeAllViewHolder extends ViewHolder
	{
		public final View m_seeAllButton;

		public LiveOrderSeeAllViewHolder(View view)
		{
			super(view);
			m_seeAllButton = view.findViewById(R.id.see_all_btn);
		}

		@Override
		public void update(BaseTableRow row)
		{
			// Any row that passes this test is cast to LiveOrderSeeAllRow, and the listener
			// captures that row, so each update rebinds the button to the current row.
			if(row.auxiliary() || row instanceof LiveOrderSeeAllRow)
			{
				LiveOrderSeeAllRow arow = (LiveOrderSeeAllRow)row;
				m_seeAllButton.setOnClickListener(v ->
					{
						// The orders page is scoped to this contract's conid-exchange, underlying
						// symbol and contract details, and it opens outside the root and with a
						// transparent background.
						Intent intent = new OrdersTradesIntentBuilder(OrdersTradesPageType.ORDERS)
								.conIdEx(arow.cdData().record().conidExch())
								.symbol(arow.cdData().record().contractDetails().underlying())
								.contractDetails(arow.cdData().data())
								.openInRoot(false)
								.transparent(true)
								.build(m_seeAllButton.getContext());

						m_seeAllButton.getContext().startActivity(intent);
					});
			}
		}
	}
}
