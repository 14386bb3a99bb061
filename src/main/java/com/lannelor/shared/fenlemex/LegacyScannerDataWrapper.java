/*
 * Presents a ScannerContent to code that expects IWatchListData. The page name and the scanner
 * JSON parameters come from the scan content, and the page type is always SCANNER. Contract ids
 * and quotes are always empty lists.
 */
package com.lannelor.shared.fenlemex;

import fenlemex.IWatchListData;

import com.lannelor.shared.activity.quotes.QuotePageType;

import java.util.Collections;
import java.util.List;

import scanner.ScannerContent;

public class LegacyScannerDataWrapper implements IWatchListData {
    public final ScannerContent m_scanContent;

    public LegacyScannerDataWrapper(ScannerContent scannerContent) {
        m_scanContent = scannerContent;
    }

    @Override
    public String pageName() {
        return m_scanContent.name();
    }

    @Override
    public QuotePageType pageType() {
        return QuotePageType.SCANNER;
    }

    @Override
    public String scannerJsonParams() {
        return m_scanContent.encodeJSON().toString();
    }

    @Override
    public List conids() {
        return Collections.emptyList();
    }

    @Override
    public List quotes() {
        return Collections.emptyList();
    }

    @Override
    public boolean isLocalEmptyWatchlist() {
        // Always false for scanner pages.
        return false;
    }

    /**
     * No hash or id is kept: both getters return null and both setters ignore their argument.
     */
    @Override
    public String pageHash() {
        return null;
    }

    @Override
    public void pageHash(String s) {
    }

    @Override
    public String pageId() {
        return null;
    }

    @Override
    public void pageId(String s) {
    }
}
