/*
 * A FrameLayout subclass that adds no behavior and only passes its context and attributes on.
 */
package com.lannelor.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FixedColumnScreenWidthRowLayout extends FrameLayout {
	public FixedColumnScreenWidthRowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
