/*
 * Parses a Settings XML document with SAX and collects each named watchlist as a
 * QuotePagePersistentItem in m_results, which result() returns. Three flags track nesting, so a
 * row is read only after Settings, Watchlists and a named WList have opened in that order.
 * endElement clears the flags from the innermost level outward. Each named WList starts a new
 * page, each row inside it adds one quote, and closing the WList stores the page.
 */
package com.lannelor.shared.activity.storage;

import amc.persistent.QuotePersistentItem;

import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class WatchlistXMLContentHandler extends DefaultHandler {
    public Vector m_results = new Vector();
    public boolean m_inSettings;
    public boolean m_inWatchlists;
    public boolean m_inWatchlist;
    public QuotePagePersistentItem m_page;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        final String element = localName;
        if (!m_inSettings) {
            if (BaseUtils.equals("Settings", element)) {
                m_inSettings = true;
            }
        } else if (!m_inWatchlists) {
            if (BaseUtils.equals("Watchlists", element)) {
                m_inWatchlists = true;
            }
        } else if (!m_inWatchlist) {
            // An element at this level other than WList is ignored. A WList whose name attribute
            // fails BaseUtils.isNotNull leaves m_inWatchlist false, so its rows also fall into
            // this branch and are skipped.
            if (BaseUtils.equals("WList", element)) {
                final String name = attributes.getValue("name");
                if (BaseUtils.isNotNull(name)) {
                    m_inWatchlist = true;
                    m_page = new QuotePagePersistentItem(new QuotePage(name, false, false, WatchlistSyncHelper.LAYOUT_TYPE));
                }
            }
        } else {
            if (m_page == null)
                return;

            if (BaseUtils.equals("row", element)) {
                String conIdEx = attributes.getValue("conidEx");
                final String conIdEx2 = attributes.getValue("conidEx2");
                // conidEx2 wins whenever it is present; with conidEx="A" and conidEx2="B", "B" is
                // used.
                conIdEx = BaseUtils.isNotNull(conIdEx2) ? conIdEx2 : conIdEx;
                final ConidEx conId = new ConidEx(conIdEx);
                // Combo contracts always get the BAG type, whatever the row's secType attribute
                // says.
                final String secType = conId.isCombo() ?
                        SecType.BAG.key() : attributes.getValue("secType");
                final QuotePersistentItem quote = new QuotePersistentItem(conId);
                quote.secType(secType);
                m_page.quotes().add(quote);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        final String element = localName;
        if (m_inWatchlist) {
            if (BaseUtils.equals("WList", element)) {
                m_inWatchlist = false;
                // The finished page is stored and m_page is cleared, so the next WList builds a
                // fresh page instead of adding to this one.
                m_results.add(m_page);
                m_page = null;
            }
        } else if (m_inWatchlists) {
            if (BaseUtils.equals("Watchlists", element)) {
                m_inWatchlists = false;
            }
        } else if (m_inSettings) {
            if (BaseUtils.equals("Settings", element)) {
                m_inSettings = false;
            }
        }
    }

    public Vector result() {
        return m_results;
    }
}
