package com.lannelor.shared.fenlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.quotes.QuotesFragment;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.activity.base.WatchlistSource;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.persistent.UserPersistentStorage;

import amc.persistent.QuotePersistentItem;

import contract.ConidEx;

import fenlemex.WatchlistStorageMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import utils.ChangeTrackableArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A watchlist list reply from the cloud, merged into the logged-in user's pages (the server keeps them: feature
 * 62): one reply is saved and reported once, as one update, whichever of its pages changed. The first login's reply,
 * with watchlists brought from the S3 cloud, has the watchlists screen ask to import them: Yes brings them back beside
 * the phone's scanners, each once.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchlistResponseTest {

	@Test
	public void listReplyIsReportedOnce() throws Exception {
		AppStart.runLoggedIn(1000, () -> {
			AppStart.waitUntil(() -> UserPersistentStorage.instance() != null && UserPersistentStorage.instance().initialized()
					&& UserPersistentStorage.instance().isFenleMexMigrateDone(), "the user's storage");
			// two watchlists saved on the phone, which the cloud gives their ids
			List<QuotePagePersistentItem> pages = new ArrayList<>(UserPersistentStorage.instance().quotePages());
			for (String name : new String[] {"Rails", "Water"}) {
				ChangeTrackableArrayList<QuotePersistentItem> quotes = new ChangeTrackableArrayList<>();
				quotes.add(new QuotePersistentItem(new ConidEx("710001@NYSE")));
				pages.add(WatchlistSyncHelper.createItem(name, quotes));
			}
			UserPersistentStorage.instance().saveQuotePages(pages, null);
			AppStart.waitUntil(() -> ids(UserPersistentStorage.instance().quotePages()).size() >= 2, "the watchlists' ids");
			List<QuotePagePersistentItem> local = ids(UserPersistentStorage.instance().quotePages());
			// the reply as parseWatchlistResponse gives it: the first page renamed on another device, the second as it is
			List<QuotePagePersistentItem> reply = new ArrayList<>();
			reply.add(new QuotePagePersistentItem(new QuotePage("Renamed", false, false, local.get(0).pageId(),
					local.get(0).pageHash(), false, WatchlistSyncHelper.LAYOUT_TYPE)));
			reply.add(new QuotePagePersistentItem(new QuotePage(local.get(1).pageName(), false, false, local.get(1).pageId(),
					local.get(1).pageHash(), false, WatchlistSyncHelper.LAYOUT_TYPE)));
			AtomicInteger updates = new AtomicInteger();
			AtomicInteger unchanged = new AtomicInteger();
			// merged on the worker thread, as the app merges a reply (sendUpdate)
			AWorker.instance().addTask(() -> WatchlistToCcpStorageMgr.processCcpWlResponse(WatchlistStorageMessage.WatchlistStorageAction.LIST_WATCHLIST, reply,
					new WatchlistToCcpStorageMgr.WatchlistFromCcpListenerAdapter() {
						@Override
						public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List data) {
							updates.incrementAndGet();
						}

						@Override
						public void noChangesFound(WatchlistStorageMessage.WatchlistStorageAction action) {
							unchanged.incrementAndGet();
						}
					}, false));
			AppStart.waitUntil(() -> updates.get() + unchanged.get() > 0, "the reply merged");
			// the saves queued by the merge run on the worker in turn: wait for the storage to hold the renamed page
			AppStart.waitUntil(() -> "Renamed".equals(ids(UserPersistentStorage.instance().quotePages()).get(0).pageName()), "the page renamed");
			Thread.sleep(500);
			assertEquals(1, updates.get());
			assertEquals(0, unchanged.get());
			assertTrue(UserPersistentStorage.instance().quotePages().contains(reply.get(0)));
			// the app starts once a test class (a process)
			s3ImportKeepsScannersOnce();
		});
	}

	/** The first login's reply with watchlists from the S3 cloud: Yes on the import question brings them back beside the scanner, once */
	private static void s3ImportKeepsScannersOnce() throws Exception {
		// a scanner on the phone, and a watchlist that the login's migration brought from the S3 cloud
		List<QuotePagePersistentItem> pages = new ArrayList<>(UserPersistentStorage.instance().quotePages());
		pages.add(new QuotePagePersistentItem(QuotePage.createScannerPage("SC9", "My gainers", false, null, "{}", WatchlistSyncHelper.LAYOUT_TYPE)));
		ChangeTrackableArrayList<QuotePersistentItem> quotes = new ChangeTrackableArrayList<>();
		quotes.add(new QuotePersistentItem(new ConidEx("710001@NYSE")));
		pages.add(WatchlistSyncHelper.createItem("From S3", quotes));
		UserPersistentStorage.instance().saveQuotePages(pages, null);
		AppStart.waitUntil(() -> named("From S3") == 1, "the pages saved");
		UserPersistentStorage.storageInstance().m_persistanceStorage.put("watchlist_migrate_source", WatchlistSource.LIVE_CLOUD.getName());
		// the first login's reply, with no pages kept for the user, merged on the worker thread
		AWorker.instance().addTask(() -> WatchlistToCcpStorageMgr.processCcpWlResponse(WatchlistStorageMessage.WatchlistStorageAction.INIT_SETUP,
				new ArrayList<>(), WatchlistToCcpStorageMgr.NULL_LISTENER, true));
		AppStart.waitUntil(() -> UserPersistentStorage.instance().isWatchlistImportFromLibrary(), "the reply merged");
		// the watchlists screen asks whether to import the watchlists: Yes
		Intent watchlists = new Intent(RuntimeEnvironment.getApplication(), RootContainerActivity.class)
				.putExtra("com.lannelor.root.fragment", QuotesFragment.class).putExtra("open_in_root", true);
		Robolectric.buildActivity(RootContainerActivity.class, watchlists).setup().visible();
		AppStart.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), "the import question");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.waitUntil(() -> !UserPersistentStorage.instance().isWatchlistImportFromLibrary() && named("From S3") == 1, "the watchlists imported");
		Thread.sleep(500);
		assertEquals(1, named("My gainers"));
	}

	/** How many of the user's pages have the name */
	private static int named(String name) {
		int n = 0;
		for (Object p : UserPersistentStorage.instance().quotePages()) {
			if (name.equals(((QuotePagePersistentItem) p).pageName())) n++;
		}
		return n;
	}

	/** The pages that the cloud gave an id */
	private static List<QuotePagePersistentItem> ids(List<?> pages) {
		List<QuotePagePersistentItem> withId = new ArrayList<>();
		for (Object p : pages) {
			if (((QuotePagePersistentItem) p).pageId() != null && !((QuotePagePersistentItem) p).pageId().isEmpty()) {
				withId.add((QuotePagePersistentItem) p);
			}
		}
		return withId;
	}
}
