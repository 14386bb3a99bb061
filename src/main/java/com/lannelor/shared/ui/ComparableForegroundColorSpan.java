/*
 * A foreground color span whose equality and hash come from its color alone, so two spans of the
 * same color are equal and count once in a hash set.
 */
package com.lannelor.shared.ui;

import android.text.style.ForegroundColorSpan;

/**
 * ForegroundColorSpan that supports equality comparison and hash-based collections
 */

public class ComparableForegroundColorSpan extends ForegroundColorSpan {

	public ComparableForegroundColorSpan(int color) {
		super(color);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ComparableForegroundColorSpan)) {
			return false;
		}

		ComparableForegroundColorSpan other = (ComparableForegroundColorSpan)obj;
		return other.getForegroundColor() == getForegroundColor();
	}

	@Override
	public int hashCode() {
		return getForegroundColor();
	}

}
