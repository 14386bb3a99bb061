/*
 * Declares storage for quote pages and the current page index, combo legs looked up or created by
 * conid, layouts and CAP data. It also tracks cache clearing and an initialized flag.
 */
package com.lannelor.shared.persistent;

import amc.persistent.QuotePersistentItem;

import java.util.List;
import java.util.Map;

public interface IQuotePageStorage
{
    List quotePages();

    QuotePersistentItem getOrCreateComboLeg(String conid);

    int quotePageIndex();

    void quotePageIndex(int quotePageIndex);

    void saveQuotePages(List quotePages, Runnable runnable);

    void saveQuotePagesIfNeeded(Runnable onSaved);

    void saveLayouts();

    void clearCache();

    void markInitialized();

    boolean initialized();

    boolean userSpecific();

    Map<String, String> getCAPData();

    void storeCAPData(Map<String, String> data);
}
