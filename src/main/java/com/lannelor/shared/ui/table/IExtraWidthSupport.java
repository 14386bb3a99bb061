package com.lannelor.shared.ui.table;

/**
 * Accepts a number of extra pixels to add to a view's width.
 */
public interface IExtraWidthSupport {
	void extraWidth(int pixels);
}
