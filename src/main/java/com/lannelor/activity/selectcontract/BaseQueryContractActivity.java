/*
 * Base screen for searching contracts and handing the chosen one back to the caller or on to a
 * follow-up screen. Intent extras set the query, filters, redirect target and exit behaviour. Text
 * typed into the editor drives type-ahead queries through the shared QueryContractSubscription,
 * and Enter, the search key or the hint run a full search. Results come back through
 * typeGroupLoaded, which uses m_listViewMode to pick the recent, query-result or type-ahead
 * display. Picking a contract goes through exitActivity and finishExit, which set the result and
 * may open contract details, a redirect screen, the tax optimizer or an event-trading browser
 * page.
 */
package com.lannelor.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.selectcontract.QueryContractSubscription.ListViewMode;
import com.lannelor.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.impact.search.MostActiveFragment;
import com.lannelor.impact.search.RecentSearchHelper;
import com.lannelor.impact.search.scanner.QuoteListAndScannerFragmentAdapter;
import com.lannelor.impact.search.scanner.ScannerType;
import com.lannelor.shared.activity.base.ICollapseToFinishedCallback;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.selectcontract.RedirectTarget;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.WebHtmlUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import contract.ComboLegSecType;
import contract.ContractInfo;
import contract.ContractMessage;
import contract.ContractSelector;
import contract.SecType;
import contract.TypeGroupObject;
import contract.TypeGroupSection;
import contract.TypeGroupSubsection;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import ssoserver.SsoAction;

import utils.S;
import utils.SharedUtils;

/**
 * Subclasses supply the editor, result adapter, suggestion container and search logic; this class
 * owns the mode state machine, filtering and exit routing.
 */
public abstract class BaseQueryContractActivity extends AbstractContractSelectActivity {

    /**
     * Key for saving and restoring m_listViewMode across recreation.
     */
    protected static final String BUNDLE_LIST_VIEW_MODE = "BUNDLE_LIST_VIEW_MODE";

    /**
     * Query from the launching intent; when set, it is placed in the editor and searched at once
     * on create or new intent.
     */
    private String m_contractQuery;
    private boolean m_returnOnExit;
    /**
     * When true, finishExit collapses the stack to the navigation root before opening details and
     * does not call finish() itself.
     */
    private boolean m_collapseStackOnExit;
    /**
     * Encoded sec-type list from the intent; it overrides the user's stored search sec types in
     * createSearchFilter.
     */
    private String m_companySearchSecTypes;
    private Character m_orderSideExtras;
    private RedirectTarget m_redirectTarget;
    /**
     * Sec types added to the hidden list in filterDerivatives; reset on every initExtras call.
     */
    private String[] m_secTypeFilter;
    /**
     * Combo-leg sec types used as a second removal rule in filterDerivatives.
     */
    private String[] m_secTypeFilterSecondary;
    private String m_mirrorData;
    private String m_fundFamilyConidEx;
    private String m_selectContractTitle;
    private Bundle m_extraBundle;
    /**
     * Attached in onResumeGuarded and detached in onPause, so text set while the screen is not
     * resumed does not start a search.
     */
    private TextWatcher m_searchTextWatcherAdapter;
    /**
     * While true, edits skip the search step, but the watcher still updates visibilities.
     */
    private boolean m_preventTextChangeListener;
    /**
     * Current display mode; it decides which branch typeGroupLoaded takes and whether resume
     * resets to recents.
     */
    private ListViewMode m_listViewMode = ListViewMode.UNSPECIFIED;
    /**
     * Cached result of hasRecents(); it picks the fragment in the no-tabs layout and is rechecked
     * on resume.
     */
    private boolean m_hasRecents;

    /**
     * Hardware Enter on key-down hides the keyboard and runs a full search; other keys and key-up
     * fall through so normal typing still works.
     */
    private final View.OnKeyListener m_keyListener = (v, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                BaseUIUtil.hideVK(this, editor().getWindowToken());
                executeSearch();
                return true;
            }
        }
        return false;
    };

    /**
     * True only for a redirect target that is neither null nor the default one.
     */
    public boolean hasRedirect() {
        return !RedirectTarget.Companion.isNullOrDefault(m_redirectTarget);
    }

    /**
     * Same action as Enter: hide the keyboard, then run the full search for the current text.
     */
    public View.OnClickListener typeAheadHintClickListener() {
        return view -> {
            BaseUIUtil.hideVK(BaseQueryContractActivity.this, editor().getWindowToken());
            executeSearch();
        };
    }

    /**
     * An explicit title from the intent wins; otherwise the redirect target's title is used, and
     * null is returned when neither exists.
     */
    public String selectContractTitle() {
        String title = m_selectContractTitle;
        if (title == null && m_redirectTarget != null) {
            title = m_redirectTarget.title();
        }
        return title;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // Extras must be read before the rest of setup, since m_contractQuery, the return flag and
        // the redirect decide the initial search and the fragment layout.
        Intent intent = getIntent();
        if (intent != null) {
            initExtras(intent);
        }
        getSubscription();
        TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            twsToolbar.getNavigationView().setOnClickListener(v -> onBackPressed());
        }

        // Both the key listener and the IME search action run the same hide-keyboard-then-search
        // path.
        editor().setOnKeyListener(m_keyListener);
        editor().setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                BaseUIUtil.hideVK(BaseQueryContractActivity.this, editor().getWindowToken());
                executeSearch();
                return true;
            }
            return false;
        });

        // The text watcher is not attached yet here, so this setText does not also start a
        // type-ahead query.
        if (m_contractQuery != null) {
            editor().setText(m_contractQuery);
            executeSearch();
        }
        // Non-blank text with type-ahead allowed runs a type-ahead query; blank text cancels
        // pending queries and shows recents instead.
        m_searchTextWatcherAdapter = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (!m_preventTextChangeListener) {
                    if (!BaseUtils.isNull(s.toString()) &&
                            Control.instance().allowedFeatures().allowTypeAheadSearch()) {
                        executeTypeAheadSearch();
                    } else {
                        getSubscription().cancelOngoingQueries();
                        executeRecentSearch();
                        editor().requestFocus();
                    }
                }
                toggleVisibilities(s);
            }
        };
        // Computed before the layout choice, because both the tab adapter and
        // setFragmentsForNoTabs depend on it.
        m_hasRecents = hasRecents();
        if (allowTabs()) {
            // The second argument tells the adapter whether a selection returns a result
            // (return-on-exit or a redirect) rather than just browsing.
            QuoteListAndScannerFragmentAdapter adapter = new QuoteListAndScannerFragmentAdapter(
                    this, getReturnOnExit() || hasRedirect(), requiredDerivativeSecType(), m_hasRecents);
            TabLayout tabLayout = instrumentSuggestionContainer().findViewById(R.id.instrumentSuggestionsTabLayout);
            ViewPager2 viewPager = instrumentSuggestionContainer().findViewById(R.id.instrumentSuggestionsViewPager);
            viewPager.setAdapter(adapter);
            TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager,
                    (tab, position) -> tab.setText(adapter.getTitle(position)));
            mediator.attach();
            // The initial page is only chosen on a fresh create, so a page restored after
            // recreation is not overridden.
            if (savedInstanceState == null) {
                selectInitialPage(viewPager, adapter);
            }
        } else {
            setFragmentsForNoTabs();
        }
    }

    /**
     * Looks up stored recent searches for this screen's derivative key; any record at all counts
     * as having recents.
     */
    private boolean hasRecents() {
        TwsApp app = TwsApp.instance();
        RecentSearchHelper recentSearchHelper = RecentSearchHelper.Companion.getInstance(app.getApplicationContext(), requiredDerivativeString());
        int recentSize = recentSearchHelper.recentRecords().size();
        return recentSize > 0;
    }

    /**
     * Picks a single fragment when tabs are off: impact builds always show the quote list, and the
     * most-active list appears only for plain browsing with no recents, no inline mode, no return
     * and no redirect.
     */
    private void setFragmentsForNoTabs() {
        instrumentSuggestionContainer().removeAllViews();
        Fragment fragment;
        if (AllowedFeatures.impactBuild()) {
            fragment = quoteListContainerFragment(getIntent().getExtras());
        } else if (!m_hasRecents && !inlineSearchMode() && !getReturnOnExit() && !hasRedirect()) {
            fragment = MostActiveFragment.createFragment(getIntent().getExtras(), false, false);
        } else {
            fragment = quoteListContainerFragment(getIntent().getExtras());
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.instrumentSuggestionsContainer, fragment).commit();
    }

    /**
     * The scanner-type extra holds an enum ordinal; -1, the default when absent, maps to null, and
     * the adapter turns the type into a page index.
     */
    private void selectInitialPage(ViewPager2 viewPager, QuoteListAndScannerFragmentAdapter adapter) {
        Intent intent = getIntent();
        int position = intent.getIntExtra("com.lannelor.selectcontract.scanner_type", -1);
        ScannerType scannerType = position == -1 ? null : ScannerType.values()[position];

        int index = adapter.getPosition(scannerType);
        viewPager.setCurrentItem(index, false);
    }

    @Override
    public void onResumeGuarded() {
        // Recents can change while another screen is on top, so the no-tabs fragment is rebuilt
        // when the cached flag no longer matches.
        if (!allowTabs() && m_hasRecents != hasRecents()) {
            m_hasRecents = hasRecents();
            setFragmentsForNoTabs();
        }
        getSubscription().isContractSelect(false);
        // Paired with the removal in onPause so the watcher is never registered twice.
        editor().addTextChangedListener(m_searchTextWatcherAdapter);
        setTypeAheadLoading(false);
        super.onResumeGuarded();
        // Query and type-ahead results restored from saved state are kept; any other mode falls
        // back to recents.
        if (m_listViewMode != ListViewMode.QUERY_RESULT &&
            m_listViewMode != ListViewMode.TYPE_AHEAD_SEARCH) {
            executeRecentSearch();
        }
        // Uses the current text so the views match whatever the editor holds after resume.
        toggleVisibilities(editor().getText());
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle bundle) {
        super.onRestoreInstanceStateGuarded(bundle);
        // The mode is only applied when present, so bundles saved without it leave the current
        // mode alone.
        ListViewMode listViewMode = (ListViewMode) bundle.getSerializable(BUNDLE_LIST_VIEW_MODE);
        if (listViewMode != null) {
            setListViewMode(listViewMode);
        }
    }

    @Override
    public void onPause() {
        editor().removeTextChangedListener(m_searchTextWatcherAdapter);
        super.onPause();
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Cancelled returns from any request except the converter are handled here before the base
        // class sees them.
        if (requestCode != ActivityRequestCodes.CONVERTER_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            QueryContractSubscription subscription = getSubscription();
            // In auto-select mode a cancelled follow-up also closes this screen; otherwise shown
            // results are reloaded, but only if the mode shows results.
            if (subscription.autoSelectEntry()) {
                subscription.finishCurrentScreen(this);
            } else if (m_listViewMode != ListViewMode.RECENT_SEARCH &&
                    m_listViewMode != ListViewMode.UNSPECIFIED) {
                subscription.onTypeGroupLoaded();
            }
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle bundle) {
        super.onSaveInstanceStateGuarded(bundle);
        // Saved after the base class so this key is added to the same bundle.
        bundle.putSerializable(BUNDLE_LIST_VIEW_MODE, m_listViewMode);
    }

    @Override
    public void onNewIntentGuarded(Intent intent) {
        initExtras(intent);
        // Mode is reset to recents first so the new query, or the empty text, starts from a known
        // state.
        setListViewMode(ListViewMode.RECENT_SEARCH);
        if (m_contractQuery != null) {
            editor().setText(m_contractQuery);
            executeSearch();
        } else {
            editor().setText("");
        }
    }

    @Override
    public void onBackPressed() {
        int result = 10;
        // Set before super so the caller receives this code instead of the default cancelled
        // result.
        setResult(result);
        super.onBackPressed();
    }

    public boolean getReturnOnExit() {
        return m_returnOnExit;
    }

    /**
     * The three filter fields are cleared first so a new intent without them does not keep old
     * values; the other fields keep their previous values when the intent has no extras.
     */
    public void initExtras(Intent intent) {
        Bundle bundle = intent.getExtras();
        m_secTypeFilter = null;
        m_secTypeFilterSecondary = null;
        m_companySearchSecTypes = null;
        if (bundle != null) {
            m_companySearchSecTypes = bundle.getString("com.lannelor.form.selectcontract.companySearchSecTypes");
            m_returnOnExit = bundle.getBoolean("com.lannelor.form.selectcontract.returnToParent");
            m_contractQuery = bundle.getString("com.lannelor.form.selectcontract.contractQuery");
            m_collapseStackOnExit = bundle.getBoolean("com.lannelor.intent.collapse.stack.on.done", false);
            m_redirectTarget = RedirectTarget.Companion.fromArgument(bundle.getString("com.lannelor.selectcontract.redirect_target"));
            m_orderSideExtras = bundle.getChar("com.lannelor.act.contractdetails.orderSide");
            m_secTypeFilter = bundle.getStringArray("com.lannelor.form.selectcontract.secTypeFilter");
            m_secTypeFilterSecondary = bundle.getStringArray("com.lannelor.form.selectcontract.secTypeFilterSecondary");
            m_mirrorData = bundle.getString("com.lannelor.form.selectcontract.mirror_data");
            m_fundFamilyConidEx = bundle.getString("com.lannelor.form.selectcontract.fund_family_conidex");
            m_selectContractTitle = bundle.getString("com.lannelor.selectcontract.title");
            m_extraBundle = bundle.getBundle("com.lannelor.activity.intent.query_contract_extra_bundle");
        }
    }

    /**
     * UI is updated before the field changes, so setListViewModeUi runs while m_listViewMode still
     * holds the old mode.
     */
    public void setListViewMode(ListViewMode listViewMode) {
        setListViewModeUi(listViewMode);
        m_listViewMode = listViewMode;
    }

    /**
     * Null data clears the list. Otherwise each entry is cast to TypeGroupSubsection, filtered,
     * and shown with a pattern built from the last search; the two-step flag is the inverse of
     * return-on-exit.
     */
    public void typeAheadLoaded(ArrayList<TypeGroupObject> resultData) {
        if (resultData == null) {
            typeAheadAdapter().setRootData(new ArrayList<>());
        } else {
            List<TypeGroupSubsection> searchRootData = new ArrayList<>();
            for (TypeGroupObject typeGroupObject : resultData) {
                searchRootData.add((TypeGroupSubsection) typeGroupObject);
            }
            QueryContractSubscription subscription = getSubscription();
            boolean showRestrictedSecTypes = S.safeUnbox(subscription.showRestrictedSecTypes(), false);
            typeAheadAdapter().setData(filterDerivatives(searchRootData), createPattern(subscription.lastSearch()), !m_returnOnExit,
                    subscription.expandedItemPositions(), showRestrictedSecTypes);
        }
    }

    public abstract void executeSearch();

    public abstract EditText editor();

    public abstract void toggleVisibilities(Editable editable);

    public abstract ITypeAheadResultAdapter typeAheadAdapter();

    public abstract void setListViewModeUi(ListViewMode listViewMode);

    public abstract ViewGroup instrumentSuggestionContainer();

    public abstract SecType requiredDerivativeSecType();

    public abstract String requiredDerivativeString();

    public abstract BaseQuoteListContainerFragment quoteListContainerFragment(Bundle extras);

    public abstract boolean allowTabs();

    public boolean inlineSearchMode() {
        return false;
    }

    /**
     * Starts from the intent's sec types or, failing that, the user's stored list, and removes the
     * globally hidden types before encoding. For example, if the stored list holds three types and
     * one is hidden, the filter encodes the other two.
     */
    public final String createSearchFilter(IUserPersistentStorage persistent) {
        List secTypeList = SecType.decodeToList(m_companySearchSecTypes != null ? m_companySearchSecTypes : persistent.secTypesAllowedInSearch());
        secTypeList.removeAll(SecType.hiddenSecTypes());
        return SecType.encodeFromList(secTypeList);
    }

    public String companySearchSecTypes() {
        return m_companySearchSecTypes;
    }

    public ListViewMode listViewMode() {
        return m_listViewMode;
    }

    /**
     * A "no results" message appears only for an empty type-ahead list, not for recents or full
     * query results.
     */
    public void checkEmptyList() {
        if (m_listViewMode == ListViewMode.TYPE_AHEAD_SEARCH &&
                typeAheadAdapter().getItemCount() == 0) {
            showMessage(L.getString(R.string.QUOTES_MSG_1));
        }
    }

    /**
     * Lets callers change the editor text without starting a search.
     */
    public void preventTextChangeListener(boolean preventTextChangeListener) {
        m_preventTextChangeListener = preventTextChangeListener;
    }

    /**
     * Every follow-up screen opened from finishExit uses the redirect request code, so its result
     * comes back through onActivityResultGuarded.
     */
    public void startActivityOnFinish(Intent intentToStart) {
        startActivityForResult(intentToStart, ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY);
    }

    /**
     * With the callback flag the exit goes to the book-trader target; without it a not-supported
     * toast is posted to the UI thread and the exit uses the default target.
     */
    public void openAlraFenIfAvailable(Intent intent, boolean setFinishCallback) {
        RedirectTarget target = RedirectTarget.DEFAULT;
        if (setFinishCallback) {
            target = RedirectTarget.BOOK_TRADER;
        } else {
            runOnUiThread(() -> Toast.makeText(BaseQueryContractActivity.this, R.string.BOOK_TRADER_NOT_SUPPORTED, Toast.LENGTH_LONG).show());
        }
        finishExit(intent, target, m_returnOnExit);
    }

    /**
     * Delegates to the subscription, which also needs the fund-family conidEx from the intent.
     */
    public void onDerivativeClicked(final TypeGroupSubsection typeGroupSubsection, final TypeGroupSection derivativeSection, ContractSelector.QuickAddToWatchlist option) {
        getSubscription().queryDerivativeData(option, typeGroupSubsection, derivativeSection, this, m_fundFamilyConidEx);
    }

    public void setExpandedItemPositions(int[] expandedItemPositions) {
        getSubscription().expandedItemPositions(expandedItemPositions);
    }

    /**
     * For example, null, "" and "   " are rejected, while " a" is accepted.
     */
    public final boolean acceptSymbol(String symbol) {
        if (symbol == null || symbol.length() == 0) {
            return false;
        }

        for (int i = 0; i < symbol.length(); ++i) {
            if (symbol.charAt(i) != ' ') {
                // we found a character - that's ok
                return true;
            }
        }

        // no characters
        return false;
    }

    /**
     * Mode is reset to UNSPECIFIED and the list emptied through typeGroupLoaded(null) before
     * sending. For a type-ahead search this lands in the type-ahead branch with null data, which
     * clears the adapter; for other search types it lands in the query-result branch.
     */
    public void query(String queryString, ContractMessage.SearchBy searchBy, String secTypeFilter, ContractMessage.SearchType searchType) {
        m_listViewMode = ListViewMode.UNSPECIFIED;
        typeGroupLoaded(null, null, 0, searchType);
        // The required derivative sec type is read straight from the launching intent rather than
        // from a field.
        query(queryString, searchBy, secTypeFilter, searchType, getIntent().getStringExtra("com.lannelor.selectcontract.required_derivative_sec_type"), m_fundFamilyConidEx);
    }

    public void query(String queryString, ContractMessage.SearchBy searchBy, String secTypeFilter, ContractMessage.SearchType type, String requiredDerivativeSecType, String fundFamilyConidEx) {
        getSubscription().query(queryString, searchBy, secTypeFilter, type, requiredDerivativeSecType, fundFamilyConidEx);
    }

    /**
     * Dispatch on mode and search type. RECENT_SEARCH ignores the data and shows recents. A
     * non-type-ahead search outside type-ahead mode shows query results. Everything else goes to
     * type-ahead, so a late type-ahead reply never replaces recents.
     */
    public final void typeGroupLoaded(ArrayList<TypeGroupObject> typeGroupObjects, String requestQuery, int assetCount, ContractMessage.SearchType searchType) {

        if (m_listViewMode == ListViewMode.RECENT_SEARCH) {
            setListViewMode(m_listViewMode);
            recentLoaded();
        } else if (!ContractMessage.SearchType.TYPE_AHEAD.equals(searchType) && m_listViewMode != ListViewMode.TYPE_AHEAD_SEARCH) {
            setListViewMode(ListViewMode.QUERY_RESULT);
            queryLoaded(typeGroupObjects, requestQuery, assetCount);
        } else {
            setListViewMode(ListViewMode.TYPE_AHEAD_SEARCH);
            typeAheadLoaded(typeGroupObjects);
        }
    }

    /**
     * Hook for subclasses that show full query results; the base does nothing.
     */
    public void queryLoaded(ArrayList<TypeGroupObject> typeGroupObjects, String requestQuery, int assetCount) {}

    /**
     * Hook called when recents should be shown; the base does nothing.
     */
    public void recentLoaded() {}

    /**
     * Edits the given list in place and returns it. A section is dropped when its sec type is
     * hidden (global list plus m_secTypeFilter) or a secondary entry matches. A subsection is
     * dropped once it has no sections left. Nothing is filtered when the combined hidden list is
     * empty.
     */
    public final List<TypeGroupSubsection> filterDerivatives(List<TypeGroupSubsection> typeGroupSub) {
        List<String> hiddenSecTypes = new ArrayList<>(SecType.hiddenSecTypesStr());
        if (m_secTypeFilter != null) {
            Collections.addAll(hiddenSecTypes, m_secTypeFilter);
        }
        if (typeGroupSub != null && !hiddenSecTypes.isEmpty()) {
            // Both loops run backwards so index-based removal does not skip the next element.
            for (int i = typeGroupSub.size() - 1; i >= 0; --i) {
                TypeGroupSubsection subsection = typeGroupSub.get(i);
                List<TypeGroupSection> sections = subsection.sections();
                for (int j = sections.size() - 1; j >= 0; --j) {
                    TypeGroupSection section = sections.get(j);
                    boolean bPresent = false;
                    for (String hidden : hiddenSecTypes) {
                        if (hidden.equals(section.secType())) {
                            bPresent = true;
                            break;
                        }
                    }

                    boolean bPresentFilter = false;
                    if (m_secTypeFilterSecondary != null) {
                        for (String sectype : m_secTypeFilterSecondary) {
                            // Besides an exact combo-leg match, an OPT entry removes every section
                            // whose combo leg is not FUT. For example, with secondary ["OPT"], a
                            // section with combo leg STK is removed and one with FUT is kept.
                            if ((sectype.equals(section.comboLegSecType())) ||
                                    (sectype.equals(ComboLegSecType.OPT.toString()) && !ComboLegSecType.FUT.toString().equals(section.comboLegSecType()))) {
                                bPresentFilter = true;
                                break;
                            }
                        }
                    }
                    if (bPresentFilter || bPresent) {
                        sections.remove(j);
                    }

                }
                if (sections.isEmpty()) {
                    typeGroupSub.remove(i);
                }
            }
        }
        return typeGroupSub;
    }

    /**
     * Skips blank text and missing user storage. Otherwise it sets the loading and type-ahead
     * states before sending the query.
     */
    private void executeTypeAheadSearch() {
        Editable editable = editor().getText();
        IUserPersistentStorage ups = UserPersistentStorage.instance();
        if (!acceptSymbol(editable.toString()) || ups == null) {
            return;
        }
        setTypeAheadLoading(true);
        setListViewMode(ListViewMode.TYPE_AHEAD_SEARCH);
        String filter = createSearchFilter(ups);
        String query = editable.toString();
        // Company-name search needs both the feature flag and a non-empty filter; an empty filter
        // is sent as null.
        ContractMessage.SearchBy searchBy = Control.instance().allowedFeatures().allowSearchByCompanyName() && BaseUtils.isNotNull(filter)
                ? ContractMessage.SearchBy.SYMBOL_AND_COMPANY
                : ContractMessage.SearchBy.SYMBOL;
        query(query, searchBy, BaseUtils.isNotNull(filter) ? filter : null, ContractMessage.SearchType.TYPE_AHEAD);
    }

    /**
     * Keeps only letters and digits, lowercased, each followed by \s*. For example, "A B" and "AB"
     * both give "a\s*b\s*", and "A-1" gives "a\s*1\s*". Returns null for a null query or when
     * compiling fails (logged).
     */
    public final Pattern createPattern(String queryString) {
        if (queryString != null) {

            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < queryString.length(); ++i) {
                final char currentCharacter = queryString.charAt(i);
                if (Character.isDigit(currentCharacter) || Character.isAlphabetic(currentCharacter)) {
                    sb.append(currentCharacter).append("\\s*");
                }
            }

            try {

                String preparedString = sb.toString().toLowerCase().replaceAll("[\\<\\(\\[\\^\\-\\=\\$\\!\\|\\]\\}\\)\\?\\+\\.\\>]", "\\\\$0").replaceAll("\\*\\*", "*");

                return Pattern.compile(preparedString);

            } catch (Exception ex) {
                logger().err(ex);
            }
        }
        return null;
    }

    /**
     * Only switches the mode; the subclass's setListViewModeUi does the actual display.
     */
    public void executeRecentSearch() {
        setListViewMode(ListViewMode.RECENT_SEARCH);
    }

    /**
     * The activity's own redirect target takes priority over the one passed in; see
     * mergeRedirectTargets.
     */
    public final void exitActivity(final ContractSelectedParcelable contractSelectedParcelable, RedirectTarget redirect) {
        exitActivityInt(contractSelectedParcelable, mergeRedirectTargets(m_redirectTarget, redirect));
    }

    /**
     * Only the first selected contract is used.
     */
    public final void exitActivity(final ContractSelectedParcelable[] contractSelectedParcelables, RedirectTarget redirect) {
        exitActivityInt(contractSelectedParcelables[0], mergeRedirectTargets(m_redirectTarget, redirect));
    }

    /**
     * Event contracts, when allowed, open the event trader in a browser through SSO with the
     * underlying conid and close this screen. Everything else gets a result intent with contract
     * extras and is routed to the tax optimizer, book trader, a subclass redirect, or finishExit.
     */
    private void exitActivityInt(final ContractSelectedParcelable contractSelectedParcelable, RedirectTarget redirect) {

        final String secType = contractSelectedParcelable.getSecType();
        if (BaseUtils.equals(secType, SecType.EC.key()) && Control.instance().allowedFeatures().eventContractsAllowed()) {
            SsoAction eventTrader = SsoAction.eventTrader();
            eventTrader.extraParams(Collections.singletonMap("underlying_conid", Integer.toString(contractSelectedParcelable.getConidExch().conid())));
            AssoAuthenticator.openBrowser(this, eventTrader);
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("com.lannelor.contractdetails.data", contractSelectedParcelable);
            putContractExtras(intent, contractSelectedParcelable);
            // The order side and mirror data from the launching intent are passed through to the
            // result.
            if (m_orderSideExtras != null) {
                intent.putExtra("com.lannelor.act.contractdetails.orderSide", m_orderSideExtras);
            }
            if (BaseUtils.isNotNull(m_mirrorData)) {
                intent.putExtra("com.lannelor.form.selectcontract.mirror_data", m_mirrorData);
            }
            if (redirect == RedirectTarget.TAX_OPTIMIZER) {
                Intent startIntent = getTaxOptimizerStartIntent(contractSelectedParcelable);
                finishExit(startIntent, redirect, m_returnOnExit);
            } else if (redirect == RedirectTarget.BOOK_TRADER) {
                getSubscription().openAlraFenIfAvailable(intent, contractSelectedParcelable);
            } else if (handleRedirect(redirect)) {
                redirect(intent, contractSelectedParcelable, redirect);
            } else {
                // This fallback passes the activity's own redirect target, not the merged one.
                finishExit(intent, m_redirectTarget, m_returnOnExit);
            }
        }
    }

    /**
     * Builds the symbol text from the contract description fields, then the tax-optimizer start
     * intent with the conid and company name.
     */
    private Intent getTaxOptimizerStartIntent(ContractSelectedParcelable contractSelectedParcelable) {
        int conid = contractSelectedParcelable.conidExchObj().conid();
        ContractInfo contractInfo = contractSelectedParcelable.contractInfo();
        String companyName = contractSelectedParcelable.quoteItem().companyName();
        String symbol = ContractInfo.getDescription(contractSelectedParcelable.conidExchObj(),
                contractSelectedParcelable.getSecType(),
                contractSelectedParcelable.quoteItem().underlying(),
                contractInfo.description1(),
                contractInfo.description2(),
                contractInfo.description4(),
                contractInfo.isEventTrading()).toString();
        return TaxOptimizerWebAppActivity.getStartIntent(this, conid, symbol, companyName, null, null);
    }

    /**
     * Adds the conidEx, sec type, full and short symbols, exchange and external position holder as
     * separate extras for screens that read them directly.
     */
    private void putContractExtras(Intent intent, ContractSelectedParcelable contractSelectedParcelable) {
        ContractInfo contractInfo = contractSelectedParcelable.contractInfo();
        String secType = contractInfo.secType();
        String symbol = BaseUIUtil.buildSymbol(contractSelectedParcelable.conidExch(),
                SecType.get(secType),
                contractInfo.symbol(),
                contractInfo.description1(),
                contractInfo.description2(),
                contractInfo.description4(),
                contractInfo.isEventTrading());
        intent.putExtra("com.lannelor.activity.conidExchange", contractSelectedParcelable.conidExch());
        intent.putExtra("com.lannelor.activity.secType", secType);
        intent.putExtra("com.lannelor.activity.symbol", symbol);
        intent.putExtra("com.lannelor.activity.shortSymbol", SharedUtils.getShortSymbol(SecType.get(secType), contractInfo.description1(), contractInfo.symbol()));
        intent.putExtra("com.lannelor.activity.exchange", contractSelectedParcelable.quoteItem().getExchangeOrListingExchange());
        intent.putExtra("com.lannelor.activity.ext_pos_holder", contractSelectedParcelable.quoteItem().extPosHolder());
    }

    /**
     * Subclasses return true for targets they handle in redirect(); the base handles none, so
     * exits fall through to finishExit.
     */
    public boolean handleRedirect(RedirectTarget redirect) {
        return false;
    }

    public void redirect(Intent result, ContractSelectedParcelable contractSelectedParcelable, RedirectTarget redirect) {}

    /**
     * Sets RESULT_OK, passes along the extra bundle, and, unless returning to the caller, opens
     * contract details or the redirect screen for the contract found in the intent.
     */
    public final void finishExit(Intent intent, RedirectTarget redirect, boolean returnOnExit) {
        m_returnOnExit = returnOnExit;
        if (m_extraBundle != null) {
            intent.putExtra("com.lannelor.activity.intent.query_contract_extra_bundle", m_extraBundle);
        }
        setResult(RESULT_OK, intent);
        if (!m_returnOnExit) {
            String conidExStr = intent.getStringExtra("com.lannelor.activity.conidExchange");
            // When the intent has no conidEx extra, the web-app init data is tried: its numeric
            // conid first, then its conidEx string.
            if (BaseUtils.isNull(conidExStr)) {
                RestWebAppDataHolder initData = WebHtmlUtil.webAppInitDataFromBundle(intent.getExtras());
                if (initData != null) {
                    if (initData.conid() != null) {
                        conidExStr = Integer.toString(initData.conid());
                    }
                    if (BaseUtils.isNull(conidExStr)) {
                        conidExStr = initData.conidExStr();
                    }
                }
            }
            if (BaseUtils.isNotNull(conidExStr)) {
                // Guarded by m_processed so the follow-up screen starts at most once even if the
                // callback runs again.
                Runnable runnable = new Runnable() {
                    public boolean m_processed;
                    @Override
                    public void run() {
                        if (!m_processed) {
                            m_processed = true;
                            Class<?> redirectActivity = redirect != null ? redirect.getRedirectClass() : SharedFactory.getClassProvider().getContractDetailsActivity();
                            intent.setClass(BaseQueryContractActivity.this, redirectActivity);
                            // Extras named by the redirect target are copied from this screen's
                            // launching intent, but only those actually present.
                            List<String> intentExtrasKeys = redirect != null ? redirect.intentExtrasKeys() : null;
                            if (intentExtrasKeys != null) {
                                Intent queryContractIntent = getIntent();
                                for (String extrasKey : intentExtrasKeys) {
                                    if (queryContractIntent.hasExtra(extrasKey)) {
                                        intent.putExtra(extrasKey, queryContractIntent.getSerializableExtra(extrasKey));
                                    }
                                }
                            }
                            startActivityOnFinish(intent);
                        }
                    }
                };
                final String secType = intent.getStringExtra("com.lannelor.activity.secType");
                // When collapsing, details open only after the stack collapse reports back, with
                // conidEx and sec type captured beforehand.
                if (m_collapseStackOnExit) {
                    final String localConidEx = conidExStr;
                    ICollapseToFinishedCallback collapseListener = new ICollapseToFinishedCallback() {
                        @Override
                        public void onCollapseDone(Activity activity, boolean success) {
                            getSubscription().openContractDetails(BaseQueryContractActivity.this, localConidEx, secType, runnable);
                        }

                        @Override
                        public boolean isFinalTaget(Activity activity) {
                            return false;
                        }
                    };
                    ActivityStackCollapser.instance().collapseToNavRoot(this, collapseListener);
                } else {
                    getSubscription().openContractDetails(this, conidExStr, secType, runnable);
                }
            } else {
                logger().err("BaseQueryContractActivity.finishExit can't open Contract details. ConidEx is null");
            }
        }
        // Collapsing finishes this screen as part of the stack, so finish() is called only in the
        // non-collapsing case.
        if (!m_collapseStackOnExit) {
            finish();
        }
    }

    /**
     * Returns the first target unless it is null or the default, in which case the second is
     * returned.
     */
    private RedirectTarget mergeRedirectTargets(RedirectTarget redirectTarget1, RedirectTarget redirectTarget2) {
        if (RedirectTarget.Companion.isNullOrDefault(redirectTarget1)) {
            return redirectTarget2;
        } else {
            return redirectTarget1;
        }
    }

    /**
     * Adapter contract for type-ahead results: setData takes filtered subsections with the query
     * pattern and display flags, setRootData replaces the list outright, and getItemCount drives
     * the empty-list check.
     */
    public interface ITypeAheadResultAdapter {
        void setData(List<TypeGroupSubsection> list, Pattern queryPattern, boolean twoStepRequired, int[] expandedItemPositions, final boolean showRestrictedSecTypes);

        void setRootData(ArrayList<TypeGroupSubsection> searchRootData);

        int getItemCount();
    }
}
