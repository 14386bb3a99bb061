package com.lannelor.shared.ui.table;

/**
 * Defines scrolling to a position; NULL is an implementation that does nothing, for when no
 * scroller exists.
 */
public interface IScrollable {
	IScrollable NULL = new IScrollable() {
		@Override
		public void scrollTo(int position) {
		}
	};

	void scrollTo(int position);
}
