/*
 * Text input layout that reports the baseline of its inner text field so that rows align to the
 * typed text.
 */
package com.lannelor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

public class BaselineSupportTextInputLayout extends TextInputLayout {

	public BaselineSupportTextInputLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getBaseline() {
		View editText = getEditText();
		if (editText != null) {
			// The field's own baseline is offset by its top within this layout to give the
			// layout's baseline.
			return editText.getTop() + editText.getBaseline();
		}
		return super.getBaseline();
	}
}
