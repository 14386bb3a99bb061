/*
 * Keeps the locally stored watchlist and scanner pages in step with a server-side store reached
 * through Control messages. It also seeds first-run watchlists from server pages with reserved
 * IDs, from an earlier cloud import, or from predefined region contracts. Requests are built by
 * WatchlistStorageMessage or ScannerStorageMessage. Replies are split into QuotePagePersistentItem
 * pages by parseWatchlistResponse, merged into UserPersistentStorage's page list by
 * processCcpWlResponse or processCcpScannersResponse, saved, and then reported through
 * IWatchlistFromCcpListener callbacks. Static AtomicBoolean flags hold per-session state that
 * resetFlags clears, while migration and import flags live in user storage.
 */
package com.lannelor.shared.fenlemex;

import amc.persistent.QuotePersistentItem;

import fenlemex.IWatchListData;
import fenlemex.ScannerStorageAction;
import fenlemex.ScannerStorageMessage;
import fenlemex.WatchListDataStubImpl;
import fenlemex.WatchlistCommand;
import fenlemex.WatchlistStorageMessage;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.WatchlistSource;
import com.lannelor.shared.activity.quotes.IQuotesSubscription;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotePageType;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IQuotePageStorage;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.table.ICriteria;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;
import command.JSONBaseCommand;

import contract.ConidEx;

import control.AllowedFeatures;
import control.Control;
import control.LinksCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import links.ILinksProcessor;
import links.LinkData;

import messages.AbstractMapIntToString;
import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scanner.IScannerConidexCallBack;
import scanner.ScannerContent;
import scanner.ScannerContentWithResults;
import scanner.ScannersManager;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ChangeTrackableArrayList;
import utils.ICallback;
import utils.NamedLogger;
import utils.S;

/**
 * Has only static members and nested types; the abstract modifier stops anyone from creating an
 * instance.
 */
public abstract class WatchlistToCcpStorageMgr {
    /**
     * Set by markInitialSetup from getWatchlistFromFenleMex when watchlists are allowed, migration
     * is not done and the user is new. createLocalWatchlist reads it to choose the initial-setup
     * request, and the first list response clears it with getAndSet(false), so
     * processCcpWlResponse sees it once.
     */
    public static final AtomicBoolean s_initialSetup = new AtomicBoolean();
    /**
     * Set in applyRegionDefaults for impact builds that are not global-trader builds.
     * applyImpactRegionDefaultsIfNeeded clears it before fetching, so the impact watchlist is
     * fetched at most once for each time it is set.
     */
    public static boolean IMPORT_IMPACT_WATCHLIST = false;
    /**
     * Claimed with getAndSet(true) in getWatchlistFromFenleMex so that one list request goes out
     * per session; resetFlags clears it.
     */
    public static final AtomicBoolean s_ccpWatchlistStorageSynced = new AtomicBoolean();
    /**
     * Records whether sendScannersInFenleMexListOrUpgrade managed to hand its request to Control;
     * while it is true that method returns false without sending. resetFlags clears it.
     */
    public static final AtomicBoolean s_ccpScannersStorageSynced = new AtomicBoolean();
    /**
     * Holds page ID strings, not pages, added by syncUpToDateWatchlist. SyncWatchlistBeforeSave
     * skips IDs found here, and sendRemoveWatchListMsg drops the IDs of removed pages.
     */
    public static final List s_upToDateWatchlists = new CopyOnWriteArrayList(); // only unique watchlists by its ID

    /**
     * First ID given to predefined watchlists in applyRegionDefaults and
     * applyImpactRegionDefaultsIfNeeded. Three defaults get "10", "11" and "12", which fall in the
     * 1..99 range that isReservedWatchlistId treats as reserved.
     */
    public static int MOBILE_RESERVED_WATCHLIST_ID_START = 10;
    /**
     * Watchlist pages stashed by processCcpWlResponseInit when an earlier cloud migration had
     * already filled local storage. finishS3WatchlistsImport puts them back if the user confirms;
     * null means nothing was stashed.
     */
    public static List s_s3ImportedQuotes;

    /**
     * Listener whose callbacks do nothing, used when a request's outcome is not needed or no UI
     * listener exists. Its noChangesFound for watchlist actions goes through the interface default
     * to its empty onError.
     */
    public static final IWatchlistFromCcpListener NULL_LISTENER = new WatchlistFromCcpListenerAdapter();

    /**
     * Empty completion passed to saveQuotePages when nothing has to run after a save, as for
     * renames in doActionInLocalStorage.
     */
    public static final Runnable NULL_CALLBACK = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Gates the extra migration-path log lines in createLocalWatchlist, getWatchlistFromFenleMex
     * and processCcpWlResponse.
     */
    public static boolean EXTRA_MIGRATE_LOGGING = true;

    public static final NamedLogger LOG = new NamedLogger("WatchlistToCcpStorageMgr.");
    /**
     * Orders pages by page ID after passing each side through BaseUtils.notNull.
     * processCcpWlResponse gives it to ChangeTrackableArrayList.indexOf to find a local page with
     * the reply's ID before falling back to plain equality.
     */
    public static final Comparator s_searchPageByIdComparator = (Comparator<QuotePagePersistentItem>)(item1, item2) ->{
        return BaseUtils.notNull(item1.pageId()).compareTo(BaseUtils.notNull(item2.pageId()));
    };   

    public static Control control() {
        return Control.instance();
    }

    public static boolean ccpWatchListsAllowed() {
        return control().allowedFeatures().allowCCPWatchlists();
    }

    public static boolean ccpScannersAllowed() {
        return control().allowedFeatures().allowCCPScanners();
    }

    // Sends the scanners list to CCP Cloud once per session, or uploads legacy scanners on upgrade
    public static boolean sendScannersInFenleMexListOrUpgrade(final IWatchlistFromCcpListener watchlistListener) {
        // Returns true only when the scanners request was handed to Control. It returns false
        // without sending when the user is logged out, cloud scanners are not allowed, or an
        // earlier call this session already sent one.
        Control control = control();
        if (!control.isLoggedIn())
            return false;
        AllowedFeatures af = control.allowedFeatures();
        if (!af.allowCCPScanners())
            return false;
        if (s_ccpScannersStorageSynced.get() == true)
            return false;

        QuotePageType scannerPageType = QuotePageType.SCANNER;
        final boolean hasCppCloudAttribute = persistentHasCppCloudAttribute(scannerPageType);
        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        final boolean scansCloudMigrateDone = storage != null && storage.isCcpScannersCloudMigrateDone();
        LOG.log(String.format("updateScannersInFenleMex: %s, Scanners migration flag=%s",
                hasCppCloudAttribute ? "Some scanner already is as Watchlist" : "No any scanners as Watchlist",
                        scansCloudMigrateDone ? "DONE" : "Not Performed"), true);

        BaseMessage scannersListMessage;

        // getting scanners configurations to know about list of pages on the client
        // If this scanner client doing one time upgrade to scanners by CCP Cloud.
        if ((hasCppCloudAttribute == false) && (scansCloudMigrateDone == false) && !BaseUtils.isNull(Config.INSTANCE.scannersStr())) {
            // One-time upgrade path. It runs only when no local scanner page has a server ID or
            // hash, the stored migration flag is unset and the configuration still holds scanners.
            // Each desktop ScannerContent is wrapped so that the save-on-upgrade message can
            // upload it. In every other case the local scanner pages are listed instead.
            final List desktopScanners = ScannersManager.unmarshallScanner(Config.INSTANCE.scannersStr());
            final List legacyScanners = new ArrayList();
            for (Object tempScanner : desktopScanners) {
                legacyScanners.add(new LegacyScannerDataWrapper((ScannerContent)tempScanner));
            }
            scannersListMessage = ScannerStorageMessage.getSaveScannersMessageOnUpgrade(legacyScanners);
        } else {
            scannersListMessage = ScannerStorageMessage.getScannersListMessage(getPagesFromLocalStorage(scannerPageType));
        }

        // The action is read back from the outgoing message's WL_ACTION tag, so the response
        // handler can tell an upgrade save from a list request.
        final ScannerStorageAction action = ScannerStorageAction.findActionById(scannersListMessage.getStringValue(FixTags.WL_ACTION.fixId()));

        boolean sent = BaseUtils.isNotNull(control.sendMessage(scannersListMessage, new BaseOkFailCommand() {
                    @Override
                    public void ok(MessageProxy response) {
                        // After a list request the reply is merged into storage, and new pages
                        // have their hash cleared. After an upgrade save nothing is merged, and
                        // the listener is just told there were no changes.
                        if (action != ScannerStorageAction.SAVE) {
                            processCcpScannersResponse(response, watchlistListener, false);
                        } else {
                            watchlistListener.noChangesFound(action);
                        }

                        // The migration flag is stored only from the success path, so after a
                        // failure the upgrade branch stays eligible.
                        if (scansCloudMigrateDone == false && storage != null) {
                            storage.ccpScannersCloudMigrateDone(true);
                        }
                    }

                    @Override
                    public void fail(String msg) {
                        S.err("updateScannersInFenleMex error = " + msg);
                        watchlistListener.onScannersError(action, msg);
                    }
                }
            )
        );

        // A null request ID from sendMessage leaves the flag false, so a later call may try again.
        // The flag reflects that the request was sent, not that the server accepted it.
        s_ccpScannersStorageSynced.set(sent);

        return sent;
    }

    /**
     * Merges scanner pages from a server reply into the stored page list. Pages are matched with
     * indexOf, that is, by QuotePagePersistentItem equality. A match flagged as removed is
     * dropped; otherwise it is kept only if updateFromFenleMexIfNeeded reports a change. An
     * unmatched page is added only for a SAVE action, and other unmatched pages are logged.
     * Storage is saved and onScannersUpdate fired only when something changed; otherwise the
     * listener gets noChangesFound.
     */
    public static void processCcpScannersResponse(final MessageProxy response, final IWatchlistFromCcpListener watchlistListener, final boolean skipHashReset) {
        final ScannerStorageAction action = ScannerStorageAction.findActionById(response.tagValue(FixTags.WL_ACTION.fixId()));

        final List scannerPages = parseWatchlistResponse(QuotePageType.SCANNER, response);
        S.debug("processCcpScannersResponse:" + action + ":" + scannerPages);
        final UserPersistentStorage storage = UserPersistentStorage.storageInstance();
        final List pages = storage.quotePages();
        final List removedPages = new ArrayList();

        boolean doUpdate = false;
        for (Object scannerPage : scannerPages) {
            QuotePagePersistentItem page = (QuotePagePersistentItem)scannerPage;
            // searching for a page with the same pageID/name
            final int idx = pages.indexOf(page);

            if (idx >= 0) {
                final QuotePagePersistentItem localPage = (QuotePagePersistentItem)pages.get(idx);
                if (WatchlistStorageMessage.isWatchlistRemoved(page)) {
                    removedPages.add(localPage);
                } else if (!localPage.updateFromFenleMexIfNeeded(page, skipHashReset, null)) {
                    // An unchanged match must not set doUpdate, which is why the loop skips ahead
                    // here instead of falling through.
                    continue;
                }
                doUpdate = true;
            } else {
                if (action == ScannerStorageAction.SAVE) {
                    // With skipHashReset false, a new page's hash is cleared before it is added.
                    // getAndSubscribeForWatchlist and saveScanners pass true and keep the server
                    // hash.
                    if (!skipHashReset) {
                        page.pageHash("");
                    }
                    pages.add(page);
                    doUpdate = true;
                } else {
                    S.err(String.format("processCcpScannersResponse: failed to find %s with name='%s', id='%s'", page.pageType(), page.pageName(), page.pageId()));
                }
            }
        }

        // Removal waits until after the loop, so the indexOf lookups above run against the
        // unmodified list.
        if (!S.isNull(removedPages)) {
            pages.removeAll(removedPages);
            LOG.log("processCcpWlResponse: removed watchlist:" + removedPages, true);
        }

        // Dirty flags are reset on every stored page, not only the changed ones, before the list
        // is saved. The listener hears of the update only from the save's completion runnable.
        if (doUpdate) {
            for (Object page : pages) {
                QuotePagePersistentItem pagePersistentItem = (QuotePagePersistentItem)page;
                pagePersistentItem.resetDirtyFlag();
            }
            storage.saveQuotePages(pages, false, new Runnable() {
                        @Override
                        public void run() {
                            if (watchlistListener != null) {
                                watchlistListener.onScannersUpdate(action, scannerPages);
                            }
                        }
                    }
            );
        } else if (watchlistListener != null) {
            watchlistListener.noChangesFound(action);
        }
    }

    /**
     * Chooses the session's first watchlist request. A fresh user gets an initial-setup request.
     * When none of the local watchlists has a server ID or hash yet, the request is a
     * save-on-upgrade carrying them; otherwise it is a plain list request carrying them. Returns
     * null only when user storage is missing.
     */
    public static WatchlistStorageMessage createLocalWatchlist() {
        final UserPersistentStorage storage = UserPersistentStorage.storageInstance();
        if (storage == null)
            return null; // shouldn't happen
        final boolean initialSetup = s_initialSetup.get();
        LOG.log("createLocalWatchlist() initialSetup=" + initialSetup);
        final WatchlistStorageMessage message;
        if (initialSetup) {
            LOG.log("fresh setup: client starts from scratch");
            message = WatchlistStorageMessage.initialSetup();
        } else {
            if (EXTRA_MIGRATE_LOGGING)
                LOG.log("non fresh run.");

            // Works on watchlist-type pages only, and drops local empty watchlists from the set
            // sent to the server.
            final List localWatchlists = getPagesFromLocalStorage(QuotePageType.WATCHLIST);

            final List removedLocalWatchlists = new ArrayList();
            for (Object tempPage : localWatchlists) {
                if (((IWatchListData)tempPage).isLocalEmptyWatchlist()) {
                    removedLocalWatchlists.add(tempPage);
                }
            }
            //remove local empty lists
            if (!S.isNull(removedLocalWatchlists)) {
                localWatchlists.removeAll(removedLocalWatchlists);
            }
            // A stored PAPER_PROD_MIGRATION_APPLIED key marks pages brought over from the other
            // account type. Their server IDs and hashes are cleared and the key is removed, so
            // this reset runs once per migration.
            if (storage.containsKey("PAPER_PROD_MIGRATION_APPLIED")) {
                // paper <-> prod migration - reset watchlist IDs and hashes, keeping the watchlists
                LOG.log("createLocalWatchlist: migrated watchlists, reset CCP Cloud attributes", true);
                for (Object localWatchlist : localWatchlists) {
                    IWatchListData watchlistsToReset = (IWatchListData)localWatchlist;
                    watchlistsToReset.pageId("");
                    watchlistsToReset.pageHash("");
                }

                storage.removeKey("PAPER_PROD_MIGRATION_APPLIED");
            }
            final boolean hasCppCloudAttribute = persistentHasCppCloudAttribute(QuotePageType.WATCHLIST);
            if (EXTRA_MIGRATE_LOGGING)
                LOG.log("hasCppCloudAttribute=" + hasCppCloudAttribute);

            if (!hasCppCloudAttribute && !S.isNull(localWatchlists)) {
                // upgrade case
                if (EXTRA_MIGRATE_LOGGING)
                    LOG.log("have watchlists but without CppCloudAttribute - upgrade case = saveWatchlistOnUpgrade");
                // The upgrade path marks migration done and the list action finished before the
                // request goes out. The reply to this save therefore takes the per-page merge in
                // processCcpWlResponse.
                fenleMexMigrateDone(true);
                setListActionFinished(true);
                message = WatchlistStorageMessage.saveWatchlistOnUpgrade(localWatchlists);
            } else {
                if (EXTRA_MIGRATE_LOGGING)
                    LOG.log("no watchlists or have CppCloudAttribute - just normal listWatchlist");
                message = WatchlistStorageMessage.listWatchlist(localWatchlists);
            }
        }
        return message;
    }

    /**
     * Returns the stored pages of one type through BaseUIUtil.filterList, or a new empty list when
     * user storage is unavailable. Several callers remove the result from the full page list to
     * drop every page of that type.
     */
    public static List getPagesFromLocalStorage(final QuotePageType pageType) {
        final IQuotePageStorage localStorage = UserPersistentStorage.instance();
        if (localStorage == null) {
            return new ArrayList();
        }
        final List quotePages = localStorage.quotePages();
        return BaseUIUtil.filterList(quotePages, new ICriteria() {
            @Override
            public boolean accept(Object o) {
                return ((IWatchListData)o).pageType() == pageType;
            }
        });
    }

    /**
     * Returns the local pages with the given page id; an empty list when storage is not available.
     */
    public static List findPageById(final String pageId) {
        final IQuotePageStorage localStorage = UserPersistentStorage.instance();
        if (localStorage == null) {
            return new ArrayList();
        }
        return BaseUIUtil.filterList(localStorage.quotePages(), new ICriteria() {
            @Override
            public boolean accept(Object o) {
                return BaseUtils.equals(((IWatchListData)o).pageId(), pageId);
            }
        });
    }

    /**
     * Returns the position of the local page with the given page id, or -1 when there is none.
     */
    public static int findPageIdxById(String pageId) {
        final IQuotePageStorage localStorage = UserPersistentStorage.instance();
        final List pages = localStorage != null ? localStorage.quotePages() : null;
        // The null check in the loop condition covers missing storage, so the method falls through
        // to -1.
        for (int i = 0; (pages != null) && (i < pages.size()); i++) {
            if (BaseUtils.equals(((IWatchListData)pages.get(i)).pageId(), pageId)) {
                return i;
            }
        }
        return -1;
    }

    // checking if any watchlists already at server
    public static boolean persistentHasCppCloudAttribute(final QuotePageType pageType) {
        // iterating over current local watchlists (if any) and check that there is at least one with server-created ID or hash
        boolean hasCppCloudAttribute = false;
        // Reports whether any local page of the given type already carries a server ID or hash.
        // The loop stops at the first such page, and empty or missing storage gives false.
        // createLocalWatchlist and the scanner sync use it to tell an upgrade from a normal run.
        for (Object watchlist : getPagesFromLocalStorage(pageType)) {
            final String hash = ((IWatchListData)watchlist).pageHash();
            final String pageId = ((IWatchListData)watchlist).pageId();
            if (BaseUtils.isNotNull(hash) || BaseUtils.isNotNull(pageId)) {
                hasCppCloudAttribute = true;
                break;
            }
        }
        return hasCppCloudAttribute;
    }

    /**
     * Sends a get-and-subscribe request for one page and returns Control's request ID. Scanner
     * pages use a get-by-ID request with the page's hash, and their replies are merged with
     * skipHashReset true. Watchlist replies go through sendUpdate on the worker thread.
     */
    public static String getAndSubscribeForWatchlist(final IWatchListData page, final IWatchlistFromCcpListener completeTask) {
        final boolean isScanner = page.pageType() == QuotePageType.SCANNER;
        BaseMessage getReq = isScanner ? ScannerStorageMessage.getScannerByIdMessage(page.pageId(), page.pageHash()) : WatchlistStorageMessage.getAndSubscribeWatchlist(page);
        WatchlistCommand.IWatchlistProcessor o = new WatchlistCommand.IWatchlistProcessor() {
            @Override
            public void onReceiveData(JSONObject json, MessageProxy proxy) {
                if (isScanner) {
                    processCcpScannersResponse(proxy, completeTask, true);
                } else {
                    sendUpdate(completeTask, proxy);
                }
            }

            @Override
            public void onFail(String message) {
                S.err("getAndSubscribeForWatchlist failed:" + message);
                // The failing action is read from the request's own WL_ACTION tag and looked up in
                // the scanner or watchlist action table, matching the page type.
                final String action = FixTags.WL_ACTION.get(getReq);
                if (isScanner) {
                    completeTask.onScannersError(ScannerStorageAction.findActionById(action), message);
                } else {
                    completeTask.onError(WatchlistStorageMessage.findActionById(action), message);
                }
            }
        };
        return control().sendGetAndSubscribeWatchlistMessage(getReq, o);
    }

    /**
     * One-off fetch of a watchlist's current contents. The reply is merged through sendUpdate, and
     * a failure is reported with the request's action; this is how SyncWatchlistBeforeSave learns
     * that each step ended.
     */
    public static void getWatchlistSnapshot(final IWatchListData page, final IWatchlistFromCcpListener completeTask) {
        final WatchlistStorageMessage getReq = WatchlistStorageMessage.getWatchlistSnapshot(page);
        WatchlistCommand.IWatchlistProcessor o = new WatchlistCommand.IWatchlistProcessor() {
            @Override
            public void onReceiveData(JSONObject json, MessageProxy proxy) {
                sendUpdate(completeTask, proxy);
            }

            @Override
            public void onFail(String message) {
                S.err("getWatchlistSnapshot failed:" + message);
                completeTask.onError(getReq.action(), message);
            }
        };
        control().sendGetWatchlistMessage(getReq, o);
    }

    public static void unsubscribeForWatchList(final IWatchListData page) {
        // Pages without a server ID were never subscribed, so nothing is sent for them.
        // NULL_LISTENER discards the outcome, and sendUpdate returns early on UNSUBSCRIBE replies.
        if (page == null || BaseUtils.isNull(page.pageId()))
            return;
        final WatchlistStorageMessage message = WatchlistStorageMessage.unSubscribeForWatchlist(page);
        sendWatchListMessage(message, NULL_LISTENER);
    }

    public static void sendUpdate(final IWatchlistFromCcpListener completeTask, final MessageProxy messageProxy) {
        // Reply handling moves onto the AWorker task queue, so parsing, merging and listener
        // callbacks run there rather than on the thread that delivered the reply.
        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                final String actionId = messageProxy.tagValue(FixTags.WL_ACTION.fixId());
                final WatchlistStorageMessage.WatchlistStorageAction action = WatchlistStorageMessage.findActionById(actionId);
                // An action ID unknown to WatchlistStorageMessage is reported through onError with
                // a null action, so listeners must accept a null action.
                if (action == null) {
                    S.err("sendUpdate: unknown action =" + actionId);
                    completeTask.onError(null, "unknown action =" + actionId);
                    return;
                }
                if (action == WatchlistStorageMessage.WatchlistStorageAction.UNSUBSCRIBE)
                    return; // ignore

                try {
                    final List list = parseWatchlistResponse(QuotePageType.WATCHLIST, messageProxy);
                    // An empty parse is treated as a server error whose text comes from the
                    // reply's TEXT tag. Any exception during parse or merge is also turned into
                    // onError for the same action.
                    if (S.isNull(list))
                        completeTask.onError(action, messageProxy.tagValue(FixTags.TEXT.fixId()));
                    else
                        processCcpWlResponse(action, list, completeTask, false);
                } catch (Exception e) {
                    S.err(e);
                    completeTask.onError(action, e.getMessage());
                }
            }
        });
    }

    // uploads new list into IServer
    public static void saveWatchList(final List list, final boolean saveOnUpgrade) {
        // Uploads watchlist pages. A null or empty list is only logged. When cloud watchlists are
        // not allowed, the current listener gets onError for SAVE with a null message.
        // saveOnUpgrade selects the upgrade variant of the save message, and the reply is handled
        // like any watchlist message through sendUpdate.
        if (S.isNull(list)) {
            S.warning("saveWatchList: nothing to to send to IServer");
            return;
        }
        LOG.log("saveWatchList() saveOnUpgrade=" + saveOnUpgrade + "; watchlist=" + list);
        final IWatchlistFromCcpListener watchlistListener = currentWatchlistListener();
        if (!ccpWatchListsAllowed()) {
            watchlistListener.onError(WatchlistStorageMessage.WatchlistStorageAction.SAVE, null);
            return;
        }
        final WatchlistStorageMessage saveMessage;
        if (saveOnUpgrade) {
            saveMessage = WatchlistStorageMessage.saveWatchlistOnUpgrade(list);
        } else {
            saveMessage = WatchlistStorageMessage.saveWatchlist(list);
        }
        sendWatchListMessage(saveMessage, watchlistListener);
    }

    // uploads new list into IServer
    public static void saveScanners(final List scanners) {
        if (S.isNull(scanners)) {
            S.warning("saveScanners: nothing to to send to IServer");
            return;
        }
        LOG.log("saveWatchList() scanners=" + scanners);
        // Unlike saveWatchList, a disallowed scanner upload returns without telling any listener.
        if (!ccpScannersAllowed())
            return;
        final ScannerStorageMessage message = ScannerStorageMessage.getSaveScannersMessage(scanners);
        control().sendMessage(message, new BaseOkFailCommand() {
            @Override
            public void ok(MessageProxy response) {
                // The listener is looked up when the reply arrives, not when the request is sent.
                // Server hashes are kept because skipHashReset is true.
                processCcpScannersResponse(response, currentWatchlistListener(), true);
            }

            @Override
            public void fail(String message) {
                LOG.log("saveScanners faeled:"+message);
            }
        });
    }

    /**
     * Takes the listener from the current quotes subscription and falls back to NULL_LISTENER, so
     * callers use the result without a null check.
     */
    public static IWatchlistFromCcpListener currentWatchlistListener() {
        IQuotesSubscription quotesPageSubscription = SharedFactory.getSubscriptionMgr().quotesSubscription();
        IWatchlistFromCcpListener watchlistListener = quotesPageSubscription != null ? quotesPageSubscription.watchlistFromCcpListener() : null;
        return watchlistListener == null ? NULL_LISTENER : watchlistListener;
    }

    /**
     * Remove page by id and update page storage.
     * @param pageId Id of page which should be removed.
     * @param callback Callback which is called after correspond changes will be done.
     */
    public static void closeWatchlistFromLibrary(String pageId, final ICallback callback) {
        // The name is read before removal because the callback reports it. When no page matches,
        // no server message is sent and the callback still runs, with a null name.
        final List pages = findPageById(pageId);
        final String pageName = !S.isNull(pages) ? ((QuotePagePersistentItem)pages.get(0)).pageName() : null;
        // Remove page.
        QuotePagePersistentItem removedPage = removePageFromLocalStorage(pageId, null);
        if (removedPage != null) {
            sendRemoveWatchListMsg(new ArrayList(Arrays.asList(removedPage)));
        }
        if (callback != null){
            callback.done(pageName);
        }
    }

    public static QuotePagePersistentItem renamePageInLocalStorage(String pageId, String newName) {
        return doActionInLocalStorage(PageAction.RENAME, pageId, newName);
    }

    /**
     * savePageIntoPersistence calls this with a null ID and a page name, so the probe page built
     * in doActionInLocalStorage carries the name as well.
     */
    public static QuotePagePersistentItem removePageFromLocalStorage(String pageId, String name) {
        return doActionInLocalStorage(PageAction.REMOVE, pageId, name);
    }

    /**
     * Finds a stored page by building a probe QuotePagePersistentItem and calling indexOf, so the
     * match follows that class's equality. A rename probe has a null name, while a remove probe
     * carries pageName. Returns the removed or renamed item, or null when storage is missing, no
     * page matches or the action is unknown. In both handled cases the modified list is saved.
     */
    public static QuotePagePersistentItem doActionInLocalStorage(PageAction action, String pageId, String pageName) {
        IUserPersistentStorage userStorage = UserPersistentStorage.instance();
        if (userStorage == null) {
            S.err("addWatchlistFromLibrary: user storage isn't initialized");
            return null;
        }
        List pages = userStorage.quotePages();
        QuotePage page = action == PageAction.RENAME ?
                new QuotePage(null, false, false, pageId, null, false, WatchlistSyncHelper.LAYOUT_TYPE) :
                new QuotePage(pageName,
                        false,
                        false,
                        pageId,
                        null,
                        false,
                        WatchlistSyncHelper.LAYOUT_TYPE);
        int pageIdx = pages.indexOf(new QuotePagePersistentItem(page));
        if (pageIdx < 0) {
            S.warning(String.format("doActionInLocalStorage: watchlist with ID=%s wasn't found in storage", pageId));
            return null;
        }

        final QuotePagePersistentItem pagePersistentItem;
        if (action == PageAction.REMOVE) {
            pagePersistentItem = (QuotePagePersistentItem)pages.remove(pageIdx);
        } else if (action == PageAction.RENAME) {
            pagePersistentItem = (QuotePagePersistentItem)pages.get(pageIdx);
            pagePersistentItem.pageName(pageName);
        } else {
            S.err("doActionInLocalStorage: unknown action=" + action);
            return null;
        }

        final IUserPersistentStorage storage = userStorage;
        // After a removal, the last remaining page is selected once the save completes; a list
        // left empty keeps its index. Renames need no follow-up.
        userStorage.saveQuotePages(pages, action == PageAction.REMOVE ? new Runnable() {
                                                @Override
                                                public void run() {
                                                    int size = storage.quotePages().size();
                                                    if (size > 0)
                                                        storage.quotePageIndex(size - 1);
                                                }
                                            } : NULL_CALLBACK
        );
        return pagePersistentItem;
    }

    /**
     * Asks the server to close several scanners. It does nothing when cloud scanners are not
     * allowed or the list is empty, and the reply is only printed to standard error, not merged.
     */
    public static void sendRemoveScannersMsg(final List scanners) {
        if (!ccpScannersAllowed())
            return;
        if (S.isNull(scanners))
            return;

        control().sendMessage(ScannerStorageMessage.getCloseScannersMessage(scanners), new BaseOkFailCommand() {
            @Override
            public void ok(MessageProxy response) {
                System.err.println(">>> Mass scanner response = " + response);
            }

            @Override
            public void fail(String msg) {
                System.err.println(">>> Mass scanner response = " + msg);
            }
        });

    }

    public static void sendRemoveWatchListMsg(final List pages) {
        if (ccpWatchListsAllowed() && !S.isNull(pages)) {
            sendWatchListMessage(WatchlistStorageMessage.removeLocalWatchList(pages), NULL_LISTENER);
            // Removed pages lose their up-to-date mark, so a page added again later with the same
            // ID is fetched again by SyncWatchlistBeforeSave.
            for (Object page : pages) {
                s_upToDateWatchlists.remove(((IWatchListData)page).pageId());
            }
            LOG.log("removeLocalWatchList: from local storage "+pages);
        }
    }

    /**
     * Common path for watchlist requests. The server's reply goes through sendUpdate, and a failed
     * send reports the message's own action to completeTask.
     */
    public static void sendWatchListMessage(final WatchlistStorageMessage message, final IWatchlistFromCcpListener completeTask) {
        LOG.log("sendWatchListMessage() message=" + message);
        control().sendWatchlistMessage(message, new WatchlistCommand.IWatchlistProcessor() {
            @Override
            public void onReceiveData(JSONObject json, MessageProxy proxy) {
                sendUpdate(completeTask, proxy);
            }

            @Override
            public void onFail(String error) {
                S.err("saveWatchList failed:" + error);
                completeTask.onError(message.action(), error);
            }
        });
    }

    /**
     * Starts the once-per-session watchlist sync and returns true when a list request got a
     * non-null request ID. First it settles the initial-setup flag from stored state. It then
     * builds the request with createLocalWatchlist and hands the parsed reply to
     * processCcpWlResponse on the worker thread, together with whether the session began as an
     * initial setup.
     */
    public static boolean getWatchlistFromFenleMex(final IWatchlistFromCcpListener completeTask) {
        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        final boolean ccpWatchListsAllowed = ccpWatchListsAllowed();
        final boolean ccpWatchlistStorageSynced = s_ccpWatchlistStorageSynced.get();
        LOG.log("getWatchlistFromFenleMex() ccpWatchListsAllowed=" + ccpWatchListsAllowed + " ccpWatchlistStorageSynced=" + ccpWatchlistStorageSynced + "; storage=" + storage);
        if (storage != null) {
            final boolean wasFenleMexMigrateDone = storage.isFenleMexMigrateDone();
            boolean wasNewUserState = storage.isNewUserState();
            // Example: a new user with cloud watchlists allowed and no migration yet gives true; a
            // returning user, or one already migrated, gives false.
            boolean initialSetup = ccpWatchListsAllowed && !wasFenleMexMigrateDone && wasNewUserState;
            if (EXTRA_MIGRATE_LOGGING) {
                LOG.log(" isNewUserState=" + wasNewUserState + "; fenleMexMigrateDone=" + wasFenleMexMigrateDone + ";  markInitialSetup: " + initialSetup);
            }

            markInitialSetup(initialSetup);
            // The new-user state is cleared right after it is read, so only the first call after
            // it was stored can produce an initial setup.
            storage.resetNewUserState();
        }

        String listRequestId = null;
        // Because of the && order, the sync flag is claimed only when the user is logged in and
        // watchlists are allowed. Otherwise the flag stays false and a later call can still sync.
        if (control().isLoggedIn() && ccpWatchListsAllowed && !s_ccpWatchlistStorageSynced.getAndSet(true)) {
            if (EXTRA_MIGRATE_LOGGING)
                LOG.log("ccpWatchlistStorage not Synced");
            final WatchlistStorageMessage localWatchlist = createLocalWatchlist();
            // With no user storage, the listener gets an update with null data and false is
            // returned; the sync flag stays set.
            if (localWatchlist == null) {
                completeTask.onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction.LIST_WATCHLIST, null);
                return false;
            }
            listRequestId = control().sendWatchlistMessage(localWatchlist, new WatchlistCommand.IWatchlistProcessor() {
                @Override
                public void onReceiveData(final JSONObject json, final MessageProxy messageProxy) {
                    // The initial-setup flag is read and cleared when the reply arrives, before
                    // the worker task runs, so it is passed to processCcpWlResponse once.
                    boolean wasInitialSetup = s_initialSetup.getAndSet(false);
                    LOG.log(" .onReceiveData() wasInitialSetup=" + wasInitialSetup + "; messageProxy=" + messageProxy);
                    AWorker.instance().addTask(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final List responseData = parseWatchlistResponse(QuotePageType.WATCHLIST, messageProxy);
                                processCcpWlResponse(localWatchlist.action(), responseData, completeTask, wasInitialSetup);
                            } catch (Exception e) {
                                S.err(e);
                                if (completeTask != null) {
                                    completeTask.onError(localWatchlist.action(), e.getMessage());
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFail(String msg) {
                    S.err("getWatchlistFromFenleMex failed:" + msg);
                    if (completeTask != null) {
                        completeTask.onError(localWatchlist.action(), msg);
                    }
                }
            });
            // onListRequestSent fires right after the send call, before any reply and whatever
            // request ID came back.
            if (completeTask != null) {
                completeTask.onListRequestSent();
            }
        } else {
            // An already synced session, a logged-out user and disallowed watchlists all end here
            // as noChangesFound for LIST_WATCHLIST.
            if (completeTask != null) {
                completeTask.noChangesFound(WatchlistStorageMessage.WatchlistStorageAction.LIST_WATCHLIST);
            }
        }
        return !BaseUtils.isNull(listRequestId);
    }

    /**
     * Adds a new watchlist with no server ID at the top of the page list; skipDirtyReset is true,
     * so the page keeps its dirty flag.
     */
    public static void addEmptyWatchlist(String pageName, final ICallback callback) {
        savePageIntoPersistence(QuotePageType.WATCHLIST, null, pageName, false, callback, true);
    }

    // Add page to UserPersistentStorage.
    public static void addWatchlistFromLibrary(String pageId, String pageName, boolean readOnly, final Runnable callback) {
        // Stores the library watchlist locally first, with no callback, then asks
        // SyncWatchlistBeforeSave to fetch its server contents. callback runs after that fetch, or
        // at once when the sync does not apply.
        savePageIntoPersistence(QuotePageType.WATCHLIST, pageId,
                                pageName, readOnly, null, false);
        syncWatchlistWithFenleMexBeforeSave(
                 // new watchlist - no hash
                Collections.singletonList(new QuotePagePersistentItem(
                        new QuotePage(pageName,
                                false,
                                false,
                                pageId,
                                null, //hash
                                readOnly,
                                WatchlistSyncHelper.LAYOUT_TYPE)
                )),
                callback
        );
    }

    /**
     * Creates the scanner on the server first, then passes the ID and name from the reply to
     * addScannerFromLibrary, which fetches and stores it. A reply without an ID is reported as a
     * failure carrying the server's TEXT tag.
     */
    public static void addScanner(String pageName, boolean readOnly, String sort, String scannersJson, final ICallback callback) {

        List scanners = new ArrayList();
        QuotePage scannerPage = QuotePage.createScannerPage(null, pageName, readOnly, sort, scannersJson, WatchlistSyncHelper.LAYOUT_TYPE);
        scanners.add(new QuotePagePersistentItem(scannerPage));
        control().sendMessage(ScannerStorageMessage.getSaveScannersMessage(scanners), new JSONBaseCommand() {
            @Override
            public void processJson(JSONObject json, MessageProxy proxy) {
                String scannerId = proxy.tagValue(FixTags.WL_ID.fixId());
                String scannerName = proxy.tagValue(FixTags.WL_NAME.fixId());
                if (BaseUtils.isNotNull(scannerId)) {
                    addScannerFromLibrary(scannerId, scannerName, readOnly, callback);
                } else {
                    fail(proxy.tagValue(FixTags.TEXT.fixId()));
                }
            }

            @Override
            public void fail(String message) {
                if (callback != null) {
                    callback.fail(message);
                }
            }
        });
    }

    public static void addScannerFromLibrary(final String scannerId, final String name, final boolean readOnly, final ICallback callback) {

        // The page limit is checked before any request goes out; see allowedToAddPage.
        if (!allowedToAddPage()) {
            callback.fail(L.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(QuotesPageTracker.MAX_PAGE_NUMBER)));
            return;
        }

        // Three steps run in sequence. First the scanner's parameters and hash are fetched by ID.
        // Next a scanners list carrying just that ID and hash is sent. Last the page is stored
        // locally under the caller's name with that hash and the parameters JSON. A failure in
        // either request goes to callback.fail when a callback is given.
        control().sendMessage(ScannerStorageMessage.getScannerByIdMessage(scannerId, null), new JSONBaseCommand() {
            @Override
            public void processJson(JSONObject scanParams, MessageProxy response) {
                String scannerName = response.tagValue(FixTags.WL_NAME.fixId());
                final String scannerHash = response.tagValue(FixTags.WL_HASH.fixId());
                S.debug("addScannerFromLibrary Scanner parameters for Scanner id = " + scannerId +
                               " Server name = " + scannerName + " Hash = " + scannerHash + " data = " + scanParams);

                List lst = new ArrayList();
                // A stub page supplies only the ID and hash, the two values the list message needs
                // for this scanner.
                lst.add(new WatchListDataStubImpl() {
                    @Override
                    public String pageId() {
                        return scannerId;
                    }

                    @Override
                    public String pageHash() {
                        return scannerHash;
                    }
                });

                control().sendMessage(ScannerStorageMessage.getScannersListMessage(lst), new BaseOkFailCommand() {
                    @Override
                    public void ok(MessageProxy proxy) {
                        savePageIntoPersistence(QuotePageType.SCANNER,
                                scannerId,
                                name,
                                readOnly,
                                callback,
                                false,
                                scannerHash,
                                scanParams.toString());
                    }

                    @Override
                    public void fail(String msg) {
                        if (callback != null) {
                            callback.fail(msg);
                        }
                    }
                });

            }

            @Override
            public void fail(String message) {
                if (callback != null) {
                    callback.fail(message);
                }
            }
        });
    }

    /**
     * The server close comes first. Only after the server confirms is the local page removed and
     * the callback told its name; a failed close leaves local storage untouched and calls nothing.
     */
    public static void closeScannerFromLibrary(String pageId, final ICallback callback) {
        control().sendMessage(ScannerStorageMessage.getCloseScannerMessage(pageId, null), new JSONBaseCommand() {

            @Override
            public void processJson(JSONObject object, MessageProxy messageProxy) {
                List list = findPageById(pageId);
                String pageName = !S.isNull(list)
                        ? ((QuotePagePersistentItem)list.get(0)).pageName()
                        : null;
                removePageFromLocalStorage(pageId, null);
                if (callback != null) {
                    callback.done(pageName);
                }
            }

            @Override
            public void fail(String message) {
                // Nothing to do. Close scanner failed.
            }
        });
    }

    /**
     * Fetches a scanner's preview parameters by ID and builds a ScannerContent from them. It runs
     * the scan through Control and hands the results, wrapped with ID, name and read-only flag, to
     * callback.done. callback must be non-null, because each outcome calls it directly.
     */
    public static void runScanner(final String scannerId, final boolean readOnly, final ICallback callback) {
        control().sendMessage(ScannerStorageMessage.getScannerForPreviewByIdMessage(scannerId), new JSONBaseCommand() {
            @Override
            public void processJson(JSONObject object, MessageProxy proxy) {
                final String scannerName = proxy.tagValue(FixTags.WL_NAME.fixId());
                final String scannerHash = proxy.tagValue(FixTags.WL_HASH.fixId());
                S.debug("runScanner Scanner parameters for Scanner id = " + scannerId +
                               " Server name = " + scannerName + " Hash = " + scannerHash + " data = " + object);
                ScannerContent sc = ScannerContent.createScanner(scannerName, object);
                Control.instance().requestScanData(sc, new IScannerConidexCallBack() {
                    @Override
                    public void fail(String[] reasons) {
                        // All failure reasons are joined into one log line, while the user sees
                        // the generic SCANNER_REQUEST_FAILED text.
                        StringBuilder localFailMessage = new StringBuilder();
                        localFailMessage.append("runScanner Scanner request fail. Reasons: ");
                        for (String reason : reasons) {
                            localFailMessage.append(reason).append(" ");
                        }
                        S.err(localFailMessage.toString());
                        callback.fail(L.getString(R.string.SCANNER_REQUEST_FAILED));
                    }

                    @Override
                    public void onScanData(List data) {
                        ScannerContentWithResults results =
                                new ScannerContentWithResults(scannerId, scannerName, readOnly, data);
                        callback.done(results);
                    }
                });
            }

            @Override
            public void fail(String message) {
                callback.fail(message);
            }
        });
    }

    // Add copy of page and associate this page with empty QuotesStorage.
    public static void addWatchlistCopy(QuotePage quotePage, final ICallback callback) {

        // Copies an existing page under a name made unique by generateUniqueNameForPageCopy,
        // inserts it first and saves. Once the save completes it selects index 0 and reports the
        // final name.
        if (!allowedToAddPage()) {
            callback.fail(L.getString(R.string.MAXIMUM_NUMBER_OF_PAGES_EXCEEDED, Integer.toString(QuotesPageTracker.MAX_PAGE_NUMBER)));
            return;
        }

        final QuotePagePersistentItem pers = QuotePagePersistentItem.createCopy(quotePage);
        final String pageName = pers.pageName();
        final IUserPersistentStorage userStorage = UserPersistentStorage.instance();
        if (userStorage == null) {
            S.err("addWatchlistFromLibrary: user storage isn't initialized");
            if (callback != null) {
                callback.fail("addWatchlistFromLibrary: user storage isn't initialized");
            }
            return;
        }
        final List pages = userStorage.quotePages();
        // Counting starts at 0, so the first copy of "Tech" becomes "(1) Tech".
        final String uniqueName = generateUniqueNameForPageCopy(pages, pageName, Integer.valueOf(0));
        pers.pageName(uniqueName);
        pages.add(0, pers);
        userStorage.saveQuotePages(pages, new Runnable() {
            @Override
            public void run() {
                userStorage.quotePageIndex(0);
                if (callback != null) {
                    callback.done(pers.pageName());
                }
            }
        });
    }

    /**
     * Builds a copy name of the form "(n) name", where n is one more than the largest n in
     * existing page names that match the pattern. Example: with pages "(1) Tech" and "(3) Tech",
     * copying "Tech" gives "(4) Tech". Because find() is used, a name that merely contains "(2)
     * Tech", such as "(2) Tech Stocks", also counts.
     */
    public static String generateUniqueNameForPageCopy(List pages, String oldPageName, Integer startingIndex) {
        // If page name already contains this pattern then sequence index will be incremented.
        Pattern pattern = Pattern.compile("\\(([0-9]*)\\) \\Q" + oldPageName + "\\E");
        Integer maxCopySequenceIndex = startingIndex;
        for (Iterator pagesIterator = pages.iterator(); pagesIterator.hasNext();) {
            QuotePagePersistentItem page = (QuotePagePersistentItem)pagesIterator.next();
            Matcher matcher = pattern.matcher(page.pageName());
            if(matcher.find()) {
                String sequenceNumberString = matcher.group(1);
                // An empty group, as in "() Tech", counts as 0.
                Integer sequenceNumber = sequenceNumberString.isEmpty() ? 0 : Integer.parseInt(sequenceNumberString);
                if (maxCopySequenceIndex < sequenceNumber) {
                    maxCopySequenceIndex = sequenceNumber;
                }
            }
        }

        // Next sequence index is the highest found plus 1.
        String sequencePrefix = "(" + (maxCopySequenceIndex + 1) + ") ";
        // Names are limited to 32 characters, prefix included.
        int pageNameMaxLetters = 32;
        int sequencePrefixLength = sequencePrefix.length();

        // If page name plus prefix is longer than max length then the page name has to be shortened.
        if (oldPageName.length() + sequencePrefixLength > pageNameMaxLetters) {
            if (sequencePrefixLength > pageNameMaxLetters) {
                S.err("addWatchlistFromLibrary: can not generate correct length page name. (Huge number)");
            }

            // Truncate the name and append an ellipsis character.
            oldPageName = oldPageName.substring(0, pageNameMaxLetters - (sequencePrefixLength + 1)) + "\u2026";
            // Example: a 30-character name with the 4-character prefix "(1) " is 34 long, so it is
            // cut to 27 characters plus an ellipsis (28). The recursive call is seeded with the
            // highest index found so far and yields a 32-character name. The rescan uses the
            // shortened name, so earlier truncated copies are counted too.
            return generateUniqueNameForPageCopy(pages, oldPageName, maxCopySequenceIndex);
        }

        return sequencePrefix + oldPageName;
    }

    /**
     * Overload for callers with no scanner hash or parameters, such as plain watchlists.
     */
    public static void savePageIntoPersistence(QuotePageType pageType, String pageId, String pageName, boolean readOnly, final ICallback callback, boolean skipDirtyReset) {
        savePageIntoPersistence(pageType, pageId, pageName, readOnly, callback, skipDirtyReset, null, null);
    }

    /**
     * Adds a page at the top of storage and selects it. It builds either a watchlist page or a
     * scanner page with hash and parameter JSON. If indexOf finds an equal stored page, a local
     * empty watchlist is replaced, and anything else fails with PAGE_NAME_ALREADY_USED. With
     * skipDirtyReset false, the new page's dirty flag is reset before it is stored.
     */
    public static void savePageIntoPersistence(QuotePageType pageType, String pageId, String pageName, boolean readOnly, final ICallback callback, boolean skipDirtyReset, String scannerHash, Object scannerParams) {
        final IUserPersistentStorage userStorage = UserPersistentStorage.instance();
        if (userStorage == null) {
            S.err("addWatchlistFromLibrary: user storage isn't initialized");
            if (callback != null) {
                callback.fail("User storage isn't initialized");
            }
            return;
        }
        final List pages = userStorage.quotePages();
        final QuotePage page;
        if (pageType == QuotePageType.WATCHLIST) {
            page = new QuotePage(pageName,
                    false,
                    false,
                    pageId,
                    null,
                    readOnly,
                    WatchlistSyncHelper.LAYOUT_TYPE);
        } else {
            // scannerParams has to be a String here despite the Object type, because of the cast.
            page = QuotePage.createScannerPage(pageId, pageName, readOnly, scannerHash, (String)scannerParams, WatchlistSyncHelper.LAYOUT_TYPE);
        }

        int pageIdx = pages.indexOf(new QuotePagePersistentItem(page));
        if (pageIdx > -1) {
            QuotePagePersistentItem pagePersistentItem = (QuotePagePersistentItem)pages.get(pageIdx);
            if (pagePersistentItem.isLocalEmptyWatchlist()) {  // a local empty watchlist with this identity may be overridden
                S.warning(
                        String.format("saveWatchlistIntoPersistence: replaced local empty watchlist by [id=%s, name=%s]",
                                pageId, pageName)
                );
                // The empty watchlist is removed by name through doActionInLocalStorage, which
                // saves that removal on its own before the new page is added below.
                removePageFromLocalStorage(null, pagePersistentItem.pageName());

            } else {
                S.err("Attempt to add duplicated watchlist " + page);
                if (callback != null) {
                    callback.fail(L.getString(R.string.PAGE_NAME_ALREADY_USED));
                }
                return;
            }
        }
        if (!skipDirtyReset) {
            page.resetDirtyFlag();
        }
        pages.add(0, new QuotePagePersistentItem(page));
        // callback.done receives null here, not the page name as in addWatchlistCopy.
        userStorage.saveQuotePages(pages, new Runnable() {
            @Override
            public void run() {
                userStorage.quotePageIndex(0);
                if (callback != null) {
                    callback.done(null);
                }
            }
        });
    }

    /**
     * Missing storage or an empty list counts as zero pages, so adding is allowed; otherwise the
     * count must be below QuotesPageTracker.MAX_PAGE_NUMBER.
     */
    public static boolean allowedToAddPage() {
        IQuotePageStorage localStorage = UserPersistentStorage.instance();
        List pages = localStorage != null ? localStorage.quotePages() : null;
        int size = S.isNull(pages) ? 0 : pages.size();
        return size < QuotesPageTracker.MAX_PAGE_NUMBER;
    }

    /**
     * Merges parsed watchlist pages from one reply into storage. INIT_SETUP replies go to
     * processCcpWlResponseInit. Other actions are merged page by page once migration is done.
     * Before migration, the whole local list is treated as updated and saved as an upgrade, and
     * migration is marked done. Either way the result is reported once, through changed or
     * unchanged.
     */
    public static void processCcpWlResponse(final WatchlistStorageMessage.WatchlistStorageAction wlAction, final List respItems, final IWatchlistFromCcpListener watchlistListener, final boolean wasInitialSetup) {
        LOG.log("processCcpWlResponse() wasInitialSetup=" + wasInitialSetup + "; wlAction=" + wlAction + "; respItems=" + respItems);
        final UserPersistentStorage userStorage = UserPersistentStorage.storageInstance();
        final ChangeTrackableArrayList localWlList = userStorage.quotePages();

        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        // Missing storage is treated as migration done, so the per-page merge is used.
        final boolean fenleMexMigrateDone = storage == null || storage.isFenleMexMigrateDone();
        LOG.log(" fenleMexMigrateDone=" + fenleMexMigrateDone + "; localWlList=" + localWlList);

        final List updatedList = new ArrayList();
        final List removedList = new ArrayList();

        if (wlAction == WatchlistStorageMessage.WatchlistStorageAction.INIT_SETUP) {
            if (EXTRA_MIGRATE_LOGGING)
                LOG.log("  process INIT_SETUP message");

            processCcpWlResponseInit(respItems, localWlList, new IChangedListener() {
                @Override
                public void changedList() {
                    // On init, every local page is reported as updated, and dirty flags are kept
                    // because skipPersistentUpdate is true.
                    updatedList.addAll(localWlList);
                    changed(watchlistListener, wlAction, userStorage, localWlList, updatedList, removedList, true, false);
                }

                @Override
                public void unchangedList() {
                    unchanged(watchlistListener, wlAction);
                }
            });
        } else {
            if (EXTRA_MIGRATE_LOGGING)
                LOG.log("  process other message: " + wlAction.name() + ";  fenleMexMigrateDone=" + fenleMexMigrateDone);

            if (fenleMexMigrateDone) {
                for (Object tempRespItem : respItems) {
                    final QuotePagePersistentItem respItem = (QuotePagePersistentItem)tempRespItem;
                    // searching for a page with the same pageID/name
                    int idx = localWlList.indexOf(respItem, s_searchPageByIdComparator);
                    // Matching tries the server ID first and falls back to QuotePagePersistentItem
                    // equality when no local page has that ID.
                    if (idx < 0) {
                        idx = localWlList.indexOf(respItem);
                    }
                    if (idx >= 0)  {
                        final QuotePagePersistentItem page = (QuotePagePersistentItem)localWlList.get(idx);
                        WatchlistStorageMessage.WatchlistStorageAction action = wlAction;
                        boolean changed;
                        // A page the server marks as removed is collected and taken out in
                        // changed(). Otherwise action.saveHashValue() fills the slot that
                        // processCcpScannersResponse fills with skipHashReset, and only pages
                        // reported as changed go to the listener.
                        if (WatchlistStorageMessage.isWatchlistRemoved(respItem)) {
                            removedList.add(page);
                            changed = true;
                        } else {
                            changed = page.updateFromFenleMexIfNeeded(respItem, action.saveHashValue(), null);
                            if (changed) {
                                updatedList.add(page);
                            }
                        }
                        // Runs for removed and updated pages alike, so every matched server ID
                        // gets a chance to be marked up to date.
                        syncUpToDateWatchlist(page, respItem, action);
                    } else {
                        // Server pages with no local match are logged and not added.
                        S.err(String.format("processCcpWlResponse: failed to find watchlist with name='%s', id='%s'", respItem.pageName(), respItem.pageId()));
                    }
                }
                // changed/unchanged is called once for the whole response, after all its items are
                // merged, so storage is saved and the listener notified once.
                if (!S.isNull(updatedList) || !S.isNull(removedList)) {
                    changed(watchlistListener, wlAction, userStorage, localWlList, updatedList, removedList, false, false);
                } else {
                    unchanged(watchlistListener, wlAction);
                }
            } else {
                LOG.log(" upgrading to CCP watchlists");
                // Upgrade path: the whole stored list counts as updated and is saved with
                // saveOnUpgrade true, and dirty flags are left as they are.
                updatedList.addAll(localWlList);
                fenleMexMigrateDone(true);
                setListActionFinished(true);
                changed(watchlistListener, wlAction, userStorage, localWlList, updatedList, removedList, true, true);
            }
        }
    }

    /**
     * Applies a merge. It removes removedList from pages and resets dirty flags on all pages
     * unless skipPersistentUpdate is set, then saves with saveOnUpgrade. After the save it marks
     * storage initialized and passes updatedList to the listener, which may be null.
     */
    public static void changed(final IWatchlistFromCcpListener watchlistListener, final WatchlistStorageMessage.WatchlistStorageAction wlAction, final UserPersistentStorage userStorage, final List pages, final List updatedList, final List removedList, boolean skipPersistentUpdate, boolean saveOnUpgrade) {
        if (!S.isNull(removedList)) {
            pages.removeAll(removedList);
            LOG.log("processCcpWlResponse: removed watchlist:" + removedList, true);
        }
        if (!skipPersistentUpdate) {
            for (Object page : pages) {
                ((QuotePagePersistentItem)page).resetDirtyFlag();
            }
        }
        userStorage.saveQuotePages(pages, saveOnUpgrade, new Runnable() {
                    @Override
                    public void run() {
                        userStorage.markInitialized();
                        if (watchlistListener != null) {
                            watchlistListener.onWatchlistUpdate(wlAction, updatedList);
                        }
                    }
                }
        );
    }

    /**
     * A listener that does not override noChangesFound gets, for a watchlist action, onError with
     * a null message.
     */
    public static void unchanged(IWatchlistFromCcpListener watchlistListener, WatchlistStorageMessage.WatchlistStorageAction wlAction) {
        if (watchlistListener != null) {
            watchlistListener.noChangesFound(wlAction);
        }
    }

    /**
     * First-run seeding. Server pages with reserved IDs 1..99 replace every local watchlist and go
     * first. Without them, if storage records a cloud migration source and local pages exist, the
     * local watchlists are stashed in s_s3ImportedQuotes and removed, and finishS3WatchlistsImport
     * makes the choice later. Otherwise predefined region watchlists are applied. The
     * IChangedListener hears changedList or unchangedList, which decides whether anything is
     * saved.
     */
    public static void processCcpWlResponseInit(List respItems, final List localWlList, final IChangedListener watchlistListener) {
        LOG.log("INIT_SETUP - processCcpWlResponseInit");
        final List reservedIdPages = new ArrayList();
        for (Object tempRespItem : respItems) {
            QuotePagePersistentItem pagePersistentItem = (QuotePagePersistentItem)tempRespItem;
            LOG.log(" page=" + pagePersistentItem);
            if (isReservedWatchlistId(pagePersistentItem.pageId())) {
                reservedIdPages.add(pagePersistentItem);
            }
        }
        LOG.log(" reservedIdPages=" + reservedIdPages);

        boolean fromS3 = false;
        final IUserPersistentStorage storage = UserPersistentStorage.instance();

        if (reservedIdPages.isEmpty()) {
            // check if we import pages from S3
            if (storage != null) {
                String migrateSource = storage.watchlistMigrateSource();
                LOG.log(" watchlistMigrateSource=" + migrateSource);
                if (BaseUtils.isNotNull(migrateSource)) {
                    WatchlistSource source = WatchlistSource.get(migrateSource);
                    // Only LIVE_CLOUD and PAPER_CLOUD sources count, and an empty local list falls
                    // back to region defaults.
                    if ((source == WatchlistSource.LIVE_CLOUD) || (source == WatchlistSource.PAPER_CLOUD)) {
                        int pages = localWlList.size();
                        LOG.log(" watchlists Migrated from s3, pages size = " + pages);
                        if (pages > 0)
                            fromS3 = true;
                        else
                            S.err("  no watchlists downloaded from s3 - will use RegionDefaults");
                    }
                }
            }

            LOG.log(" fromS3=" + fromS3);
            if (fromS3) {
                s_s3ImportedQuotes = getPagesFromLocalStorage(QuotePageType.WATCHLIST);
                localWlList.removeAll(getPagesFromLocalStorage(QuotePageType.WATCHLIST));
                // storage is non-null here, because fromS3 is only set inside the storage check
                // above. The stored flag lets continueWithS3ImportIfNeeded pick the choice up
                // again.
                storage.watchlistImportFromLibrary(true);
                // unchangedList means nothing is saved yet; the stashed pages wait in
                // s_s3ImportedQuotes.
                watchlistListener.unchangedList();
            } else {
                // A null watchlist listener makes applyRegionDefaults store the region-defaults
                // flag instead of opening the library.
                applyRegionDefaults(localWlList, null, true, watchlistListener);
            }
        } else {
            // Local watchlists are replaced, not merged; pages of other types stay, placed after
            // the reserved-ID pages.
            localWlList.removeAll(getPagesFromLocalStorage(QuotePageType.WATCHLIST));
            localWlList.addAll(0, reservedIdPages);
            LOG.log("added watchlists with reserved IDs from CCP cloud " + reservedIdPages);

            fenleMexMigrateDone(true);
            if (storage != null) {
                storage.watchlistReservedIdImported(true);
            }
            watchlistListener.changedList();
        }
    }

    /**
     * Marks a server page ID as up to date, at most once per ID. Any GET_AND_SUBSCRIBE marks it; a
     * LIST_WATCHLIST marks it only when the local and server hashes match ignoring case. Other
     * actions and pages without an ID leave the set unchanged.
     */
    public static void syncUpToDateWatchlist(IWatchListData localWatchList, IWatchListData remoteWatchList, WatchlistStorageMessage.WatchlistStorageAction action) {
        final String localWLId = remoteWatchList.pageId();
        if (!BaseUtils.isNull(localWLId)) {
            if ( !s_upToDateWatchlists.contains(localWLId) &&
                    (action == WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE ||
                    (action == WatchlistStorageMessage.WatchlistStorageAction.LIST_WATCHLIST &&
                            S.equalsIgnoreCase(localWatchList.pageHash(), remoteWatchList.pageHash())))) {
                s_upToDateWatchlists.add(localWLId);
            }
        }
    }

    /**
     * Reads the stored flag set when local cloud watchlists were stashed awaiting confirmation;
     * without storage it returns false.
     */
    public static boolean continueWithS3ImportIfNeeded() {
        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            boolean importFromLibrary = storage.isWatchlistImportFromLibrary();
            LOG.log("continueWithS3ImportIfNeeded() watchlistImportFromLibrary=" + importFromLibrary);
            return importFromLibrary;
        }
        S.err("continueWithS3ImportIfNeeded() Can't get user persistence");
        return false;
    }

    /**
     * Reads the flag stored when reserved-ID server watchlists replaced the local ones; without
     * storage it returns false.
     */
    public static boolean isReservedIdWatchlistsImported() {
        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            boolean watchlistReservedIdImported = storage.isWatchlistReservedIdImported();
            LOG.log("isReservedIdWatchlistsImported() watchlistReservedIdImported=" + watchlistReservedIdImported);
            return watchlistReservedIdImported;
        }
        S.err("isReservedIdWatchlistsImported() Can't get user persistence");
        return false;
    }

    /**
     * Reads the flag stored when region defaults were applied with no watchlist listener; without
     * storage it returns false.
     */
    public static boolean isRegionDefaultWatchlistsImported() {
        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            boolean regionDefaultsImported = storage.isWatchlistRegionDefaultsImported();
            LOG.log("isRegionDefaultWatchlistsImported() watchlistRegionDefaultsImported=" + regionDefaultsImported);
            return regionDefaultsImported;
        }
        S.err("isRegionDefaultWatchlistsImported() Can't get user persistence");
        return false;
    }

    /**
     * Completes a deferred cloud import. If the user confirmed and pages were stashed, they
     * replace the local watchlists; otherwise predefined region watchlists do. In both cases
     * listener3 marks every quote dirty and saves with confirmed as the save flag. It then marks
     * storage initialized and reports INIT_SETUP with the new list.
     */
    public static void finishS3WatchlistsImport(final boolean confirmed, final IWatchlistFromCcpListener watchlistListener, final IChangedListener listener) {
        LOG.log("finishS3WatchlistsImport() confirmed=" + confirmed, true);
        watchlistListener.showProgressDialog();
        final UserPersistentStorage userStorage = UserPersistentStorage.storageInstance();
        // Works on a copy of the stored list, so storage changes only through the save in
        // listener3.
        final List localWlList = new ArrayList(userStorage.quotePages());
        final IChangedListener listener3 = new IChangedListener() {
            @Override
            public void changedList() {
                for (Object page : localWlList) {
                    ((QuotePagePersistentItem)page).quotes().setDirty(true);
                }
                LOG.log(" to save: localWlList=" + localWlList);
                userStorage.saveQuotePages(localWlList, confirmed, new Runnable() {
                    @Override
                    public void run() {
                        userStorage.markInitialized();
                        watchlistListener.onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction.INIT_SETUP, localWlList);
                    }
                });
                // The caller's listener gets unchangedList right after the save starts, without
                // waiting for it to finish.
                listener.unchangedList();
            }

            @Override
            public void unchangedList() {
            }
        };

        // A null stash also leads to region defaults, even when the user confirmed.
        if (confirmed && (s_s3ImportedQuotes != null)) {
            localWlList.removeAll(getPagesFromLocalStorage(QuotePageType.WATCHLIST));
            localWlList.addAll(0, s_s3ImportedQuotes);
            fenleMexMigrateDone(true);
            listener3.changedList();
        } else {
            // With a non-null watchlistListener and replaceExistent false, the region-defaults
            // flag is not stored and the library is not opened.
            applyRegionDefaults(localWlList, watchlistListener, false, listener3);
        }
    }

    /**
     * Replaces the watchlists in localWlList with predefined region watchlists numbered from
     * MOBILE_RESERVED_WATCHLIST_ID_START, marks migration done, then calls listener.changedList.
     * With no watchlistListener it stores the region-defaults flag; with one and replaceExistent
     * true it opens the system library tab.
     */
    public static void applyRegionDefaults(final List localWlList, final IWatchlistFromCcpListener watchlistListener, final boolean replaceExistent, final IChangedListener listener) {
        final IPredefinedWatchlistsListener wlListener = new IPredefinedWatchlistsListener() {
            @Override
            public void predefinedWatchlists(Vector watchlists) {
                // IDs are set on the Vector's items after they are added, so the same objects in
                // localWlList carry them.
                localWlList.removeAll(getPagesFromLocalStorage(QuotePageType.WATCHLIST));
                localWlList.addAll(0, watchlists);
                // set unique IDs
                for (int i = 0; i < watchlists.size(); i++) {
                    ((QuotePagePersistentItem)watchlists.get(i)).pageId(String.valueOf(MOBILE_RESERVED_WATCHLIST_ID_START + i));
                }
                LOG.log(String.format("applyRegionDefaults:added RegionDefaults watchlists %s", watchlists));

                fenleMexMigrateDone(true);
                if (watchlistListener == null) {
                    IUserPersistentStorage storage = UserPersistentStorage.instance();
                    if (storage != null) {
                        storage.watchlistRegionDefaultsImported(true);
                    }
                } else if (replaceExistent) {
                    watchlistListener.openWatchlistLibrary(LibraryTab.SYSTEM);
                }
                listener.changedList();
            }
        };

        // Impact builds that are not global-trader builds queue a second step:
        // applyImpactRegionDefaultsIfNeeded will add the impact watchlist once.
        if (AllowedFeatures.impactBuild() && !AllowedFeatures.globalTrader()) {
            IMPORT_IMPACT_WATCHLIST = true;
        }
        // Delivery is synchronous here, because applyRegionDefaultsInt calls the listener before
        // it returns.
        applyRegionDefaultsInt(wlListener);
    }

    /**
     * Runs the queued impact import once; with the flag unset it reports unchangedList. Otherwise
     * it fetches the impact list. If the list has entries, they replace all stored watchlists,
     * numbered from MOBILE_RESERVED_WATCHLIST_ID_START, and every quote is marked dirty. After the
     * save it clears the notification-shown flag, marks storage initialized and reports
     * changedList.
     */
    public static void applyImpactRegionDefaultsIfNeeded(final IChangedListener listener) {
        if (IMPORT_IMPACT_WATCHLIST == false) {
            listener.unchangedList();
            return;
        }
        // Cleared before the asynchronous request, so a second call while it runs does not start
        // another.
        IMPORT_IMPACT_WATCHLIST = false; // import only once
        applyImpactRegionDefaultsInt(new IPredefinedWatchlistsListener() {
            @Override
            public void predefinedWatchlists(Vector watchlists) {
                if (!watchlists.isEmpty()) {
                    UserPersistentStorage userStorage = UserPersistentStorage.storageInstance();
                    List localWlList = new ArrayList(userStorage.quotePages());
                    localWlList.removeAll(getPagesFromLocalStorage(QuotePageType.WATCHLIST));
                    localWlList.addAll(0, watchlists);
                    // set unique IDs
                    for (int i=0; i < watchlists.size(); i++) {
                        ((QuotePagePersistentItem)watchlists.get(i)).pageId(
                                String.valueOf(MOBILE_RESERVED_WATCHLIST_ID_START + i));
                    }
                    // mark all quotes dirty so they get saved
                    for (Object wl : localWlList) {
                        ((QuotePagePersistentItem)wl).quotes().setDirty(true);
                    }
                    userStorage.saveQuotePages(localWlList, new Runnable() {
                        @Override
                        public void run() {
                            userStorage.watchlistNotificationShown(false);
                            userStorage.markInitialized();
                            listener.changedList();
                        }
                    });
                } else {
                    listener.unchangedList();
                }
            }
        });
    }

    /**
     * Parses Control's predefined-contracts string into watchlist pages and passes them straight
     * to the listener.
     */
    public static void applyRegionDefaultsInt(IPredefinedWatchlistsListener wlListener) {
        String predefined = control().predefinedContracts();
        LOG.log("applyRegionDefaultsInt() predefined=" + predefined);

        Vector predefinedWatchlists = WatchlistSyncHelper.parsePredefinedFormatPages(predefined);
        LOG.log(" predefinedWatchlists=" + predefinedWatchlists);
        wlListener.predefinedWatchlists(predefinedWatchlists);
    }

    /**
     * Looks up the "rest_api" links and continues with the first link's URL, or with null when the
     * list is empty or the lookup fails.
     */
    public static void applyImpactRegionDefaultsInt(final IPredefinedWatchlistsListener wlListener) {
        LinksCache links = LinksCache.instance();
        links.requestLinks("rest_api", new ILinksProcessor() {

            @Override
            public void onLinks(Map links) {
                List list = (List)links.get("rest_api");
                LinkData firstLink = S.isNotNull(list) ? (LinkData)list.get(0) : null;
                String linkData = firstLink != null ? firstLink.url() : null;
                applyImpactRegionDefaultsInt(linkData, wlListener);
            }

            @Override
            public void fail(String message) {
                applyImpactRegionDefaultsInt(null, wlListener);
            }
        });
    }

    /**
     * Requests SSO parameters and, through ImpactRegionDefaultsSSOCallback, a JSON reply. Each
     * branch of the inner callback answers wlListener. Failure, a reply with no contracts and a
     * JSON error all give an empty Vector. Otherwise the listener gets one predefined page titled
     * IMPACT with a quote for each entry that has a "conid".
     */
    public static void applyImpactRegionDefaultsInt(String linkUrl, final IPredefinedWatchlistsListener wlListener) {
        RestWebAppSsoParamsMgr.requestOrGetSsoParams(
                SharedFactory.getTwsApp().instance(),
                RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                new ImpactRegionDefaultsSSOCallback(
                        linkUrl,
                        new ICallback() {
                            @Override
                            public void fail(String failMsg){
                                wlListener.predefinedWatchlists(new Vector());
                            }
                            @Override
                            public void done(Object result) {
                                String json = (String) result;
                                try{
                                    Vector res = new Vector();
                                    JSONObject obj =  new JSONObject(json);
                                    // "no_settings" defaults to false when absent and is copied
                                    // onto the page.
                                    boolean no_settings = obj.optBoolean("no_settings",false);
                                    JSONArray _contracts =  obj.optJSONArray("contracts");
                                    if (_contracts == null || _contracts.length() == 0){
                                        wlListener.predefinedWatchlists(new Vector());
                                        return;
                                    }
                                    QuotePage qp = new QuotePage(
                                        L.getString(R.string.IMPACT),
                                        false,
                                        false,
                                        WatchlistSyncHelper.LAYOUT_TYPE
                                    );
                                    for (int i = 0; i < _contracts.length(); i++) {
                                        JSONObject contract = _contracts.optJSONObject(i);
                                        // Entries that are not objects or lack "conid" are
                                        // skipped.
                                        if (contract != null && contract.has("conid")){
                                            String conid = contract.getString("conid");
                                            qp.addQuote(new QuotePersistentItem(new ConidEx(conid)));
                                        }
                                    }
                                    QuotePagePersistentItem init = new QuotePagePersistentItem(qp);
                                    init.predefined(true);
                                    init.noSettings(no_settings);
                                    res.add(init);
                                    wlListener.predefinedWatchlists(res);
                                } catch(JSONException e){
                                    wlListener.predefinedWatchlists(new Vector());
                                }
                            }
                        }
                )
        );
    }

    /**
     * Writes the migration-done flag; without user storage nothing happens.
     */
    public static void fenleMexMigrateDone(boolean value) {
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            storage.fenleMexMigrateDone(value);
        }
    }

    // IDs 1..99 are reserved
    public static boolean isReservedWatchlistId(String identityNew) {
        // Examples: "7" and "99" are reserved, while "0", "100" and "abc" are not; a null ID is
        // not reserved.
        boolean reserved = false;
        if (BaseUtils.isNotNull(identityNew)) {
            try {
                int id = Integer.parseInt(identityNew);
                reserved = id >= 1 && id <= 99;
            } catch (NumberFormatException e) {
                // not a numeric ID
            }
        }
        return reserved;
    }

    /**
     * Turns one reply into pages of the given type. The message is split into per-page chunks at
     * each WL_ID marker, or at WL_NAME when no WL_ID is present. Each chunk gives a page with its
     * ID, hash, name, and a read-only flag taken from WL_FLAGS. The JSON_PAYLOAD is kept raw for
     * scanners and expanded into quotes for watchlists.
     */
    public static List parseWatchlistResponse(final QuotePageType pageType, final MessageProxy proxy) {
        final String message = proxy.message();
        int tagId = FixTags.WL_ID.fixId();
        // split by watchlist name when the message carries no watchlist IDs
        if (!proxy.idMap().containsKey(tagId))
            tagId = FixTags.WL_NAME.fixId();
        final List lst = FixParsingHelper.splitByMarkersMap(tagId, message);
        final List list = new ArrayList();
        FixParsingHelper.splitByMarkersToList(new int[]{FixTags.WL_NAME.fixId()},message,false);
        for (Iterator iterator = lst.iterator(); iterator.hasNext(); ) {

            final AbstractMapIntToString itm = (AbstractMapIntToString)((MapIntToString)iterator.next());
            final String strPageId = itm.getStr(FixTags.WL_ID.fixId());
            final String strPageHash = itm.getStr(FixTags.WL_HASH.fixId());
            final String strPageName = itm.getStr(FixTags.WL_NAME.fixId());

            long flags = itm.getLong(FixTags.WL_FLAGS.fixId());
            String jsonPayload = itm.getStr(FixTags.JSON_PAYLOAD.fixId());
            final QuotePage page = new QuotePage(pageType, strPageName, false, false, strPageId, strPageHash, WatchlistStorageMessage.isReadOnly(flags), WatchlistSyncHelper.LAYOUT_TYPE);

            if (BaseUtils.isNotNull(jsonPayload)) {
                if (pageType == QuotePageType.SCANNER) {
                    page.scannerJsonParams(jsonPayload);
                } else {
                    try {
                        final JSONObject jsonObject = new JSONObject(jsonPayload);
                        // Watchlist payloads hold their quotes in the "I" array, one JSON object
                        // per quote.
                        final JSONArray jsonArray = jsonObject.optJSONArray("I");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            page.addQuote(QuotePersistentItem.createItem(jsonArray.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        // A malformed payload is logged, and the page is still returned with
                        // whatever quotes were added before the error.
                        S.err(e);
                    }
                }
            }
            final QuotePagePersistentItem item = new QuotePagePersistentItem(page);
            list.add(item);
        }
        return list;
    }

    public static void markInitialSetup(boolean initialSetup) {
        s_initialSetup.set(initialSetup);
    }

    /**
     * No-op base for listeners, so subclasses override only the callbacks they need. It leaves the
     * noChangesFound defaults in place.
     */
    public static class WatchlistFromCcpListenerAdapter implements IWatchlistFromCcpListener {
        @Override
        public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List data) {

        }

        @Override
        public void onError(WatchlistStorageMessage.WatchlistStorageAction action, String message) {

        }

        @Override
        public void onScannersUpdate(ScannerStorageAction action, List data) {

        }

        @Override
        public void onScannersError(ScannerStorageAction action, String message) {

        }

        @Override
        public void onListRequestSent() {
        }

        @Override
        public void showProgressDialog() {
        }

        @Override
        public void openWatchlistLibrary(LibraryTab libTab) {
        }
    }

    /**
     * Clears the in-memory session state, so the next getWatchlistFromFenleMex and scanner sync
     * calls send their requests again and no page counts as up to date.
     */
    public static void resetFlags() {
        s_initialSetup.set(false);
        s_listActionFinished.set(false);
        s_ccpWatchlistStorageSynced.set(false);
        s_ccpScannersStorageSynced.set(false);
        s_upToDateWatchlists.clear();
    }

    /**
     * Clears the import flags kept in user storage, unlike resetFlags, which touches only static
     * state.
     */
    public static void resetUserSpecificFlags() {
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage != null) {
            storage.watchlistRegionDefaultsImported(false);
            storage.watchlistReservedIdImported(false);
            storage.watchlistImportFromLibrary(false);
        }
    }

    public static void setListActionFinished(boolean listActionFinished) {
        s_listActionFinished.set(listActionFinished);
    }

    /**
     * Set when an initial list action ends (see createWatchlistSyncTask) or on the upgrade paths,
     * and read through isListActionFinished.
     */
    public static final AtomicBoolean s_listActionFinished = new AtomicBoolean();
    public static boolean isListActionFinished() {
        return s_listActionFinished.get();
    }

    /**
     * Fetches snapshots for a list of watchlists one at a time, then runs the completion callback.
     * Each step runs as an AWorker task, and this object is itself the listener. An update, an
     * error or a no-change result, which the interface default routes to onError, each schedules
     * the next step.
     */
    public static class SyncWatchlistBeforeSave extends WatchlistFromCcpListenerAdapter {
        public final List m_list = new ArrayList();
        public final Runnable m_completeCallback;
        public IWatchListData m_lastWatchlist;

        /**
         * The constructor starts the chain, so creating the object is enough. The list is copied,
         * so later changes to the caller's list do not affect it.
         */
        public SyncWatchlistBeforeSave(final List list, final Runnable completeCallback) {
            m_list.addAll(list);
            m_completeCallback = completeCallback;
            getNextInWorkerThread();
        }

        public void getNextInWorkerThread() {
            AWorker.instance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        startNextRequestOrFinish();
                    }
                }
            );
        }

        /**
         * Skipped entries recurse directly within the same task rather than requeueing. The
         * completion callback runs on the worker once the copy is empty.
         */
        public void startNextRequestOrFinish() {
            if (S.isNull(m_list)) {
                m_completeCallback.run();
                return;
            }
            final IWatchListData localWL = (IWatchListData)m_list.remove(0);

            // watchlists without ID or already up to date are skipped
            final String localWLId = localWL.pageId();
            // Pages with no server ID, or already marked by syncUpToDateWatchlist, need no fetch.
            if (BaseUtils.isNull(localWLId) || s_upToDateWatchlists.contains(localWLId)) {
                startNextRequestOrFinish();
            } else {
                m_lastWatchlist = localWL;
                // m_lastWatchlist is only recorded here; the response handlers do not read it.
                getWatchlistSnapshot(m_lastWatchlist, this);
            }
        }

        @Override
        public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List data) {
            checkAllDataReceived();
        }

        @Override
        public void onError(WatchlistStorageMessage.WatchlistStorageAction action, String message) {
            checkAllDataReceived();
        }

        public void checkAllDataReceived() {
            getNextInWorkerThread();
        }
    }

    /**
     * Library tabs; the SYSTEM tab is opened when region defaults replace existing watchlists and
     * a listener is present.
     */
    public enum LibraryTab { USER, SYSTEM }
    /**
     * The actions doActionInLocalStorage handles.
     */
    public enum PageAction {REMOVE, RENAME}

    /**
     * Callbacks for watchlist and scanner sync results.
     */
    public interface IWatchlistFromCcpListener {
        public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List data);
        public void onError(WatchlistStorageMessage.WatchlistStorageAction action, String message);
        public void onListRequestSent();
        public void onScannersUpdate(ScannerStorageAction action, List data);
        public void onScannersError(ScannerStorageAction action, String message);
        /**
         * By default, no changes for a watchlist action counts as an error with a null message, so
         * implementers that need to tell them apart must override it. The scanner version below
         * does nothing.
         */
        default void noChangesFound(WatchlistStorageMessage.WatchlistStorageAction action) {
            onError(action, null);
        }

        default void noChangesFound(ScannerStorageAction action) {

        }
        public void showProgressDialog();
        public void openWatchlistLibrary(LibraryTab libTab);
    }

    /**
     * Tells first-run seeding code whether the page list changed and has to be saved.
     */
    public interface IChangedListener {
        public void changedList();
        public void unchangedList();
    }

    /**
     * Receives the predefined watchlist pages, which may be an empty Vector.
     */
    public interface IPredefinedWatchlistsListener {
        public void predefinedWatchlists(Vector watchlists);
    }

    // optional async call to force updating watchlists data from server
    public static void syncWatchlistWithFenleMexBeforeSave(List list, Runnable completeCallback) {
        final Control control = Control.instance();
        // Starts the sequential snapshot fetch only when cloud watchlists are allowed and the list
        // is non-empty. Otherwise the callback runs at once on the calling thread.
        if (control.allowedFeatures().allowCCPWatchlists() && !S.isNull(list)) {
            new SyncWatchlistBeforeSave(list, completeCallback);
        } else {
            completeCallback.run();
        }
    }

    // tracks completion of both the watchlists and the scanners sync
    public static abstract class CcpListsSync extends WatchlistFromCcpListenerAdapter {
        /**
         * Null until the watchlist sync reports; then true when it changed data, and false for no
         * change or an error. m_scannersListDone works the same way for scanners.
         */
        public AtomicBoolean m_watchlistDone;
        public AtomicBoolean m_scannersListDone;
        /**
         * Latches once a result has been delivered, so onCcpSyncFinished fires once until
         * resetState clears it.
         */
        public AtomicBoolean m_syncFinished = new AtomicBoolean();

        /**
         * Receives whether each side changed data.
         */
        public abstract void onCcpSyncFinished(boolean watchlistsChanged, boolean scannersChanged);

        public void setFinished() {
            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
                @Override
                public void run() {
                    m_syncFinished.set(true);
                }
            });
        }

        /**
         * Watchlist outcomes report only the watchlist side, and the scanner callbacks below
         * report only the scanner side.
         */
        public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List data) {
            checkForDone(true, null);
        }

        @Override
        public void noChangesFound(WatchlistStorageMessage.WatchlistStorageAction action) {
            checkForDone(false, null);
        }

        @Override
        public void onError(WatchlistStorageMessage.WatchlistStorageAction action, String message) {
            checkForDone(false, null);
        }

        @Override
        public void onScannersUpdate(ScannerStorageAction action, List data) {
            checkForDone(null, true);
        }

        @Override
        public void noChangesFound(ScannerStorageAction action) {
            checkForDone(null, false);
        }

        @Override
        public void onScannersError(ScannerStorageAction action, String message) {
            checkForDone(null, false);
        }

        /**
         * Forces completion on the UI thread after the 5000 delay, reporting whatever results have
         * arrived by then.
         */
        public void startFallbackTimer(){
            BaseTwsPlatform.invokeInUIThread(new Runnable(){
                @Override
                public void run() {
                    checkForDone(true);
                }
            },5000);
        }

        /**
         * Records one side's result on the UI thread, leaving the other side untouched when its
         * argument is null, then checks whether both have reported.
         */
        public void checkForDone(final Boolean watchlistChangesExist, final Boolean scannersChangesExist) {
            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
                @Override
                public void run() {
                    if (watchlistChangesExist != null) {
                        m_watchlistDone = new AtomicBoolean(watchlistChangesExist);
                    }
                    if (scannersChangesExist != null) {
                        m_scannersListDone = new AtomicBoolean(scannersChangesExist);
                    }
                    checkForDone(false);
                }
            });
        }

        public void checkForDone(boolean finishSync) {
            if (m_syncFinished.get()) {
                return;
            }

            // Finishes when both results are known or finishSync forces it. Results still missing
            // at that point are unboxed with S.safeUnbox.
            boolean allDone = finishSync || (m_watchlistDone != null && m_scannersListDone != null);
            if (allDone) {
                setFinished();
                onCcpSyncFinished(S.safeUnbox(m_watchlistDone), S.safeUnbox(m_scannersListDone));
            }
        }

        /**
         * Clears both results and the latch on the UI thread so the object can track another sync.
         */
        public void resetState() {
            BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
                @Override
                public void run() {
                    m_watchlistDone = null;
                    m_scannersListDone = null;
                    m_syncFinished.set(false);
                }
            });
        }
    }

    /**
     * Wraps the UI listener: callbacks are forwarded in the UI thread and initial list actions are marked finished.
     */
    public static IWatchlistFromCcpListener createWatchlistSyncTask(final IWatchlistFromCcpListener uiListener) {
        LOG.log("createWatchlistSyncTask()");
        final IWatchlistFromCcpListener listener;
        listener = new WatchlistFromCcpListenerAdapter() {
            // The list action is marked finished only for actions whose initialListAction() is
            // true.
            private void setFinished(final WatchlistStorageMessage.WatchlistStorageAction action) {
                if (action.initialListAction()) {
                    setListActionFinished(true);
                }
            }

            @Override
            public void onWatchlistUpdate(final WatchlistStorageMessage.WatchlistStorageAction action, final List data) {
                LOG.log(String.format("onWatchlistUpdate: action=%s, data:%s", action, data));
                // Updates and errors are logged, then switched to the UI thread before the UI
                // listener is called.
                BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
                    @Override
                    public void run() {
                        setFinished(action);
                        uiListener.onWatchlistUpdate(action, data);
                    }
                });
            }

            @Override
            public void onError(final WatchlistStorageMessage.WatchlistStorageAction action, final String message) {
                S.warning("IWatchlistFromCcpListener.onError: action=" + action +
                                ", error: " + message);
                BaseUIUtil.invokeInUiThreadIfNeeded(new Runnable() {
                    @Override
                    public void run() {
                        setFinished(action);
                        uiListener.onError(action, message);
                    }
                });
            }

            @Override
            public void noChangesFound(final WatchlistStorageMessage.WatchlistStorageAction action) {
                // noChangesFound is forwarded on the calling thread without switching threads.
                // Scanner callbacks and onListRequestSent are not forwarded and reach only the
                // adapter's empty methods.
                setFinished(action);
                uiListener.noChangesFound(action);
            }
        };
        return listener;
    }
}
