package com.lannelor.shared.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ssoserver.AssoAuthenticator;

import control.Control;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

import ssoserver.SsoAction;

/**
 * Opens the contact-us page for a subscription: the contact-us web app or the account management SSO
 * while logged in, otherwise (and as the SSO failover) as the HTML that the key module retrieves.
 */
public class ContactUsHelper {

	public final StatefullSubscription m_subscription;

	public ContactUsHelper(StatefullSubscription subscription) {
		m_subscription = subscription;
	}

	/**
	 * A null pin while logged in opens the contact-us web app when the server describes it, else the
	 * SSO contact-us page; otherwise the HTML is retrieved with the given pin (or without one).
	 */
	public void openContactUsLink(String pin) {
		Activity activity = m_subscription.activity();
		if (activity == null) {
			activity = SharedFactory.topMostActivity();
		}
		if (pin == null && activity != null && Control.instance().isLoggedIn()) {
			if (RestWebAppDescriptor.byType(RestWebAppType.CONTACT_US) != null) {
				activity.startActivity(new Intent(activity, SharedFactory.getClassProvider().getContactUsWebAppActivity()));
			} else {
				AssoAuthenticator.openIntBrowser(activity, SsoAction.CONTACT_US);
			}
		} else {
			ContactUsLinkRetrievalState.openContactUsWithPin(m_subscription, pin);
		}
	}

	public void openFailoverContactUsLink() {
		ContactUsLinkRetrievalState.openDefaultContactUs(m_subscription);
	}

	/**
	 * Saves the page in the app's files folder under fileName and opens it in the internal
	 * browser.
	 */
	public void openHTML(String html, String fileName, String title) {
		Context context = SharedFactory.getTwsApp().instance();
		File file = new File(context.getFilesDir(), fileName);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(html.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			m_subscription.logger().err("ContactUsHelper.openHTML: failed to save " + fileName, e);
			return;
		}
		m_subscription.openUrl("file://" + file.getAbsolutePath(), true, title);
	}
}
