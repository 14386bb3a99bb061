/*
 * Runs one contact-us HTML request on an IBKey instance and reports the outcome to an ICallback.
 * The static starter creates the IBKey, sets the pin and starts the action. run passes the pin and
 * the current UI language to the IBKey call. On success the HTML is stored and notifyListener is
 * called; on failure the error's UI description is posted to the callback on the UI thread.
 */
package com.lannelor.shared.activity.base;

import AlvoVik.ContactHTMLCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.lannelor.ibkey.IbKeyError;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.util.BaseUIUtil;
import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.NamedRunnable;

import utils.ICallback;
import utils.S;

public class GetContactUsHTMLAction extends IbKeyBaseTransactionModel.BaseIbKeyAction {

	public final ICallback m_callback;

	public String m_resultHtml;
	public EncryptedStringParam m_pin;
	public static boolean s_simulateErrorResponse;
	
	public GetContactUsHTMLAction(IBKey ibKey, ICallback callback) {
		super("GetContact", ibKey);
		m_callback = callback;
	}
	
	/**
	 * Wraps delivery of m_resultHtml to the callback's done method in a named task.
	 */
	public final NamedRunnable notifyTask() {
		return new NamedRunnable("GetContact notify") {
			 public void run() {
				 m_callback.done(m_resultHtml);
			 }
		};
	}

	@Override public void run(IBKey ibKey) {
		S.log("GetContactUsHTMLAction started", true);
		
		ContactHTMLCallback contactUsHtml = new ContactHTMLCallback() {
			
			public void successHTML(String html) {
				S.log("***getContactUsHtml() success with successHTML() callback***");
				m_resultHtml = html;
				notifyListener();
			}
			
			public void fail(final KeyCallbackError error) {
				S.log("***getContactUsHtml() fail with fail() callback***");
				BaseTwsPlatform.invokeInUIThread(new Runnable() {
					
					public void run() {
						m_callback.fail(new IbKeyError(error).getUiDescription());
					} 
				});
			}
		};
		
		// When this test switch is on, the request sleeps one second and then fails with a web
		// server error, and the IBKey is never called.
		if (s_simulateErrorResponse) {
			BaseUIUtil.sleep(1000);
			contactUsHtml.fail(KeyCallbackError.SE_WEB_SERVER_ERROR);
			return;
		}
			
		ibKey.getContactUsHTMLIBKeyMode(false, m_pin.get(), LanguageManager.getCurrentLocale().getLanguage(), contactUsHtml);
	}
	
	public static void startGetContactUsActionWithPin(EncryptedStringParam pin, ICallback callback) {
		IBKey ibKey = IbKeyBaseTransactionModel.createIBKeyInstance();
		GetContactUsHTMLAction action = new GetContactUsHTMLAction(ibKey, callback); 
		// The pin must be set before start, since run reads it.
		action.m_pin = pin;
		action.start();
	}
}
