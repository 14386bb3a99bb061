/*
 * Keeps a pending-account warning, a disclaimer panel and a complete-application button in step
 * with the selected account. One listener is registered with Control and with the optional account
 * chooser. It stores the account and posts adjustGui to the warning view, which shows the warning
 * only while that account is pending. Disclaimer and button texts come from a key-to-text map that
 * Control hands to a callback, and a key with no text hides the matching view; destroy undoes both
 * listener registrations.
 */
package com.lannelor.shared.activity.account;

import account.Account;
import account.IAccountUpdateListener;

import amc.datamodel.account.AccountDataType;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.util.IDestroyable;
import com.connection.util.BaseUtils;

import control.Control;

import custom.ICustomPendAccoDisclaimersProcessor;

import java.util.Map;

import utils.S;

public class PendingAccountAdapter implements IDestroyable {

	final public View m_pendingAccountWarningView;
	public final AccountChoicerView m_accChooser;
	public Account m_account;

	public final Button m_completeIbApplicationButton;
	final public View m_disclaimerContainer;
	public final TextView m_disclaimerTextView;

	/**
	 * Both callbacks replace m_account and defer the visibility change through post, so it runs on
	 * the view's message queue rather than inside the callback.
	 */
	final public IAccountUpdateListener m_accountChangeListener = new IAccountUpdateListener() {
		@Override
		public void accountSelected(Account account) {
			m_account = account;
			if (m_pendingAccountWarningView != null) {
				m_pendingAccountWarningView.post(new Runnable() {
					@Override
					public void run() {
						adjustGui(); //show or hide warning
					}
				});
			}

		}

		@Override
		public void accountUpdated(Account account) {
			// Updates for any account other than the held one are ignored; a matching update swaps
			// in the new object so adjustGui reads its current pending state.
			if (BaseUtils.equals(m_account, account)){
				m_account = account;
				if (m_pendingAccountWarningView != null) {
					m_pendingAccountWarningView.post(new Runnable() {
						@Override
						public void run() {
							adjustGui(); //show or hide warning
						}
					});
				}
			}
		}
	};

	public PendingAccountAdapter (View ui, AccountChoicerView accChooser){
		m_pendingAccountWarningView = ui.findViewById(R.id.pending_account_container);
		m_disclaimerContainer = ui.findViewById(R.id.disclaimer_container);
		m_disclaimerTextView = (TextView) ui.findViewById(R.id.disclaimer_text);
		m_disclaimerContainer.setVisibility(View.GONE);
		m_accChooser = accChooser;

		// The listener is registered before it is fed Control's current account, so the warning
		// matches the account already selected when the screen opens.
		Control.instance().addAccountListener(m_accountChangeListener);
		m_accountChangeListener.accountSelected(Control.instance().account());
		if (m_accChooser != null) {
			m_accChooser.addAccounListener(m_accountChangeListener);
		}

		m_completeIbApplicationButton = (Button) ui.findViewById(R.id.sso_ib_link);
		m_completeIbApplicationButton.setOnClickListener(v -> AssoAuthenticator.openCompleteApplicationSsoOrHttpsUrl(v.getContext()));
		// The button stays hidden unless Control reports pending accounts and the map holds a text
		// under COMPLETE_IB_APPLICATION, which then becomes its label.
		m_completeIbApplicationButton.setVisibility(View.GONE);
		if (Control.instance().hasPendingAccounts()) {
			updateCompleteIbApplicationLink("COMPLETE_IB_APPLICATION");
		}
	}

	public void updateDisclaimerTextView(final String disclaimerKey) {
		Control.instance().getOrRequestPendingAccountDisclaimers(new ICustomPendAccoDisclaimersProcessor() {
			@Override
			public void onPendingAccountDisclaimers(final Map disclaimersMap) {
				// The map arrives through a callback, so the lookup and all view changes run in a
				// Runnable posted to the text view.
				m_disclaimerTextView.post(new Runnable() {
					@Override
					public void run() {
						final String disclaimer = (String) disclaimersMap.get(disclaimerKey);
						if (BaseUtils.isNotNull(disclaimer)) {
							m_disclaimerContainer.setVisibility(View.VISIBLE);
							m_disclaimerTextView.setText(disclaimer);
						} else {
							S.err("PendingAccountAdapter: failed to get disclaimer text for key=" + disclaimerKey);
							m_disclaimerContainer.setVisibility(View.GONE);
						}
					}
				}); // should be executed in appropriate UI thread
			}
		});
	}

	public final void updateCompleteIbApplicationLink(final String disclaimerKey) {
		Control.instance().getOrRequestPendingAccountDisclaimers(new ICustomPendAccoDisclaimersProcessor() {
			@Override
			public void onPendingAccountDisclaimers(final Map disclaimersMap) {
				// Unlike the disclaimer panel, the button update goes through
				// BaseTwsPlatform.invokeInUIThread instead of posting to a view.
				BaseTwsPlatform.invokeInUIThread(new Runnable() {
					@Override
					public void run() {
						final String disclaimer = (String) disclaimersMap.get(disclaimerKey);
						if (BaseUtils.isNotNull(disclaimer)) {
							m_completeIbApplicationButton.setVisibility(View.VISIBLE);
							m_completeIbApplicationButton.setText(disclaimer);
						} else {
							S.err("PendingAccountAdapter: failed to get disclaimer text for key=" + disclaimerKey);
							m_completeIbApplicationButton.setVisibility(View.GONE);
						}
					}
				});
			}
		});
	}

	public void updateAccountDisclaimerText(final AccountDataType accountDataType, boolean visible) {
		// Uses Control's account, not m_account. Example: visible with a pending account and
		// MARGINS looks up ACCOUNT_MARGINS; any other unmapped type logs and hides the panel, as
		// does a hidden view or a null or non-pending account.
		Account account = Control.instance().account();
		if (visible && account != null && account.isPending()) {
			String disclekey = accountDataType == AccountDataType.BALANCES ? "ACCOUNT_BALANCES" :
					accountDataType == AccountDataType.MARGINS ? "ACCOUNT_MARGINS" :
					accountDataType == AccountDataType.FUNDS ? "ACCOUNT_FUNDS" :
					accountDataType == AccountDataType.MKT_VALUE ? "ACCOUNT_MARKET_VALUE" : null;
			if (!BaseUtils.isNull(disclekey)) {
				updateDisclaimerTextView(disclekey);
			} else {
				S.err("PendingAccountAdapter: failed to find disclaimer text for AccountDataType="+accountDataType.name());
				m_disclaimerContainer.setVisibility(View.GONE);
			}
		} else {
			m_disclaimerContainer.setVisibility(View.GONE);
		}
	}

	public void adjustGui() {
		if (m_pendingAccountWarningView != null) {
			m_pendingAccountWarningView.setVisibility(m_account != null && m_account.isPending() ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void destroy() {
		Control.instance().removeAccountListener(m_accountChangeListener);
		if (m_accChooser != null) {
			m_accChooser.removeAccounListener(m_accountChangeListener);
		}
	}

	public void notifyAccountChanged(Account account) {
		// A null account is ignored and the warning keeps its state; otherwise it is handled
		// exactly like a selection.
		if (account != null) {
			m_accountChangeListener.accountSelected(account);
		}
	}
}
