/*
 * Compares, merges and uploads watchlist pages between this device's storage and a cloud copy.
 * Downloaded XML is parsed into pages by parseWatchlistXml, and syncWatchlists pairs those pages
 * with local ones by name. It builds SyncModel entries for a selection UI through sync,
 * wrapOverwrite and handlePartial. After the user chooses, merge applies APPEND or OVERWRITE to
 * matched pages and imports unmatched ones, within the page and per-page quote limits. Export runs
 * from tryRunExport into handleSilentExport, and onUserLogin seeds or migrates storage; the
 * remaining helpers add and remove quotes using WatchlistContainmentCriteria.
 */
package com.lannelor.shared.activity.storage;

import amc.connection.LoginParameters;
import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.quotes.QuotePage;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.FeatureIntroDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.FeatureIntro;
import com.lannelor.shared.persistent.IQuotePageStorage;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.QuotePagePersistentItem;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.connect.Connection;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.AllowedFeatures;
import control.Control;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import login.UserCredentials;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import storage.manager.CloudStorageManager;

import utils.ArString;
import utils.ArrayUtils;
import utils.BaseDeviceInfo;
import utils.ChangeTrackableArrayList;
import utils.ICriteria;
import utils.S;
import utils.StringUtils;

public abstract class WatchlistSyncHelper {

    /**
     * Layout type given to every page this class builds, in createItem and
     * parsePredefinedFormatPages; it is fixed once when the class loads, from the build flag.
     */
    public static final String LAYOUT_TYPE = AllowedFeatures.impactBuild() ? "IMPACT_WATCHLIST" : "WATCHLIST";

    public static Control control() {
        return Control.instance();
    }

    /**
     * Maximum number of pages kept; merge stops importing unmatched pages once its result reaches
     * this count.
     */
    public static int watchlistNumberLimit() {
        return QuotesPageTracker.MAX_PAGE_NUMBER;
    }

    /**
     * Maximum quotes per page, enforced by sync, append, overwrite, importItem and addQuoteToPage.
     */
    public static int contractNumberLimit() {
        return QuotePage.MAX_QUOTE_ITEMS;
    }

    /**
     * The whole byte array is parsed with a SAX reader driving WatchlistXMLContentHandler;
     * malformed input surfaces as the declared IOException or SAXException rather than a partial
     * result.
     */
    public static Vector<QuotePagePersistentItem> parseWatchlistXml(byte[] xml) throws IOException, ParserConfigurationException, SAXException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xml);
        XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        // Do not resolve external entities
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // the parser does not support these features
        }
        // The handler collects pages while parse runs, so result() is read only after parse has
        // returned.
        WatchlistXMLContentHandler contentHandler = new WatchlistXMLContentHandler();
        xmlReader.setContentHandler(contentHandler);
        xmlReader.parse(new InputSource(inputStream));
        return contentHandler.result();
    }

    /**
     * Pairs incoming pages with local pages by exact, case-sensitive pageName. A matched page gets
     * a SyncModel in synchronizedWatchlists; an unmatched one gets an overwrite-style model in
     * uncorresponded. Both output lists are appended to and never cleared here.
     */
    public static void syncWatchlists(int syncMode, final List localWatchlists, List newWatchlists, List synchronizedWatchlists, List uncorresponded) {
        S.log(" syncWatchlists() oldItems=" + localWatchlists + "; newItems=" + newWatchlists);
        // LinkedHashMap keeps local order; if two local pages share a name, the later one replaces
        // the earlier as the match.
        Map<String, QuotePagePersistentItem> localMap = new LinkedHashMap<String, QuotePagePersistentItem>();
        for (Object oldItem : localWatchlists) {
            QuotePagePersistentItem wrapper = (QuotePagePersistentItem) oldItem;
            S.log("  next localWatchlist=" + wrapper);
            localMap.put(wrapper.pageName(), wrapper);
        }
        S.log(" local watchlist names: " + localMap.keySet());

        for (Object model : newWatchlists) {
            QuotePagePersistentItem newItem = (QuotePagePersistentItem) model;
            S.log("  next new watchlist: " + newItem);
            QuotePagePersistentItem oldItem = localMap.get(newItem.pageName());
            S.log("   corresponding local: " + oldItem);
            if (oldItem != null) {
                synchronizedWatchlists.add(sync(syncMode, oldItem, newItem, contractNumberLimit()));
            } else {
                uncorresponded.add(wrapOverwrite(newItem));
            }
        }
    }

    /**
     * Treats the incoming page as a whole replacement or import by passing zero local quotes, so
     * only its own size is compared with the limit. With a limit of 50, a 70-quote page is marked
     * partial 50 of 70.
     */
    public static SyncModel wrapOverwrite(QuotePagePersistentItem newItem) {
        SyncModel wrapper = new SyncModel(newItem, false, false);
        return handlePartial(wrapper, 0, ((QuotePagePersistentItem) wrapper.item()).quotes().size(), contractNumberLimit());
    }

    /**
     * Marks the wrapper partial only when local plus incoming exceeds the limit: processed becomes
     * the room left and total becomes the incoming count. With limit 50, local 30 and new 40, the
     * sum 70 exceeds 50, giving processed 20 and total 40. At or under the limit the wrapper is
     * returned unchanged.
     */
    public static SyncModel handlePartial(SyncModel wrapper, int localQuotesNumber, int newQuotesNumber, int contractNumberLimit) {
        int summ = localQuotesNumber + newQuotesNumber;
        if (summ > contractNumberLimit) {
            wrapper.partiallyProcessed(contractNumberLimit - localQuotesNumber);
            wrapper.total(newQuotesNumber);
        }
        return wrapper;
    }

    /**
     * Builds the SyncModel that drives the selection row for one matched page; mode is the
     * resource id of the chosen action, and any other value throws.
     */
    public static SyncModel sync(int mode, QuotePagePersistentItem local, QuotePagePersistentItem newItem, int contractNumberLimit) {
        if (mode == R.string.APPEND) {
            // excessive counts incoming quotes not yet on the local page; only those could
            // actually be added by an append.
            int excessive = numExcessive(local.quotes(), newItem.quotes());
            // Append is disabled when nothing new would be added or the local page is already at
            // the limit.
            boolean disabled = excessive == 0 || local.quotes().size() >= contractNumberLimit;
            SyncModel syncModel = new SyncModel(newItem, false, disabled);
            int localSize = local.quotes().size();
            int newItemQuotesSize = newItem.quotes().size();
            // Local page full: processed counts only the incoming quotes already present. For
            // example, 10 incoming with 8 new gives processed 2 of 10.
            if (localSize == contractNumberLimit) {
                syncModel.partiallyProcessed(newItemQuotesSize - excessive);
                syncModel.total(newItemQuotesSize);
            } else if (excessive > 0 && (excessive + localSize) > contractNumberLimit) {
                syncModel.partiallyProcessed(contractNumberLimit - localSize);
                syncModel.total(newItemQuotesSize);
            }
            return syncModel;
        } else if (mode == R.string.OVERWRITE) {
            // Sizes that differ, after capping the incoming size at the limit, mean the pages
            // cannot already be equal, so the page is handled as a plain replacement.
            if (local.quotes().size() != Math.min(newItem.quotes().size(), contractNumberLimit)) {
                return wrapOverwrite(newItem);
            }
            // Same capped size: overwrite is disabled when the quotes match in order, since
            // replacing would change nothing.
            boolean disabled = match(local, newItem, contractNumberLimit);
            int newItemQuotesSize = newItem.quotes().size();
            SyncModel syncModel = new SyncModel(newItem, false, disabled);
            return handlePartial(syncModel, 0, newItemQuotesSize, contractNumberLimit);
        } else {
            throw new IllegalArgumentException("Unsupported mode " + mode);
        }
    }

    /**
     * Counts incoming quotes whose conidExch equals none on the old page by a nested scan, O(n·m);
     * the labelled continue moves on at the first match. Duplicates inside the incoming list are
     * each counted.
     */
    public static int numExcessive(List oldItems, List newItem) {
        int res = 0;
        nextNewQuote:
        for (Object next : newItem) {
            QuotePersistentItem newQuote = (QuotePersistentItem) next;
            QuotePersistentItem tmpOldQuote;
            for (Object o : oldItems) {
                tmpOldQuote = (QuotePersistentItem) o;
                if (BaseUtils.equals(tmpOldQuote.getConidExch(), newQuote.getConidExch())) {
                    continue nextNewQuote;
                }
            }
            res++;
        }
        return res;
    }

    /**
     * Maps a device resource id to its cloud file name; an unknown id throws
     * IllegalArgumentException.
     */
    public static String storageFileName(int currentDevice) {
        if (currentDevice == R.string.DESKTOP) {
            return "tws.wlist";
        } else if (currentDevice == R.string.SMARTPHONE) {
            return "phone.wlist";
        } else if (currentDevice == R.string.TABLET) {
            return "tablet.wlist";
        } else {
            throw new IllegalArgumentException("Unsupported device type resource id " + currentDevice);
        }
    }

    /**
     * Uploads the stored pages without user interaction and reports the outcome to the handler:
     * done after a completed upload, notDone on any earlier exit or failure.
     */
    public static void handleSilentExport(final ResultHandler handler) {
        final IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (storage == null) {
            handler.notDone();
            return;
        }

        boolean isPaperAccount = control().userAccountTypes().isProdLikePaperAccount();
        LoginParameters loginParameters = SharedFactory.getClient().loginParameters();
        UserCredentials credentials = null;
        if (loginParameters != null)
            credentials = loginParameters.userCredentials();
        // Predefined pages are exported only for a prod-like paper account whose credentials are
        // missing or belong to a simulated-trading paper user; every other case drops them.
        boolean excludePredefined = !(isPaperAccount && (credentials == null || credentials.isSimulatedTradingPaperUser()));

        // Works on a new Vector holding the stored pages, so the removals below leave the
        // storage's own list alone.
        Vector<QuotePagePersistentItem> userQuotePages = new Vector<QuotePagePersistentItem>(storage.quotePages());

        List<String> processed = new ArrayList<String>();

        for (Iterator<QuotePagePersistentItem> iter = userQuotePages.iterator(); iter.hasNext(); ) {
            QuotePagePersistentItem quotePagePersistentItem = iter.next();
            if (excludePredefined && quotePagePersistentItem.predefined()) {
                iter.remove();
                continue;

            }
            // Duplicate names are detected case-insensitively and the first page wins: for "Tech"
            // then "TECH", the second is dropped and logged.
            if (!processed.contains(quotePagePersistentItem.pageName().toUpperCase())) {
                processed.add(quotePagePersistentItem.pageName().toUpperCase());
            } else {
                //Exclude page from watchlist export
                iter.remove();
                S.warning(String.format("WatchlistSyncHelper.handleSilentExport: excluded %s from export since duplicated name found", quotePagePersistentItem));
            }
        }

        final byte[] contentData;
        try {
            // Any failure while generating the content ends the export with notDone before an
            // upload is attempted.
            contentData = ConfigFileGenerator.process(userQuotePages);
        } catch (Exception ex) {
            S.err("Error generating config file content", ex);
            handler.notDone();
            return;
        }

        // Callbacks shared by a real upload and the local failure paths below, so every failure
        // reaches handler.notDone the same way.
        CloudStorageManager.UploadProgressHandler progressHandler = new CloudStorageManager.UploadProgressHandler() {
            @Override
            public void onFailureInt(String errorMessage) {
                S.err("Silent watchlist export failed: " + errorMessage);
                if (handler != null)
                    handler.notDone();
            }

            @Override
            public void onFileUploadCompleted() {
                // The dirty flag is cleared only after a completed upload, so a failed export
                // leaves the pages dirty and tryRunExport can retry it later.
                storage.resetQuotePagesDirty();
                S.log("Silent watchlist export completed", true);
                // Fetches the storage instance again and checks it for null before stamping the
                // change time.
                IUserPersistentStorage storage = UserPersistentStorage.instance();
                if (storage != null) {
                    storage.markWatchlistChangeTimeStamp();
                }
                if (handler != null)
                    handler.done();
            }

            @Override
            public void onProgressInt(int percentage) {

            }
        };

        // A missing manager or an exception thrown by uploadFile is routed to
        // progressHandler.onFailure instead of calling the handler directly.
        CloudStorageManager storageManager = control().storageManager();
        if (storageManager != null) {
            try {
                storageManager.uploadFile(storageFileName(currentDevice()), contentData, progressHandler);
            } catch (Exception e) {
                S.err("Can't sync to S3 Cloud", e);
                progressHandler.onFailure("Can't sync to S3 Cloud due:" + e.getMessage());
            }
        } else {
            progressHandler.onFailure("CloudStorageManager is null.");
        }
    }

    /**
     * Requires a non-null storage manager; onUserLogin checks for one before calling this. The
     * outcome is handled by ADeleteProgressHandler.
     */
    public static void handleDeleteSmartphoneConfig(IUserPersistentStorage storage) {
        S.log("Deleting Phone configuration from the cloud", true);
        control().storageManager().deleteFile(storageFileName(currentDevice()), new ADeleteProgressHandler(storage));
    }

    /**
     * Exports only when all hold: a manager and user storage exist, pages are dirty (force is
     * passed on to isQuotePagesDirty), cloud saving is on, there is coverage, login is done and
     * the connection is up. The null checks come first so the short-circuit stops before any
     * dereference.
     */
    public static void tryRunExport(boolean force, ResultHandler handler) {
        IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
        Connection conn = control().connection();
        if (control().storageManager() != null &&
                userPersistentStorage != null && userPersistentStorage.isQuotePagesDirty(force) && userPersistentStorage.saveWatchlistsToCloud()
                && BaseDeviceInfo.instance().haveCoverage() && SharedFactory.getClient().isLoginDone()
                && conn != null && conn.isConnected()) {
            S.log("Starting user quote storage silent export", true);
            handleSilentExport(handler);
        } else {
            if (handler != null)
                handler.notDone();
        }
    }

    /**
     * user is the full current page list, local holds the chosen incoming pages that matched by
     * name, and uncorresponded holds the chosen pages with no match. Messages receive localized
     * notes about truncated or skipped pages.
     */
    public static Vector<QuotePagePersistentItem> merge(List user, Vector<QuotePagePersistentItem> local, Vector<QuotePagePersistentItem> uncorresponded, int syncMode, List messages) {
        // The map is sized for every page it might hold and keeps user order, so merged pages stay
        // in their original positions.
        Map<String, QuotePagePersistentItem> map = new LinkedHashMap<String, QuotePagePersistentItem>(user.size() + local.size() + uncorresponded.size());
        for (Object next : user) {
            QuotePagePersistentItem item = (QuotePagePersistentItem) next;
            map.put(item.pageName(), item);
        }
        for (Object next : local) {
            QuotePagePersistentItem newItem = (QuotePagePersistentItem) next;
            String key = newItem.pageName();
            if (!map.containsKey(key)) {
                // A synced page absent from the user list is only logged and is not added.
                S.warning("Synchronized page " + key + " is not present in map");
            } else if (syncMode == R.string.APPEND) {
                map.put(key, append(map.get(key), newItem, messages));
            } else if (syncMode == R.string.OVERWRITE) {
                QuotePagePersistentItem pageItem = map.get(key);
                map.put(key, overwrite(pageItem, newItem, messages));
            } else {
                throw new IllegalArgumentException("Unsupported mode " + syncMode);
            }
        }
        // Predefined pages are dropped before imports, so they do not count toward the page limit.
        Vector<QuotePagePersistentItem> res = new Vector<QuotePagePersistentItem>(map.values());
        Iterator<QuotePagePersistentItem> iter = res.iterator();
        while (iter.hasNext()) {
            QuotePagePersistentItem wrapper = iter.next();
            if (wrapper.predefined()) {
                iter.remove();
            }
        }
        // Imports are checked against the map, which still holds the removed predefined names, so
        // an import named like a predefined page is rejected. With a limit of 10, 8 pages kept and
        // 3 imports, two are added and the third becomes a skipped-page message.
        for (Object o : uncorresponded) {
            QuotePagePersistentItem item = (QuotePagePersistentItem) o;
            String key = item.pageName();
            if (map.containsKey(key)) {
                S.warning("Imported key " + key + " already present in map");
            } else if (res.size() < watchlistNumberLimit()) {
                res.add(importItem(item, messages));
            } else {
                messages.add(L.getString(R.string.SKIPPED_PAGES_INFO, item.pageName()));
            }
        }
        return res;
    }

    /**
     * Returns a page within the limit as is. A larger page is cut to its first limit quotes in
     * order, with a message of limit versus original size. The cut page is rebuilt from the name
     * alone, so other settings of the incoming page are not carried over.
     */
    public static QuotePagePersistentItem importItem(QuotePagePersistentItem item, List messages) {
        if (item.quotes().size() <= contractNumberLimit()) {
            return item;
        } else {
            messages.add(truncatedString(item, contractNumberLimit(), item.quotes().size()));
            ChangeTrackableArrayList<QuotePersistentItem> quotes = new ChangeTrackableArrayList<QuotePersistentItem>();
            for (int i = 0; i < contractNumberLimit(); i++) {
                quotes.add((QuotePersistentItem) item.quotes().get(i));
            }
            return createItem(item.pageName(), quotes);
        }
    }

    /**
     * Union keyed by conidExch: local quotes first in their order, then unseen incoming quotes
     * until the limit. With limit 50, local 48 and 5 new quotes, 2 are added, 3 skipped, and the
     * message reads 2 of 5. Local quotes that share a conidExch collapse to one entry.
     */
    public static QuotePagePersistentItem append(QuotePagePersistentItem local, QuotePagePersistentItem item, List infos) {
        Map<String, QuotePersistentItem> map = new LinkedHashMap<String, QuotePersistentItem>();
        for (Object o : local.quotes()) {
            QuotePersistentItem next = (QuotePersistentItem) o;
            map.put(next.getConidExch(), next);
        }
        int numAdded = 0;
        int numSkipped = 0;
        for (Object o : item.quotes()) {
            QuotePersistentItem persistentItem = (QuotePersistentItem) o;
            String key = persistentItem.getConidExch();
            if (!map.containsKey(key)) {
                if (map.size() < contractNumberLimit()) {
                    map.put(key, persistentItem);
                    numAdded++;
                } else {
                    numSkipped++;
                }
            }
        }
        if (numSkipped > 0) {
            infos.add(truncatedString(item, numAdded, item.quotes().size()));
        }
        // Building from local keeps the local page's name and copied parameters on the result.
        return createItem(local, new ChangeTrackableArrayList<QuotePersistentItem>(map.values()));
    }

    public static QuotePagePersistentItem overwrite(QuotePagePersistentItem local, QuotePagePersistentItem item, List infos) {
        // Keeps the quotes of the new page up to the limit; quotes also present locally keep the local item.
        Map<String, QuotePersistentItem> map = new LinkedHashMap<String, QuotePersistentItem>();
        // skipped counts incoming entries seen after the map reached the limit; the message
        // reports size minus skipped of size.
        int skipped = 0;
        for (Object o : item.quotes()) {
            QuotePersistentItem next = (QuotePersistentItem) o;
            if (map.size() < contractNumberLimit()) {
                // A repeated conidExch in the incoming page only replaces the value, keeping the
                // first position, and does not grow the map.
                if (map.containsKey(next.getConidExch())) {
                    S.warning("New page " + item.pageName() + " contains multiple entries with same conidex " + next.getConidExch());
                }
                map.put(next.getConidExch(), next);
            } else {
                skipped++;
            }
        }
        // Putting an existing key in a LinkedHashMap keeps its position, so order follows the
        // incoming page while the matching local objects are used.
        for (Object value : local.quotes()) {
            QuotePersistentItem next = (QuotePersistentItem) value;
            if (map.containsKey(next.getConidExch()))
                map.put(next.getConidExch(), next);
        }
        if (skipped > 0) {
            infos.add(truncatedString(item, item.quotes().size() - skipped, item.quotes().size()));
        }

        ChangeTrackableArrayList<QuotePersistentItem> quotes = new ChangeTrackableArrayList<QuotePersistentItem>(map.values());
        return createItem(local, quotes);
    }

    /**
     * The result gets local's name plus whatever copyFenleMexParamsFromPage copies from local; the
     * quote list comes from the caller.
     */
    public static QuotePagePersistentItem createItem(QuotePagePersistentItem local, ChangeTrackableArrayList<QuotePersistentItem> quotes) {
        QuotePagePersistentItem item = createItem(local.pageName(), quotes);
        item.copyFenleMexParamsFromPage(local);
        return item;
    }

    /**
     * Every page built here gets the two false flags passed to QuotePage and LAYOUT_TYPE; the
     * given list becomes the wrapper's quotes.
     */
    public static QuotePagePersistentItem createItem(String pageName, ChangeTrackableArrayList<QuotePersistentItem> quotes) {
        QuotePage page = new QuotePage(pageName, false, false, LAYOUT_TYPE);
        QuotePagePersistentItem wrapper = new QuotePagePersistentItem(page);
        wrapper.quotes(quotes);
        return wrapper;
    }

    /**
     * Localized note with the page name, the number kept and the original total.
     */
    public static String truncatedString(QuotePagePersistentItem wrapper, int size, int total) {
        return L.getString(R.string.TRUNCATED_CONTRACTS_INFO, wrapper.pageName(),
                Integer.toString(size), Integer.toString(total));
    }

    /**
     * Names from the local adapter come first, then the other adapter's; a null adapter adds
     * nothing.
     */
    public static List extractSelectedNames(WatchlistMultichoiceAdapter localWatchlist, WatchlistMultichoiceAdapter watchlist) {
        ArrayList<String> res = new ArrayList<String>();
        selectedPageNames(localWatchlist, res);
        selectedPageNames(watchlist, res);
        return res;
    }

    public static void selectedPageNames(WatchlistMultichoiceAdapter adapter, List list) {
        if (adapter == null)
            return;
        for (Object o : adapter.modelList()) {
            SyncModel wrapper = (SyncModel) o;
            if (wrapper.selected())
                list.add(((QuotePagePersistentItem) wrapper.item()).pageName());
        }
    }

    /**
     * Returns flags parallel to wrappers: true for a disabled wrapper or one whose page name is
     * listed. With null names, every flag stays false, disabled wrappers included.
     */
    public static boolean[] restoreSelection(List names, List wrappers) {
        boolean[] res = new boolean[wrappers.size()];
        if (names != null) {
            for (int i = 0; i < wrappers.size(); i++) {
                SyncModel wrapper = (SyncModel) wrappers.get(i);
                if (wrapper.disabled() || names.contains(((QuotePagePersistentItem) wrapper.item()).pageName())) {
                    res[i] = true;
                }
            }
        }
        return res;
    }

    /**
     * Collects every page from both adapters regardless of selection, local adapter first.
     */
    public static Vector<QuotePagePersistentItem> extractAdapterWatchlists(WatchlistMultichoiceAdapter local, WatchlistMultichoiceAdapter watchlist) {
        Vector<QuotePagePersistentItem> pages = new Vector<QuotePagePersistentItem>();
        extractFromAdapter(local, pages, false);
        extractFromAdapter(watchlist, pages, false);
        return pages;
    }

    /**
     * With selectedOnly set, only enabled and selected wrappers are taken; otherwise all are.
     */
    public static void extractFromAdapter(WatchlistMultichoiceAdapter adapter, Vector<QuotePagePersistentItem> target, boolean selectedOnly) {
        if (adapter == null)
            return;
        for (Object o : adapter.modelList()) {
            SyncModel wrapper = (SyncModel) o;
            if (!selectedOnly || (!wrapper.disabled() && wrapper.selected()))
                target.add((QuotePagePersistentItem) wrapper.item());
        }
    }

    /**
     * Prefers the user-specific storage and falls back to the shared one when no user storage
     * exists.
     */
    public static IQuotePageStorage currentStorage() {
        IQuotePageStorage userPersistentStorage = UserPersistentStorage.instance();
        return userPersistentStorage == null ? SharedFactory.getPersistentStorage() : userPersistentStorage;
    }

    /**
     * Two nulls match; a single null does not. Quotes are compared by position on conidExch over
     * the first min(limit, size) entries, so with limit 2, [A,B,C] matches [A,B]. A null limit
     * compares the full lists.
     */
    public static boolean match(QuotePagePersistentItem local, QuotePagePersistentItem usa, Integer contractsNumberLimit) {
        if (local == null && usa == null) {
            return true;
        } else if (local == null || usa == null) {
            return false;
        }
        List lQuotes = local.quotes();
        List rQuotes = usa.quotes();
        int lSize = lQuotes.size();
        int rSize = rQuotes.size();
        if (contractsNumberLimit != null) {
            lSize = Math.min(contractsNumberLimit, lSize);
            rSize = Math.min(contractsNumberLimit, rSize);
        }
        if (lSize != rSize)
            return false;

        for (int i = 0; i < lSize; i++) {
            QuotePersistentItem lItem = (QuotePersistentItem) lQuotes.get(i);
            QuotePersistentItem rItem = (QuotePersistentItem) rQuotes.get(i);
            if (!BaseUtils.equals(lItem.getConidExch(), rItem.getConidExch())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the import prompt. Yes opens the sync activity; No thanks marks the reminder shown
     * only in the new-feature variant; Remind me schedules the reminder only in the other variant.
     */
    public static Dialog createWatchlistImportAndSyncDialog(final Activity activity, final int featureId) {
        // 52 selects the new-feature variant of the dialog
        final boolean newFeature = 52 == featureId;
        int msg = newFeature ? R.string.WATCHLIST_IMPORT_AND_SYNC_NEW_FEATURE_BODY : R.string.WATCHLIST_IMPORT_AND_SYNC_BODY;
        int confirmBtnText = newFeature ? R.string.TRY_IT : R.string.YES;

        final FeatureIntroDialog dialog = new FeatureIntroDialog(activity, featureId, false, false, L.getString(R.string.WATCHLIST_IMPORT));
        dialog.setMessage(L.getString(msg));

        dialog.setPositiveButton(L.getString(confirmBtnText), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                activity.startActivity(new Intent(activity, SharedFactory.getClassProvider().getWatchlistSyncActivity()));
            }
        });
        dialog.setNegativeButton(L.getString(R.string.NO_THANKS), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (newFeature)
                    FeatureIntro.SYNC_WATCHLIST_REMIND.markShown();
            }
        });
        dialog.setNeutralButton(L.getString(R.string.REMIND_ME), new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                if (!newFeature)
                    FeatureIntro.SYNC_WATCHLIST_REMIND.showLater();
            }
        });

        dialog.setOkButtonBlueBackGround();
        return dialog;
    }

    /**
     * Fixed to the smartphone id, so storageFileName resolves to the phone file here.
     */
    public static int currentDevice() {
        return R.string.SMARTPHONE;
    }

    /**
     * Runs after login to make sure the active watchlist storage holds pages, or to remove the
     * cloud copy when cloud saving is off.
     */
    public static void onUserLogin() {
        IQuotePageStorage storage = currentStorage();
        // Resets user storage when it is user-specific, user-specific config is not allowed, and
        // it is still uninitialized.
        if (storage.userSpecific() && !allowUserSpecificConfig() && !storage.initialized()) {
            UserPersistentStorage.reset();
        }
        // Re-read because the reset above can change what currentStorage returns.
        IQuotePageStorage currentStorage = currentStorage();
        // An uninitialized storage is seeded only when CCP watchlists are not allowed; an
        // initialized one, or the allowed case, goes to the cloud-delete check below.
        if (!Control.instance().allowedFeatures().allowCCPWatchlists() && !currentStorage.initialized()) {
            List oldShared = SharedFactory.getPersistentStorage().quotePages();
            // For user-specific storage, the shared pages are encoded and parsed again so that
            // renaming and flagging in joinWatchlists act on new objects, not the shared ones.
            List userStored = currentStorage.userSpecific() ? QuotePagePersistentItem.parsePages(QuotePagePersistentItem.encodePages(oldShared)) : null;
            final IQuotePageStorage storage1 = currentStorage;
            Vector predefined = parsePredefinedFormatPages(control().predefinedContracts());
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    storage1.markInitialized();
                }
            };
            // markInitialized is passed as the save action instead of being called directly, so
            // the flag is set through saveQuotePages.
            currentStorage.saveQuotePages(WatchlistSyncHelper.joinWatchlists(userStored, predefined), action);
            if (currentStorage.userSpecific()) {
                Config.INSTANCE.setUseUserSpecificWatchlists();
                S.log("User watchlists config migrated to specific file", true);
            } else
                S.log("Watchlists SHARED config initialized", true);
        } else {
            if (currentStorage.userSpecific()) {
                // Delete the cloud copy when watchlists are no longer saved to the cloud
                IUserPersistentStorage storage1 = UserPersistentStorage.instance();
                // Deletes only when a manager exists, storage still flags the cloud file for
                // deletion, and cloud saving is off.
                if (control().storageManager() != null && storage1.deleteCloudFile() && !storage1.saveWatchlistsToCloud()) {
                    handleDeleteSmartphoneConfig(storage1);
                }
            }
        }
    }

    /**
     * With no user pages, the predefined list itself is returned. Otherwise only the user list is
     * returned: duplicate names get suffixes, and pages equal to a predefined page of the same
     * name are flagged predefined. Predefined pages are not appended.
     */
    public static List joinWatchlists(List userWatchlists, Vector predefinedWatchlists) {
        if (userWatchlists == null || userWatchlists.isEmpty())
            return predefinedWatchlists;

        Set<String> processed = new HashSet<String>(userWatchlists.size());
        Map<String, QuotePagePersistentItem> predefMap = new HashMap<String, QuotePagePersistentItem>();
        Iterator i = predefinedWatchlists.iterator();
        while (i.hasNext()) {
            QuotePagePersistentItem page = (QuotePagePersistentItem) i.next();
            predefMap.put(page.pageName(), page);
        }
        i = userWatchlists.iterator();
        while (i.hasNext()) {
            QuotePagePersistentItem page = (QuotePagePersistentItem) i.next();
            final String name = page.pageName();
            String cName = name;
            // Finds the first free suffix: names A, A, A become A, "A (1)", "A (2)", the renamed
            // ones marked nameEdited.
            for (int index = 1; processed.contains(cName); index++) {
                cName = name + " (" + index + ")";
            }
            if (!BaseUtils.equals(name, cName)) {
                page.pageName(cName);
                page.nameEdited(true);
            } else {
                // In case new page is identical
                // to predefined one -- mark it as a predefined.
                QuotePagePersistentItem predef = predefMap.get(page.pageName());
                // A null limit makes match compare the full quote lists.
                if (predef != null && match(page, predef, null))
                    page.predefined(true);
            }

            processed.add(cName);
        }
        return userWatchlists;
    }

    /**
     * Pages are separated by ';' and fields by ','. The first field, minus its first character, is
     * the page name; each later field becomes a quote from its ConidEx string. So "#P,c1,c2;#Q,c3"
     * yields pages P with two quotes and Q with one. Null input gives an empty Vector, and every
     * page is flagged predefined.
     */
    public static Vector parsePredefinedFormatPages(String predefinedConfig) {
        Vector personalizedPages = new Vector();

        if (predefinedConfig == null)
            return personalizedPages;

        ArString pageArString = StringUtils.stringSplit(predefinedConfig, ";");
        for (int pos = 0; pos < pageArString.size(); pos++) {
            ArString contractsArString = StringUtils.stringSplit(pageArString.getString(pos), ",");
            final String pageName = contractsArString.getString(0);
            QuotePage page = new QuotePage(pageName.substring(1), false, false, LAYOUT_TYPE);
            for (int itemPos = 1; itemPos < contractsArString.size(); itemPos++)
                page.addQuote(new QuotePersistentItem(new ConidEx(contractsArString.getString(itemPos))));
            QuotePagePersistentItem item = new QuotePagePersistentItem(page);
            item.predefined(true);
            personalizedPages.add(item);
        }
        return personalizedPages;
    }

    /**
     * Searches the current storage by equals and returns the stored instance, or null when the
     * list is null or has no equal page.
     */
    public static QuotePagePersistentItem findPagePersItem(QuotePagePersistentItem item) {
        List<QuotePagePersistentItem> userQuotePages = currentStorage().quotePages();
        if (userQuotePages != null) {
            for (Iterator<QuotePagePersistentItem> iter = userQuotePages.iterator(); iter.hasNext(); ) {
                QuotePagePersistentItem persItem = iter.next();
                if (persItem.equals(item))
                    return persItem;
            }
        }
        return null;
    }

    /**
     * Same search as findPagePersItem, returning the position, or -1.
     */
    public static int findPageIndex(QuotePagePersistentItem item) {
        List<QuotePagePersistentItem> userQuotePages = currentStorage().quotePages();
        if (userQuotePages != null) {
            for (int i = 0; i < userQuotePages.size(); i++) {
                QuotePagePersistentItem persItem = userQuotePages.get(i);
                if (persItem.equals(item))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Returns the page's storage index only when at least one quote was added, so callers can
     * refresh that page; otherwise -1. A page not found in storage is logged and still returns -1.
     */
    public static int addQuotesToPage(QuotePagePersistentItem item, List<QuotePersistentItem> quotes) {
        int added = 0;
        for (Iterator<QuotePersistentItem> iter = quotes.iterator(); iter.hasNext(); ) {
            QuotePersistentItem quote = iter.next();
            if (addQuoteToPage(quote, item))
                added++;
        }
        if (added > 0) {
            int pos = findPageIndex(item);
            if (pos < 0)
                S.err("Page index is wrong. page=" + item);
            return pos;
        }
        return -1;
    }

    /**
     * Mirrors addQuotesToPage: the storage index when something was removed, else -1.
     */
    public static int removeQuotesFromPage(QuotePagePersistentItem item, List<QuotePersistentItem> quotes) {
        int removed = 0;
        for (Iterator<QuotePersistentItem> iter = quotes.iterator(); iter.hasNext(); ) {
            QuotePersistentItem quote = iter.next();
            if (removeQuoteFromPage(quote, item))
                removed++;
        }
        if (removed > 0) {
            int pos = findPageIndex(item);
            if (pos < 0)
                S.err("Page index is wrong. page=" + item);
            return pos;
        }
        return -1;
    }

    /**
     * Adds quote to persistent storage item
     *
     * @return 'true' if quote has been added.
     */
    public static boolean addQuoteToPage(QuotePersistentItem quote, QuotePagePersistentItem item) {
        List<QuotePersistentItem> quotes = item.quotes();
        // A full page and a quote already present both give false, so callers cannot tell which
        // case stopped the add.
        if (quotes.size() < contractNumberLimit() && !pageContainsQuote(quote, item)) {
            quotes.add(quote);
            return true;
        }
        return false;
    }

    public static boolean removeQuoteFromPage(QuotePersistentItem quote, QuotePagePersistentItem item) {
        List<QuotePersistentItem> quotes = item.quotes();
        if (pageContainsQuote(quote, item)) {
            // Uses the same criteria as pageContainsQuote, so the first equivalent entry is
            // removed, even if it is not the exact object passed in.
            quotes.remove(ArrayUtils.indexOf(quotes, new WatchlistContainmentCriteria(quote)));
            return true;
        }
        return false;
    }

    /**
     * Toggle with three results: TRUE when added, FALSE when an equivalent quote was removed, null
     * when neither happened, such as a full page lacking the quote.
     */
    public static Boolean addOrRemoveQuoteToPage(QuotePersistentItem quote, QuotePagePersistentItem item) {
        if (addQuoteToPage(quote, item)) {
            return Boolean.TRUE;
        } else if (removeQuoteFromPage(quote, item)) {
            return Boolean.FALSE;
        }
        return null;
    }

    public static boolean pageContainsQuote(QuotePersistentItem quoteItem, QuotePagePersistentItem item) {
        return containsQuote(quoteItem, item.quotes());
    }

    public static boolean containsQuote(QuotePersistentItem quoteItem, List<QuotePersistentItem> searchList) {
        // Equivalence follows WatchlistContainmentCriteria, not equals, so matching depends on
        // security type.
        int indexOf = ArrayUtils.indexOf(searchList, createWatchlistContainmentCriteria(quoteItem));
        return indexOf != -1;
    }

    public static ICriteria createWatchlistContainmentCriteria(QuotePersistentItem quoteItem) {
        return new WatchlistContainmentCriteria(quoteItem);
    }

    public static boolean allowUserSpecificConfig() {
        return true;
    }

    /**
     * After the cloud file is deleted, clears the storage's deletion flag and marks pages dirty so
     * a later export uploads them again. Failure and progress callbacks do nothing.
     */
    public static class ADeleteProgressHandler extends CloudStorageManager.DeleteProgressHandler {
        public final IUserPersistentStorage m_storage;

        public ADeleteProgressHandler(IUserPersistentStorage storage) {
            m_storage = storage;
        }

        @Override
        public void onFileDeleted() {
            S.log("Phone configuration deleted from the cloud", true);
            m_storage.deleteCloudFile(false);
            if (!m_storage.isQuotePagesDirty(false)) {
                m_storage.setQuotePagesAsDirty();
            }
        }

        @Override
        public void onFailureInt(String string) {
        }

        @Override
        public void onProgressInt(int value) {
        }
    }

    /**
     * Decides which quotes count as the same watchlist entry. The mode is fixed in the constructor
     * from the quote's security type.
     */
    public static class WatchlistContainmentCriteria implements ICriteria {
        public boolean m_conIdOnlyMatchAllowed;
        public boolean m_conExOnlyMatchAllowed;
        public final QuotePersistentItem m_quoteItemToCheck;

        public WatchlistContainmentCriteria(QuotePersistentItem quoteItem) {
            m_quoteItemToCheck = quoteItem;
            SecType secType = SecType.get(m_quoteItemToCheck.secType());
            // When the quote carries no security type and is not a combo, the type is looked up
            // through the record manager.
            if (SecType.isNULL(secType) && !m_quoteItemToCheck.conidEx().isCombo())
                secType = Control.instance().recordManager().getRecord(m_quoteItemToCheck.conidEx(), null, null).secTypeObj();
            // Crypto entries match on conid alone.
            m_conIdOnlyMatchAllowed = SecType.isCrypto(secType);
            // Combos, options and combo conidEx values need an exact conidEx match.
            m_conExOnlyMatchAllowed = SecType.isCombo(secType) || SecType.isOption(secType) || m_quoteItemToCheck.conidEx().isCombo();
        }

        @Override
        public boolean accept(Object candidate) {
            return accept((QuotePersistentItem) candidate);
        }

        public boolean accept(QuotePersistentItem item) {
            if (m_conIdOnlyMatchAllowed) {
                return BaseUtils.equals(Integer.valueOf(item.conid()), Integer.valueOf(m_quoteItemToCheck.conid()));
            } else if (m_conExOnlyMatchAllowed) {
                return BaseUtils.equals(item.conidEx(), m_quoteItemToCheck.conidEx());
            }

            // Other types match on equal conidEx, or on equal conid and listing exchange when the
            // candidate has no directed exchange.
            return BaseUtils.equals(item.conidEx(), m_quoteItemToCheck.conidEx())
                    || (BaseUtils.isNull(item.directedExchange()) && BaseUtils.equals(Integer.valueOf(item.conid()), Integer.valueOf(m_quoteItemToCheck.conid()))
                    && BaseUtils.equals(item.listingExchange(), m_quoteItemToCheck.listingExchange()));
        }
    }
}
