/*
 * Keeps a set of price, change and change-percent text views in step with market data records.
 * Subclasses supply the field lists and a logger name, and updateFromRecord first writes the texts
 * and then recolors the fields. Text writes skip fields that already show the value. Price types
 * 1, 6 and 5 get the delayed, frozen or halted colors; each field's own colors are saved when a
 * decorated type begins and put back when it ends. m_priceType holds the last type applied, so
 * decoration is only redone when the type changes.
 */
package com.lannelor.shared.ui;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.ILog;

import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.NamedLogger;

/**
 * View model used for displaying price panel data
 */

public abstract class BasePricePanelViewModel {
	/**
	 * Theme colors are read once from the view's context in the constructor and never re-read,
	 * since the fields are final.
	 */
	public final int m_changePositive;
	public final int m_changeNegative;
	public final int m_delayedPriceBackground;
	public final int m_frozenPriceForeground;
	public final int m_haltedPriceForeground;
	public final int m_haltedPriceBackground;

	/**
	 * Fallback colors for fields with no saved entry. Each save overwrites them, so they hold the
	 * colors of the last field saved.
	 */
	public ColorStateList m_priceForeground;
	public Drawable m_priceBackground;
	/**
	 * -1 is not a decorated type, so if the first type applied is decorated, the fields' current
	 * colors are saved before any decoration.
	 */
	public int m_priceType = -1;
	/**
	 * Original colors per field, keyed by view instance. Entries are replaced each time a
	 * decorated type begins and are never removed.
	 */
	private final Map<TextView, ColorStateList> m_savedForegrounds = new HashMap<>();
	private final Map<TextView, Drawable> m_savedBackgrounds = new HashMap<>();


	public BasePricePanelViewModel(View view) {
		m_changePositive = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.positive);
		m_changeNegative = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.negative);
		m_delayedPriceBackground = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.delayed_bg);
		m_frozenPriceForeground = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.secondary_text);
		m_haltedPriceForeground = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.halted_fg);
		m_haltedPriceBackground = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.halted_bg);
	}

	public abstract List<TextView> getPricesFields();

	public abstract List<TextView> getChangePriceFields();

	public abstract List<TextView> getChangePercentFields();

	public abstract String loggerName();

	/**
	 * loggerName() runs during base-class construction, before subclass fields are assigned, so
	 * its result must not depend on them.
	 */
	public final ILog m_logger = new NamedLogger(loggerName() + "@" + hashCode());

	public ILog logger() {
		return m_logger;
	}

	/**
	 * Formats lastPrice value according to priceType
	 *
	 * @param priceType type of lastPrice, possible values is in MktDataShowMode
	 * @param lastPrice lastPrice value to be formatted
	 * @return formatted CharSequence regarding priceType, empty if lastPrice is null
	 */
	public final CharSequence formatLastPrice(int priceType, String lastPrice) {
		if (lastPrice != null) {
			return BaseUIUtil.formatLastPriceIfNeeded(priceType, lastPrice);
		} else {
			return "";
		}
	}

	public void setChangeText(TextView field, CharSequence value) {
		field.setText(BaseUIUtil.forceLTRTextDirection(value));
	}

	public void setChangPercentText(TextView changePercentField, CharSequence changePercent) {
		changePercentField.setText(BaseUIUtil.forceLTRTextDirection(changePercent));
	}

	/**
	 * removeFormatting true forces the write. Otherwise a field whose current text already equals
	 * the new text is left untouched.
	 */
	public void setPriceText(TextView field, CharSequence text, boolean removeFormatting) {
		if (removeFormatting || !field.getText().equals(text)) {
			field.setText(BaseUIUtil.forceLTRTextDirection(text));
		}
	}

	public void setPriceText(Record record, int priceType) {
		// The filter below compares plain strings of the formatted price, so a field already
		// showing the same characters is skipped whatever its styling. The others are rewritten
		// with pip styling from the record's rendering hint.
		CharSequence value = formatLastPrice(priceType, record.lastPrice());
		// Update only differs fields
		getPricesFields().stream().filter(field -> !field.getText().toString().equals(value.toString())).forEach(field -> {
			setPriceText(field, BaseUIUtil.createPipsPrice(value, record.priceRenderingHint()), true);
		});
	}

	public void setChangeText(Record record) {
		String changePrice = record.changePrice();
		// Only the change value gets pip styling; the percent below only gets a sign prefix.
		CharSequence value = BaseUIUtil.createPipsPrice(changePrice, record.priceRenderingHint());
		getChangePriceFields().stream().filter(changePriceField -> !changePriceField.getText().equals(changePrice)).forEach(changePriceField -> {
			setChangeText(changePriceField, value);
		});

		String changePercent = formatChangePercent(record.changePercent());
		getChangePercentFields().stream().filter(changePercentField -> !changePercentField.getText().equals(changePercent)).forEach(changePercentField -> {
			setChangPercentText(changePercentField, changePercent);
		});
	}

	/**
	 * A value starting with a digit gets a plus sign, for example "1.25%" becomes "+1.25%".
	 * "-0.5%", null and "" come back unchanged.
	 */
	public String formatChangePercent(String changePercent) {
		if (changePercent != null && !changePercent.isEmpty() && Character.isDigit(changePercent.charAt(0))) {
			changePercent = "+" + changePercent;
		}
		return changePercent;
	}

	/**
	 * These are the types updatePriceDecoration colors: 1 delayed, 6 frozen, 5 halted.
	 */
	public final boolean isDecorated(int priceType) {
		return priceType == 1 ||
				priceType == 6 ||
				priceType == 5;
	}

	/**
	 * Example: -1 to 1 saves each field's colors and sets the delayed background. 1 to 6 saves
	 * nothing, applies the frozen text color and restores the background. 6 to 0 restores both
	 * saved colors. Moves between undecorated types change nothing.
	 */
	public void updatePriceDecoration(int priceType) {
		// update color/background only when priceType has changed
		// in other cases it will be the same
		if (m_priceType != priceType) {
			getPricesFields().forEach(field -> {
				boolean wasDecorated = isDecorated(m_priceType);
				boolean markToDecorate = isDecorated(priceType);
				if (wasDecorated && !markToDecorate) {
					// Leaving decoration: a field never saved falls back to the last saved colors.
					field.setTextColor(m_savedForegrounds.getOrDefault(field, m_priceForeground));
					field.setBackground(m_savedBackgrounds.getOrDefault(field, m_priceBackground));
				} else {
					if (!wasDecorated && markToDecorate) {
						// price was not decorated before, save current background to restore later
						m_priceForeground = field.getTextColors();
						m_priceBackground = field.getBackground();
						m_savedForegrounds.put(field, m_priceForeground);
						m_savedBackgrounds.put(field, m_priceBackground);
					}

					// Type 1 keeps the original text color and swaps only the background. Type 6
					// keeps the original background and changes only the text color. Type 5
					// replaces both.
					if (priceType == 1) {
						field.setTextColor(m_savedForegrounds.getOrDefault(field, m_priceForeground));
						field.setBackground(new ColorDrawable(m_delayedPriceBackground));
					} else if (priceType == 6) {
						field.setTextColor(m_frozenPriceForeground);
						field.setBackground(m_savedBackgrounds.getOrDefault(field, m_priceBackground));
					} else if (priceType == 5) {
						field.setTextColor(m_haltedPriceForeground);
						field.setBackground(new ColorDrawable(m_haltedPriceBackground));
					}
				}
			});
		}
	}

	public void setChangeColor(int color) {
		getChangePriceFields().forEach(field -> {
			field.setTextColor(color);
		});

		getChangePercentFields().forEach(field -> {
			field.setTextColor(color);
		});
	}

	public void updateChangeColor(Record record) {
		// Any change value that isUncheckedMarketValueDown does not report as down gets the
		// positive color, on both change and percent fields.
		int color = BaseUIUtil.isMarketValueDown(record.changePrice()) ? m_changeNegative : m_changePositive;
		setChangeColor(color);
	}

	public void updateTexts(Record record, int priceType) {
		setPriceText(record, priceType);
		setChangeText(record);
	}

	public void updateDecorations(Record record, int priceType) {
		updatePriceDecoration(priceType);
		updateChangeColor(record);
	}

	public void updateFromRecord(Record record) {
		// The price type comes from the record and its exchange, or its listing exchange.
		int priceType = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false);
		updateFromRecord(record, priceType);
	}

	public void updateFromRecord(Record record, int priceType) {
		updateTexts(record, priceType);
		updateDecorations(record, priceType);
		// Assigned last because updatePriceDecoration compares the new type with the previous one.
		this.m_priceType = priceType;
	}

	/**
	 * Null arrays and null entries are dropped, so a layout without some views still gives a
	 * usable list, possibly empty.
	 */
	public static List<TextView> fieldsAsList(TextView... fields) {
		List<TextView> result = new ArrayList<>();
		if (fields != null) {
			for (TextView field : fields) {
				if (field != null) {
					result.add(field);
				}
			}
		}

		return result;
	}

}
