package com.lannelor.activity.ibbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.melneno.restapiwebapp.FaqWebAppSignOnTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The assistant screen, opened from the navigation menu's item (which the login's feature 38 offers) by a user logged in
 * to the stand-in, downloads its page from the server ("JP" BOT) and loads the stored copy, the stand-in's
 * stubs/data/webapps/BOT/index.html.
 */
@RunWith(RobolectricTestRunner.class)
public class IBBotActivityTest {

	@Test
	public void loadsDownloadedPage() throws Exception {
		AppStart.runLoggedIn(100_000, () -> {
			Activity bot = AppStart.fromMenu("IB_BOT", IBBotActivity.class);
			AppStart.waitUntil(() -> FaqWebAppSignOnTest.loadedUrl(bot) != null, "assistant page");
			Uri page = Uri.parse(FaqWebAppSignOnTest.loadedUrl(bot));
			assertTrue(page.toString(), "file".equals(page.getScheme()) && page.getPath().endsWith("/index.html"));
			assertEquals(Files.readString(Path.of("stubs/data/webapps/BOT/index.html")), Files.readString(Path.of(page.getPath())));
		});
	}
}
