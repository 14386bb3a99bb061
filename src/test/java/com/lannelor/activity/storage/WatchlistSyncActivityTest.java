package com.lannelor.activity.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import amc.persistent.QuotePersistentItem;

import com.connection.connect.UserType;
import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.login.LoginActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.quotes.QuotesFragment;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.persistent.UserPersistentStorage;

import contract.ConidEx;

import control.Control;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import login.UserCredentials;

import storageserver.StorageServer;

import stubserver.TradeServer;

import utils.ChangeTrackableArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Watchlist cloud sync: a watchlist saved on the phone goes up to the cloud storage when the user logs out; after
 * the next login it is removed locally, and the sync screen, on the phone's tab, lists it to import and brings it
 * back; its tab in the watchlists then shows its quotes.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistSyncActivityTest {

	@Test
	public void bringsBackPhoneWatchlist() throws Exception {
		AppStart.run();
		StorageServer storage = new StorageServer(Path.of(TradeServer.DEFAULT_DATA));
		TradeServer server = AppStart.startServer(500);
		try {
			server.setting("storage_server", "http://localhost:" + storage.start(0));
			// a user whose watchlists the server doesn't keep (no feature 62): they go to the cloud at logout
			server.setting("features", "3,15");
			SharedFactory.getClient().login(new UserCredentials("demo1@example.com", "demo-pass-1"), UserType.PROD_USER);
			waitForStorage();
			List<QuotePagePersistentItem> pages = new ArrayList<>(UserPersistentStorage.instance().quotePages());
			// a page that stays on the phone, and one that goes to the cloud
			ChangeTrackableArrayList<QuotePersistentItem> kept = new ChangeTrackableArrayList<>();
			kept.add(new QuotePersistentItem(new ConidEx("710001@NYSE")));
			pages.add(WatchlistSyncHelper.createItem("Kept", kept));
			ChangeTrackableArrayList<QuotePersistentItem> quotes = new ChangeTrackableArrayList<>();
			quotes.add(new QuotePersistentItem(new ConidEx("710001@NYSE")));
			quotes.add(new QuotePersistentItem(new ConidEx("710002@NASDAQ")));
			pages.add(WatchlistSyncHelper.createItem("Rails and water", quotes));
			save(pages);
			// the logout confirmation's task
			Client.instance().loginSubscription().doLogout(false);
			AppStart.waitUntil(() -> !Control.instance().isLoggedIn(), "logout");
			// back on the login screen, the user logs in again, as AppStart.runLoggedIn logs in
			Robolectric.buildActivity(LoginActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
			// the client ignores a connection within a second of the last one
			AppStart.waitUntil(() -> System.currentTimeMillis() - Client.instance().lastLoginTime() >= 1000, "a second since the last login");
			SharedFactory.getClient().login(new UserCredentials("demo1@example.com", "demo-pass-1"), UserType.PROD_USER);
			waitForStorage();
			pages = new ArrayList<>(UserPersistentStorage.instance().quotePages());
			pages.removeIf(p -> p.pageName().equals("Rails and water"));
			save(pages);
			WatchlistSyncActivity activity = Robolectric.buildActivity(WatchlistSyncActivity.class).setup().visible().get();
			View imports = activity.findViewById(R.id.import_item_list);
			ArrayList<View> listed = new ArrayList<>();
			AppStart.waitUntil(() -> {
				imports.findViewsWithText(listed, "Rails and water", View.FIND_VIEWS_WITH_TEXT);
				return imports.isShown() && !listed.isEmpty();
			}, "watchlist to import");
			activity.findViewById(R.id.importButton).performClick();
			AppStart.waitUntil(() -> activity.getString(R.string.WATCHLIST_SYNC_COMPLETE).equals(ShadowToast.getTextOfLatestToast()), "sync");
			QuotePagePersistentItem back = page("Rails and water");
			assertEquals("710001@NYSE", ((QuotePersistentItem) back.quotes().get(0)).conidEx().conIdExchange());
			assertEquals("710002@NASDAQ", ((QuotePersistentItem) back.quotes().get(1)).conidEx().conIdExchange());
			// the watchlists, then a tap on the imported page's tab: its quotes come
			Intent watchlists = new Intent(RuntimeEnvironment.getApplication(), RootContainerActivity.class)
					.putExtra("com.lannelor.root.fragment", QuotesFragment.class).putExtra("open_in_root", true);
			View screen = Robolectric.buildActivity(RootContainerActivity.class, watchlists).setup().visible().get().getWindow().getDecorView();
			listed.clear();
			AppStart.waitUntil(() -> {
				screen.findViewsWithText(listed, "Rails and water", View.FIND_VIEWS_WITH_TEXT);
				return !listed.isEmpty();
			}, "the imported page's tab");
			View tab = listed.remove(0);
			while (!tab.isClickable()) tab = (View) tab.getParent();
			tab.performClick();
			AppStart.waitUntil(() -> {
				screen.findViewsWithText(listed, "BLUW", View.FIND_VIEWS_WITH_TEXT);
				return !listed.isEmpty();
			}, "the page's quotes");
		} finally {
			server.stop();
			storage.stop();
		}
	}

	/** Waits for the login and the user's storage and cloud storage */
	private static void waitForStorage() throws InterruptedException {
		AppStart.waitUntil(() -> Control.instance().isLoggedIn() && Control.instance().storageManager() != null
				&& UserPersistentStorage.instance() != null && UserPersistentStorage.instance().initialized(), "login");
	}

	/** Saves the pages as the page editor does (QuoteTabEditActivity) */
	private static void save(List<QuotePagePersistentItem> pages) throws InterruptedException {
		IUserPersistentStorage storage = UserPersistentStorage.instance();
		AtomicBoolean saved = new AtomicBoolean();
		storage.saveQuotePages(pages, () -> saved.set(true));
		AppStart.waitUntil(saved::get, "watchlists saved");
	}

	private static QuotePagePersistentItem page(String name) {
		for (Object p : UserPersistentStorage.instance().quotePages()) {
			if (((QuotePagePersistentItem) p).pageName().equals(name)) return (QuotePagePersistentItem) p;
		}
		throw new AssertionError("no page " + name);
	}
}
