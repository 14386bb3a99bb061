package com.lannelor.shared.persistent;

import static org.junit.Assert.assertEquals;

import amc.persistent.QuotePersistentItem;

import com.lannelor.activity.launcher.AppStart;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;

import contract.ConidEx;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.ChangeTrackableArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The watchlist pages saved before login (SharedPersistentStorage) are the pages as they were when saved: the
 * caller's own page, renamed after the save, leaves the saved one as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class QuotePagesSaveTest {

	@Test
	public void pageRenamedAfterSaveLeavesSavedPage() throws Exception {
		AppStart.run();
		ChangeTrackableArrayList<QuotePersistentItem> quotes = new ChangeTrackableArrayList<>();
		quotes.add(new QuotePersistentItem(new ConidEx("710001@NYSE")));
		QuotePagePersistentItem page = WatchlistSyncHelper.createItem("Rails", quotes);
		List<QuotePagePersistentItem> pages = new ArrayList<>();
		pages.add(page);
		AtomicBoolean saved = new AtomicBoolean();
		SharedPersistentStorage.instance().saveQuotePages(pages, () -> saved.set(true));
		page.pageName("Rails and water");
		AppStart.waitUntil(saved::get, "pages saved");
		assertEquals("Rails", ((QuotePagePersistentItem) SharedPersistentStorage.instance().quotePages().get(0)).pageName());
	}
}
