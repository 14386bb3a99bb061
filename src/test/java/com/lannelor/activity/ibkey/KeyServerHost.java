package com.lannelor.activity.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.shared.persistent.Config;

import AlvoVik.BasicCallback;
import AlvoVik.CheckScanAccount;
import AlvoVik.DirectDebitsAccount;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneReportCallback;
import AlvoVik.PhoneSetCallback;
import AlvoVik.PhoneType;
import AlvoVik.SecondFactorType;
import AlvoVik.StartKeyCallback;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Path;
import java.util.ArrayList;

import keyserver.KeyServer;

/**
 * The stand-in key server for the key's screen tests, on the port of the key's LOCAL_DEV environment (8080), and the
 * app pointed at it as the login options point it (public network off, the key's QA mode on); a key activated
 * through the key module for the flows that need one; typing into and waiting for the key screens' views.
 */
public final class KeyServerHost {

	private KeyServerHost() {
	}

	/** Starts the stand-in on port 8080 and points the app's key at it; fails clearly when the port is taken */
	public static KeyServer start() throws IOException {
		KeyServer server = new KeyServer(Path.of(KeyServer.DEFAULT_DATA));
		try {
			server.start(KeyServer.DEFAULT_PORT);
		} catch (BindException e) {
			fail("port " + KeyServer.DEFAULT_PORT + ", the key's LOCAL_DEV server, is taken: " + e.getMessage());
		}
		Config.INSTANCE.isPublicNetwork(false);
		Config.INSTANCE.isIbKeyQaMode(true);
		return server;
	}

	/** Activates a key of the user with this PIN through the key module (no second factor), and reports as the app does after an activation */
	public static void activate(KeyServer server, String user, String password, String pin) {
		IBKey key = IbKeyBaseTransactionModel.createIBKeyInstance();
		key.activationStart(false, user, password, new StartKeyCallback() {
			@Override public void onNoSecondFactor(ArrayList phones) { }
			@Override public void onSecondFactorBingo(boolean b, String u, String f) { org.junit.Assert.fail("second factor"); }
			@Override public void onSecondFactorIBTK(boolean b) { org.junit.Assert.fail("second factor"); }
			@Override public void onSecondFactorSWTK(boolean b) { org.junit.Assert.fail("second factor"); }
			@Override public void onSecondFactorSMS(boolean b) { org.junit.Assert.fail("second factor"); }
			@Override public void onSecondFactorSWCR(boolean b, String c, SecondFactorType t) { org.junit.Assert.fail("second factor"); }
			@Override public void onMultipleSecondFactors(ArrayList list) { org.junit.Assert.fail("second factor"); }
			@Override public void fail(KeyCallbackError error) { failed("login", error); }
		});
		key.sendCellPhoneData(false, "2125550147", PhoneType.MOBILE, "US", new PhoneSetCallback() {
			@Override public void success(boolean set, boolean valid, String number) { }
			@Override public void fail(KeyCallbackError error) { failed("phone", error); }
		});
		key.activateFinish(false, server.lastSms(user), pin, new BasicCallback() {
			@Override public void success() { }
			@Override public void fail(KeyCallbackError error) { failed("activation", error); }
		});
		key.reportToServer(false, pin, new PhoneReportCallback() {
			@Override public void success(boolean b, ArrayList cards, ArrayList merchants, boolean banking, boolean dd,
					DirectDebitsAccount[] ddAccounts, boolean cs, CheckScanAccount[] csAccounts) { }
			@Override public void fail(KeyCallbackError error) { failed("report", error); }
		});
		assertTrue(IbKeyBaseTransactionModel.isIbKeyActivated());
	}

	private static void failed(String step, KeyCallbackError error) {
		fail(step + ": " + error.getCode() + " " + error.getDescription());
	}

	/** Waits for the input layout with this id, and types into its text field */
	public static void type(Activity a, int holderId, String text) throws InterruptedException {
		((TextInputLayout) await(a, holderId)).getEditText().setText(text);
	}

	/** Waits until a view with this id is shown, and returns it */
	@SuppressWarnings("unchecked")
	public static <V extends View> V await(Activity a, int id) throws InterruptedException {
		AppStart.waitUntil(() -> a.findViewById(id) != null && a.findViewById(id).isShown(),
				a.getResources().getResourceEntryName(id));
		return (V) a.findViewById(id);
	}

	/** Waits until the text view with this id shows the text */
	public static void awaitText(Activity a, int id, String text) throws InterruptedException {
		AppStart.waitUntil(() -> a.findViewById(id) != null && a.findViewById(id).isShown()
				&& text.equals(((TextView) a.findViewById(id)).getText().toString()), text);
		assertEquals(text, ((TextView) a.findViewById(id)).getText().toString());
	}
}
