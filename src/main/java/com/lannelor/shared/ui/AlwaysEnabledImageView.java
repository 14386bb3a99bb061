package com.lannelor.shared.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that ALWAYS appears as enabled.
 * Used for image/menu icons that should never appear greyed out.
 */
public class AlwaysEnabledImageView extends AppCompatImageView {

	/**
	 * Instantiates a new always enabled image view.
	 * @param context	- the context to use
	 */
	public AlwaysEnabledImageView(final Context context) {
		super(context);
	}

	/**
	 * Instantiates a new always enabled image view.
	 * @param context	- the context to use
	 * @param attrs		- the attribute set to use
	 */
	public AlwaysEnabledImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Instantiates a new always enabled image view.
	 * @param context	- the context to use
	 * @param attrs		- the attribute set to use
	 * @param defStyle	- the style to use
	 */
	public AlwaysEnabledImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/*
	 * OVERRIDDEN void setEnabled (boolean enabled) since this should always appear enabled
	 * (non-Javadoc)
	 * @see android.view.View#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// NOTE: intentionally empty
	}
}
