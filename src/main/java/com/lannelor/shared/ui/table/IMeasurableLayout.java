package com.lannelor.shared.ui.table;

/**
 * Exposes the last width measure spec. FixedColumnTextView derives its width from it and
 * recomputes only when the spec changes.
 */
public interface IMeasurableLayout {
	int lastWidthMeasureSpec();
}
