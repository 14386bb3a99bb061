/*
 * Binds the expanded detail row of a cash position, with a convert button, a close-balance button
 * and an account warning. Each bind stores the position's symbol in m_symbol, and both click
 * listeners read it when clicked. update enables conversion only for allocation accounts. The
 * close button is shown only when a market value exists, the close action is allowed or disabled,
 * and the position is not in the base currency. Rows for the total cash position leave every view
 * as the earlier bind left it.
 */
package com.lannelor.activity.partitions;

import account.Account;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.converter.ConverterActivity;
import com.lannelor.activity.beltevia.BaseCloseCurrencyBottomSheetFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.portfolio.PortfolioMarketColumn;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import portfolio.Position;

public class ExpandCashRowViewHolder extends ViewHolder {

	/**
	 * Label read once, when the class loads.
	 */
	public static final String CLOSE_TEXT = L.getString(R.string.CLOSE_BALANCE);
	public final Button
			m_convertButton,
			m_closeBalanceButton;
	public final TextView
			m_warningTV;
	/**
	 * Replaced on each bind; the listeners read it at click time, so they act on the latest bound
	 * position.
	 */
	public String m_symbol;

	public ExpandCashRowViewHolder(Activity activity, View itemView) {
		super(itemView);

		m_convertButton = itemView.findViewById(R.id.convert_button);
		// The activity passed in is cast to BaseActivity here.
		m_convertButton.setOnClickListener(v -> ConverterActivity.startActivity((BaseActivity) activity, m_symbol));

		m_closeBalanceButton = itemView.findViewById(R.id.close_balance_button);
		m_closeBalanceButton.setOnClickListener(v -> {
			BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, m_symbol, "cls1pch");
		});
		m_warningTV = itemView.findViewById(R.id.cash_position_warning);
	}

	@Override
	public void update(BaseTableRow row) {

		Position position = PortfolioMarketColumn.getTableRowPosition(row);
		m_symbol = position.symbol();
		// For the total cash position nothing is changed here.
		if (!position.isTotalCashPosition()) {
			if (Account.isAccountAllocation(Control.instance().account())) {
				m_convertButton.setEnabled(true);
				m_warningTV.setVisibility(View.GONE);
				String marketValue = position.marketValue();
				// Needs a market value and at least one of the two close flags; otherwise the
				// button is hidden.
				if (BaseUtils.isNotNull(marketValue)
						&& (position.isCloseCashActionAllowed() || position.isCloseCashActionDisabled())) {
					if (position.isBaseCurrencyPosition()) {
						m_closeBalanceButton.setVisibility(View.GONE);
					} else {
						if (position.isCloseCashActionAllowed()) {
							updateCloseButton(CLOSE_TEXT, marketValue, true);
						} else if (position.isCloseCashActionDisabled()) {
							// A disabled close action still shows the button, but not enabled and
							// in the paler colour.
							updateCloseButton(CLOSE_TEXT, marketValue, false);
						}
					}
				} else {
					m_closeBalanceButton.setVisibility(View.GONE);
				}
			} else {
				// Non-allocation accounts see the warning instead, with conversion disabled and
				// close hidden.
				m_warningTV.setVisibility(View.VISIBLE);
				m_warningTV.setText(R.string.FX_CONV_PLEASE_SELECT_ACCOUNT_WARNING);
				m_convertButton.setEnabled(false);
				m_closeBalanceButton.setVisibility(View.GONE);
			}
		}
	}

	public final void updateCloseButton(String text, @NonNull String marketValue, boolean isEnabled) {
		// The value's direction and the enabled state choose the text colour.
		boolean isMarketValueDown = BaseUIUtil.isMarketValueDown(marketValue);
		int color = getCloseButtonColor(isMarketValueDown, isEnabled);
		m_closeBalanceButton.setText(text);
		m_closeBalanceButton.setTextColor(color);
		m_closeBalanceButton.setEnabled(isEnabled);
		m_closeBalanceButton.setVisibility(View.VISIBLE);
	}

	@ColorInt
	public final int getCloseButtonColor(boolean isMarketValueDown, boolean isEnabled) {
		// Enabled buttons use the 100 attributes and disabled ones the 25 attributes; for example
		// enabled and down gives buy_blue_100, and disabled and not down gives common_red_25.
		int blueAttr = isEnabled ? R.attr.buy_blue_100 : R.attr.buy_blue_25;
		int redAttr = isEnabled ? R.attr.common_red_100 : R.attr.common_red_25;
		// a balance that is down is closed with blue, otherwise red
		int attr = isMarketValueDown ? blueAttr : redAttr;
		return BaseUIUtil.getColorFromTheme(context(), attr);
	}
}
