package com.lannelor.activity.melneno.restapiwebapp.news2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.melneno.restapiwebapp.FaqWebAppSignOnTest;
import com.lannelor.activity.navmenu.MenuItemsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The news screen opens from the navigation menu's News item (which the login's feature 73 offers) once the user is
 * logged in to the stand-in trading server, and loads the searchable news web app of the stand-in's descriptors.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

	@Test
	public void opensFromMenu() throws Exception {
		AppStart.runLoggedIn(100_000, () -> {
			Intent intent = MenuItemsProvider.INSTANCE.buildMenuItems(RuntimeEnvironment.getApplication()).get("SEARCHABLE_NEWS").intent();
			assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
			Activity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().visible().get();
			AppStart.waitUntil(() -> FaqWebAppSignOnTest.loadedUrl(news) != null, "news page");
			assertTrue(FaqWebAppSignOnTest.loadedUrl(news), FaqWebAppSignOnTest.loadedUrl(news).startsWith("http://localhost:8080/webapps/searchable_news/"));
		});
	}
}
