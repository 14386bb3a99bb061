/*
 * Wraps another click listener and forwards each click only while Control reports no pending
 * account change. Otherwise the click is dropped and a warning text is passed to S.warning.
 */
package com.lannelor.activity.contractdetails2;

import android.view.View;

import control.Control;

import utils.S;

/**
 * Click listener that ignores clicks while an account change is pending.
 */
public class AccountChangeAwareClickListener implements View.OnClickListener {

	public final View.OnClickListener m_listener;

	public AccountChangeAwareClickListener(View.OnClickListener listener) {
		m_listener = listener;
	}

	@Override
	public void onClick(final View v) {
		if (Control.instance().isAccountChangePending()) {
			S.warning("click is ignored - AccountChangePending");
		} else {
			m_listener.onClick(v);
		}
	}

}
