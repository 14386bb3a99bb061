/*
 * Keeps one OptionChainPage per expiry in the given order, a map from expiry to its position, and
 * the index of the active page. initPages first destroys any existing pages, then builds new ones,
 * pairing each expiry with the futures underlying at the same position. switchToPage moves the
 * active index either by position or by expiry. The remaining methods pass one call on to every
 * page, and clearPages destroys all pages and resets the index to 0.
 */
package com.lannelor.shared.activity.combo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.ArString;
import utils.S;

/**
 * generates pages to represent given list of expiries
 * and keeps track of the currently active expiry page
 */
public class OptionChainPageTracker
    {
    public final List m_pages = new ArrayList();

    /**
     * Maps each expiry string to its Integer position in m_pages.
     */
    public final Map m_pageIndexMap = new HashMap();

    /** current page index */
    public int m_pageIndex = 0;

    /**
     * Set by initPages even for an empty expiry list; clearPages keeps it, and only
     * clearOnExchangeChanged resets it.
     */
    public boolean m_initialized;

    public OptionChainPageTracker()
        {
        }

    public void changeMode(boolean inCall)
        {
        final int len = m_pages.size();
        for (int i = 0; i < len; i++)
            {
            final OptionChainPage page = (OptionChainPage) m_pages.get(i);

            page.changeMode(inCall);
            }
        }

    public OptionChainPage currPage()
        {
        // With no pages the index is still 0, so this throws IndexOutOfBoundsException.
        return (OptionChainPage) m_pages.get(m_pageIndex);
        }

    /** used when swiper switches pages */
    public OptionChainPage switchToPage(int index)
        {
        // A rejected index leaves the current page unchanged.
        if (index < 0 || index >= m_pages.size())
            {
            throw new IllegalArgumentException("QuotesPageTracker: attempt to set " +
                                               "illegal pageIndex=" + index + "; pageCount=" + m_pages.size());
            }

        m_pageIndex = index;
        return (OptionChainPage) m_pages.get(m_pageIndex);
        }

    public int switchToPage(String earliestExpiry)
        {
        // An unknown expiry makes getPageIndex fail while unboxing a null, so callers check
        // isValidExpiry first.
        final int index = getPageIndex(earliestExpiry);
        switchToPage(index);
        return m_pageIndex;
        }

    public final int getPageIndex(String expiry)
        {
        // Throws NullPointerException for an expiry that has no page.
        return ((Integer)m_pageIndexMap.get(expiry)).intValue();
        }

    public void initPages(ArString expiries, ArString futUnderlyings)
        {
        clearPages();
        m_initialized = true;
        
        final int len = expiries.size();

        for (int i = 0; i < len; i++)
            {
            final String expiry = expiries.getString(i);
            // When given, futUnderlyings needs at least as many entries as expiries; a repeated
            // expiry makes the map keep its later index.
            final String futUnderlying = futUnderlyings != null ? futUnderlyings.getString(i) : null;

            final OptionChainPage page = new OptionChainPage(expiry, futUnderlying);

            m_pages.add(page);

            m_pageIndexMap.put(expiry, Integer.valueOf(i));
            }
        }

    public void notifyAllDataSetsChanged()
        {
        final int len = m_pages.size();
        for (int i = 0; i < len; i++)
            {
            OptionChainPage page = (OptionChainPage) m_pages.get(i);

            page.notifyDataSetChanged();
            }
        }

    public void unbind()
        {
        final int len = m_pages.size();
        for (int i = 0; i < len; i++)
            {
            final OptionChainPage page = (OptionChainPage) m_pages.get(i);

            page.unbind();
            }
        }

    public void unsubscribe()
        {
        final int len = m_pages.size();
        for (int i = 0; i < len; i++)
            {
            final OptionChainPage page = (OptionChainPage) m_pages.get(i);

            page.unsubscribe();
            }
        }

    /** destroys the current pages when a new exchange is selected */
    public void clearOnExchangeChanged()
        {
        clearPages();
        
        m_initialized = false;
        }

    public final void clearPages()
        {
        final int len = m_pages.size();
        for (int i = 0; i < len; i++)
            {
            final OptionChainPage page = (OptionChainPage) m_pages.get(i);
            // Each page is destroyed before the lists are cleared, so its subscriptions and
            // adapter links are released.
            page.destroy();
            }

        m_pages.clear();
        m_pageIndexMap.clear();

        m_pageIndex = 0;
        }

    public void disallowStkLeg()
        {
        S.log("disallowStkLeg");

        final int len = m_pages.size();
        for (int i = 0; i < len; i++)
            {
            final OptionChainPage page = (OptionChainPage) m_pages.get(i);
            page.disallowStkLeg();
            }
        }

    public boolean isValidExpiry(String earliestExpiry)
        {
        return m_pageIndexMap.containsKey(earliestExpiry);
        }

    /** @return true if pages got generated and added to this container */
    public boolean initialized()
        {
        return m_initialized;
        }

    public int pageIndex()
        {
        return m_pageIndex;
        }

    public List pages()
        {
        return m_pages;
        }

    }
