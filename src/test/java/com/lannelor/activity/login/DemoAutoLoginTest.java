package com.lannelor.activity.login;

import static com.lannelor.activity.launcher.AppStart.nextStarted;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.image.StartupActivity;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.launcher.LauncherActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavMenuBlankActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.Config;

import stubserver.TradeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The demo auto login: the launcher started with the extra com.lannelor.demo.auto.login passes it on through the
 * startup screen to the login screen, which logs the demo user (login.UserCredentials.EDEMO) in to the stand-in
 * server by itself; the main screen opens with the demo account.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoAutoLoginTest {

	@Test
	public void launcherExtraLogsTheDemoUserIn() throws Exception {
		// TwsUncaughtExceptionHandler, installed by TwsApp, would end the VM on a background crash
		Thread.setDefaultUncaughtExceptionHandler(null);
		Config.INSTANCE.welcomeSecreen(true);
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.putExtra("com.lannelor.demo.auto.login", true);
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		Activity startup = Robolectric.buildActivity(StartupActivity.class, nextStarted(launcher)).setup().get();
		Intent form = nextStarted(startup);
		TradeServer server = AppStart.startServer(1000);
		try {
			Activity login = Robolectric.buildActivity(LoginActivity.class, form).setup().visible().get();

			Intent blank = nextStarted(login);
			assertEquals(NavMenuBlankActivity.class.getName(), blank.getComponent().getClassName());
			Intent main = nextStarted(Robolectric.buildActivity(NavMenuBlankActivity.class, blank).setup().get());
			RootContainerActivity root = Robolectric.buildActivity(RootContainerActivity.class, main).setup().visible().get();
			// the account menu, which the toolbar's navigation icon slides in (a frame drawn a step: the host draws none),
			// names the user's one account
			root.getTwsToolbar().getNavigationView().performClick();
			View screen = root.getWindow().getDecorView();
			Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
			AppStart.waitUntil(() -> {
				screen.draw(frame);
				TextView account = root.findViewById(R.id.tvSingleAccountNameOrId);
				return account != null && account.isShown() && account.getText().toString().equals("D6000601");
			}, "demo account in the menu");
		} finally {
			server.stop();
		}
	}
}
