/*
 * Holds one watchlist or scanner page: its ordered quote items, its id and hash, name, layout and
 * view state. Items live in a ChangeTrackableArrayList whose own dirty state combines with
 * m_dirtyFlag in isDirty, and resetDirtyFlag clears both. Every item edit through insertQuote,
 * addQuote, clear or a successful remove clears m_predefined, as does setting nameEdited to true.
 * A page is built either from parameters, with a default or stored layout, or from a persisted
 * item, whose layout name falls back to the page name.
 */
package com.lannelor.shared.activity.quotes;

import amc.persistent.QuotePersistentItem;

import android.os.Parcelable;

import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.ICriteria;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.ui.table.LayoutType;
import com.connection.util.BaseUtils;
import com.connection.util.IntCodeText;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.ChangeTrackableArrayList;
import utils.S;

public class QuotePage {
    /**
     * Not final, so assigning it changes the cap that canAddQuote applies to every page.
     */
    public static int MAX_QUOTE_ITEMS = 250;

    public final QuotePageType m_pageType;
    public final ChangeTrackableArrayList m_quoteItems;
    public String m_pageHash;
    public String m_pageId;
    public final boolean m_pageReadOnly;
    public IntCodeText m_expandedRow = null;
    public Parcelable m_parcelable = null;
    public Boolean m_noSettings;

    public String m_name;
    public boolean m_nameEdited;
    // True if the page has a predefined name
    public boolean m_predefined;
    public String m_scannerJsonParams;
    /**
     * Page-level dirty state, kept separate from the item list's own tracking and held in an
     * AtomicBoolean so that each get and set is atomic.
     */
    public final AtomicBoolean m_dirtyFlag = new AtomicBoolean();
    public Layout m_layout;

    public QuotePage(
            QuotePageType pageType,
            String pageName,
            boolean nameEdited,
            boolean useDefaultLayout,
            String pageId,
            String pageHash,
            boolean scannerPageReadOnly,
            String layoutGroup) {
        m_pageType = pageType;
        m_name = pageName;
        // Parameter-built pages start with a new tracked list, while the persisted constructor
        // takes the list returned by persistentItem.quotes().
        m_quoteItems = new ChangeTrackableArrayList(true);
        m_nameEdited = nameEdited;
        // The default layout comes from the group's LayoutType keyed by page name; otherwise the
        // shared layout manager looks it up by group and page name.
        if (useDefaultLayout) {
            m_layout = LayoutType.get(layoutGroup).createDefaultLayout(pageName);
        } else {
            BaseLayoutManager layoutManager = BaseLayoutManager.instance();
            m_layout = layoutManager.getLayout(layoutGroup, pageName);
        }
        m_pageId = pageId;
        m_pageHash = pageHash;
        m_pageReadOnly = scannerPageReadOnly;
    }

    public QuotePage(QuotePagePersistentItem persistentItem, String layoutGroup) {
        QuotePageType qType = persistentItem.pageType();
        // A persisted item without a page type is treated as a watchlist.
        m_pageType = qType == null ? QuotePageType.WATCHLIST : qType;
        m_name = persistentItem.pageName();
        m_quoteItems = persistentItem.quotes();
        m_predefined = persistentItem.predefined();
        m_pageId = persistentItem.pageId();
        m_pageHash = persistentItem.pageHash();
        m_pageReadOnly = persistentItem.pageReadOnly();
        m_scannerJsonParams = persistentItem.scannerJsonParams();
        // Runs after m_predefined is loaded, so an edited name clears it; it also always sets
        // m_dirtyFlag, so a freshly loaded page reports isPageDirty as true.
        nameEdited(persistentItem.nameEdited());

        String layoutName = persistentItem.layout();
        // When BaseUtils.isNull rejects the stored layout name, the page name is used; for
        // example, page "X" with no stored layout looks up layout "X".
        if (BaseUtils.isNull(layoutName)) {
            layoutName = m_name;
        }

        BaseLayoutManager layoutManager = BaseLayoutManager.instance();
        m_layout = layoutManager.getLayout(layoutGroup, layoutName);
        m_noSettings = persistentItem.noSettings();
    }

    public static QuotePage createScannerPage(
            String pageId,
            String pageName,
            boolean pageReadOnly,
            String pageHash,
            String scannerJsonParams,
            String layoutGroup) {
        // Scanner pages always use the default layout and start with nameEdited false.
        QuotePage scannerPage = new QuotePage(QuotePageType.SCANNER, pageName, false, true, pageId, pageHash, pageReadOnly, layoutGroup);

        // Store the scanner query JSON on the new page.
        scannerPage.scannerJsonParams(scannerJsonParams);

        return scannerPage;
    }

    /**
     * Both convenience constructors chain down to a WATCHLIST page with no id or hash and
     * read-only false; this one also forces the default layout.
     */
    public QuotePage(String pageName, boolean nameEdited, String layoutGroup) {
        this(pageName, nameEdited, true, layoutGroup);
    }

    public QuotePage(String pageName, boolean nameEdited, boolean useDefaultLayout, String layoutGroup) {
        this(pageName, nameEdited, useDefaultLayout, null, null, false, layoutGroup);
    }

    public QuotePage(String pageName, boolean nameEdited, boolean useDefaultLayout,
                     String pageId, String pageHash, boolean pageReadOnly, String layoutGroup) {
        this(QuotePageType.WATCHLIST, pageName, nameEdited, useDefaultLayout, pageId, pageHash, pageReadOnly, layoutGroup);
    }

    public void insertQuote(QuotePersistentItem item, int index) {
        // An index below 0 or above size appends instead and logs an error. With size 3, index 3
        // appends without an error and index 5 appends and logs.
        if (index > m_quoteItems.size() || index < 0) {
            m_quoteItems.add(item);

            S.err(String.format("QuotePage: error during added row's index=%s calculation, list size=%s"
                    , index, m_quoteItems.size()));
        } else {
            m_quoteItems.add(index, item);
        }
        resetPredefined();
    }

    public void addQuote(QuotePersistentItem item) {
        m_quoteItems.add(item);
        resetPredefined();
    }

    public void clear() {
        m_quoteItems.clear();
        resetPredefined();
    }

    public boolean remove(final QuotePersistentItem item) {
        // Matches on conidEx equality and removes only the first match, so duplicates with the
        // same conidEx need repeated calls.
        int quoteIndex = indexOf(new ICriteria() {
            @Override
            public boolean accept(Object object) {
                return accept((QuotePersistentItem)object);
            }

            public boolean accept(QuotePersistentItem testItem) {
                return BaseUtils.equals(testItem.conidEx(), item.conidEx());
            }
        });

        if (quoteIndex != -1) {
            m_quoteItems.remove(quoteIndex);
            resetPredefined();
            return true;
        }

        return false;
    }

    /**
     * Linear scan that returns the first accepted index, or -1 when nothing matches or the list is
     * empty.
     */
    public int indexOf(ICriteria criteria) {
        for (int i = 0; i < m_quoteItems.size(); i++) {
            if (criteria.accept(m_quoteItems.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Below the cap any item fits; at or above it, an item passes only if WatchlistSyncHelper
     * finds it already in the list, so with 250 items only existing quotes pass.
     */
    public boolean canAddQuote(QuotePersistentItem item) {
        if (m_quoteItems.size() < MAX_QUOTE_ITEMS) {
            return true;
        }
        return WatchlistSyncHelper.containsQuote(item, m_quoteItems);
    }

    /**
     * Returns each item's id from getOrCreateUniqueId, in list order.
     */
    public String[] getOrCreateUniqueId() {
        CopyOnWriteArrayList items = quoteItems();
        String ids[] = new String[items.size()];
        int i = 0;
        for (Object obj: items) {
            QuotePersistentItem item = (QuotePersistentItem)obj;
            ids[i] = item.getOrCreateUniqueId();
            i++;
        }
        return ids;
    }

    @Override
    public String toString() {
        QuotePageType type = pageType();
        // A page id that BaseUtils.isNotNull rejects prints as NONE.
        return String.format("QuotePage [ %s name=%s, id=%s]", type == null ? "" : type, m_name, BaseUtils.isNotNull(m_pageId) ? m_pageId : "NONE");
    }

    public void updateIdAndHash(QuotePagePersistentItem persistentItem) {
        m_pageId = persistentItem.pageId();
        m_pageHash = persistentItem.pageHash();
    }

    public IntCodeText expandedRow() {
        return m_expandedRow;
    }

    public void expandedRow(IntCodeText expandedRow) {
        m_expandedRow = expandedRow;
    }

    public Layout layout() {
        return m_layout;
    }

    public void layout(Layout newLayout) {
        m_layout = newLayout;
    }

    public String name() {
        return m_name;
    }

    public void name(String name) {
        m_name = name;
    }

    public boolean nameEdited() {
        return m_nameEdited;
    }

    public String pageHash() {
        return m_pageHash;
    }

    public String pageId() {
        return m_pageId;
    }

    public boolean pageReadOnly() {
        return m_pageReadOnly;
    }

    public boolean isWatchlist() {
        return pageType() == QuotePageType.WATCHLIST;
    }

    public boolean isScanner() {
        return pageType() == QuotePageType.SCANNER;
    }

    public QuotePageType pageType() {
        return m_pageType;
    }

    public Parcelable parcelable() {
        return m_parcelable;
    }

    public void parcelable(Parcelable parcelable) {
        m_parcelable = parcelable;
    }

    public boolean predefined() {
        return m_predefined;
    }

    public ChangeTrackableArrayList quoteItems() {
        return m_quoteItems;
    }

    public final void resetPredefined() {
        m_predefined = false;
    }

    public String scannerJsonParams() {
        return m_scannerJsonParams;
    }

    public void scannerJsonParams(String scannerJsonParams) {
        m_scannerJsonParams = scannerJsonParams;
    }

    /**
     * Clears both the list's and the page's dirty state, so isDirty reads false until the next
     * change.
     */
    public void resetDirtyFlag() {
        m_quoteItems.resetDirtyFlag();
        m_dirtyFlag.set(false);
    }

    /**
     * True if either the page-level flag or the item list is dirty; isPageDirty checks only the
     * page-level flag.
     */
    public boolean isDirty() {
        return m_dirtyFlag.get() || m_quoteItems.isDirty();
    }

    public boolean isPageDirty() {
        return m_dirtyFlag.get();
    }

    /**
     * A null m_noSettings, as left by the parameter constructors, counts as not based on settings;
     * only an explicit false gives true.
     */
    public boolean basedOnImpactSettings() {
        return m_noSettings != null && !m_noSettings;
    }

    /**
     * Marks the page dirty even when the value is unchanged or false, and only true clears
     * m_predefined.
     */
    public void nameEdited(boolean nameEdited) {
        m_nameEdited = nameEdited;
        if (nameEdited) {
            resetPredefined();
        }
        m_dirtyFlag.set(true);
    }

    public void setDirtyFlag() {
        m_dirtyFlag.set(true);
    }
}
