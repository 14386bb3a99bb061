/*
 * Renders the name and value rows of a trade detail table, and rows that request a contract
 * clarification, through one view holder that reconfigures itself for whichever row it is given.
 * Theme colors and the clarification helper are created once per holder. Each update then resets
 * the tooltip click handler and hides either the clarification UI or the name and value views, so
 * no state from the previous row survives. Rows subclass BaseTradeRow to opt into the accent
 * color.
 */
package com.lannelor.activity.trades;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.ui.component.FormattedTextView;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;

import crypto.ContractClarificationOrigin;

public class TradeDetailColumn extends Column {

	public TradeDetailColumn(String... header) {
		super(100, Gravity.START, R.id.column_0, header);
	}

	@Override
	public ViewHolder createViewHolder(View cell) {
		return new TradeViewHolder(cell);
	}

	public static class TradeViewHolder extends ViewHolder {
		public final View m_rowView;
		public final TextView m_name;
		public final FormattedTextView m_value;
		public final ImageView m_tooltipIcon;
		public final ContractClarificationUILogic m_contractClarificationUILogic;
		public final int m_actionTextColor;
		public final int m_defaultTextColor;

		public TradeViewHolder(View view) {
			super(view);
			m_rowView = view;
			m_name = view.findViewById(R.id.name);
			m_value = view.findViewById(R.id.value);
			// Both colors are resolved once here, so update only picks between them.
			m_actionTextColor = BaseUIUtil.getAccentTextColor(m_rowView);
			m_defaultTextColor = BaseUIUtil.getColorFromTheme(m_rowView, R.attr.primary_text);
			m_contractClarificationUILogic = new ContractClarificationUILogic(m_rowView, -1);
			m_tooltipIcon = view.findViewById(R.id.tooltip_icon);
		}

		@Override
		public void update(BaseTableRow row) {
			if (row instanceof TradeTableRow) {
				m_name.setVisibility(View.VISIBLE);
				m_value.setVisibility(View.VISIBLE);

				TradeTableRow trow = (TradeTableRow) row;
				m_name.setText(trow.name());
				CharSequence value = trow.value();
				m_value.setText(trow.forceLtr() ? BaseUIUtil.forceLTRTextDirection(value) : value);
				initTooltipIcon(trow.tooltipSharedDialogId());
				PrivacyDisplayMode privacyDisplayMode = trow.privacyDisplayMode();
				m_value.initPrivacyDisplayMode(privacyDisplayMode);
				// Rows reporting a liquidation trade get the accent color; others are reset to the
				// primary text color.
				if (trow.resolveLiquidationTrade()) {
					m_value.setTextColor(m_actionTextColor);
				} else {
					m_value.setTextColor(m_defaultTextColor);
				}
				// Calls cleanUp and hideUI on the clarification helper, so a holder that last
				// showed a clarification row shows only the name and value.
				m_contractClarificationUILogic.cleanUp();
				m_contractClarificationUILogic.hideUI();
			} else if (row instanceof ContractClarificationRow) {
				m_name.setVisibility(View.GONE);
				m_value.setVisibility(View.GONE);
				// Passing null removes the row click listener and hides the tooltip icon via
				// visibleOrGone.
				initTooltipIcon(null);

				ContractClarificationRow contractClarificationRow = (ContractClarificationRow) row;
				// The listener is registered before the request is issued, and is passed as is,
				// even if still null.
				m_contractClarificationUILogic.onClarificationListener(contractClarificationRow.contractClarificationListener());
				m_contractClarificationUILogic.requestClarification(
						contractClarificationRow.contractClarificationType(),
						ContractClarificationOrigin.POSITION);
			}
		}

		/**
		 * A non-null id makes the whole row clickable to open that dialog, but only when the
		 * view's context is an Activity.
		 */
		public final void initTooltipIcon(Integer dialogId) {
			boolean dialogExists = dialogId != null;
			if (dialogExists) {
				m_rowView.setOnClickListener(view -> {
					Context context = view.getContext();
					if (context instanceof Activity) {
						((Activity) context).showDialog(dialogId);
					}
				});
			} else {
				m_rowView.setOnClickListener(null);
			}
			BaseUIUtil.visibleOrGone(m_tooltipIcon, dialogExists);
		}
	}

	public static abstract class BaseTradeRow extends BaseTableRow {
		/**
		 * Returns false by default, so subclasses override it to color the value with the accent
		 * color.
		 */
		public boolean resolveLiquidationTrade() {
			return false;
		}
	}

	public static class ContractClarificationRow extends BaseTradeRow {

		public final String m_contractClarificationType;

		/**
		 * Not set by the constructor; it stays null until the setter is called.
		 */
		public ContractClarificationUILogic.OnClarificationListener m_contractClarificationListener;

		public ContractClarificationRow(String contractClarificationType) {
			m_contractClarificationType = contractClarificationType;
		}

		public ContractClarificationUILogic.OnClarificationListener contractClarificationListener() {
			return m_contractClarificationListener;
		}

		public void contractClarificationListener(ContractClarificationUILogic.OnClarificationListener listener) {
			m_contractClarificationListener = listener;
		}

		public String contractClarificationType() {
			return m_contractClarificationType;
		}
	}

}
