/*
 * Keeps one user's settings in a PreferencesWrapper whose name comes from the logon string, and
 * keeps the live instance in the static s_instance field. init creates that instance or clears it,
 * and reset drops it. The constructor loads several in-memory models from stored strings: quote
 * pages, bulletins, layouts, suppressed messages, nav expansions, intro data, the search filter,
 * content sections and chain settings. The matching save methods encode those models back, some of
 * them later on an AWorker task. Saving quote pages snapshots the list, diffs it against the
 * current list, sends the changed and removed watchlists and scanners through
 * WatchlistToCcpStorageMgr, then writes and swaps the list asynchronously. Most other methods are
 * getter/setter pairs over one key, each with its own default.
 */
package com.lannelor.shared.persistent;

import amc.persistent.QuotePersistentItem;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import fenlemex.IWatchListData;

import com.lannelor.activity.exercise.OptionFilter;
import com.lannelor.shared.activity.quotes.QuotePageType;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.CounterMgr;
import com.lannelor.shared.bulletin.ReadBulletinsData;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.intro.IntroStorage;
import com.lannelor.shared.ui.manageitems.BaseManageItemsModel;
import com.lannelor.shared.ui.manageitems.ManageItemsDefaults;
import com.lannelor.shared.ui.manageitems.ManageableItemConfig;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.ICriteria;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import persistent.AbstractConfigMap;
import persistent.IEncodable;

import trades.TradeSortMethod;

import utils.BaseDeviceInfo;
import utils.ChangeTrackableArrayList;
import utils.FeaturesHelper;
import utils.S;

public class UserPersistentStorage extends BasePersistentStorage implements IUserPersistentStorage {

    /**
     * Preference key names grouped together; several of them are keys this class also reads or
     * writes directly, such as "layouts", "TIME_ZONE", "LAST_ACTIVE_ACTIVITY" and
     * "save_watchlist_to_cloud".
     */
    public static Set MIGRATE_KEY_LIST = new HashSet(Arrays.asList("initialized", "BULLETINS",
            "LAST_READ_BULLETIN_ID", "TIME_ZONE", "LAST_ACTIVE_ACTIVITY",
            "layouts", "gcm_registration_id", "gcm_registration_version",
            "save_watchlist_to_cloud"));

    /**
     * Key names tied to the quote-page data: the stored pages, the selected page index, the
     * imported page names and the two cloud migrate flags.
     */
    public static Set WATCHLIST_KEY_LIST = new HashSet(Arrays.asList("quote_page_index", "quotes",
            "prev_imported_pages", "ccp_cloud_migrate_done", "ccp_scanners_cloud_migrate_done"));

    /**
     * The current user's storage, or null when no user is set; init assigns it, reset clears it,
     * and instance()/storageInstance() return it without a null check.
     */
    public static UserPersistentStorage s_instance;

    /**
     * Created first in the constructor because every init step reads from it.
     */
    public final PreferencesWrapper m_persistanceStorage;
    /**
     * Replaced wholesale by the save task in saveQuotePages, so a reference obtained from
     * quotePages() before a save keeps pointing at the old list afterwards.
     */
    public ChangeTrackableArrayList m_quotePages = new ChangeTrackableArrayList();
    /**
     * Combo-code string to QuotePersistentItem; filled lazily by getOrCreateComboLeg, emptied by
     * clearCache, and never written to the preferences.
     */
    public final Map m_comboLegsItems = new HashMap();
    public ReadBulletinsData m_readBulletinsData;
    public final IntroStorage m_fyiFeatureIntroStorage = new IntroStorage();
    public final CdSectionIdsStorage m_cdSectionIdsStorage = new CdSectionIdsStorage();
    public List m_searchFilterList;
    /**
     * Decoded from the "messages" key at construction with STRING_PARSER, and written back under
     * the same key by saveServerSuppressedMessages.
     */
    public final AbstractConfigMap m_serverSuppressedMessages = new AbstractConfigMap() {
        @Override
        public AbstractConfigMap.IParser getParser() {
            return STRING_PARSER;
        }
    };
    /**
     * Uses the default parser and is loaded from "nav_expansions" at construction.
     */
    public final AbstractConfigMap m_navMenuExpandedSections = new AbstractConfigMap();

    /**
     * Reads come from its in-memory maps; every store call below passes persistenceStorage() so it
     * can write through.
     */
    public ChainSettingsStorage m_chainSettingsStorage = new ChainSettingsStorage();


    /**
     * The order matters: the wrapper is assigned before any init reads it,
     * initAutoSuppressedMessages runs after the stored messages are decoded, and
     * ManageItemsDefaults receives the instance only after every model is loaded.
     */
    public UserPersistentStorage(String logonSure, Context context) {
        m_persistanceStorage = new PreferencesWrapper(userConfigName(logonSure), context);
        initQuotePages();
        initBulletins();
        S.log("User persistent init!", true);
        initLayouts();
        initServerSuppressedMessages();
        initAutoSuppressedMessages();
        initNavMenuExpansions();
        initFYIIntro();
        initSearchFilter();
        initCdSections();
        m_chainSettingsStorage.initChainSettings(persistenceStorage());
        initShowFilledOrdersAndShowCancelledOrders();
        ManageItemsDefaults.INSTANCE.setDefaults(this);
    }

    /**
     * Seeds the filled and cancelled order flags from the SHOW_ALL_ORDERS config value, but only
     * for keys not yet stored, so a value the user later set survives every later construction;
     * without the config key the getters fall back to true.
     */
    public final void initShowFilledOrdersAndShowCancelledOrders() {

        if(Config.INSTANCE.containsKey("SHOW_ALL_ORDERS")) {
            if (!m_persistanceStorage.containsKey("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN")) {
                boolean showAllOrders = Config.INSTANCE.getBool("SHOW_ALL_ORDERS");
                m_persistanceStorage.put("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", showAllOrders);
            }

            if (!m_persistanceStorage.containsKey("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN")) {
                boolean showAllOrders = Config.INSTANCE.getBool("SHOW_ALL_ORDERS");
                m_persistanceStorage.put("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", showAllOrders);
            }
        }
    }

    /**
     * A null key short-circuits to false without touching the store.
     */
    public boolean containsKey(String key){
        return BaseUtils.isNotNull(key) && m_persistanceStorage.containsKey(key);
    }

    /**
     * Goes through containsKey, so a null or absent key is a no-op.
     */
    public void removeKey(String key){
        if (containsKey(key)) {
            m_persistanceStorage.remove(key);
        }
    }


    /**
     * When BaseUtils.isNotNull rejects the stored string, the map stays empty.
     */
    public final void initNavMenuExpansions() {
        String expansion = m_persistanceStorage.getStr("nav_expansions");
        if (BaseUtils.isNotNull(expansion)) {
            m_navMenuExpandedSections.decode(expansion);
        }
    }

    public final void initServerSuppressedMessages() {
        String suppressedMessages = m_persistanceStorage.getStr("messages");

        if (BaseUtils.isNotNull(suppressedMessages)) {
            m_serverSuppressedMessages.decode(suppressedMessages);
        }
    }

    /**
     * For a new user, pre-suppresses "US_STOCKS_IN_SHARES" with an empty value and saves at once;
     * because the stored messages were decoded just before, the save writes the decoded entries
     * plus this one.
     */
    private void initAutoSuppressedMessages(){
        if (BaseTwsPlatform.upgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER){
            m_serverSuppressedMessages.put("US_STOCKS_IN_SHARES", "");
            saveServerSuppressedMessages();
        }
    }

    /**
     * Example: logon "abc" gives the preferences name
     * "com.lannelor.handydsa.persistance.storage.abc", so each logon gets its own file.
     */
    public static String userConfigName(String logonSure) {
        return "com.lannelor.handydsa.persistance.storage." + logonSure;
    }

    @Override
    public void manageableItemsForKey(String key, ManageableItemConfig config) {
        // Encodes the config to a string through BaseManageItemsModel and stores it under the
        // caller's key as-is.
        String encoded = BaseManageItemsModel.parseConfigToString(config);
        m_persistanceStorage.put(key, encoded);
    }

    @Override
    public ManageableItemConfig manageableItemsForKey(String key) {
        String stored = m_persistanceStorage.getStr(key);
        // An absent key yields null rather than a default config.
        if (stored == null) {
            return null;
        }
        return BaseManageItemsModel.parseConfigFromString(stored);
    }

    @Override
    public void saveServerSuppressedMessages() {
        String suppressedMessages = m_serverSuppressedMessages.encode();
        m_persistanceStorage.put("messages", suppressedMessages);
    }

    @Override
    public AbstractConfigMap serverSuppressedMessages() {
        return m_serverSuppressedMessages;
    }

    @Override
    public void resetServerSuppressedMessages() {
        m_serverSuppressedMessages.clear();
        saveServerSuppressedMessages();
    }

    public void initLayouts() {
        // Clears the global layout manager first, so layouts parsed for a previous user don't
        // survive when this user has none stored.
        BaseLayoutManager.reset();

        String savedLayouts = m_persistanceStorage.getStr("layouts");

        if (!BaseUtils.isNull(savedLayouts)) {
            BaseLayoutManager.parseLayouts(savedLayouts);
        }
    }

    @Override
    public void saveLayouts() {
        String lo = BaseLayoutManager.instance().saveLayouts();
        // A null result from the layout manager leaves the previously stored "layouts" value in
        // place.
        if (BaseUtils.isNotNull(lo)) {
            m_persistanceStorage.put("layouts", lo);
        }
    }

    private void initQuotePages() {
        // Cleared first so the list holds only what this load parses.
        m_quotePages.clear();
        String toRead = m_persistanceStorage.getStr("quotes");

        S.log("UserPersistentStorage.initQuotePages() content=" + toRead);

        List pages;
        if (!BaseUtils.isNull(toRead)) {
            pages = QuotePagePersistentItem.parsePages(toRead);
            S.log("UserPersistentStorage.initQuotePages:pages=" + pages, true);
            // Pages beyond QuotesPageTracker.MAX_PAGE_NUMBER are dropped; for instance, if that
            // limit were 10 and 12 pages were parsed, only the first 10 are kept. subList is a
            // view, but addAll copies its elements into m_quotePages.
            if (pages != null && pages.size() > QuotesPageTracker.MAX_PAGE_NUMBER) {
                pages = pages.subList(0, QuotesPageTracker.MAX_PAGE_NUMBER);
            }
            m_quotePages.addAll(pages);
            // Freshly loaded pages must not look like unsaved edits, or saveQuotePagesIfNeeded
            // would save them straight back.
            m_quotePages.resetDirtyFlag();

        } else {
            S.log("UserPersistentStorage.initQuotePages:no pages", true);
        }
    }

    public final void initCdSections() {
        String orderedCdSections = m_persistanceStorage.getStr("ORDERED_CD_SECTIONS");
        if (!BaseUtils.isNull(orderedCdSections)) {
            m_cdSectionIdsStorage.decode(orderedCdSections);
        }
 	}

	/**
	 * Encoding happens inside the worker task, so the stored value reflects the section storage at
	 * the time the task runs, not at the time of the call.
	 */
	@Override
 	public void saveCdSections() {
        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                String encoded = m_cdSectionIdsStorage.encode();
                m_persistanceStorage.put("ORDERED_CD_SECTIONS", encoded);
            }
        });
    }

    public final void initFYIIntro() {
        // The key "FYI_INTRO_STORAGE_ID_2" is read here and written by saveFYIIntro, so the two
        // must stay in step.
        String toRead = m_persistanceStorage.getStr("FYI_INTRO_STORAGE_ID_2");
        S.log("UserPersistentStorage.initFYIIntro() content=" + toRead);
        if (!BaseUtils.isNull(toRead)) {
            m_fyiFeatureIntroStorage.decode(toRead);
        }
    }

    public void loadFYIIntros(List items) {
        m_fyiFeatureIntroStorage.loadIntros(items);
    }

    /**
     * The in-memory intro storage is updated synchronously; only the encoding and the write are
     * deferred to the worker.
     */
    public void saveFYIIntro(List items) {
        m_fyiFeatureIntroStorage.saveIntros(items);
        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                String encoded = m_fyiFeatureIntroStorage.encode();
                S.log("Saving saveFYIIntro: " + encoded);
                m_persistanceStorage.put("FYI_INTRO_STORAGE_ID_2", encoded);
            }
        });
    }

    @Override
    public PreferencesWrapper persistenceStorage() {
        return m_persistanceStorage;
    }

    @Override
    public boolean userSpecific() {
        return true;
    }

    /**
     * A non-null logon always builds a new instance and replaces any existing one, only logging an
     * error; a null logon resets instead. Then the time zone is migrated, a new user gets
     * simplified order entry forced on, and FeaturesHelper is cleared last. isNewUserState
     * defaults to true and nothing here resets it, so the forcing repeats on every init until
     * resetNewUserState is called.
     */
    public static void init(String logonSure, Context context) {
        if (BaseUtils.isNotNull(logonSure)) {
            if (s_instance != null) {
                S.err("User persistent storage is already initialized!");
            }

            s_instance = new UserPersistentStorage(logonSure, context);
            S.log("SharedPersistentStorage.init(): " + s_instance, true);
        } else {
            reset();
        }

        migrateSettingsIfNeeded();

        IUserPersistentStorage ups = instance();
        if (s_instance != null) {
            if (s_instance.isNewUserState()) {
                if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                    S.log("UserPersistentStorage.init: new user, forced \"Order Entry Simplified view to ON\"", true);
                }
                s_instance.simplifiedOrderEntryMode(true);
            } else if (BaseDeviceInfo.instance().isDailyOrDevBuild()) {
                S.log(String.format("UserPersistentStorage.init: \"%s\"", ups.simplifiedOrderEntryMode() ? "Order Entry Simplified view" : "Order Entry Complex View"), true);
            }
        }


        FeaturesHelper.clearInstance();
    }

    /**
     * Copies the user's TIME_ZONE into shared storage only when shared storage has none and a user
     * instance exists; it never overwrites an existing shared value.
     */
    public static void migrateSettingsIfNeeded() {
        IPersistentStorage ups = SharedPersistentStorage.instance();
        if (BaseUtils.isNull(ups.timeZone()) && s_instance != null) {
            ups.timeZone(s_instance.m_persistanceStorage.getStr("TIME_ZONE"));
        }
    }


    /**
     * Drops only the static reference and the counters; the user's stored preferences stay on
     * disk.
     */
    public static void reset() {
        S.log("User persistent storage reset! " + s_instance, true);
        CounterMgr.reset();
        s_instance = null;
    }

    /**
     * A save happens when the list itself changed or any single page is dirty. When nothing
     * changed, the listener runs at once on the calling thread; on the save path it runs later on
     * the worker thread.
     */
    @Override
    public void saveQuotePagesIfNeeded(Runnable onSaveListener) {
        if (m_quotePages.isDirty()) {
            saveQuotePages(m_quotePages, onSaveListener);
            return;
        }
        for (QuotePagePersistentItem page : (Iterable<QuotePagePersistentItem>) m_quotePages) {
            if (page.isDirty()) {
                saveQuotePages(m_quotePages, onSaveListener);
                return;
            }
        }
        if (onSaveListener != null) {
            onSaveListener.run();
        }
    }

    @Override
    public ChangeTrackableArrayList quotePages() {
        return m_quotePages;
    }

    @Override
    public void saveQuotePages(final List quotePages, Runnable onSaveListener) {
        saveQuotePages(quotePages, false, onSaveListener);
    }

    /**
     * Each page is copied first, so later edits by callers don't leak into the snapshot being sent
     * and written. Removed pages are found by comparing the current m_quotePages with the copy.
     * Because m_quotePages is replaced only when the async task runs, two quick saves both diff
     * against the same older list.
     */
    public void saveQuotePages(final List quotePages, boolean saveOnUpgrade, Runnable onSaveListener) {
        S.log("  UserPersistentStorage.saveQuotePages(saveOnUpgrade=" + saveOnUpgrade + ")... items=" + quotePages);
        final ChangeTrackableArrayList pagesCopy = new ChangeTrackableArrayList();
        for (QuotePagePersistentItem item : (List<QuotePagePersistentItem>) quotePages) {
            pagesCopy.add(new QuotePagePersistentItem(item));
        }
        S.log("   pagesCopy=" + pagesCopy);

        // find removed watchlists
        List removed = BaseUIUtil.filterList(m_quotePages, new ICriteria() {
            @Override
            public boolean accept(Object page) {
                IWatchListData pageData = (IWatchListData) page;
                return pageData.pageType() == QuotePageType.WATCHLIST && !pagesCopy.contains(pageData)
                        && !pageData.isLocalEmptyWatchlist();
            }
        });

        // find removed scanners
        List removedScanners = BaseUIUtil.filterList(m_quotePages, new ICriteria() {
            @Override
            public boolean accept(Object page) {
                IWatchListData pageData = (IWatchListData) page;
                return pageData.pageType() == QuotePageType.SCANNER && !pagesCopy.contains(pageData);
            }
        });

        // find modified pages
        List modifiedWatchlists = new ArrayList();
        List modifiedScanners = new ArrayList();

        // Only dirty pages marked for syncing are sent; their flag is cleared on the copy, so the
        // same edit isn't sent again on the next save.
        for (QuotePagePersistentItem page : (Iterable<QuotePagePersistentItem>) pagesCopy) {
            if (page.isDirty() && page.syncToFenleMex()) {
                page.resetDirtyFlag();
                QuotePageType pageType = page.pageType();
                if (pageType == QuotePageType.WATCHLIST) {
                    modifiedWatchlists.add(page);
                } else if (pageType == QuotePageType.SCANNER) {
                    modifiedScanners.add(page);
                }
            }
        }
        pagesCopy.resetDirtyFlag();
        // These sends run synchronously on the calling thread, before the local write queued
        // below.
        WatchlistToCcpStorageMgr.saveWatchList(modifiedWatchlists, saveOnUpgrade);
        WatchlistToCcpStorageMgr.saveScanners(modifiedScanners);
        WatchlistToCcpStorageMgr.sendRemoveWatchListMsg(removed);
        WatchlistToCcpStorageMgr.sendRemoveScannersMsg(removedScanners);

        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                String toWrite = QuotePagePersistentItem.encodePages(pagesCopy);

                S.log("    saveQuotePages().run() toWrite=" + toWrite);
                // Must run before the put: it compares toWrite with the value still stored under
                // "quotes", and after the write the two would always match.
                checkQuotePagesDirty(toWrite, pagesCopy);
                m_persistanceStorage.put("quotes", toWrite);
                markWatchlistChangeTimeStamp();
                // The list is swapped only after the write, so quotePages() returns the old list
                // until this task has run.
                m_quotePages = pagesCopy;

                if (onSaveListener != null) {
                    onSaveListener.run();
                }
            }
        });
    }

    @Override
    public int quotePageIndex() {
        // No default is passed, so an unset index is whatever the wrapper's getInt returns for a
        // missing key.
        return m_persistanceStorage.getInt("quote_page_index");
    }

    @Override
    public void quotePageIndex(int quoteTabIndex) {
        m_persistanceStorage.put("quote_page_index", quoteTabIndex);
    }

    @Override
    public void saveLastReadBulletins(ReadBulletinsData readBulletinsData) {
        // Written through first, then cached, so readBulletinData() returns the same object that
        // was just persisted.
        String encoded = readBulletinsData.encode();
        m_persistanceStorage.put("LAST_READ_BULLETIN_ID", encoded);
        m_readBulletinsData = readBulletinsData;
    }

    @Override
    public ReadBulletinsData readBulletinData() {
        return m_readBulletinsData;
    }

    public final void initBulletins() {
        String toRead = m_persistanceStorage.getStr("LAST_READ_BULLETIN_ID");
        // A ReadBulletinsData object is always created, even when the key is absent and toRead is
        // null.
        m_readBulletinsData = new ReadBulletinsData(toRead);
    }

    /**
     * Three cases. If every page is predefined, the dirty mark is cleared (an empty list counts as
     * all predefined). If no mark exists, one is set only when the new encoding differs from the
     * stored one: stored "A" and toWrite "A" stays clean. If a mark already exists, it is
     * refreshed to the current time.
     */
    public final void checkQuotePagesDirty(String toWrite, List quotePages) {
        if (allPredefined(quotePages)) {
            resetQuotePagesDirty();
        } else if (!isQuotePagesDirty(false)) {
            if (!BaseUtils.equals(toWrite, m_persistanceStorage.getStr("quotes"))) {
                setQuotePagesAsDirty();
            }
        } else {
            setQuotePagesAsDirty();
        }
    }

    @Override
    public boolean hasImported() {
        return m_persistanceStorage.getBool("has_imported");
    }

    @Override
    public void markImported() {
        m_persistanceStorage.put("has_imported", true);
    }

    @Override
    public boolean hasOptionPermission() {
        // Defaults to true, so a user with no stored value is treated as having option permission.
        return m_persistanceStorage.getBool("has_option_permission", true);
    }

    @Override
    public void hasOptionPermission(boolean b) {
        m_persistanceStorage.put("has_option_permission", b);
    }

    @Override
    public String permissionTimeStamp() {
        return m_persistanceStorage.getStr("permission_timestamp");
    }

    @Override
    public boolean isNewUserState() {
        // Defaults to true until resetNewUserState writes false.
        return m_persistanceStorage.getBool("userstate", true);
    }

    @Override
    public void resetNewUserState() {
        m_persistanceStorage.put("userstate", false);
    }

    @Override
    public boolean isIBBotNewUser() {
        // Counts down from 1: the first decrease stores 0 and makes this false, and further
        // decreases go to -1, -2 and so on while it stays false.
        return m_persistanceStorage.getInt("ibbot_userstate", 1) > 0;
    }

    @Override
    public void decreaseIBBotNewUserState() {
        int intValue = m_persistanceStorage.getInt("ibbot_userstate", 1);
        m_persistanceStorage.put("ibbot_userstate", intValue - 1);
    }

    @Override
    public void permissionTimeStamp(String timeStamp) {
        m_persistanceStorage.put("permission_timestamp", timeStamp);
    }

    @Override
    public boolean saveWatchlistsToCloud() {
        return m_persistanceStorage.getBool("save_watchlist_to_cloud", true);
    }

    @Override
    public void saveWatchlistsToCloud(boolean saveWatchlistsToCloud) {
        m_persistanceStorage.put("save_watchlist_to_cloud", saveWatchlistsToCloud);
    }

    @Override
    public String counters() {
        return m_persistanceStorage.getStr("COUNTERS");
    }

    @Override
    public void counters(String counters) {
        m_persistanceStorage.put("COUNTERS", counters);
    }

    @Override
    public boolean allowAutoDelayed() {
        return m_persistanceStorage.getBool("allow_auto_delayed");
    }

    @Override
    public void allowAutoDelayed(boolean allowAutoDelayed) {
        m_persistanceStorage.put("allow_auto_delayed", allowAutoDelayed);
    }

    @Override
    public void showExchanges(boolean showExchanges) {
        // Stored inverted as HIDE_EXCHANGE_CODES, so an unset key means exchanges are shown.
        m_persistanceStorage.put("HIDE_EXCHANGE_CODES", !showExchanges);
    }

    @Override
    public boolean showExchanges() {
        // Also requires the feature to be allowed, so storing true can still read back as false.
        return Control.instance().allowedFeatures().allowShowExchanges() && !m_persistanceStorage.getBool("HIDE_EXCHANGE_CODES", false);
    }

    @Override
    public boolean watchlistNotificationShown() {
        return m_persistanceStorage.getBool("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", true); //Shown by default.
    }

    @Override
    public void watchlistNotificationShown(boolean shown) {
        m_persistanceStorage.put("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", shown);
    }

    @Override
    public String orderLastUsedAllocation() {
        return m_persistanceStorage.getStr("ORDER_LAST_USED_ALLOCATION");
    }

    @Override
    public void orderLastUsedAllocation(String string) {
        m_persistanceStorage.put("ORDER_LAST_USED_ALLOCATION", string);
    }

    @Override
    public String allocationExpandedGroups() {
        return m_persistanceStorage.getStr("ALLOCATION_GROUPS_EXPAND_STATE");
    }

    @Override
    public String allocationExpandedGroupsSecondary() {
        return m_persistanceStorage.getStr("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE");
    }

    @Override
    public void allocationExpandedGroups(String string) {
        // The value goes through BaseUtils.notNull before storing, so a null argument is not
        // stored as-is; the secondary setter below does the same.
        m_persistanceStorage.put("ALLOCATION_GROUPS_EXPAND_STATE", BaseUtils.notNull(string));
    }

    @Override
    public void allocationExpandedGroupsSecondary(String string) {
        m_persistanceStorage.put("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE", BaseUtils.notNull(string));
    }

    @Override
    public String contractClarification() {
        return m_persistanceStorage.getStr("CONTRACT_CLARIFICATION_TIME_STAMP");
    }

    @Override
    public void contractClarificationTimestamp(String timeStamp) {
        m_persistanceStorage.put("CONTRACT_CLARIFICATION_TIME_STAMP", timeStamp);
    }

    @Override
    public String news2DefaultLanguage() {
        return m_persistanceStorage.getStr("NEWS2_DEFAULT_LANGUAGE");
    }

    @Override
    public void news2DefaultLanguage(String language) {
        m_persistanceStorage.put("NEWS2_DEFAULT_LANGUAGE", language);
    }

    @Override
    public boolean simplifiedOrderEntryMode() {
        return m_persistanceStorage.getBool("SIMPLIFIED_ORDER_ENTRY_MODE", false);
    }

    @Override
    public boolean tradingPermissionOptionsTapped() {
        return m_persistanceStorage.getBool("TRADING_PERMISSION_OPTIONS_TAPPED", false);
    }

    @Override
    public void tradingPermissionOptionsTapped(boolean b) {
        m_persistanceStorage.put("TRADING_PERMISSION_OPTIONS_TAPPED", b);
    }

    @Override
    public boolean optionsToolsOpened() {
        return m_persistanceStorage.getBool("OPTIONS_TOOLS_OPENED", false);
    }

    @Override
    public void optionsToolsOpened(boolean b) {
        m_persistanceStorage.put("OPTIONS_TOOLS_OPENED", b);
    }

    @Override
    public String watchlistMigrateSource() {
        return m_persistanceStorage.getStr("watchlist_migrate_source");
    }

    @Override
    public boolean isFenleMexMigrateDone() {
        // Unlike the scanner flag below, this passes an explicit false default.
        return m_persistanceStorage.getBool("ccp_cloud_migrate_done", false);
    }

    @Override
    public void fenleMexMigrateDone(boolean b) {
        m_persistanceStorage.put("ccp_cloud_migrate_done", b);
    }

    @Override
    public boolean isCcpScannersCloudMigrateDone() {
        return m_persistanceStorage.getBool("ccp_scanners_cloud_migrate_done");
    }

    @Override
    public void ccpScannersCloudMigrateDone(boolean b) {
        m_persistanceStorage.put("ccp_scanners_cloud_migrate_done", b);
    }

    @Override
    public String quoteDetailsTabs() {
        return m_persistanceStorage.getStr("QUOTE_DETAILS_TABS");
    }


    @Override
    public void quoteDetailsTabs(String tabs) {
        m_persistanceStorage.put("QUOTE_DETAILS_TABS", tabs);
    }

    public String quoteDetailsWebSections(String pageId) {
        // The key is the prefix joined with pageId; for example, "p1" gives "CD4_WEB_SECTIONSp1",
        // and a null pageId gives "CD4_WEB_SECTIONSnull" by Java string concatenation.
        return m_persistanceStorage.getStr("CD4_WEB_SECTIONS" + pageId);
    }

    @Override
    public void quoteDetailsWebSections(String pageId, String sectionsData) {
        m_persistanceStorage.put("CD4_WEB_SECTIONS" + pageId, sectionsData);
    }

    @Override
    public boolean quoteDetailsShowPnlPerc() {
        return m_persistanceStorage.getBool("QUOTE_DETAILS_SHOW_PNL_PERC");
    }

    @Override
    public void quoteDetailsShowPnlPerc(boolean show) {
        m_persistanceStorage.put("QUOTE_DETAILS_SHOW_PNL_PERC", show);
    }

    @Override
    public boolean displayCashRows() {
        return m_persistanceStorage.getBool("display_cash_rows", true);
    }

    @Override
    public void displayCashRows(boolean display) {
        m_persistanceStorage.put("display_cash_rows", display);
    }

    @Override
    public long lastFyiResetTime() {
        // A value of 0 means no reset has been recorded.
        return m_persistanceStorage.getLong("LAST_FYI_RESET_TIME", 0);
    }

    @Override
    public void lastFyiResetTime(long timestamp) {
        m_persistanceStorage.put("LAST_FYI_RESET_TIME", timestamp);
    }

    @Override
    public void simplifiedOrderEntryMode(boolean simplifiedOrderEntryMode) {
        m_persistanceStorage.put("SIMPLIFIED_ORDER_ENTRY_MODE", simplifiedOrderEntryMode);
    }

    @Override
    public boolean appHaveSeenProdAccountAproveTag() {
        return m_persistanceStorage.getBool("ORDANYMD_SEEN", false);
    }

    @Override
    public void appHaveSeenProdAccountAproveTag(boolean doneApproveOnProduction) {
        m_persistanceStorage.put("ORDANYMD_SEEN", doneApproveOnProduction);
    }

    @Override
    public boolean paperAccountNoLongerInPreviewModeAccepted() {
        return m_persistanceStorage.getBool("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", false);
    }

    @Override
    public void paperAccountNoLongerInPreviewModeAccepted(boolean paperAccountNoLongerInPreviewModeAccepted) {
        m_persistanceStorage.put("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", paperAccountNoLongerInPreviewModeAccepted);
    }

    @Override
    public boolean pushNotificationsEnabled() {
        return m_persistanceStorage.getBool("push_notifications_enabled", true);
    }

    @Override
    public void pushNotificationsEnabled(boolean enabled) {
        m_persistanceStorage.put("push_notifications_enabled", enabled);
    }

    @Override
    public void prodUserLoggedInAsApplicant(boolean fromEvent) {
        m_persistanceStorage.put("PAPER_USER_LOGGED_IN_AS_APPLICANT", fromEvent);
    }

    @Override
    public void markWatchlistChangeTimeStamp() {
        // Uses wall-clock milliseconds, unlike the "quotes_dirty" mark, which uses time since
        // boot.
        m_persistanceStorage.put("WATCH_LIST_CHANGE_TIMESTAMP", System.currentTimeMillis());
    }

    @Override
    public void desktopImportedPageNames(List pageNames) {
        // A null list removes the key, while an empty list stores an empty string, which the
        // getter then reports as null.
        if (pageNames == null) {
            m_persistanceStorage.remove("prev_imported_pages");
        } else {
            StringBuilder sb = new StringBuilder();
            for (String page : (List<String>) pageNames) {
                if (sb.length() != 0) {
                    sb.append("\ufffc");
                }
                sb.append(page);
            }
            m_persistanceStorage.put("prev_imported_pages", sb.toString());
        }
    }

    @Override
    public List desktopImportedPageNames() {
        String pages = m_persistanceStorage.getStr("prev_imported_pages");
        if (BaseUtils.isNotNull(pages)) {
            // Arrays.asList returns a fixed-size list, so callers can't add to or remove from it.
            return Arrays.asList(pages.split("\ufffc"));
        }
        return null;
    }

    /**
     * Returns true for an empty list, because no page fails the check.
     */
    public final boolean allPredefined(List quotePages) {
        for (QuotePagePersistentItem page : (List<QuotePagePersistentItem>) quotePages) {
            if (!page.predefined()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isQuotePagesDirty(boolean checkTimeout) {
        // A default of -1 means there is no mark. Without checkTimeout any positive mark counts;
        // with it, only a mark that hasTimedOut accepts.
        long time = m_persistanceStorage.getLong("quotes_dirty", -1);
        return time > 0 && (!checkTimeout || hasTimedOut(time));
    }

    // a dirty mark older than one minute (or from before a reboot) counts as timed out
    public final boolean hasTimedOut(long time) {
        long now = SystemClock.elapsedRealtime();
        // Example: mark 5,000 and now 50,000 gives a diff of 45,000 ms, not timed out; now 70,000
        // gives 65,000, timed out. After a reboot the clock restarts, so now can be below the
        // mark, the diff is negative, and it counts as timed out.
        long diff = now - time;
        return diff < 0 || diff >= 60 * 1000;
    }

    @Override
    public void resetQuotePagesDirty() {
        m_persistanceStorage.remove("quotes_dirty");
    }

    @Override
    public void setQuotePagesAsDirty() {
        // Time since boot is stored so hasTimedOut can compare against the same clock.
        m_persistanceStorage.put("quotes_dirty", SystemClock.elapsedRealtime());
    }

    @Override
    public QuotePersistentItem getOrCreateComboLeg(String comboCode) {
        // A null or empty code (as BaseUtils.isNull judges it) returns null and caches nothing.
        if (BaseUtils.isNull(comboCode)) {
            return null;
        }

        QuotePersistentItem result = (QuotePersistentItem) m_comboLegsItems.get(comboCode);

        // Each distinct code string maps to exactly one item; the conid and exchange are parsed
        // from the code only when the item is first created.
        if (result == null) {
            int conid = ConidEx.parseConid(comboCode);
            String exchange = ConidEx.parseExchange(comboCode);
            result = new QuotePersistentItem(new ConidEx(conid, exchange));
            m_comboLegsItems.put(comboCode, result);
        }
        return result;
    }

    @Override
    public void clearCache() {
        // Only memory is cleared; the "quotes" key in the store is untouched.
        m_comboLegsItems.clear();
        m_quotePages.clear();
    }

    public static UserPersistentStorage storageInstance() {
        return s_instance;
    }

    @Override
    public boolean initialized() {
        // Either the local flag or the cloud flag is enough.
        return m_persistanceStorage.getBool("initialized") || initializedFromCloud();
    }

    public boolean initializedFromCloud() {
        return m_persistanceStorage.getBool("INITIALIZED_FROM_CLOUD");
    }

    @Override
    public void clearWatchlistInitFlags() {
        // Also removes the stored pages and the selected index, but leaves the in-memory
        // m_quotePages as it is.
        m_persistanceStorage.remove("INITIALIZED_FROM_CLOUD");
        m_persistanceStorage.remove("initialized");
        m_persistanceStorage.remove("quotes");
        m_persistanceStorage.remove("quote_page_index");
    }

    @Override
    public void markInitialized() {
        m_persistanceStorage.put("initialized", true);
    }

    @Override
    public boolean deleteCloudFile() {
        return m_persistanceStorage.getBool("delete_cloud_file");
    }

    @Override
    public void deleteCloudFile(boolean deleteCloudFile) {
        m_persistanceStorage.put("delete_cloud_file", deleteCloudFile);
    }

    @Override
    public Class lastActiveActivity() {
        // Rebuilds the class from its stored name; an unknown name is logged and yields null, the
        // same as an absent key.
        String activityClazsz = m_persistanceStorage.getStr("LAST_ACTIVE_ACTIVITY");
        try {
            if (!BaseUtils.isNull(activityClazsz)) {
                return Class.forName(activityClazsz);
            }
        } catch (ClassNotFoundException e) {
            S.err("last activity class not matched existing class name!" + activityClazsz);
        }
        return null;
    }

    @Override
    public void lastActiveActivity(Class clazz) {
        // clazz must be non-null because getName is called on it; the same holds for
        // lastActiveFragment.
        m_persistanceStorage.put("LAST_ACTIVE_ACTIVITY", clazz.getName());
    }

    @Override
    public Class lastActiveFragment() {
        String activityClazsz = m_persistanceStorage.getStr("LAST_ACTIVE_FRAGMENT");
        try {
            if (!BaseUtils.isNull(activityClazsz)) {
                return Class.forName(activityClazsz);
            }
        } catch (ClassNotFoundException e) {
            S.err("last fragment class not matched existing class name!" + activityClazsz);
        }
        return null;
    }


    @Override
    public void lastActiveFragment(Class clazz) {
        m_persistanceStorage.put("LAST_ACTIVE_FRAGMENT", clazz.getName());
    }


    @Override
    public String lastActiveFragmentExtraData() {
        return m_persistanceStorage.getStr("LAST_ACTIVE_FRAGMENT_EXTRA");
    }

    @Override
    public void lastActiveFragmentExtraData(String data) {
        m_persistanceStorage.put("LAST_ACTIVE_FRAGMENT_EXTRA", data);
    }

    /**
     * Joins each element's encode() output with delim; for example, two items encoding to "a" and
     * "b" with "," give "a,b", and an empty list gives "". Every element must implement
     * IEncodable, or the cast throws.
     */
    public static String encodeString(List list, String delim) {
        StringBuilder sb = new StringBuilder();

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            if (sb.length() > 0) {
                sb.append(delim);
            }
            sb.append(((IEncodable) iterator.next()).encode());

        }

        return sb.toString();
    }

    @Override
    public String getGcmRegistrationId() {
        String id;
        int versionCode;
        // The id and its version are read while holding the wrapper's monitor, so they are read
        // together with respect to any code that locks the same object.
        synchronized (m_persistanceStorage) {
            id = m_persistanceStorage.getStr("gcm_registration_id", "");
            if (BaseUtils.isNull(id)) {
                return null;
            }

            // Integer.MIN_VALUE as the default makes a missing version differ from any ordinary
            // app version, so the id is discarded below.
            versionCode = m_persistanceStorage.getInt("gcm_registration_version", Integer.MIN_VALUE);
        }

        int appVersion = BaseUIUtil.getAppVersion();
        // An id saved under a different app version is ignored and null is returned, so a new
        // registration is needed.
        if (versionCode != appVersion) {
            S.log(String.format("UserPersistentStorage: ignoring saved GCM reg ID since App version changed [%s -> %s], is required new registration.", versionCode, appVersion), true);
            return null;
        }
        return id;
    }

    @Override
    public Long webappsMutedMessagesTime() {
        // hasValue separates "never muted" (null) from a stored time.
        if(!m_persistanceStorage.hasValue("WEB_MSG_MUTE_TIME")) {
            return null;
        }

        return new Long(m_persistanceStorage.getLong("WEB_MSG_MUTE_TIME"));

    }

    @Override
    public void muteWebAppsMessages() {
        m_persistanceStorage.put("WEB_MSG_MUTE_TIME", System.currentTimeMillis());
    }

    @Override
    public String userAccessRightsData() {
        return m_persistanceStorage.getStr("USER_ACCESS_RIGHTS_DATA");
    }

    @Override
    public void userAccessRightsData(String data) {
        m_persistanceStorage.put("USER_ACCESS_RIGHTS_DATA", data);
    }

    @Override
    public void storeAddedCloudScanners(String scannersData) {
        m_persistanceStorage.put("cloud_scanners", scannersData);
    }

    @Override
    public String loadAddedCloudScanners() {
        String scannersData = m_persistanceStorage.getStr("cloud_scanners", "");
        // An absent value and an empty value both give null.
        if (BaseUtils.isNull(scannersData)) {
            return null;
        }
        return scannersData;
    }


    /**
     * Same lookup, but declares the checked exception, so callers must handle a missing user.
     */
    public static IUserPersistentStorage instanceGuarded() throws NoUserPersistentStorageException {
        return storageInstanceGuarded();
    }

    // throws the checked NoUserPersistentStorageException without declaring it
    @SneakyThrows
    public static UserPersistentStorage storageInstanceGuarded() {
        if (s_instance == null) {
            throw new UserPersistentStorage.NoUserPersistentStorageException();
        }
        return s_instance;
    }

    /**
     * May return null; use instanceGuarded where a missing user must be handled explicitly.
     */
    public static IUserPersistentStorage instance() {
        return s_instance;
    }

    /**
     * Thrown by the guarded accessors when s_instance is null.
     */
    public static class NoUserPersistentStorageException extends Exception {
    }

    /** null while no user is logged in */
    public static PartitionPreferences getPartitionPreferences() {
        return s_instance != null ? new PartitionPreferences(s_instance.persistenceStorage()) : null;
    }

    @Override
    public boolean scannerMsgSeen() {
        return m_persistanceStorage.getBool("SCANNER_MSG_SEEN", false);
    }

    @Override
    public void scannerMsgSeen(boolean scannerMsgSeen) {
        m_persistanceStorage.put("SCANNER_MSG_SEEN", scannerMsgSeen);
    }

    @Override
    public boolean userGaveFeedback() {
        return m_persistanceStorage.getBool("FEED_BACK_TOOLTIP_SHOWN", false);
    }

    @Override
    public void userGaveFeedback(boolean userGaveFeedback) {
        m_persistanceStorage.put("FEED_BACK_TOOLTIP_SHOWN", userGaveFeedback);
    }

    @Override
    public boolean showCancelledOrdersOnOrdersScreen(){
        // Both order-screen flags default to true unless
        // initShowFilledOrdersAndShowCancelledOrders seeded them from config.
        return m_persistanceStorage.getBool(
                        "SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN",
                        true
                );
    }
    @Override
    public void showCancelledOrdersOnOrdersScreen(boolean show){
        m_persistanceStorage.put(
                "SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN",
                show
        );
    }

    @Override
    public boolean showFilledOrdersOnOrdersScreen(){
        return m_persistanceStorage.getBool(
                "SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN",
                true
        );
    }

    @Override
    public void showFilledOrdersOnOrdersScreen(boolean show){
        m_persistanceStorage.put(
                "SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN",
                show
        );
    }

    @Override
    public boolean isWatchlistImportFromLibrary() {
        return m_persistanceStorage.getBool("SHOWN_WATCHLIST_IMPORT", false);
    }

    @Override
    public void watchlistImportFromLibrary(boolean watchlistImportFromLibrary) {
        m_persistanceStorage.put("SHOWN_WATCHLIST_IMPORT", watchlistImportFromLibrary);
    }

    @Override
    public boolean isWatchlistReservedIdImported() {
        return m_persistanceStorage.getBool("WATCHLIST_RESERVED_IDS_IMPORTED", false);
    }

    @Override
    public void watchlistReservedIdImported(boolean watchlistImportFromLibrary) {
        m_persistanceStorage.put("WATCHLIST_RESERVED_IDS_IMPORTED", watchlistImportFromLibrary);
    }

    @Override
    public boolean isWatchlistRegionDefaultsImported() {
        return m_persistanceStorage.getBool("WATCHLIST_REGION_DEFAULTS_IMPORTED", false);
    }

    @Override
    public void watchlistRegionDefaultsImported(boolean watchlistImportFromLibrary) {
        m_persistanceStorage.put("WATCHLIST_REGION_DEFAULTS_IMPORTED", watchlistImportFromLibrary);
    }

    @Override
    public void storeSharedChainSettingsData(Map chainSetting) {
        // Writes go through the chain-settings object with the store passed in, while the getters
        // below read its in-memory maps.
        m_chainSettingsStorage.storeSharedChainSettingsData(persistenceStorage(), chainSetting);
    }

    @Override
    public Map getSharedChainSettingsData() {
        return m_chainSettingsStorage.getSharedChainSettingsData();
    }

    @Override
    public void storeSharedChainSettingsCustomValues(Map data) {
        m_chainSettingsStorage.storeSharedChainSettingsCustomValues(persistenceStorage(), data);
    }

    @Override
    public Map getSharedChainSettingsCustomValues() {
        return m_chainSettingsStorage.getSharedChainSettingsCustomValues();
    }

    @Override
    public void storeChainSettingsByUnderlying(String conidKey, Map chainSetting) {
        m_chainSettingsStorage.storeChainSettingsByUnderlying(persistenceStorage(), conidKey, chainSetting);
    }

    @Override
    public Map getChainSettingsByUnderlying(String conidKey) {
        return m_chainSettingsStorage.getChainSettingsByUnderlying(conidKey);
    }

    @Override
    public boolean isMidPriceHelpShown() {
        return m_persistanceStorage.getBool("SHOWN_MIDPRICE_HELP", false);
    }

    @Override
    public void isMidPriceHelpShown(boolean bool) {
        m_persistanceStorage.put("SHOWN_MIDPRICE_HELP", bool);
    }


    @Override
    public long lastShownCQELoginMessages(){
        // These CQE time getters default to -1, meaning no time has been recorded yet.
        return m_persistanceStorage.getLong("LAST_SHOWN_CQE_LOGIN_MESSAGES", -1 );
    }

    @Override
    public void lastShownCQELoginMessages(long  lastShownCQELoginMessages){
        m_persistanceStorage.put("LAST_SHOWN_CQE_LOGIN_MESSAGES", lastShownCQELoginMessages );
    }

    @Override
    public long lastAnswerCQEportalPendingTasks(){
        return m_persistanceStorage.getLong("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", -1 );
    }

    @Override
    public void lastAnswerCQEportalPendingTasks(long  lastAnswerCQEportalPendingTasks){
        m_persistanceStorage.put("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", lastAnswerCQEportalPendingTasks );
    }

    @Override
    public long lastShownToastCQEportalPendingTasks(){
        return m_persistanceStorage.getLong("LAST_SHOWN_TOAST_PENDING_TASKS", -1 );
    }

    @Override
    public void lastShownToastCQEportalPendingTasks(long lastShownToastCQEportalPendingTasks){
        m_persistanceStorage.put("LAST_SHOWN_TOAST_PENDING_TASKS", lastShownToastCQEportalPendingTasks );
    }



    public final void initSearchFilter(){
        // Reads through secTypesAllowedInSearch, so an absent key starts with every supported
        // searchable sec type.
        String searchFilterString = secTypesAllowedInSearch();
        S.log("UserPersistentStorage.initSearchFilter() content=" + searchFilterString);
        m_searchFilterList = SecType.decodeToList(searchFilterString);
    }

    @Override
    public boolean secTypeAllowedInSearch(SecType secType){
        return m_searchFilterList.contains(secType);
    }

    @Override
    public void secTypeAllowedInSearch(SecType secType, boolean allowed){
        // The contains checks keep the list free of duplicates; the whole list is rewritten on
        // every call, even when nothing changed.
        if (allowed && !m_searchFilterList.contains(secType)) {
            m_searchFilterList.add(secType);
        }
        if (!allowed && m_searchFilterList.contains(secType)) {
            m_searchFilterList.remove(secType);
        }
        m_persistanceStorage.put("SEARCH_FILTER", SecType.encodeFromList(m_searchFilterList));
    }

    @Override
    public String secTypesAllowedInSearch() {
        String searchFilterString = m_persistanceStorage.getStr("SEARCH_FILTER");
        // Only a missing key falls back to the defaults; a stored empty string is returned as-is.
        if (searchFilterString == null){
            return SecType.encodeFromList(SecType.supportedSearchableSecTypes());
        }
        return searchFilterString;
    }

    @Override
    public void abFeaturesCache(JSONObject object){
        // A null object removes the cached value instead of storing "null".
        if (object != null){
            m_persistanceStorage.put("AB_FEATURES_CACHE", object.toString());
        } else {
            m_persistanceStorage.remove("AB_FEATURES_CACHE");
        }
    }

    @Override
    public JSONObject abFeaturesCache(){
        try {
            String jsonStr = m_persistanceStorage.getStr("AB_FEATURES_CACHE");
            return BaseUtils.isNotNull(jsonStr) ? new JSONObject(jsonStr) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void chartZoom(float zoom){
        m_persistanceStorage.put("CHART_ZOOM", zoom);
    }

    @Override
    public float chartZoom(){
        // Defaults to 1f, meaning no zoom.
        return m_persistanceStorage.getFloat("CHART_ZOOM", 1f);
    }

    @Override
    public String selectedOptionFilterID() {
        // Defaults to the id of OptionFilter's default filter.
        return m_persistanceStorage.getStr("OPTION_EXERCISE_SELECTED_FILTER_ID", OptionFilter.Companion.getDefaultFilter().getId() );
    }

    @Override
    public void selectedOptionFilterID(String filterID) {
        m_persistanceStorage.put("OPTION_EXERCISE_SELECTED_FILTER_ID", filterID);
    }

    @Override
    public int getAndRemoveLegacyOptionExerciseSelectedFilterIndex() {

        int result = -1;
        // A read-once value: the first call returns the stored index and deletes it, and any later
        // call returns -1.
        if(m_persistanceStorage.containsKey("OPTION_EXERCISE_SELECTED_FILTER_INDEX")){
            result = m_persistanceStorage.getInt("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
            m_persistanceStorage.remove("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
        }

        return result;
    }

    @Override
    public void optionExerciseExpiringInDays(int days) {
        m_persistanceStorage.put("OPTION_EXERCISE_EXPIRING_IN_DAYS", days);
    }

    @Override
    public int optionExerciseExpiringInDays() {
        // Defaults to 10 days.
        return  m_persistanceStorage.getInt("OPTION_EXERCISE_EXPIRING_IN_DAYS", 10);
    }

    @Override
    public boolean isPrivacyModeSnackbarMuted() {
        return  m_persistanceStorage.getBool("PRIVACY_MODE_SNACKBAR_MUTED", false);
    }

    @Override
    public void isPrivacyModeSnackbarMuted(boolean muted) {
        m_persistanceStorage.put("PRIVACY_MODE_SNACKBAR_MUTED", muted);
    }

    @Override
    public String lastTradeSortId() {
        return m_persistanceStorage.getStr(
                "LAST_TRADE_SORT_ID",
                        TradeSortMethod.Companion.getDefaultSortMethod().getId()
        );
    }

    @Override
    public void lastTradeSortId(String tradeSortId) {
        m_persistanceStorage.put("LAST_TRADE_SORT_ID", tradeSortId);
    }

    @Override
    public void userOrderedPortfolioPages(Stream<Pair<String, Boolean>> pages) {
        // Each pair becomes "id:bool" and the pairs are joined with ","; for example,
        // ("a",true),("b",false) becomes "a:true,b:false". An empty stream reduces to nothing, so
        // the stored value is left unchanged. The stream is consumed.
        pages.map(entry -> new StringBuilder().append(entry.first).
                append(":").
                append(entry.second)). //First is id, second is hidden/visible boolean
                reduce((pageDesc, accumulated) -> {pageDesc.append(","); return pageDesc.append(accumulated);}). //Pages separator
                ifPresent(pagesDesc -> m_persistanceStorage.put("PORTFOLIO_PAGES", pagesDesc.toString()));
    }

    @Override
    public Stream<Pair<String, Boolean>> userOrderedPortfolioPages() {
        String ids = m_persistanceStorage.getStr("PORTFOLIO_PAGES");

        if(BaseUtils.isNull(ids)) {
            return Stream.empty();
        }

        // Each entry must contain ":"; Boolean.valueOf gives true only for "true", ignoring case,
        // so any other text reads as false. The split is on "," and ":", so ids must not contain
        // either character.
        return Arrays.stream(ids.split(",")).
                map(pageIdHiddenEntry -> {
                    String[] pageIdHiddenArr = pageIdHiddenEntry.split(":"); // First entry is id, second is hidden
                    return new Pair<String, Boolean>(pageIdHiddenArr[0], Boolean.valueOf(pageIdHiddenArr[1]));
                });

    }

    @Override
    public Map orderedCdSectionIds() {
        return m_cdSectionIdsStorage.orderedSectionsList();
    }

    @Override
    public void orderedCdSectionIds(Map orderedSectionIds){
        // The in-memory map is updated first, then the encoding is saved asynchronously.
        m_cdSectionIdsStorage.sectionsList(orderedSectionIds);
        saveCdSections();
    }


    @Override
    public String bottomMenuIds() {
        return  m_persistanceStorage.getStr("BOTTOM_MENU_ID");
    }

    @Override
    public void bottomMenuIds(String ids) {
        m_persistanceStorage.put("BOTTOM_MENU_ID", ids);
    }

    @Override
    public boolean bottomNavMenuHasTransactions() {
        return m_persistanceStorage.getBool("BOTTOM_MENU_HAS_TRANSACTIONS", false);
    }

    @Override
    public void bottomNavMenuHasTransactions(boolean value) {
        m_persistanceStorage.put("BOTTOM_MENU_HAS_TRANSACTIONS", value);
    }

    @Override
    public void legacyBottomMenuIds(String ids) {
        // The lowercase "bottom_menu_id" is a different key from "BOTTOM_MENU_ID", so the two
        // values are stored independently.
        m_persistanceStorage.put("bottom_menu_id", ids);
    }

    @Override
    public String legacyBottomMenuIds() {
        return  m_persistanceStorage.getStr("bottom_menu_id");
    }

    @Override
    public boolean bottomNavMenuEdited() {
        return m_persistanceStorage.getBool("BOTTOM_MENU_EDITED", false);
    }

    @Override
    public void bottomNavMenuEdited(boolean value) {
        m_persistanceStorage.put("BOTTOM_MENU_EDITED", value);
    }

    @Override
    public int bottomMenuHintCounter() {
        return m_persistanceStorage.getInt("BOTTOM_MENU_HINT_COUNTER", 0);
    }

    @Override
    public void bottomMenuHintCounter(int value) {
        m_persistanceStorage.put("BOTTOM_MENU_HINT_COUNTER", value);
    }

    @Override
    public boolean mktDataPanelExpanded() {
        return m_persistanceStorage.getBool("CD4_MKT_DATA_PANEL_EXPANDED", false);
    }

    @Override
    public void mktDataPanelExpanded(boolean value) {
        m_persistanceStorage.put("CD4_MKT_DATA_PANEL_EXPANDED", value);
    }

    @Override
    public boolean underLyingTabSelected() {
        return m_persistanceStorage.getBool("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", false);
    }

    @Override
    public void underLyingTabSelected(boolean selected) {
        m_persistanceStorage.put("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", selected);
    }

    @Override
    public boolean impactOrderEntryPricePanelExpanded() {
        return m_persistanceStorage.getBool("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", true);
    }

    @Override
    public void impactOrderEntryPricePanelExpanded(boolean impactOrderEntryPricePanelExpanded) {
        m_persistanceStorage.put("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", impactOrderEntryPricePanelExpanded);
    }

    @Override
    public String shownTooltips() {
        // Passed through BaseUtils.notNull, so callers don't get a raw null when nothing is
        // stored.
        return BaseUtils.notNull(m_persistanceStorage.getStr("SHOWN_TOOLTIPS"));
    }

    @Override
    public void shownTooltips(String shownTooltips) {
        m_persistanceStorage.put("SHOWN_TOOLTIPS", shownTooltips);
    }

    @Override
    public boolean isHomepageShown() {
        return m_persistanceStorage.getBool("SHOWN_HOME_PAGE", false);
    }

    @Override
    public void setHomepageShown(boolean isHomepageShown) {
        m_persistanceStorage.put("SHOWN_HOME_PAGE", isHomepageShown);
    }

    @Override
    public LinkedHashSet cdSectionsExpanded() {
        return m_cdSectionIdsStorage.sectionsExpanded();
    }

    @Override
    public void cdSectionsExpanded(LinkedHashSet set) {
        // Updates the in-memory section storage only; no write is started here. The partitions
        // setter below works the same way.
        m_cdSectionIdsStorage.sectionsExpanded(set);
    }

    @Override
    public LinkedHashSet cdPartitionsExpanded() {
        return m_cdSectionIdsStorage.partitionsExpanded();
    }

    @Override
    public void cdPartitionsExpanded(LinkedHashSet set) {
        m_cdSectionIdsStorage.partitionsExpanded(set);
    }

    @Override
    public boolean recurringInvestmentsOpened() {
        return m_persistanceStorage.getBool("RECURRING_INVESTMENT", false);
    }

    @Override
    public void recurringInvestmentsOpened(boolean b) {
        m_persistanceStorage.put("RECURRING_INVESTMENT", b);
    }

    @Override
    public boolean recurringInvestmentTransactionsOpened() {
        return m_persistanceStorage.getBool("RECURRING_TRANSACTIONS", false);
    }

    @Override
    public void recurringInvestmentTransactionsOpened(boolean b) {
        m_persistanceStorage.put("RECURRING_TRANSACTIONS", b);
    }

    @Override
    public boolean isTradeActionsExpanded() {
        return m_persistanceStorage.getBool("TRADE_ACTIONS_EXPANDED", true);
    }

    @Override
    public void setTradeActionsExpanded(boolean b) {
        m_persistanceStorage.put("TRADE_ACTIONS_EXPANDED", b);
    }


    @Override
    public String scannerFilters(String scannerCode) {
        // The key is the prefix plus the scanner code, so each scanner has its own stored filters.
        return m_persistanceStorage.getStr("SCANNER_FILTERS" + scannerCode);
    }

    @Override
    public void scannerFilters(String scannerCode, String filters) {
        m_persistanceStorage.put("SCANNER_FILTERS" + scannerCode, filters);
    }

    @Override
    public String selectedTradeLaunchpadWatchlist() {
        return m_persistanceStorage.getStr("TRADE_LAUNCHPAD_WATCHLIST");
    }

    @Override
    public void selectedTradeLaunchpadWatchlist(String selected) {
        m_persistanceStorage.put("TRADE_LAUNCHPAD_WATCHLIST", selected);
    }

    @Override
    public boolean portfolioRibbonDropDownOpened() {
        return m_persistanceStorage.getBool("PORTFOLIO_RIBBON_DROPDOWN_OPENED", false);
    }

    @Override
    public void portfolioRibbonDropDownOpened(boolean visible) {
        m_persistanceStorage.put("PORTFOLIO_RIBBON_DROPDOWN_OPENED", visible);
    }

    @Override
    public boolean bottomHelpPopupShown() {
        return m_persistanceStorage.getBool("BOTTOM_HELP_POPUP_SHOWN", false);
    }

    @Override
    public void bottomHelpPopupShown(boolean shown) {
        m_persistanceStorage.put("BOTTOM_HELP_POPUP_SHOWN", shown);
    }
}
