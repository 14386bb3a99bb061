package com.lannelor.shared.ui.table;

/**
 * Receives a pips count; FixedColumnTextView reformats its current text when the count changes.
 */
public interface ICashPriceTextView {
	void pips(int value);
}
