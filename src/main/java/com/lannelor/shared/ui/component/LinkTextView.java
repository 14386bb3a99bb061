/*
 * A text view that passes link click callbacks and the close-after-download setting to a
 * LinkTextViewLogic it owns. When the AllowedFeatures flag checked in the constructor is on, a
 * custom spannable factory is installed and stripUnderLines does nothing.
 */
package com.lannelor.shared.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.lannelor.shared.util.HsbcSpannableFactory;

import control.AllowedFeatures;

public class LinkTextView extends AppCompatTextView {
	/**
	 * Created during field initialisation, before any constructor body runs.
	 */
	private final LinkTextViewLogic m_linkTextViewLogic = new LinkTextViewLogic(this);

	public void linkClickCallback(final Runnable runnable, boolean openInWebView) {
		m_linkTextViewLogic.linkClickCallback(runnable, openInWebView);
	}

	public void linkClickUrlCallback(final LinkTextViewLogic.LinkClickUrlCallback linkClickUrlCallback, boolean openInWebView) {
		m_linkTextViewLogic.linkClickCallback(linkClickUrlCallback, openInWebView);
	}

	public void closeWebViewAfterDownload(boolean b) {
		m_linkTextViewLogic.closeWebViewAfterDownload(b);
	}

	public LinkTextView(Context context) {
		this(context, null);
	}

	public LinkTextView(Context context, AttributeSet attrs) {
		// Uses the platform's default text view style attribute when none is given.
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (AllowedFeatures.useHsbcUi()) {
			// The factory gets the text size as it stands at construction.
			setSpannableFactory(HsbcSpannableFactory.getInstance(context, getTextSize()));
		}
	}

	public void stripUnderLines() {
		if (!AllowedFeatures.useHsbcUi()) {
			m_linkTextViewLogic.stripUnderLines();
		}
	}
}
