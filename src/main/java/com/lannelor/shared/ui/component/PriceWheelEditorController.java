/*
 * Static helpers that step and parse prices under a PriceRule. onPlus and onMinus do the
 * arithmetic in BigDecimal, so 0.1 + 0.2 gives 0.3 rather than 0.30000000000000004. They then
 * clamp the result with verifyValue and convert it with the rule's getPrice. parsePriceValue turns
 * entered text into a Price or null.
 */
package com.lannelor.shared.ui.component;

import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.connection.util.BaseUtils;

import control.Price;
import control.PriceRule;

import java.math.BigDecimal;

import utils.S;

public abstract class PriceWheelEditorController extends BaseWheelEditorController {
	public static Price onPlus(double value, PriceRule priceRule, double dStep) {
		// A null rule falls back to PriceRule.createDefault().
		priceRule = priceRule != null ? priceRule : PriceRule.createDefault();
		return priceRule.getPrice(verifyValue(BigDecimal.valueOf(value).add(BigDecimal.valueOf(dStep)).doubleValue(),
			priceRule, dStep));
	}

	public static Price onMinus(double value, PriceRule priceRule, double dStep) {
		priceRule = priceRule != null ? priceRule : PriceRule.createDefault();
		return priceRule.getPrice(verifyValue(BigDecimal.valueOf(value).subtract(BigDecimal.valueOf(dStep)).doubleValue(),
			priceRule, dStep));
	}

	/**
	 * No clamping when the rule is null or allows negatives. Otherwise the floor is 0 or dStep and
	 * the ceiling is Double.MAX_VALUE - dStep; for example, with step 0.05 and zero disallowed,
	 * -0.05 becomes 0.05.
	 */
	public static double verifyValue(double value, PriceRule priceRule, Double dStep) {
		if (priceRule != null && !priceRule.allowNegativePrice()) {
			if (priceRule.allowZeroPrice()) {
				value = Math.min(Double.MAX_VALUE - dStep, Math.max(value, 0));
			} else {
				value = Math.min(Double.MAX_VALUE - dStep, Math.max(value, dStep));
			}
		}
		return value;
	}

	public static Price parsePriceValue(String value, boolean hasNone, boolean hasMkt, boolean showNoneIfEmpty,
										    PriceRule priceRule) {
		Price result = null;
		String text = AOrderParamItem.safeNotNullTrim(value);
		// Blank text with neither a none nor a market option parses as "0.0".
		if (BaseUtils.isNull(text) && !hasNone && !hasMkt) {
			text = String.valueOf(0.0);
		}
		if (BaseUtils.isNotNull(text)) {
			if (PriceRule.isNone(text)) {
				result = priceRule.getPrice(PriceRule.NONE_VALUE);
			} else if(S.equalsIgnoreCase(value, " ")) {
				result = priceRule.getPrice(PriceRule.EMPTY_VALUE);
			} else {
				try {
					result = priceRule.getPrice(text);
				} catch (NumberFormatException ex) {
					// unparsable input yields null
				}
			}
		} else if(showNoneIfEmpty) {
			result = priceRule.getPrice(PriceRule.NONE_VALUE);
		} else if(hasMkt) {
			result = priceRule.getPrice(PriceRule.EMPTY_VALUE);
		}
		return result;
	}

	protected PriceWheelEditorController() {
		super(null);
	}
}
