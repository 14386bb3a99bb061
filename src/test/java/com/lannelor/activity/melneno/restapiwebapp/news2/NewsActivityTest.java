package com.lannelor.activity.melneno.restapiwebapp.news2;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.melneno.restapiwebapp.FaqWebAppSignOnTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The news screen opens from the navigation menu's News item (which the login's feature 73 offers) once the user is
 * logged in to the stand-in trading server, and loads the searchable news web app of the stand-in's descriptors.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	@Test
	public void opensFromMenu() throws Exception {
		AppStart.runLoggedIn(100_000, () -> {
			Activity news = AppStart.fromMenu("SEARCHABLE_NEWS", NewsActivity.class);
			AppStart.waitUntil(() -> FaqWebAppSignOnTest.loadedUrl(news) != null, "news page");
			assertTrue(FaqWebAppSignOnTest.loadedUrl(news), FaqWebAppSignOnTest.loadedUrl(news).startsWith("http://localhost:8080/webapps/searchable_news/"));
		});
	}
}
