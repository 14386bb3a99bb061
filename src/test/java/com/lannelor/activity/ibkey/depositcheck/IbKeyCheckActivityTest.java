package com.lannelor.activity.ibkey.depositcheck;

import static com.lannelor.activity.ibkey.KeyServerHost.await;
import static com.lannelor.activity.ibkey.KeyServerHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.ib.TwsMiSnapActivity;
import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.Config;

import java.util.concurrent.TimeUnit;

import keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Depositing a check from the banking screen's deposit button, against the stand-in key server: the disclaimer
 * accepted, the key's account and its deposit limit, an amount, a photo of each side (the capture screen has the camera take it), the PIN; the server
 * takes the deposit and, asked for its details, accepts it for processing.
 */
@RunWith(RobolectricTestRunner.class)
public class IbKeyCheckActivityTest {

	@Test
	public void checkWithAmountAndBothPhotosIsDeposited() throws Exception {
		AppStart.run();
		KeyServer server = KeyServerHost.start();
		try {
			KeyServerHost.activate(server, "demo1", "demo-pass-1", "2468");
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); // the user allows the camera
			Activity banking = Robolectric.buildActivity(IbKeyCardPreAuthActivity.class,
					IbKeyCardPreAuthActivity.createStartIntent(RuntimeEnvironment.getApplication(), null)).setup().visible().get();
			await(banking, R.id.depositCheckButton).performClick();
			Activity deposit = Robolectric.buildActivity(IbKeyCheckActivity.class, shadowOf(banking).getNextStartedActivity())
					.setup().visible().get();

			await(deposit, R.id.reviewButton).performClick(); // the disclaimer
			TextView limit = await(deposit, R.id.limitButton);
			assertEquals(deposit.getString(R.string.LIMIT), limit.getText().toString());
			limit.performClick(); // the account's deposit limit, in a sheet
			ShadowLooper.idleMainLooper();
			Dialog sheet = ShadowDialog.getLatestDialog();
			assertTrue(((TextView) sheet.findViewById(R.id.contentTextView)).getText().toString().contains("5000.00"));
			sheet.dismiss();
			type(deposit, R.id.amountHolder, "345.67");
			photograph(deposit, R.id.checkFrontButton);
			photograph(deposit, R.id.checkBackButton);
			deposit.findViewById(R.id.actionButton).performClick();
			type(deposit, R.id.pinHolder, "2468");
			deposit.findViewById(R.id.disable_btn).performClick();
			await(deposit, R.id.doneButton); // the accepted check's screen, not the refused one's with its reasons
			assertNull(deposit.findViewById(R.id.reasonRecyclerView));
			assertEquals("345.67 USD", ((TextView) deposit.findViewById(R.id.amountValue)).getText().toString()); // its details
			assertNull(Config.INSTANCE.ibKeyCheckDefaultAccount()); // the user, who had none, chose no default account
		} finally {
			server.stop();
		}
	}

	/**
	 * Taps the photo button a while after the last tap; the capture screen has the camera app take the photo, which
	 * the device's camera does here
	 */
	private static void photograph(Activity deposit, int button) throws InterruptedException {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a second tap within a second counts as a double tap
		await(deposit, button).performClick();
		Intent open = shadowOf(deposit).getNextStartedActivityForResult().intent;
		Activity capture = Robolectric.buildActivity(TwsMiSnapActivity.class, open).setup().get();
		Bitmap photo = Bitmap.createBitmap(640, 280, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.WHITE);
		shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", photo));
		shadowOf(deposit).receiveResult(open, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}
}
