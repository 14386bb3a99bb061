/*
 * Drives a contract search screen that switches between three list modes: recent searches, full
 * query results, and type-ahead results. onCreateGuarded binds the views and wires the buttons,
 * the type-ahead list and the pager before and after the base setup. When query results arrive,
 * plain symbol rows are gathered into one "instrument" tab, and company rows are grouped by
 * security type into further tabs. All tabs are kept in the ordered map m_supportedTabs, which
 * refreshPages hands to the pager adapter. An optional local search mode from the intent runs a
 * LightweightSearcher before the results are shown. The exit helpers return the chosen symbol or
 * conid to the caller.
 */
package com.lannelor.activity.selectcontract;

import amc.persistent.QuotePersistentItem;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.calendar.CalendarActivity;
import com.lannelor.activity.fenlemex.ScannersWebAppActivity;
import com.lannelor.activity.scanners.ScannerFiltersActivity;
import com.lannelor.activity.selectcontract.typeahead.TypeAheadItemDecoration;
import com.lannelor.activity.selectcontract.typeahead.TypeAheadResultAdapter;
import com.lannelor.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.selectcontract.UiContractSelector;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.selectcontract.RedirectTarget;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.ui.AsciiEditText;
import com.connection.util.BaseUtils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import contract.ContractMessage;
import contract.ContractSelector;
import contract.OptionsWizardMode;
import contract.SecType;
import contract.TypeGroupCompanySection;
import contract.TypeGroupObject;
import contract.TypeGroupSection;
import contract.TypeGroupSubsection;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import utils.S;

public class QueryContractActivity extends BaseQueryContractActivity {
    //region Fields

    private ViewPager2 m_viewPager;

    private TabLayout m_tabs;
    private QueryContractPagerAdapter m_pagerAdapter;
    private TabLayoutMediator m_tabMediator;

    private ViewGroup m_instrumentSuggestionsContainer;

    private AppBarLayout m_appbarLayout;

    private View m_commonSearchPanel;
    private View m_quickLinks;
    private TextView m_contractSearchTitle;
    private View m_closeButton;
    private View m_settingsButton;
    private View m_searchButton;
    private AsciiEditText m_editor;

    private RecyclerView m_typeAheadRecyclerView;
    private TypeAheadResultAdapter m_typeAheadAdapter;
    private View m_typeAheadLoading;
    private View m_typeAheadHint;

    /**
     * Set from intent extras in initExtras. A null search mode means queryLoaded skips the local
     * search step entirely.
     */
    private LightweightSearcher.SearchMode m_localSearchMode;
    private String m_localSearchText;
    private boolean m_inlineSearchMode;

    /**
     * The default applies only when the intent has no extras. Otherwise initExtras replaces it
     * with whatever OptionsWizardMode.getById returns. The value is passed to both the type-ahead
     * adapter and the instrument-tab adapter.
     */
    private OptionsWizardMode m_optionsWizardMode = OptionsWizardMode.ADD_WITH_OPTION_CHAIN;

    /**
     * Tab title to page adapter. Insertion order becomes tab order, so the instrument tab always
     * comes first, followed by company tabs in SecType.supportedSearchableSecTypes() order. The
     * map is cleared on every recent, type-ahead or query load so stale tabs never survive a mode
     * change.
     */
    private final LinkedHashMap<String, ContractTypesBaseAdapter> m_supportedTabs = new LinkedHashMap<>();

    //endregion

    //region Overrides

    @Override
    public boolean allowTabs(){
        return false;
    }

    @Override 
    public int customTitleLayoutId(){
        return R.layout.window_title_query_contract;
    }

    @Override 
    public AsciiEditText editor(){
        return m_editor;
    }

    @Override
    public boolean inlineSearchMode(){
        return m_inlineSearchMode;
    }

    @Override
    public ViewGroup instrumentSuggestionContainer(){
        return m_instrumentSuggestionsContainer;
    }

    @Override 
    public String loggerName(){
        return "QueryContractActivity";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState){
        // Views are looked up before super.onCreateGuarded so the overridden accessors such as
        // editor() and instrumentSuggestionContainer() already return them if the base setup calls
        // them.
        setContentView(R.layout.contract_search);

        m_typeAheadRecyclerView = findViewById(R.id.type_ahead_result_list);
        m_typeAheadLoading = findViewById(R.id.type_ahead_loading);
        m_typeAheadHint = findViewById(R.id.type_ahead_hint);

        m_commonSearchPanel = findViewById(R.id.coordinator_layout);
        m_appbarLayout = m_commonSearchPanel.findViewById(R.id.appBarLayout);
        m_tabs = m_commonSearchPanel.findViewById(R.id.tabs);
        m_viewPager = m_commonSearchPanel.findViewById(R.id.contract_pager);
        m_searchButton = findViewById(R.id.searchTool);
        m_closeButton = findViewById(R.id.EditTextContractClear);
        m_settingsButton = findViewById(R.id.settings);
        m_editor = findViewById(R.id.EditTextContractSelect);
        m_instrumentSuggestionsContainer = findViewById(R.id.instrumentSuggestionsContainer);
        m_quickLinks = findViewById(R.id.quick_links);
        m_contractSearchTitle = findViewById(R.id.contract_search_title);
        // Needs m_quickLinks assigned just above, since it looks up the chips inside it.
        setupQuickLinks();

        super.onCreateGuarded(savedInstanceState);
        // The lambda runs only when the user asks to reveal restricted security types. It flips
        // that subscription flag to true.
        m_typeAheadAdapter = new TypeAheadResultAdapter(this, () -> getSubscription().showRestrictedSecTypes(true), m_optionsWizardMode);
        m_typeAheadRecyclerView.setAdapter(m_typeAheadAdapter);
        m_typeAheadRecyclerView.addItemDecoration(new TypeAheadItemDecoration());

        m_typeAheadHint.setOnClickListener(typeAheadHintClickListener());

        editor().setInvalidCharacterListener(v -> Toast.makeText(this, L.getString(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_LONG).show());

        m_pagerAdapter = new QueryContractPagerAdapter();
        m_viewPager.setAdapter(m_pagerAdapter);
        // The mediator is not attached here. refreshPages detaches and reattaches it around
        // reInitViews, so tab titles are read only after the pager adapter's title array has been
        // filled.
        m_tabMediator = new TabLayoutMediator(m_tabs, m_viewPager, (tab, position) -> tab.setText(m_pagerAdapter.getPageTitle(position)));

        m_viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}
            @Override public void onPageSelected(int position) {
                // Reports each page change to the subscription by index.
                getSubscription().tabSelected(position);
            }
        });

        // When type-ahead search is allowed, results follow typing and the explicit search button
        // is removed. Otherwise the button hides the keyboard and runs the full query.
        // toggleVisibilities applies the same rule.
        if(Control.instance().allowedFeatures().allowTypeAheadSearch()){
            m_searchButton.setVisibility(View.GONE);
        }else{
            m_searchButton.setOnClickListener(v -> {
                BaseUIUtil.hideVK(this, m_editor.getWindowToken());
                executeSearch();
            });
            BaseUIUtil.accessabilityDescription(m_searchButton, R.string.SEARCHING, "SEARCH");
        }

        // Opens whatever filter-result activity the shared class provider supplies.
        m_settingsButton.setOnClickListener(v -> startActivity(new Intent(this, SharedFactory.getClassProvider().getFilterResultActivity())));


        BaseUIUtil.accessabilityDescription(m_closeButton, R.string.CLEARING, "CLEAR");
        // Clearing empties the editor and hides the keyboard. The empty text then drives
        // toggleVisibilities back to the settings-button state.
        if(m_closeButton != null){
            m_closeButton.setOnClickListener(v -> {
                if(m_editor != null){
                    m_editor.setText("");
                    BaseUIUtil.hideVK(this, m_editor.getWindowToken());
                }
            });
        }

        // The screen always opens in recent-search mode, regardless of any passed-in text.
        setListViewMode(QueryContractSubscription.ListViewMode.RECENT_SEARCH);
        m_contractSearchTitle.setText(selectContractTitle());
    }

    @Override
    public void initExtras(Intent intent) {
        super.initExtras(intent);

        // Reset before reading, so an intent without this extra leaves the text null rather than
        // keeping an earlier value.
        m_localSearchText = null;

        Bundle extras = intent.getExtras();
        if(extras != null){
            m_localSearchText = extras.getString("com.lannelor.selectcontract.local_search_text");
            // Null when the extra is absent, which disables local search in queryLoaded.
            m_localSearchMode = (LightweightSearcher.SearchMode) extras.getSerializable("com.lannelor.selectcontract.local_search_mode");
            m_inlineSearchMode = extras.getBoolean("com.lannelor.form.selectcontract.inlineSearchMode", false);
            m_optionsWizardMode = OptionsWizardMode.getById(extras.getString("com.lannelor.intent.option.wizard.mode"));
        }
    }

    @Override
    public QueryContractSubscription createSubscription() {
        final QueryContractSubscription subscription = super.createSubscription();
        // The flag comes from initExtras. If this runs before initExtras, the default false is
        // passed.
        subscription.inlineSearchMode(inlineSearchMode());
        return subscription;
    }

    @Override
    public void toggleVisibilities(Editable s){
        // Empty text shows settings and hides clear. Any text does the reverse. The search button
        // follows the text only when type-ahead search is off.
        if(s.length() == 0){
            m_closeButton.setVisibility(View.GONE);
            if(!Control.instance().allowedFeatures().allowTypeAheadSearch()){
                m_searchButton.setVisibility(View.GONE);
            }
            m_settingsButton.setVisibility(View.VISIBLE);
        }
        else{
            m_closeButton.setVisibility(View.VISIBLE);
            if(!Control.instance().allowedFeatures().allowTypeAheadSearch()){
                m_searchButton.setVisibility(View.VISIBLE);
            }
            m_settingsButton.setVisibility(View.GONE);

        }
    }

    @Override
    public void executeSearch(){
        // A null Editable becomes an empty ticker, and whether that searches is left to
        // acceptSymbol.
        Editable editable = m_editor.getText();
        String ticker = "";
        if(editable != null){
            ticker = editable.toString();
        }
        search(ticker);
    }

    private void search(String ticker){
        IUserPersistentStorage storage = UserPersistentStorage.instance();

        // If the symbol is rejected or storage is unavailable, nothing happens and the list mode
        // stays unchanged.
        if(acceptSymbol(ticker) && storage != null){
            setListViewMode(QueryContractSubscription.ListViewMode.QUERY_RESULT);

            // Searching by company name needs both the feature flag and a non-null filter. For
            // example, a filter present with the feature off still searches by SYMBOL only.
            String searchFilter = createSearchFilter(storage);
            ContractMessage.SearchBy searchBy =
                    Control.instance().allowedFeatures().allowSearchByCompanyName()
                            && BaseUtils.isNotNull(searchFilter)
                            ? ContractMessage.SearchBy.SYMBOL_AND_COMPANY
                            : ContractMessage.SearchBy.SYMBOL;

            // An empty filter, as judged by isNotNull, is sent as null instead of being passed
            // through.
            query(ticker,
                    searchBy,
                    BaseUtils.isNotNull(searchFilter) ? searchFilter : null,
                    ContractMessage.SearchType.TRADITIONAL);
        }
    }

    public void searchForContract(Record record) {
        // suppress the text change listener while the text is set programmatically
        preventTextChangeListener(true);
        editor().setText(record.underlying());
        executeSearch();
        // Re-enabled only after executeSearch, so the programmatic text and the search it triggers
        // do not also fire the change listener.
        preventTextChangeListener(false);
    }

    //endregion

    //region UI

    @Override
    public void setTypeAheadLoading(boolean loading) {
        m_typeAheadLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setListViewModeUi(QueryContractSubscription.ListViewMode listViewMode) {
        // Computed once up front and used only by the recent-search branch.
        final boolean hasContractSearchTitle = BaseUtils.isNotNull(selectContractTitle());

        // Each case compares against listViewMode() and changes visibilities only when the
        // requested mode differs from it. Requesting the current mode again therefore changes
        // nothing.
        switch (listViewMode){
            case QUERY_RESULT:
                if(listViewMode() != QueryContractSubscription.ListViewMode.QUERY_RESULT){
                    m_commonSearchPanel.setVisibility(View.VISIBLE);
                    m_instrumentSuggestionsContainer.setVisibility(View.GONE);
                    m_typeAheadRecyclerView.setVisibility(View.GONE);
                    m_typeAheadHint.setVisibility(View.GONE);
                    m_quickLinks.setVisibility(View.GONE);
                    m_contractSearchTitle.setVisibility(View.GONE);
                    // Result mode uses the list background theme attribute, while recent mode uses
                    // the window background.
                    getWindow().setBackgroundDrawable(new ColorDrawable(BaseUIUtil.getColorFromTheme(this, R.attr.def_list_bg)));
                }
                break;


            case RECENT_SEARCH:
                if(listViewMode() != QueryContractSubscription.ListViewMode.RECENT_SEARCH){
                    m_commonSearchPanel.setVisibility(View.GONE);
                    m_instrumentSuggestionsContainer.setVisibility(View.VISIBLE);
                    m_typeAheadRecyclerView.setVisibility(View.GONE);
                    m_typeAheadHint.setVisibility(View.GONE);
                    // The "main" screen is one that is not inline, does not return a result on
                    // exit, and has no redirect. Only it shows the quick-link chips. Any other
                    // caller sees the title instead, if one is set. For example, with inline mode
                    // on and a title present, the quick links are gone and the title is visible.
                    final boolean isMainSelectContractActivity = !inlineSearchMode() && !getReturnOnExit() && !hasRedirect();
                    BaseUIUtil.visibleOrGone(m_quickLinks, isMainSelectContractActivity);
                    BaseUIUtil.visibleOrGone(m_contractSearchTitle, hasContractSearchTitle && !isMainSelectContractActivity);
                    getWindow().setBackgroundDrawable(new ColorDrawable(BaseUIUtil.getColorFromTheme(this, android.R.attr.windowBackground)));
                }
                break;

            case TYPE_AHEAD_SEARCH:
                // Type-ahead mode shows the suggestion list and its hint, and hides the tabbed
                // results and the recent-search container.
                if(listViewMode() != QueryContractSubscription.ListViewMode.TYPE_AHEAD_SEARCH){
                    m_commonSearchPanel.setVisibility(View.GONE);
                    m_instrumentSuggestionsContainer.setVisibility(View.GONE);
                    m_typeAheadRecyclerView.setVisibility(View.VISIBLE);
                    m_typeAheadHint.setVisibility(View.VISIBLE);
                    m_quickLinks.setVisibility(View.GONE);
                    m_contractSearchTitle.setVisibility(View.GONE);
                    getWindow().setBackgroundDrawable(new ColorDrawable(BaseUIUtil.getColorFromTheme(this, R.attr.def_list_bg)));
                }
                break;
            default:
                // Unknown modes are only logged, and the UI is left as it was.
                S.warning("Unsupported ListViewMode arrived. " + listViewMode);
        }

    }

    @Override
    public BaseQuoteListContainerFragment quoteListContainerFragment(Bundle arguments) {
        QuoteListContainerFragment result = new QuoteListContainerFragment();
        result.setArguments(arguments);
        return result;
    }

    /**
     * Each chip is wired only when its feature is allowed, and is hidden otherwise. If all three
     * features are off, the chip row shows no chips at all.
     */
    private void setupQuickLinks() {
        Chip stockScannerChip = m_quickLinks.findViewById(R.id.stock_scanner_chip);
        if (Control.instance().allowedFeatures().allowStockScanners()) {
            stockScannerChip.setOnClickListener(v -> ScannerFiltersActivity.startStockScanner(getContext()));
        } else {
            stockScannerChip.setVisibility(View.GONE);
        }

        Chip advancedScannerChip = m_quickLinks.findViewById(R.id.advanced_scanner_chip);
        if (Control.instance().allowedFeatures().allowCCPScanners()) {
            advancedScannerChip.setOnClickListener(v -> startActivity(new Intent(getContext(), ScannersWebAppActivity.class)));
        } else {
            advancedScannerChip.setVisibility(View.GONE);
        }

        Chip upcomingEventsChip = m_quickLinks.findViewById(R.id.upcoming_events_chip);
        if (Control.instance().allowedFeatures().allowCalendar()) {
            upcomingEventsChip.setOnClickListener(v -> CalendarActivity.startCalendarActivity(this));
        } else {
            upcomingEventsChip.setVisibility(View.GONE);
        }
    }
    //endregion

    //region SubscriptionUpdater

    @Override
    public void recentLoaded() {
        // Drops query-result tabs before the base class shows the recent list.
        m_supportedTabs.clear();
        super.recentLoaded();
    }

    @Override
    public void typeAheadLoaded(ArrayList<TypeGroupObject> typeAheadResult) {
        m_supportedTabs.clear();
        final RecyclerView.LayoutManager layoutManager = m_typeAheadRecyclerView.getLayoutManager();
        // A null result scrolls the type-ahead list back to the top. A non-null result keeps the
        // current scroll position.
        if(typeAheadResult == null && layoutManager != null){
            layoutManager.scrollToPosition(0);
        }
        super.typeAheadLoaded(typeAheadResult);
    }

    @Override
    public void queryLoaded(final ArrayList<TypeGroupObject> queryResult, final String searchedTicker, final int lastSelectedTab) {
        // With no results, the cleared map yields zero pages, and refreshPages then hides the tab
        // strip.
        if(queryResult == null || queryResult.isEmpty()){
            m_supportedTabs.clear();
            refreshPages(searchedTicker, lastSelectedTab);
        } else {
            final String symbolStr = L.getString(R.string.INSTRUMENT);
            final List<TypeGroupSubsection> symbolSubsections;
            List<TypeGroupSubsection> symbolSubsectionsTmp = null;
            HashMap<String, List<TypeGroupCompanySection>> companyResultHash = new HashMap<>();

            // Symbol rows are collected in arrival order. Each company row is added under every
            // security type it supports, so one company can appear in several tabs. A company row
            // with no supported types is only logged.
            for (TypeGroupObject obj : queryResult){
                if(!obj.companyRow()){
                    if(symbolSubsectionsTmp == null){
                        symbolSubsectionsTmp = new ArrayList<>();
                    }
                    symbolSubsectionsTmp.add((TypeGroupSubsection)obj);
                }else{
                    final TypeGroupCompanySection companySection = (TypeGroupCompanySection) obj;
                    final List<SecType> supportedSecTypes = companySection.supportedSecTypes();
                    if(supportedSecTypes != null){
                        for (SecType secType : supportedSecTypes) {
                            // The list is created on first sight of a display name. The later get
                            // therefore always finds it.
                            if(!companyResultHash.containsKey(secType.displayName())){
                                companyResultHash.put(secType.displayName(), new ArrayList<>());
                            }
                            List<TypeGroupCompanySection> sections = companyResultHash.get(secType.displayName());
                            if(sections != null){
                                sections.add(companySection);
                            }
                        }
                    }else{
                        logger().log(obj.symbol(), true);
                    }
                }
            }

            // A final copy is needed so the anonymous callback below can capture it.
            symbolSubsections = symbolSubsectionsTmp; // final object
            m_supportedTabs.clear();

            // Local search uses only the part before the first colon. For example, "IBM:NYSE"
            // becomes "IBM", and that stripped ticker is also what showSearchResults receives.
            // Without a local mode the full string is passed and localSearchFound is false.
            if(m_localSearchMode != null){
                new LightweightSearcher(new LightweightSearcher.ILightWeightSearchCallback() {
                    @Override
                    public void onLocalSearchResult(boolean localSearchFound) {
                        // symbolSubsectionsTmp is not usable in this inner class.
                        showSearchResults(searchedTicker.split(":")[0], lastSelectedTab, symbolSubsections, symbolStr, companyResultHash, localSearchFound);
                    }
                }).performLocalSearch(m_localSearchMode, searchedTicker.split(":")[0]);
            } else {
                showSearchResults(searchedTicker, lastSelectedTab, symbolSubsections, symbolStr, companyResultHash, false);
            }
        }
        // The base class is notified in every case, after the tabs have been handed off for
        // display.
        super.queryLoaded(queryResult, searchedTicker, lastSelectedTab);

    }

    /**
     * Builds the tabs from grouped results. The instrument tab goes first, titled symbolStr and
     * added only if filterDerivatives leaves any groups. One company tab follows for each
     * searchable security type present. If the instrument adapter auto-selects a contract, the
     * pages are not rebuilt.
     */
    public void showSearchResults(final String searchedTicker,
                                  final int lastSelectedTab,
                                  final List<TypeGroupSubsection> symbolSubsections,
                                  final String symbolStr,
                                  HashMap<String, List<TypeGroupCompanySection>> companyResultHash,
                                  boolean localSearchFound) {
        boolean contractAutoSelected = false;

        if(symbolSubsections != null){
            // A null flag from the subscription counts as false.
            final boolean shouldShowRestrictedSecTypes = S.safeUnbox(getSubscription().showRestrictedSecTypes(), false);
            // The local search text and the calendar flag apply only when local search found a
            // match. The calendar flag additionally needs CALENDAR mode. The fifth argument is
            // true unless the screen returns a result on exit.
            final ContractTypesAdapter contractTypesAdapter = new ContractTypesAdapter(this,
                    localSearchFound ? m_localSearchText : null,
                    localSearchFound && m_localSearchMode == LightweightSearcher.SearchMode.CALENDAR,
                    searchedTicker,
                    !getReturnOnExit(),
                    shouldShowRestrictedSecTypes,
                    () -> getSubscription().showRestrictedSecTypes(true),
                    m_optionsWizardMode);

            contractTypesAdapter.groups(filterDerivatives(symbolSubsections));
            contractAutoSelected = contractTypesAdapter.contractAutoSelected();

            // Checked after filtering, so a result made only of filtered-out derivatives adds no
            // instrument tab.
            if(contractTypesAdapter.groups().size() != 0){
                m_supportedTabs.put(symbolStr, contractTypesAdapter);
            }
        }

        // iterating through SecType.supportedSearchableSecTypes() rather than companyResultHash
        // to always keep the order of SecType.supportedSearchableSecTypes()
        for (SecType secType : SecType.supportedSearchableSecTypes()) {
            String key = secType.displayName();
            if(companyResultHash.containsKey(key)){
                final ContractTypesBaseAdapter contractTypesAdapter = new ContractTypesCompanyAdapter(this);
                contractTypesAdapter.groups(companyResultHash.get(key));
                m_supportedTabs.put(key, contractTypesAdapter);
            }
        }

        // A toast appears when neither symbol nor company tabs were produced. The pages are still
        // refreshed below unless a contract was auto-selected.
        if(m_supportedTabs.isEmpty()){
            Toast.makeText(this, R.string.QUOTES_MSG_1, Toast.LENGTH_SHORT).show();
        }

        if(!contractAutoSelected){
            refreshPages(searchedTicker, lastSelectedTab);
        }
    }

    /**
     * Rebuilds every page from m_supportedTabs and selects lastSelectedTab. The tab strip shows
     * only when there is more than one page, and the app bar is re-expanded.
     */
    public void refreshPages(final String searchedTicker, final int lastSelectedTab) {
        final Pattern searchedTickerExp = createPattern(searchedTicker);
        // Detaching before reInitViews and reattaching after makes the mediator recreate its tabs
        // from the new titles.
        m_tabMediator.detach();

        m_pagerAdapter.reInitViews(m_supportedTabs, searchedTickerExp);
        m_tabMediator.attach();

        m_viewPager.setCurrentItem(lastSelectedTab);
        if(m_pagerAdapter.getItemCount() > 1){
            m_tabs.setVisibility(View.VISIBLE);
        } else {
            m_tabs.setVisibility(View.GONE);
        }
        m_appbarLayout.setExpanded(true);
    }

    @Override
    public void checkEmptyList(){
        // Only query-result mode judges emptiness by the tab map. The other modes defer to the
        // base class.
        if(listViewMode() == QueryContractSubscription.ListViewMode.QUERY_RESULT){
            if(m_supportedTabs.keySet().size() == 0){
                showMessage(L.getString(R.string.QUOTES_MSG_1));
            }
        }
        else {
            super.checkEmptyList();
        }
    }

    /**
     * Returns the symbol under the local-search-text key with the DEFAULT target, passing true as
     * the third flag.
     */
    public void exitActivityForLocalSearch(String exchangeSymbol){
        Intent intent = new Intent();
        intent.putExtra("com.lannelor.selectcontract.local_search_text", exchangeSymbol);
        finishExit(intent, RedirectTarget.DEFAULT, true);
    }

    public void exitActivityForLocalSearchByConidEx(String conidEx){
        Intent intent = new Intent();
        intent.putExtra("com.lannelor.activity.conidExchange", conidEx);
        // Calendar local search routes to the CALENDAR target and forwards the inline flag. Any
        // other mode uses DEFAULT with false.
        if (m_localSearchMode == LightweightSearcher.SearchMode.CALENDAR) {
            finishExit(intent, RedirectTarget.CALENDAR, inlineSearchMode());
        } else {
            finishExit(intent, RedirectTarget.DEFAULT, false);
        }
    }

    //endregion

    //region public method

    public void prevTab() {
        // Does nothing at the first page, but the app bar is expanded either way. nextTab mirrors
        // this at the last page.
        final int posibleNewItem = m_viewPager.getCurrentItem() - 1;
        if(posibleNewItem >= 0){
            m_viewPager.setCurrentItem(posibleNewItem);
        }
        m_appbarLayout.setExpanded(true);
    }

    public void nextTab() {
        final int posibleNewItem = m_viewPager.getCurrentItem() + 1;
        if(posibleNewItem < m_pagerAdapter.getItemCount()){
            m_viewPager.setCurrentItem(posibleNewItem);
        }
        m_appbarLayout.setExpanded(true);
    }

    @Override
    public SecType requiredDerivativeSecType() {
        // Returning null here and in requiredDerivativeString means this screen imposes no
        // derivative type.
        return null;
    }

    @Override
    public String requiredDerivativeString() {
        return null;
    }

    @Override
    public void makeSnackbar(String message) {
        // The snackbar is anchored to the search container view.
        Snackbar.make(findViewById(R.id.contract_search_container), message, Snackbar.LENGTH_SHORT).show();
    }

    public void sectionSelected(final TypeGroupSubsection section, TypeGroupSection parent, ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        // The previous user-choice parameters are cleared before the new section is handed over,
        // so earlier choices do not carry into this selection.
        final UiContractSelector selector = getSubscription().selector();
        selector.targetActivityIsDefined(getReturnOnExit());
        selector.clearUserChoiceParams();
        selector.sectionSelected(section, parent, quickAddToWatchlist);
    }

    @Override
    public void startActivityOnFinish(Intent intent) {
        // In inline mode the next activity is started here with CLEAR_TOP. Otherwise the base
        // behaviour applies.
        if (inlineSearchMode()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            super.startActivityOnFinish(intent);
        }
    }

    @Override
    public TypeAheadResultAdapter typeAheadAdapter(){
        return m_typeAheadAdapter;
    }

    @Override
    public boolean supportsTheming(){
        return true;
    }

    @Override
    public boolean supportsWideScreen(){
        return true;
    }


    @Override
    public void quickAddToWatchlist(List<QuotePersistentItem> data, ContractSelector.QuickAddToWatchlist desiredWatchlist) {
        // The dialog opens for any requested watchlist except NONE. Only the quote data is passed,
        // not the requested watchlist itself.
        if (desiredWatchlist != ContractSelector.QuickAddToWatchlist.NONE) {
            AddToWatchlistsBottomSheetDialogFragment.Companion.showDialog(data, getSupportFragmentManager(), null);
        }
    }

    //endregion

}
