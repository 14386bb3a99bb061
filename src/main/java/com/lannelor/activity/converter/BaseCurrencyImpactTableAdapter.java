/*
 * Fills a two-column "from" and "to" currency impact table from an order preview response. Each
 * column shows the currency code, the current value and the value after the trade, either a single
 * value or a min-max range. Values are treated as negative only below -0.5 and are then shown in
 * the theme's red. Subclasses decide how the table is shown and how numbers are formatted, and may
 * override the error, warning and focus hooks, which do nothing by default.
 */
package com.lannelor.activity.converter;

import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.ComparableForegroundColorSpan;
import com.lannelor.shared.util.BaseUIUtil;

import java.text.NumberFormat;
import java.util.List;

import orders.preview.OrderPreviewMessage;

public abstract class BaseCurrencyImpactTableAdapter
{
	public final TextView m_fromTableHeader;
	public final TextView m_fromTableCurrent;
	public final TextView m_fromTableAfter;
	public final TextView m_toTableHeader;
	public final TextView m_toTableCurrent;
	public final TextView m_toTableAfter;
	public final int m_notifyColor;
	public final NumberFormat m_formatter;

	public BaseCurrencyImpactTableAdapter(View v)
	{
		// The formatter comes from the subclass and is created before any view lookup; formatValue
		// and the range text both use it.
		m_formatter = createNumberFormat();

		m_fromTableHeader = v.findViewById(R.id.balance_from_currency_code);
		m_fromTableCurrent = v.findViewById(R.id.from_currency_current);
		m_fromTableAfter = v.findViewById(R.id.from_currency_after_conversion);
		m_toTableHeader = v.findViewById(R.id.balance_to_currency_code);
		m_toTableCurrent = v.findViewById(R.id.to_currency_current);
		m_toTableAfter = v.findViewById(R.id.to_currency_after_conversion);

		m_notifyColor = BaseUIUtil.getColorFromTheme(v, R.attr.common_red_100);
	}

	public void update(OrderPreviewMessage.OrderPreviewMessageResponse msg)
	{
		// A null response or invalid impact data shows the error hook and blanks all six cells;
		// otherwise the table is made visible first and then filled.
		OrderPreviewMessage.ImpactCurrenciesData impactData = msg != null ? msg.impactCurrencies() : null;
		if(msg == null || !OrderPreviewMessage.ImpactCurrenciesData.isValid(impactData))
		{
			displayErrorMessage(msg);
			clearTable();
		}
		else
		{
			makeTableVisible(msg);

			updateFromColumn(impactData.fromCurrency());
			updateToColumn(impactData.toCurrency());
			updateWarnings(msg.warnings());
			requestFocus();
		}
	}

	public void requestFocus(){}

	public final void updateFromColumn(OrderPreviewMessage.ImpactCurrency fromCurrency)
	{
		updateColumn(fromCurrency, m_fromTableHeader, m_fromTableCurrent, m_fromTableAfter);
	}

	public final void updateToColumn(OrderPreviewMessage.ImpactCurrency toCurrency)
	{
		updateColumn(toCurrency, m_toTableHeader, m_toTableCurrent, m_toTableAfter);
	}

	public final void updateColumn(OrderPreviewMessage.ImpactCurrency fromCurrency, TextView headerText, TextView currencyText, TextView afterConversionText)
	{
		headerText.setText(fromCurrency.currency());
		// A null value counts as non-negative. For example, -0.4 stays uncoloured and -0.6 turns
		// red.
		boolean isCurrentAccountingValuePositive = !(fromCurrency.current() != null && fromCurrency.current() < -0.5);
		currencyText.setText(BaseUIUtil.forceLTRTextDirection(coloredValue(formatValue(fromCurrency.current()), !isCurrentAccountingValuePositive)));

		boolean isAfterTradeAccountingValuePositive;
		if(fromCurrency.isRange())
		{
			// A range is red when either bound is below -0.5; for a range of -1 to 3 the whole
			// range text is red.
			isAfterTradeAccountingValuePositive = !(fromCurrency.afterTradeMin() < -0.5 || fromCurrency.afterTradeMax() < -0.5);
			afterConversionText.setText(BaseUIUtil.forceLTRTextDirection(coloredValue(fromCurrency.getAfterTradeRange(m_formatter), !isAfterTradeAccountingValuePositive)));
		}
		else
		{
			isAfterTradeAccountingValuePositive = !(fromCurrency.afterTrade() != null && fromCurrency.afterTrade() < -0.5);
			afterConversionText.setText(BaseUIUtil.forceLTRTextDirection(coloredValue(formatValue(fromCurrency.afterTrade()), !isAfterTradeAccountingValuePositive)));
		}
	}

	public final CharSequence coloredValue(String accountingValue, boolean accountingValueNegative)
	{
		if(accountingValueNegative)
		{
			SpannableString spanString = new SpannableString(accountingValue);
			// The span covers the whole text, so the value and any sign or grouping characters
			// share the one colour.
			spanString.setSpan(new ComparableForegroundColorSpan(m_notifyColor), 0, accountingValue.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			return spanString;
		}
		return accountingValue;
	}

	public void clearTable()
	{
		m_fromTableHeader.setText("");
		m_fromTableCurrent.setText("");
		m_fromTableAfter.setText("");
		m_toTableHeader.setText("");
		m_toTableCurrent.setText("");
		m_toTableAfter.setText("");
	}

	public void updateWarnings(List<OrderPreviewMessage.Warning> warnings){ }

	public abstract void makeTableVisible(OrderPreviewMessage.OrderPreviewMessageResponse msg);

	public final String formatValue(Double value)
	{
		// A null value gives an empty cell. Every "-0" in the formatted text becomes "0", so a
		// small negative value that rounds to "-0" shows as "0".
		return value == null ? "" : m_formatter.format(value).replaceAll("-0", "0");
	}

	public abstract NumberFormat createNumberFormat();

	public void displayErrorMessage(OrderPreviewMessage.OrderPreviewMessageResponse msg){ }
}
