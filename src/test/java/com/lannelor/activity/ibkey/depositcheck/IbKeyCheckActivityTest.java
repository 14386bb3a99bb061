package com.lannelor.activity.ibkey.depositcheck;

import static com.lannelor.activity.ibkey.KeyServerHost.await;
import static com.lannelor.activity.ibkey.KeyServerHost.type;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.lannelor.activity.ibkey.KeyServerHost;
import com.lannelor.activity.ibkey.debitcard.IbKeyCardPreAuthActivity;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.handydsa.R;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import keyserver.KeyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Depositing a check from the banking screen's deposit button, against the stand-in key server: the disclaimer
 * accepted, the key's account, an amount, a photo of each side (the capture screen's result), the PIN; the server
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
			Activity banking = Robolectric.buildActivity(IbKeyCardPreAuthActivity.class,
					IbKeyCardPreAuthActivity.createStartIntent(RuntimeEnvironment.getApplication(), null)).setup().visible().get();
			await(banking, R.id.depositCheckButton).performClick();
			Activity deposit = Robolectric.buildActivity(IbKeyCheckActivity.class, shadowOf(banking).getNextStartedActivity())
					.setup().visible().get();

			await(deposit, R.id.reviewButton).performClick(); // the disclaimer
			type(deposit, R.id.amountHolder, "345.67");
			photograph(deposit, R.id.checkFrontButton);
			photograph(deposit, R.id.checkBackButton);
			deposit.findViewById(R.id.actionButton).performClick();
			type(deposit, R.id.pinHolder, "2468");
			deposit.findViewById(R.id.disable_btn).performClick();
			await(deposit, R.id.doneButton); // the accepted check's screen, not the refused one's with its reasons
			assertNull(deposit.findViewById(R.id.reasonRecyclerView));
		} finally {
			server.stop();
		}
	}

	/** Taps the photo button a while after the last tap, and answers the capture screen with a picture, as the camera does */
	private static void photograph(Activity deposit, int button) throws InterruptedException {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a second tap within a second counts as a double tap
		await(deposit, button).performClick();
		Intent capture = shadowOf(deposit).getNextStartedActivityForResult().intent;
		Bitmap picture = Bitmap.createBitmap(640, 280, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		shadowOf(deposit).receiveResult(capture, Activity.RESULT_OK, new Intent()
				.putExtra("com.lanlazo.misnap.ResultCode", "SuccessStillCamera")
				.putExtra("com.lanlazo.misnap.PICTURE", jpeg.toByteArray()));
	}
}
