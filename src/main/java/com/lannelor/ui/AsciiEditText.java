/*
 * Text input that, unless a feature flag allows Unicode, filters typed or pasted characters down
 * to a fixed code range. Rejected characters are reported to an optional listener.
 */
package com.lannelor.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import control.Control;

public class AsciiEditText extends TextInputEditText {

	public interface OnInvalidCharacterListener {
		void onInvalidCharacter(char c);
	}
	/**
	 * Created in init for every instance, even when it is never installed, so
	 * setInvalidCharacterListener never meets a null filter.
	 */
	private OnlyAsciiFilter m_asciiFilter;

	public void setInvalidCharacterListener(OnInvalidCharacterListener listener) {
		m_asciiFilter.invalidCharacterListener(listener);
	}

	public AsciiEditText(Context context) {
		super(context);
		init();
	}

	public AsciiEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AsciiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		m_asciiFilter = new OnlyAsciiFilter();
		// The filter is installed only when the feature flag disallows Unicode search; otherwise
		// the listener is stored but never called.
		if (!Control.instance().allowedFeatures().allowUnicodeContractSearch()) {
			setFilters(new InputFilter[]{
					m_asciiFilter
			});
		}
	}


	public static class OnlyAsciiFilter extends LoginFilter.UsernameFilterGeneric {
		public OnInvalidCharacterListener m_invalidCharacterListener;

		@Override
		public void onInvalidCharacter(char c) {
			OnInvalidCharacterListener listener = m_invalidCharacterListener;
			if (listener != null) {
				listener.onInvalidCharacter(c);
			}
		}

		public void invalidCharacterListener(OnInvalidCharacterListener listener) {
			m_invalidCharacterListener = listener;
		}

		@Override
		public boolean isAllowed(char c) {
			// Allows code points 0x1F through 0x80 inclusive; for example 'A' (0x41) passes and
			// 'é' (0xE9) is rejected.
			return c >= '\u001f' && c <= '\u0080';
		}
	}
}
