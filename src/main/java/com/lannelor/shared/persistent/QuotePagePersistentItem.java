/*
 * Persists one quote page, either a watchlist or another QuotePageType, as a delimited string.
 * Scalar fields live in a PageConfig map under integer slots (1 name, 2 encoded quotes, 3
 * nameEdited, 4 predefined, 5 id, 6 hash, 7 read-only, 8 layout, 9 type code, 10 scanner JSON, 11
 * noSettings), while the quotes live in m_quotesCache and are written into slot 2 only by encode.
 * encode and encodePages write with separators of increasing length that parseQuotes and
 * parsePages split on again. Dirtiness joins an explicit flag with the change tracking of the
 * quote list, and updateFromFenleMexIfNeeded merges a copy received from the server into this one.
 */
package com.lannelor.shared.persistent;

import amc.persistent.QuotePersistentItem;

import fenlemex.IWatchListData;

import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotePageType;
import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import persistent.AbstractConfigMap;
import persistent.IEncodable;

import utils.ChangeTrackableArrayList;
import utils.S;
import utils.StringUtils;

/** 
 * This is full description of Quote page stored in User's Preferences
 */
public class QuotePagePersistentItem implements IEncodable, IWatchListData
{
    /**
     * Each separator is the previous one plus one more AbstractConfigMap.FIELD_SEPARATOR: the
     * quote separator is two copies, the field separator three and the page separator four.
     */
    public static final String QUOTE_SEPARATOR         = StringUtils.concatAll(AbstractConfigMap.FIELD_SEPARATOR, AbstractConfigMap.FIELD_SEPARATOR);
    public static final String FIELD_SEPARATOR         = StringUtils.concatAll(QUOTE_SEPARATOR, AbstractConfigMap.FIELD_SEPARATOR);
    public static final String QUOTE_ROWS_SEPARATOR    = StringUtils.concatAll(FIELD_SEPARATOR, AbstractConfigMap.FIELD_SEPARATOR);
    
  //set and reset only through public API!    
    final public AtomicBoolean     m_dirtyFlag  = new AtomicBoolean();

    final public  AbstractConfigMap m_data;
    
    /**
     * The live quote list. Slot 2 of m_data is refreshed from it only in encode, so
     * m_data.getStr(2) can be stale between encodes.
     */
    public ChangeTrackableArrayList m_quotesCache;
    
    public QuotePagePersistentItem(QuotePage page)
    {
        // Copies name, quotes, flags, id, hash, read-only, type and scanner JSON from the page;
        // slots 8 (layout) and 11 (noSettings) stay unset.
        m_data = new PageConfig();
        
        pageName(page.name());
        quotes(new ChangeTrackableArrayList(page.quoteItems()));
        nameEdited(page.nameEdited());
        predefined(page.predefined());
        
        pageId(page.pageId());
        pageHash(page.pageHash());
        pageReadOnly(page.pageReadOnly());
                
        pageType(page.pageType());
        scannerJsonParams(page.scannerJsonParams());
        // Set last and directly, because none of the field setters touch m_dirtyFlag.
        m_dirtyFlag.set(page.isPageDirty());
    }
    
    public QuotePagePersistentItem(QuotePagePersistentItem src)
    {
        // Copies the source's config map and quote list, so later field setters on either item
        // leave the other unchanged.
        m_data = new PageConfig();
        // Brings over every slot, including id, hash, type and scanner JSON; the setter calls
        // below write the same values again.
        m_data.putAll(src.m_data);
        
        pageName(src.pageName());
        // The list is new, but it holds the same quote item objects as the source.
        quotes(new ChangeTrackableArrayList(src.quotes()));
        nameEdited(src.nameEdited());
        predefined(src.predefined());
        m_dirtyFlag.set(src.m_dirtyFlag.get());
    }

    /**
     * @param data - decoded data from config
     */
    public QuotePagePersistentItem(String data)
    {
        m_data = new PageConfig(data);
        // Quotes are parsed once here from slot 2 into the cache; after this the cache is the
        // source for quotes() and encode.
        m_quotesCache = parseQuotes(m_data.getStr(2));
        if (pageType() == null)
        {
            // This put does not set m_dirtyFlag, so a page loaded without a type code is not
            // reported as dirty.
            pageType(QuotePageType.WATCHLIST); //convert from old-style watchlist page
        }
    } 

    public boolean isDirty()
    {
        // Field setters never raise m_dirtyFlag, so callers that change fields must set it
        // themselves; quote list edits are tracked by ChangeTrackableArrayList.
        return m_dirtyFlag.get() || m_quotesCache.isDirty();
    }

    public void resetDirtyFlag()
    {
        m_quotesCache.resetDirtyFlag();
        m_dirtyFlag.set(false);
    }


    /**
     * @return true if page is not read-only and is not a local empty watchlist
     */
    public boolean syncToFenleMex()
    {
        return !pageReadOnly() && !isLocalEmptyWatchlist();
    }
        
    @Override
    public boolean isLocalEmptyWatchlist()
    {
        return pageType() == QuotePageType.WATCHLIST && S.isNull(m_quotesCache) && BaseUtils.isNull(pageId());
    }
    
    public static QuotePagePersistentItem createCopy(QuotePage page)
    {
        final QuotePagePersistentItem item = new QuotePagePersistentItem(page);
        if (!page.isWatchlist())
        {
            item.pageType(QuotePageType.WATCHLIST);
            S.log(String.format("QuotePagePersistentItem.createCopy: based on %s page", page.pageType()));
        }
        item.pageReadOnly(false);    //protection
        item.pageId("");      //to add new page into the CCP
        item.pageHash("");    //as well
        // Forced dirty so the copy counts as changed at once.
        item.m_dirtyFlag.set(true);
        return item;
    }

    public boolean nameEdited()
    {
         return  m_data.getBool(3);
    }
    
    public boolean predefined()
    {
         return  m_data.getBool(4);
    }
    
    public String layout()
    {
        return m_data.getStr(8);
    }

    public boolean noSettings()
    {
        return m_data.getBool(11);
    }

    public void nameEdited(boolean newNameEdited)
    {
        m_data.put(3, newNameEdited);
    }

    public void predefined(boolean newPredefined)
    {
          m_data.put(4, newPredefined);
    }
    
    public void noSettings(boolean newNoSettings)
    {
        m_data.put(11, newNoSettings);
    }

    public static ChangeTrackableArrayList parseQuotes(String data)
    {
        ChangeTrackableArrayList quotes = new ChangeTrackableArrayList();
        // Each quote token becomes a QuotePersistentItem, in order.
        StringTokenizer st = new StringTokenizer(data, QUOTE_SEPARATOR);
        while (st.hasMoreTokens())
        {
            IEncodable item = new QuotePersistentItem(st.nextToken());
            quotes.add(item);
        }
        
        // Reset after filling, so a freshly parsed list is not reported as changed.
        quotes.resetDirtyFlag();
        return quotes;
    }
    
    public static List parsePages(String data)
    {
        if (BaseUtils.isNull(data))
        {
            // Input that BaseUtils.isNull rejects gives null, not an empty list, so callers must
            // check for null.
            return null;
        }
        
        // Parsed pages go into a copy-on-write list, so code iterating it is not disturbed by
        // later additions or removals.
        List pages = new CopyOnWriteArrayList();
        StringTokenizer st = new StringTokenizer(data, QUOTE_ROWS_SEPARATOR);
        while (st.hasMoreTokens())
        {
            IEncodable item = new QuotePagePersistentItem(st.nextToken());
            pages.add(item);    
        }
        return pages;
    }
    
    public static String encodePages(List pages)
    {
        return UserPersistentStorage.encodeString(pages, QUOTE_ROWS_SEPARATOR);
    }

    @Override
    public String encode()
    {
        
        // Writes the current quote cache into slot 2 before serializing, so encode also updates
        // m_data.
        m_data.put(2, UserPersistentStorage.encodeString(m_quotesCache, QUOTE_SEPARATOR));
        return m_data.encode();
    }
    
    public void copyFenleMexParamsFromPage(QuotePagePersistentItem src) //does not notify listeners!!!
    {
        pageId(src.pageId());
        pageHash(src.pageHash());
        pageReadOnly(src.pageReadOnly());
    }

    //////////////////////////////////////////////////////////
    //IWatchList Data interface
    ///////////////////////////////////////////////////////////
    @Override
    public String     pageId()
    {
        return m_data.getStr(5);
    }
    
    @Override
    public String     pageHash()
    {
        return m_data.getStr(6);
    }
    
    @Override
    public String pageName()
    {
        return m_data.getStr(1);
    }
    
    public boolean pageReadOnly()
    {
        return  m_data.getBool(7);
    }
    
    @Override
    public QuotePageType pageType()
    {
       // Maps the stored code in slot 9 back to a QuotePageType; the decoding constructor treats a
       // null result as an old-style watchlist.
       return QuotePageType.findByCode(m_data.getStr(9));
    }

    @Override
    public String scannerJsonParams()
    {
        return m_data.getStr(10);
    }
    
    @Override
    public void pageId(String id)    
    {
         m_data.put(5, id);
    }
    
    @Override
    public void pageHash(String hash)
    {
          m_data.put(6, hash);
    }

    public void pageReadOnly(boolean readOnly)
    {
         m_data.put(7, readOnly);
    }

    public void pageName(String newName)
    {
          m_data.put(1, newName);
    }
    
    public void pageType(QuotePageType newPageType)
    {
          // The type is stored by its toStream() code; a null type throws NullPointerException
          // here.
          m_data.put(9, newPageType.toStream());
    }

    public void scannerJsonParams(String newScannerJsonParams)
    {
        m_data.put(10, newScannerJsonParams);
    }

    @Override
    public List conids()
    {
        List result = new ArrayList();
        for (Iterator it = quotes().iterator(); it.hasNext(); )
        {
            //yes, we might have the same instrument twice!
            final QuotePersistentItem next = (QuotePersistentItem)it.next();
            // One conidEx per quote item, in list order, duplicates included.
            result.add(next.conidEx());
        }
        return result;
    }
    
    @Override
    public boolean equals(Object other)
    {
        //Self check
        if (this == other)
        {
            return true;
        }
        
        //Compare one instance with Null 
        if (other == null || getClass() != other.getClass())
        {
            return false;
        }
         
        QuotePagePersistentItem that = (QuotePagePersistentItem) other;
        final String thisPageId = this.pageId();
        final String thisPageName = this.pageName();
        final String thatPageId = that.pageId();
        final String thatPageName = that.pageName();

          
        // When both pages have an id by BaseUtils.isNotNull, they match on id and names are
        // ignored; otherwise they match on name. Example: a local "Tech" page with no id equals a
        // server "Tech" page with id "42".
        return BaseUtils.isNotNull(thatPageId) && BaseUtils.isNotNull(thisPageId) ? S.equalsIgnoreCase(thatPageId, thisPageId) : BaseUtils.equals(thatPageName, thisPageName);
    }

    @Override
    public String toString()
    {
        // Example output: "WATCHLIST-Tech, ID=42, Hash=ab, Read-Only, conids[...]"; the type, ID,
        // hash, read-only and conids parts appear only when present.
        final StringBuilder sb = new StringBuilder();
        final QuotePageType pageType = pageType();
        if (pageType != null)
        {
        		sb.append(pageType);
            sb.append("-");
        }
        sb.append(pageName());
        
        final String pageId = pageId();
        final String pageHash = pageHash();
        
        if (BaseUtils.isNotNull(pageId))
        {
        		sb.append(", ID=");
            sb.append(pageId);
        }

        if (BaseUtils.isNotNull(pageHash))
        {
        		sb.append(", Hash=");
            sb.append(pageHash);
        }

        if (pageReadOnly())
        {
        		sb.append(", Read-Only");
        }

        final List conids = conids();
        if (!S.isNull(conids))
        {
            sb.append(", conids");
            sb.append(conids);
        }
        
		return sb.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////

    /** 
     * Updates page according to CCP watchlist (from CCP cloud)
     * @param watchListData - page received from CCP cloud
     * @return true if anything was changed
     */
    public boolean updateFromFenleMexIfNeeded(QuotePagePersistentItem watchListData, boolean checkHash, AtomicBoolean isPageDirty)
    {
        // Each difference found appends a note ending in ';' and adopts the server value; the
        // method returns true when any note was written.
        StringBuilder changes = new StringBuilder();
        
        String typePrefix = pageType() != null ? pageType().toStream() : "watchlist";

        // A server page with an empty or missing name never renames the local page.
        if (BaseUtils.isNotNull(watchListData.pageName()) && !BaseUtils.equals(pageName(), watchListData.pageName()))
        {
            changes.append(String.format("%s '%s' renamed to '%s'", typePrefix,  pageName(), watchListData.pageName()));
            changes.append(";");
            pageName(watchListData.pageName());
            if (isPageDirty != null)
            {
                // isPageDirty is raised only for name and quote changes; changes to id, hash,
                // read-only or scanner JSON return true but leave it untouched.
                isPageDirty.set(true);
            }
        }

        //this is usual situation when page was created on CCP
        if (!BaseUtils.equals(pageId(), watchListData.pageId()))
        {
            final String modifyInfo = String.format("%s with ID=%s changed to ID=%s", typePrefix, pageId(), watchListData.pageId());
            if (BaseUtils.isNotNull(pageId()))
            {
                //this should not be the case 
                S.err("QuotePagePersistentItem.updateFromFenleMexIfNeeded:" + modifyInfo);
            }
            changes.append(modifyInfo);
            changes.append(";");
            pageId(watchListData.pageId());
        }
        
        final String updatedHash = watchListData.pageHash();
        final String originalHash = pageHash(); 
        // The hash is taken only when checkHash is set and the server supplies a non-null hash
        // that differs from the local one.
        if (checkHash && BaseUtils.isNotNull(updatedHash) && !S.equalsIgnoreCase(updatedHash, originalHash))
        {
            changes.append(String.format("%s with ID=%s hash changed to =%s", typePrefix, pageId(), updatedHash)); //pageId should remain same
            changes.append(";");
            pageHash(updatedHash);
        }

        final CopyOnWriteArrayList updatedQuotes = watchListData.quotes();
        final CopyOnWriteArrayList originalQuotes = quotes();
        // containsAll in both directions ignores order and repeats: [A,B] against [B,A] or [A,A,B]
        // against [A,B] counts as no change.
        if (!S.isNull(updatedQuotes) && (!originalQuotes.containsAll(updatedQuotes) || !updatedQuotes.containsAll(originalQuotes)))
        {
            // The list is cleared and refilled in place, so quotes() keeps returning the same list
            // object.
            quotes().clear();
            quotes().addAll(updatedQuotes);
            changes.append(String.format("%s with ID=%s instruments has been changed", typePrefix, pageId()));
            changes.append(";");
            if (isPageDirty != null)
            {
                isPageDirty.set(true);
            }
        }

        //read-only is server thing
        final boolean pageReadOnly = watchListData.pageReadOnly();
        if (pageReadOnly() != pageReadOnly)
        {
            changes.append(String.format("%s with ID=%s read-only changed to =%s", typePrefix, pageId(), pageReadOnly));
            changes.append(";");
            // Unlike name and hash, read-only always follows the server value, including a change
            // back to false.
            pageReadOnly(pageReadOnly);
        }

        final String updatedScannerJSON = watchListData.scannerJsonParams();
        // A null or empty server value keeps the local scanner JSON.
        if (BaseUtils.isNotNull(updatedScannerJSON) && !S.equalsIgnoreCase(updatedScannerJSON, scannerJsonParams()))
        {
            changes.append(String.format("%s with ID=%s scannerJSON changed to =%s", typePrefix, pageId(), updatedScannerJSON));
            changes.append(";");
            scannerJsonParams(updatedScannerJSON);
        }

        if (changes.length() > 0)
        {
            S.log("QuotePagePersistentItem.updateFromFenleMexIfNeeded:" + changes, true);
            return true;
        }
        return false;   
    }

    @Override
    public ChangeTrackableArrayList quotes()
    {
        return m_quotesCache;
    }

    public void quotes(ChangeTrackableArrayList quotes)
    {
        m_quotesCache = quotes;
    }

    /**
     * Differs from AbstractConfigMap only in fieldSeparator, so page fields are split and joined
     * with the three-copy separator.
     */
    public static class PageConfig extends AbstractConfigMap
    {
        public PageConfig(String data)
        {
            super(data);
        }

        public PageConfig()
        {
            super();
        }

        @Override
        public String fieldSeparator()
        {
            return QuotePagePersistentItem.FIELD_SEPARATOR;
        }
    }

}
