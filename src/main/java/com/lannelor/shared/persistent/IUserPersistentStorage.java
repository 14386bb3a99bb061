/*
 * Declares the per-user preference store the app reads and writes: screen toggles, last active
 * screen, chart zoom, order-screen filters, scanner, watchlist and option-chain settings,
 * migration flags, cached JSON and timestamps. Many settings are an overloaded pair under one
 * name, a no-argument getter and a one-argument setter, while others use is/set, load/store or
 * get/store names. Extending IQuotePageStorage means any implementation also provides quote page
 * storage. Several values cross the interface as raw List, Map or LinkedHashSet, or as serialized
 * Strings, so element types and string formats are left to implementations and callers.
 */
package com.lannelor.shared.persistent;

import android.util.Pair;

import com.lannelor.shared.bulletin.ReadBulletinsData;
import com.lannelor.shared.ui.manageitems.ManageableItemConfig;

import contract.SecType;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONObject;

import persistent.AbstractConfigMap;

public interface IUserPersistentStorage extends IQuotePageStorage {
    /**
     * The counters come back as one opaque String; the overload below stores a whole replacement
     * string.
     */
    String counters();

    void counters(String data);

    /**
     * Hint counters for bottom menu.
     */
    int bottomMenuHintCounter();

    void bottomMenuHintCounter(int n);

    void bottomNavMenuEdited(boolean edited);

    boolean bottomNavMenuEdited();

    void bottomNavMenuHasTransactions(boolean hasTransactions);

    boolean bottomNavMenuHasTransactions();

    /**
     * Takes no argument; hasImported() is the only matching read in this interface.
     */
    void markImported();

    boolean hasImported();

    /**
     * Raw List, so the element type is not declared and callers must cast what they read.
     */
    List desktopImportedPageNames();

    void desktopImportedPageNames(List pageNames);

    /**
     * @return `true` if it's allowed to use delayed market data when realtime market data subscription isn't paid explicitly.
     */
    boolean allowAutoDelayed();

    /**
     * Persist value of auto-delayed market data toggle. `true` means that app should try to automatically switch to delayed data
     * subscriptions when real-time market data subscriptions aren't enabled.
     */
    void allowAutoDelayed(boolean b);

    /**
     * The activity and fragment are kept as Class objects, and the fragment's extra data as a JSON
     * string built by the caller.
     */
    void lastActiveActivity(Class clazz);

    Class lastActiveActivity();

    Class lastActiveFragment();

    void lastActiveFragment(Class fragmentClass);

    String lastActiveFragmentExtraData();

    void lastActiveFragmentExtraData(String jsonDataStr);

    float chartZoom();

    void chartZoom(float zoom);

    boolean showCancelledOrdersOnOrdersScreen();

    void showCancelledOrdersOnOrdersScreen(boolean show);

    boolean showFilledOrdersOnOrdersScreen();

    void showFilledOrdersOnOrdersScreen(boolean show);

    boolean showExchanges();

    void showExchanges(boolean b);

    boolean displayCashRows();

    void displayCashRows(boolean display);

    boolean simplifiedOrderEntryMode();

    void simplifiedOrderEntryMode(boolean b);

    /**
     * LinkedHashSet keeps insertion order, so expanded entries come back in the order they were
     * added; the type is raw.
     */
    LinkedHashSet cdSectionsExpanded();

    void cdSectionsExpanded(LinkedHashSet sectionExpanded);

    LinkedHashSet cdPartitionsExpanded();

    void cdPartitionsExpanded(LinkedHashSet partitionsExpanded);

    Map orderedCdSectionIds();

    void orderedCdSectionIds(Map ids);

    /**
     * Takes no argument, so what it writes must come from state the implementation already holds.
     */
    void saveCdSections();

    /**
     * A Java Stream can be consumed only once, so a returned stream must be read a single time,
     * and the setter consumes the stream passed to it.
     */
    Stream<Pair<String, Boolean>> userOrderedPortfolioPages();

    void userOrderedPortfolioPages(Stream<Pair<String, Boolean>> pages);

    boolean isTradeActionsExpanded();

    void setTradeActionsExpanded(boolean tradeActionsExpanded);

    boolean recurringInvestmentsOpened();

    void recurringInvestmentsOpened(boolean value);

    boolean recurringInvestmentTransactionsOpened();

    void recurringInvestmentTransactionsOpened(boolean value);

    String lastTradeSortId();

    void lastTradeSortId(String sortId);

    /**
     * Only a setter here; the matching read is isWatchlistImportFromLibrary() near the end of the
     * interface.
     */
    void watchlistImportFromLibrary(boolean importFromLibrary);

    /**
     * No setter for this value is declared in this interface.
     */
    String watchlistMigrateSource();

    boolean pushNotificationsEnabled();

    void pushNotificationsEnabled(boolean enabled);

    /**
     * @return cached data of AB features - meaning features allowed or not allowed after login on this particular device
     */
    JSONObject abFeaturesCache();

    void abFeaturesCache(JSONObject data);


    String shownTooltips();

    void shownTooltips(String value);

    void userGaveFeedback(boolean feedBack);

    boolean userGaveFeedback();

    /**
     * Per-SecType flag; secTypesAllowedInSearch() returns all of them together as one String.
     */
    void secTypeAllowedInSearch(SecType secType, boolean allowed);

    boolean secTypeAllowedInSearch(SecType secType);

    String secTypesAllowedInSearch();

    void watchlistNotificationShown(boolean watchlistMuteInfo);

    boolean watchlistNotificationShown();

    boolean quoteDetailsShowPnlPerc();

    void quoteDetailsShowPnlPerc(boolean show);

    void portfolioRibbonDropDownOpened(boolean isOn);

    boolean portfolioRibbonDropDownOpened();

    String orderLastUsedAllocation();

    void orderLastUsedAllocation(String allocationIndex);

    /**
     * Uses load/store names instead of an overloaded pair, and the value is a JSON string.
     */
    String loadAddedCloudScanners();

    void storeAddedCloudScanners(String json);

    /**
     * Filters are kept per scanner, keyed by the scanner name, as a JSON string.
     */
    String scannerFilters(String scannerName);

    void scannerFilters(String scannerName, String json);

    boolean scannerMsgSeen();

    void scannerMsgSeen(boolean seen);

    /**
     * Migration flags are written through this setter and read through isFenleMexMigrateDone().
     */
    void fenleMexMigrateDone(boolean done);

    boolean isFenleMexMigrateDone();

    void ccpScannersCloudMigrateDone(boolean done);

    boolean isCcpScannersCloudMigrateDone();

    String legacyBottomMenuIds();

    void legacyBottomMenuIds(String ids);

    String bottomMenuIds();

    void bottomMenuIds(String ids);

    void clearWatchlistInitFlags();

    boolean isWatchlistReservedIdImported();

    void watchlistReservedIdImported(boolean imported);

    boolean isWatchlistRegionDefaultsImported();

    void watchlistRegionDefaultsImported(boolean imported);

    boolean saveWatchlistsToCloud();

    void saveWatchlistsToCloud(boolean saveWatchlistsToCloud);

    void deleteCloudFile(boolean deleteCloudFile);

    boolean deleteCloudFile();

    /**
     * Takes no argument, so the recorded time comes from the implementation rather than the
     * caller.
     */
    void markWatchlistChangeTimeStamp();

    /**
     * Tells whether the user logged in as Applicant during the session
     */
    void prodUserLoggedInAsApplicant(boolean loggedIn);

    /**
     * `true` if User shall see tag "Applicant" above account number during `current` session.
     * <br> `false` if User shall NOT see tag
     */
    boolean appHaveSeenProdAccountAproveTag();

    void appHaveSeenProdAccountAproveTag(boolean bVal);



    Map getSharedChainSettingsData();

    Map getSharedChainSettingsCustomValues();

    void storeSharedChainSettingsData(Map data);

    void storeSharedChainSettingsCustomValues(Map data);

    Map getChainSettingsByUnderlying(String selectedSymbol);

    void storeChainSettingsByUnderlying(String conId, Map data);

    /**
     * Main toggle for whether the feature "Impact order entry - price panel" was expanded or collapsed by User
     * by default `impact order entry` - price panel shall be shown as "collapsed"
     */
    boolean impactOrderEntryPricePanelExpanded();

    /**
     * Main toggle for whether the feature "Impact order entry - price panel" was expanded or collapsed by User.
     * <br> call with `true` to mark price panel as "expanded" as default value.
     * Call with `false` to save the fact User collapsed the price panel
     */
    void impactOrderEntryPricePanelExpanded(boolean bVal);

    void mktDataPanelExpanded(boolean expanded);

    boolean mktDataPanelExpanded();

    /**
     * The return type is boxed, so unboxing it without a null check would throw if an
     * implementation returns null.
     */
    Long webappsMutedMessagesTime();

    void muteWebAppsMessages();

    /**
     * The map returned here goes with the no-argument save and reset calls below.
     */
    AbstractConfigMap serverSuppressedMessages();

    void saveServerSuppressedMessages();

    void resetServerSuppressedMessages();

    /**
     * The hidden state is passed as a String, not a boolean, and no getter is declared.
     */
    void quoteDetailsWebSections(String webSectionName, String isHidden);

    String selectedTradeLaunchpadWatchlist();

    void selectedTradeLaunchpadWatchlist(String idStr);

    String selectedOptionFilterID();

    void selectedOptionFilterID(String ID);

    String quoteDetailsTabs();

    void quoteDetailsTabs(String tabs);

    void underLyingTabSelected(boolean selected);

    boolean underLyingTabSelected();

    void optionsToolsOpened(boolean opened);

    boolean optionsToolsOpened();

    long lastShownToastCQEportalPendingTasks();

    void lastShownToastCQEportalPendingTasks(long lastShown);

    long lastAnswerCQEportalPendingTasks();

    void lastAnswerCQEportalPendingTasks(long lastAsked);

    long lastShownCQELoginMessages();

    void lastShownCQELoginMessages(long lastAsked);

    void tradingPermissionOptionsTapped(boolean tapped);

    boolean tradingPermissionOptionsTapped();

    /**
     * Dirty state has three entry points: this query, which takes a reset argument,
     * resetQuotePagesDirty(), and setQuotePagesAsDirty() further down.
     */
    boolean isQuotePagesDirty(boolean reset);

    void resetQuotePagesDirty();

    void userAccessRightsData(String jsonData);

    String userAccessRightsData();

    void setHomepageShown(boolean homepageShown);

    boolean isHomepageShown();

    /**
     * The same name serves as both setter and getter, despite the is prefix.
     */
    void isPrivacyModeSnackbarMuted(boolean muted);

    boolean isPrivacyModeSnackbarMuted();

    /**
     * Reading and removing happen in one call and no setter exists.
     */
    int getAndRemoveLegacyOptionExerciseSelectedFilterIndex();

    void optionExerciseExpiringInDays(int value);

    int optionExerciseExpiringInDays();

    void isMidPriceHelpShown(boolean shown);

    boolean isMidPriceHelpShown();

    void setQuotePagesAsDirty();

    void resetNewUserState();

    boolean isNewUserState();

    boolean isIBBotNewUser();

    void decreaseIBBotNewUserState();

    void bottomHelpPopupShown(boolean shown);

    boolean bottomHelpPopupShown();

    void paperAccountNoLongerInPreviewModeAccepted( boolean accepted );

    boolean paperAccountNoLongerInPreviewModeAccepted();

    void lastFyiResetTime(long time);

    long lastFyiResetTime();

    /**
     * Read-only in this interface; no setter is declared.
     */
    String getGcmRegistrationId();

    String contractClarification();

    void contractClarificationTimestamp(String localDateTime);

    void news2DefaultLanguage( String json );

    String news2DefaultLanguage();

    ReadBulletinsData readBulletinData();

    void saveLastReadBulletins(ReadBulletinsData readBulletinsData);

    String permissionTimeStamp();

    void permissionTimeStamp(String value);

    boolean hasOptionPermission();

    void hasOptionPermission( boolean exists );

    boolean isWatchlistImportFromLibrary();

    /**
     * Each configuration is stored and read under the String key passed in.
     */
    ManageableItemConfig manageableItemsForKey(String key);

    void manageableItemsForKey(String key, ManageableItemConfig config);

    String allocationExpandedGroups();

    void allocationExpandedGroups(String groups);

    String allocationExpandedGroupsSecondary();

    void allocationExpandedGroupsSecondary(String groups);
}
