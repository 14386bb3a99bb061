package com.lannelor.shared.activity.quotes;

import amc.persistent.QuotePersistentItem;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IQuotePageStorage;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.ICriteria;
import com.connection.util.BaseUtils;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.ChangeTrackableArrayList;
import utils.ICallback;
import utils.S;

/**
 * Keeps an ordered list of quote pages and the index of the current page, and mirrors both to the
 * watchlist storage taken at construction. After construction the list holds at least one page.
 */
public class QuotesPageTracker
{
	public final IQuotePageStorage m_currentStorage;
	public int m_pageIndex = 0;
	public final ChangeTrackableArrayList<QuotePage> m_pages = new ChangeTrackableArrayList<>();
	public final String m_layoutType;
	
	public QuotesPageTracker(String layoutType)
	{
		m_layoutType = layoutType;
		
		m_currentStorage = WatchlistSyncHelper.currentStorage();
		
		loadPages();
		
		// An empty storage still yields one page, so currPage() and lastPage() have an element to
		// return.
		if (m_pages.isEmpty())
			addNewPage(null);
		
		// Runs after loading, so the stored index is clamped against the real page count.
		initPageIndex();
	}
	
	public static int MAX_PAGE_NUMBER = 50;
	
	public int pagesCount()
	{
		return m_pages.size();
	}
	
	public QuotePage currPage()
	{
		return m_pages.get(m_pageIndex);
	}
	
	public QuotePage pageAtIndex(int i)
	{
		return (i < pagesCount()
				? m_pages.get(i)
				: null);
	}

	public QuotePage lastPage()
	{
		return m_pages.get(pagesCount() - 1);
	}
	
	public boolean isThereNextPage()
	{
		return pageIndex() < (pagesCount() - 1);
	}
	
	public boolean isTherePrevPage()
	{
		return pageIndex() > 0;
	}

	public static String getDefaultPageNamePrefix()
	{
		return L.getString(R.string.QUOTES) + " - ";
	}
	
	/**
	 * Picks the first default name from index i upward that no stored WATCHLIST page uses. For
	 * example, if "QUOTES - 2" is taken, a call with 2 tries 3. Index 0 gives the bare QUOTES
	 * string.
	 */
	public static String createDefaultPageName(int i)
	{
		List<QuotePagePersistentItem> pages = WatchlistSyncHelper.currentStorage().quotePages();
		
		String ret = i >= 1 ? getDefaultPageNamePrefix() + i : L.getString(R.string.QUOTES);
		for (QuotePagePersistentItem page : pages)
		{
			if (page.pageType() == QuotePageType.WATCHLIST && BaseUtils.equals(page.pageName(), ret))
			{
				ret = createDefaultPageName(i + 1);
				break;
			}
		}
		
		return ret;
	}
	
	public final void initPageIndex()
	{
		// Clamps the stored index to the range 0..size-1. On an empty list size-1 is -1, so the
		// outer max gives 0.
		m_pageIndex = Math.max(0, Math.min(m_pages.size() - 1, storage().quotePageIndex()));
	}
	
	/**
	 * New pages go to the front and become current, so earlier pages shift up by one. This returns
	 * false and changes nothing once MAX_PAGE_NUMBER pages exist.
	 */
	public boolean addNewPage(String name)
	{
		if (pagesCount() < MAX_PAGE_NUMBER)
		{
			m_pages.add(0, new QuotePage(BaseUtils.isNull(name) ? createDefaultPageName(pagesCount()) : name, false, m_layoutType));
			m_pageIndex = 0;
			
			store();
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * @return Result codes.<br>
	 *         If page is found, then page index is returned.<br>
	 *         If there are no pages left to add quote, then <code>-1</code> is returned.<br>
	 *         If maximum number of pages is exceeded, the <code>-2</code> is returned.<br>
	 */
	public int findPageForQuote(QuotePersistentItem quoteItem)
	{
		// check if there are free pages from current till end
		int i;
		// The search starts at the current page, not at 0, so free room on earlier pages is
		// ignored.
		for (i = m_pageIndex; i < m_pages.size(); ++i)
		{
			if (m_pages.get(i).canAddQuote(quoteItem))
				return i;
		}
		
		// if cannot fill, check if maximum number of pages exceeded
		return i >= MAX_PAGE_NUMBER
				? -2
				: -1;
	}
	
	public String getPageName(QuotePage page)
	{
		int pageInd = m_pages.indexOf(page);
		
		String pageName = page.name();
		
		// An unnamed page gets a name from its position. Index 0 gives the bare QUOTES string and
		// index n gives "QUOTES - n". When the page is not in the list, indexOf gives -1, which
		// leads to "QUOTES - -1".
		return (BaseUtils.isNotNull(pageName) ? page.name() : (pageInd == 0 ? L.getString(R.string.QUOTES) : (getDefaultPageNamePrefix() + pageInd)));
	}

	/**
	 * Stores currently loaded quote pages and index of currently used page.
	 */
	public final void store()
	{
		if (isPersistable())
		{
			IQuotePageStorage storage = storage();
			
			// Page lists are written only when the list or a page is dirty. The page index is
			// stored either way.
			if (isPagesDirty(m_pages))
			{
				// indeed something has changed, store now
				
				// create copy to store further
				ChangeTrackableArrayList<QuotePage> pagesCopy = new ChangeTrackableArrayList<>(m_pages);
				
				storage.saveQuotePages(asPersistentItems(pagesCopy), null);
				
				// reset pages dirty flag, but keep it in the copied structure
				resetPagesDirtyFlag();
			}
			else
			if (S.extLogEnabled())
				S.log("QuotesPageTracker.store: skipped since NO change found");
			
			storePageIndex();
		}
	}
	
	public boolean isPersistable()
	{
		return true;
	}
	
	public void storePageIndex()
	{
		if (isPersistable())
			storage().quotePageIndex(m_pageIndex);
	}
	
	/**
	 * Resets dirty flag for pages list and all existing pages.
	 */
	public final void resetPagesDirtyFlag()
	{
		m_pages.resetDirtyFlag();
		
		for (QuotePage page : m_pages)
			page.resetDirtyFlag();
	}
	
	/**
	 * Check if (passed) pages collection is dirty and has changes to save.
	 */
	public static boolean isPagesDirty(ChangeTrackableArrayList<QuotePage> pages)
	{
		boolean ret = false;

		if (pages.isDirty())
			ret = true;
		else
		{
			for (QuotePage page : pages)
			{
				if (page.isDirty())
				{
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	public void loadPages()
	{
		for (QuotePagePersistentItem pageItem : (List<QuotePagePersistentItem>) storage().quotePages())
			m_pages.add(new QuotePage(pageItem, m_layoutType));
		
		// reset dirty flag, as we just loaded and "synchronized" data otherwise dirty flag must be reset
		resetPagesDirtyFlag();
	}
	
	public QuotePage switchToPage(int index)
	{
		// Index may equal the page count, which appends a blank page. Anything past that, or at or
		// above MAX_PAGE_NUMBER, throws.
		if (index >= MAX_PAGE_NUMBER || 
				index < 0 || index > m_pages.size())
			throw new IllegalArgumentException("QuotesPageTracker: attempt to set illegal pageIndex=" + index + "; pageCount=" + m_pages.size());
		
		if (index == m_pages.size())
			m_pages.add(new QuotePage("", false, false, m_layoutType)); // create blank page
		
		m_pageIndex = index;
		
		storePageIndex();
		
		return m_pages.get(m_pageIndex);
	}

	public boolean addDefaultPage()
	{
		int backupPageIndex = m_pageIndex;
		// addNewPage makes the new front page current. The old value, shifted by one for the
		// insert at the front and kept within the pages, is put back afterwards.
		if (!addNewPage(createDefaultPageName(pagesCount())))
			return false;
		
		QuotePage pg = m_pages.get(0);
		
		pg.layout(BaseLayoutManager.instance().getLayout(m_layoutType, pg.name()));
		
		m_pageIndex = Math.min(backupPageIndex + 1, pagesCount() - 1);
		storePageIndex();
		
		return true;
	}

	public boolean addNewPageWithName(String name)
	{
		// The page that was current is captured by reference, so it can be found again after the
		// insert at index 0 shifts the indexes.
		QuotePage pageOnWhenAdding = m_pages.get(m_pageIndex);
		
		if (!addNewPage(name))
			return false;
		
		QuotePage pg = m_pages.get(0);
		
		pg.layout(BaseLayoutManager.instance().getLayout(m_layoutType, name));
		
		// This matches by equals, so the last matching index wins.
		for (int i = 0; i < m_pages.size(); ++i)
		{
			if (m_pages.get(i).equals(pageOnWhenAdding))
			{
				m_pageIndex = i;
			}
		}
		
		return true;
	}
	
	public int getAllPagesItemsCount()
	{
		int c = 0;
		for (QuotePage p : m_pages)
			c += p.quoteItems().size();
		
		return c;
	}

	public int getPageIndex(String pageName)
	{
		for (int i = 0; i < m_pages.size(); ++i)
			if (m_pages.get(i).name().equals(pageName))
				return i;
		
		return -1;
	}
	
	/* ====================
	 * convenience methods
	 * ==================== */
	
	public static void addQuote(QuotePage p, QuotePersistentItem qt)
	{
		p.addQuote(qt);
	}

	public static boolean containsQuote(QuotePage p, QuotePersistentItem quoteItem)
	{
		return indexOfQuote(p, quoteItem) != -1;
	}
	
	public static int indexOfQuote(QuotePage p, final QuotePersistentItem quoteItem)
	{
		return p.indexOf(new ICriteria<QuotePersistentItem>()
		{
			@Override
			public boolean accept(QuotePersistentItem t)
			{
				return BaseUtils.equals(t.conidEx(), quoteItem.conidEx());
			}
		});
	}

	public void renameCurrentPage(String newName)
	{
		QuotePage cp = currPage();
		S.log("QuotesPageTracker.renameCurrentPage newName=" + newName + "; currPage=" + cp);
		
		cp.name(newName);
		cp.nameEdited(true);
		
		store();
	}

	public static boolean remove(QuotePage p, QuotePersistentItem quoteItem)
	{
		return p.remove(quoteItem);
	}

	public static void copyPage(QuotePage page, ICallback onResult)
	{
		WatchlistToCcpStorageMgr.addWatchlistCopy(page, onResult);
	}
	
	/**
	 * Convert pages collection to persistent page items to store pages in persistent storage.
	 * 
	 * @return Created pages persistent items.
	 */
	public static ChangeTrackableArrayList<QuotePagePersistentItem> asPersistentItems(ChangeTrackableArrayList<QuotePage> pages)
	{
		ChangeTrackableArrayList<QuotePagePersistentItem> al = new ChangeTrackableArrayList<>();
		for (QuotePage p : pages)
			al.add(new QuotePagePersistentItem(p));
		
		// The copy carries over only the list's own dirty flag, not the per-page flags.
		al.setDirty(pages.isDirty());
		return al;
	}

	public boolean validateCurrentPageRename(String newName)
	{
		QuotePage cp = currPage();
		
		for (QuotePage p : m_pages)
		{
			if (cp != p && BaseUtils.equals(newName, p.name()))
				return false;
		}
		
		return true;
	}
	
	public boolean validatePageAdd(String newName)
	{
		for (QuotePage p : m_pages)
		{
			if (BaseUtils.equals(newName, p.name()))
				return false;
		}
		
		return true;
	}

	/**
	 * When asked to go to the first page, a blank default page is added at the end if the last
	 * page holds quotes. The index is then put back to 0.
	 */
	public void reLoadPages(boolean gotoFirstPage)
	{
		m_pages.clear();
		
		loadPages();
		
		if (m_pages.isEmpty())
			addDefaultPage();
		
		if (gotoFirstPage)
		{
			m_pageIndex = 0;

			if (lastPage().quoteItems().size() > 0 && addDefaultPage())
			{
				m_pages.add(m_pages.remove(0));
				m_pageIndex = 0;
				store();
			}
		}
		else
			initPageIndex();
	}
	
	/**
	 * Reload pages in case they changed remotely on other devices.
	 * 
	 * @return <code>true</code>, if pages were reloaded, or <code>false</code> if pages remained unchanged.
	 */
	public boolean reloadPagesIfNeededOrSyncCloudDataOnly()
	{
		List<QuotePagePersistentItem> fresh = storage().quotePages();
		
		// A different page count forces a full reload. Otherwise each page is matched against
		// storage, and any page missing from storage also forces a reload.
		final AtomicBoolean reload = new AtomicBoolean(fresh.size() != m_pages.size());
		if (!reload.get())
		{
			for (QuotePage p : m_pages)
			{
				QuotePagePersistentItem ppi = new QuotePagePersistentItem(p);
				
				QuotePagePersistentItem val;
				int ind = fresh.indexOf(ppi);
				if (ind >= 0)
					val = fresh.get(ind);
				else
					val = null;
				
				if (val == null)
				{
					reload.set(true);
					break;
				}
				else
				{
					// The callee may set reload. When it does not, only the page's id and hash are
					// refreshed, so the pages in memory are kept.
					if (ppi.updateFromFenleMexIfNeeded(val, true, reload))
					{
						if (reload.get())
							break;
						
						p.updateIdAndHash(val);
					}
				}
			}
		}
		
		if (reload.get())
			reLoadPages(false);
		
		return reload.get();
	}
	
	public int pageIndex()
	{
		return m_pageIndex;
	}
	
	public List<QuotePage> pages()
	{
		return m_pages;
	}
	
	public IQuotePageStorage storage()
	{
		return m_currentStorage;
	}
}
