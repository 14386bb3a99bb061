package com.lannelor.shared.ui;

/**
 * Listener which called on dismiss event from its owner if it defined
 */

public interface IDismissListener {
	void dismiss();
}
