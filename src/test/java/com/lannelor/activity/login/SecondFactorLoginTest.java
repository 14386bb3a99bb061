package com.lannelor.activity.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

import java.nio.file.Path;

import AlvoVik.OCRAAlgorithm;
import AlvoVik.ProtocolUtilWeb;

import stubserver.TradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user with second-factor devices logs in on the login screen: the device choice, the challenge, a wrong response
 * that is refused and back to login, then the card's right response and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SecondFactorLoginTest {

	/** the card of demo3 in the stand-in's data file: its OCRA key and PIN */
	private static final String CARD_KEY = "2b7e151628aed2a6abf7158809cf4f3c762e7160", CARD_PIN = "2580";

	@Test
	public void wrongThenRightResponse() throws Exception {
		Intent start = AppStart.run();
		TradeServer server = new TradeServer(Path.of(TradeServer.DEFAULT_DATA), 1000);
		try {
			LoginScreen.useStandIn(server.start(0));
			Activity login = LoginScreen.open(LoginActivity.class, start);
			Activity auth = challenged(login);
			respond(auth, "00000000");
			AppStart.waitUntil(() -> LoginScreen.dialogTexts().contains(L.getString(R.string.INCORRECT_SECURITY_CODE)), "refusal");
			ShadowDialog.getLatestDialog().dismiss();
			login = LoginScreen.open(LoginActivity.class, LoginScreen.next(auth));

			auth = challenged(login);
			String challenge = ((TextView) auth.findViewById(R.id.text_challenge)).getText().toString().replaceAll("\\D", "");
			respond(auth, OCRAAlgorithm.generateOCRA("OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", CARD_KEY, "0",
					ProtocolUtilWeb.challengeToQuestion(challenge), ProtocolUtilWeb.messageDigestMultiple("SHA-1", CARD_PIN), null, null));
			Activity main = LoginScreen.open(NavMenuBlankActivity.class, LoginScreen.next(login));
			assertEquals(RootContainerActivity.class.getName(), LoginScreen.next(main).getComponent().getClassName());
		} finally {
			server.stop();
		}
	}

	/** Logs demo3 in, picks the card in the device choice and returns the screen that shows its challenge */
	private static Activity challenged(Activity login) throws Exception {
		LoginScreen.logIn(login, "demo3@example.com", "demo-pass-3");
		ListView devices = LoginScreen.dialogWith(com.lannelor.shared.R.id.select_2nd_auth_list).findViewById(
				com.lannelor.shared.R.id.select_2nd_auth_list);
		for (int i = 0; i < devices.getAdapter().getCount(); i++) {
			if (LoginScreen.texts(devices.getAdapter().getView(i, null, devices)).contains(L.getString(R.string.IB_TOKEN_PROTOCOL_NAME_5_1))) {
				devices.performItemClick(devices.getAdapter().getView(i, null, devices), i, i);
			}
		}
		Activity auth = LoginScreen.open(AuthActivity.class, LoginScreen.next(login));
		AppStart.waitUntil(() -> ((TextView) auth.findViewById(R.id.text_challenge)).getText().length() > 0, "challenge");
		return auth;
	}

	/** Types the 8-digit response into the two code fields of a 6-digit challenge and submits it */
	private static void respond(Activity auth, String response) {
		((EditText) auth.findViewById(R.id.edit_auth_code)).setText(response.substring(0, 5));
		((EditText) auth.findViewById(R.id.edit_auth_code_2)).setText(response.substring(5));
		auth.findViewById(R.id.button_submit).performClick();
	}
}
