/*
 * Fetches contact-us HTML, optionally keyed by a pin, while a subscription shows an hourglass
 * state, then opens the page or an error dialog. The static open methods build the state and call
 * startAction. doAction hands the pin and a callback to GetContactUsHTMLAction, and that callback
 * clears the state from the subscription before showing the result. A cancel flag shared with the
 * cancel callback makes any late result be ignored.
 */
package com.lannelor.shared.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.ib.factory.EncryptedStringParam;

import utils.ICallback;

public class ContactUsLinkRetrievalState extends StatefullSubscription.HourglassState {

	public StatefullSubscription m_subscription;
	public EncryptedStringParam m_pin;
	public boolean m_cancelled;
	
	public ContactUsLinkRetrievalState(StatefullSubscription subscription) {
		// A null pin is still wrapped in a new EncryptedStringParam, so m_pin itself is never null
		// when doAction reads it.
		this(subscription, null);
	}

	public ContactUsLinkRetrievalState(StatefullSubscription subscription, String pin) {
		subscription.super(true);
		m_subscription = subscription;
		m_pin = new EncryptedStringParam(pin);
		// Cancelling sets m_cancelled before clearing the state, so a reply arriving afterwards is
		// dropped by the checks in doAction.
		cancelCallback(new Runnable() {
			public void run() {
				m_cancelled = true;
				m_subscription.clearStateSync(ContactUsLinkRetrievalState.this);
			}
		});
	}
	
	@Override public void doAction() {
		ICallback callback = new ICallback() {
			@Override public void done(Object html) {
				if (!m_cancelled) {
					m_subscription.clearStateSync(ContactUsLinkRetrievalState.this);
					m_subscription.contactUsHelper().openHTML((String) html, "contact_us.html", L.getString(R.string.CONTACT_US));
				}
			}
			
			@Override public void fail(String error) {
				if (!m_cancelled) {
					m_subscription.clearStateSync(ContactUsLinkRetrievalState.this);
					
					Activity activity = m_subscription.activity();
					// Without an activity the error is not shown, though the state has already
					// been cleared.
					if (activity != null) {
						Bundle args = new Bundle();
						args.putString("contact.us.error", error);
						// The error text goes under the same key that createErrorDialog reads back
						// to build the message dialog.
						activity.showDialog(135, args);
					}
				}
			}
		};
		
		GetContactUsHTMLAction.startGetContactUsActionWithPin(m_pin, callback);
	}
	
	public static void openContactUsWithPin(StatefullSubscription subscription, String pin) {
		ContactUsLinkRetrievalState state = new ContactUsLinkRetrievalState(subscription, pin);
		state.startAction();
	}

	public static void openDefaultContactUs(StatefullSubscription subscription) {
		ContactUsLinkRetrievalState state = new ContactUsLinkRetrievalState(subscription);
		state.startAction();
	}
	
	public static Dialog createErrorDialog(Activity activity, Bundle args) {
		String error = args.getString("contact.us.error");
		return BaseUIUtil.createMessageDialog(activity, error, null);
	}
}
