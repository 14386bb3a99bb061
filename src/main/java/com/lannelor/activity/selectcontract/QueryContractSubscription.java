/*
 * Runs the contract-search flow as a subscription whose results are shown through state objects on
 * the activity returned by activity(). query() sends a search through UiContractSelector. The
 * answer comes back through onTypeGroupLoaded or contractQueryFailed and is kept in the m_last*
 * fields, so TypeGroupLoadedState can draw it again on a recreated screen. When the selector
 * reports a chosen contract, m_contractSelected routes combo sections to an option wizard, a web
 * or legacy option chain, or CalteLor, and routes everything else to ContractSelectActivity.
 * queryDerivativeData sets m_furtherData so the next loaded type group is matched back to the
 * chosen subsection and section. Market-data availability for the AlraFen path is read from a
 * record subscription with a three-second timeout.
 */
package com.lannelor.activity.selectcontract;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.combo.OptionChainActivity;
import com.lannelor.activity.combo.webapp.WebAppComboActivity;
import com.lannelor.activity.caltelor.CalteLorActivity;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.impact.contractdetails3.components.OptionsUserCapabilitiesHelper;
import com.lannelor.impact.promo.ImpactPromoWebAppType;
import com.lannelor.impact.search.ImpactQueryContractActivity;
import com.lannelor.impact.search.RecentSearchHelper;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.activity.selectcontract.IQueryContractSubscription;
import com.lannelor.shared.activity.selectcontract.UiContractSelector;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.interfaces.IOptionsUserCapabilitiesHelper;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.options.OptionsWizardParams;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.selectcontract.RedirectTarget;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.connection.util.BaseUtils;

import contract.ComboLegSecType;
import contract.ConidEx;
import contract.ContractDetailsOpenLogic;
import contract.ContractMessage;
import contract.ContractSelector;
import contract.SecType;
import contract.TypeGroupObject;
import contract.TypeGroupSection;
import contract.TypeGroupSubsection;

import control.Control;
import control.MktDataAvailability;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

/**
 * Serves as the selector's listener and as the options-permission helper; the constructor
 * registers the instance with SubscriptionMgr as soon as it is built.
 */
public class QueryContractSubscription extends StatefullSubscription implements IQueryContractSubscription, IOptionsUserCapabilitiesHelper {

    public enum ListViewMode {
        QUERY_RESULT, RECENT_SEARCH, UNSPECIFIED, TYPE_AHEAD_SEARCH
    }

    /**
     * Receives true only when a record update carries an availability string that
     * MktDataAvailability reports as AlraFen-enabled, and false when the timeout fires first.
     */
    public interface MdRequestCallback {
        void onResult(boolean alraFenEnabled);
    }

    /**
     * Progress state started for traditional searches, derivative queries and setupHourglass;
     * onUnsubscribe clears it.
     */
    private final HourglassState m_hourglassState = new HourglassState(true, null);
    /**
     * Hourglass used while market data is awaited; mdRequested hands it the timeout task before
     * starting.
     */
    private final MdRequestHourglassState m_mdHourglassState = new MdRequestHourglassState();
    /**
     * Type-ahead searches use this inline loading flag instead of the full hourglass.
     */
    private final TypeAheadLoadingState m_typeAheadLoadingState = new TypeAheadLoadingState();
    /**
     * Redraws the last search result; it is also restarted after a section or contract is selected
     * so the list is current when the user comes back.
     */
    private final TypeGroupLoadedState m_typeGroupLoaded = new TypeGroupLoadedState();
    /**
     * Single-pass state that decides which screen opens once the selector reports a chosen
     * contract.
     */
    private final BaseState m_contractSelected = new SinglePassUiState() {
        @Override
        public void showImpl(Activity activity) {
            showImpl((AbstractContractSelectActivity) activity);
        }

        protected void showImpl(AbstractContractSelectActivity activity) {
            // A non-query activity is only logged; execution still reaches the list redraw at the
            // end of the method.
            if (!(activity instanceof BaseQueryContractActivity)) {
                logger().err("ContractSelect is called form activity=" + activity + "[" + activity.getClass().getName() + "];");
            } else if (SecType.isCombo(m_selector.secType())) {
                ContractSelector.Section section = m_selector.section();
                if (section == null) {
                    logger().err(".m_contractSelected.showImpl section data is absent");
                    return;
                }
                TypeGroupSubsection subsection = m_selector.group();
                if (subsection == null) {
                    logger().err(".m_contractSelected.showImpl group data is absent");
                    return;
                }
                // With a combo leg type known, the wizard is used when the section asks for it and
                // the type is not CalteLor. The web chain is used when the selector asks for a web
                // app, or for non-CalteLor types when legacy chains are turned off. Otherwise a
                // native screen opens. For example, a futures-option leg with legacy chains off
                // goes to the web chain with the FOP key.
                if (m_selector.comboLegSecType() != null) {
                    if (section.isOptionChainMarkedAsWizard() && !m_selector.comboLegSecType().isCalteLor()) {
                        startOptionWizard(activity, section, subsection);
                    } else if (m_selector.sectionForWebApp() || (!m_selector.comboLegSecType().isCalteLor() && !Config.INSTANCE.showLegacyOptionChains())) {
                        // Only futures option chains use the FOP key; every other leg type opens
                        // an OPT chain.
                        final String chainType = (m_selector.comboLegSecType().isFutureOptionChain()) ? SecType.FOP.key() : SecType.OPT.key();
                        startWebOptionChain(activity, chainType, subsection);
                    } else {
                        if (m_selector.comboLegSecType().isCalteLor()) {
                            saveToRecentInstruments(subsection, subsection.symbol());

                            // The exchange selection range is passed to CalteLor as its own list.
                            final ArrayList exchanges = new ArrayList<>(section.exchanges().selectionRange());
                            // The intent counter is forwarded from the current screen's intent,
                            // with -1 when that extra is absent.
                            final Intent intent = CalteLorActivity.getStartActivityIntent(activity, m_selector.getConidEx(),
                                    exchanges, subsection.symbol(), m_selector.targetActivityIsDefined(),
                                    activity.getIntent().getIntExtra("com.lannelor.intent.counter", -1));

                            requestContractSelect(intent);
                        } else if (m_selector.comboLegSecType().isFutureOptionChain()) {
                            startOptionChain(activity, SecType.FOP.key(), subsection);
                        } else {
                            startOptionChain(activity, SecType.OPT.key(), subsection);
                        }
                    }
                } else if (section.isOptionChainMarkedAsWizard()) {
                    startOptionWizard(activity, section, subsection);
                } else if (Config.INSTANCE.showLegacyOptionChains()) {
                    startOptionChain(activity, SecType.OPT.key(), subsection);
                } else {
                    startWebOptionChain(activity, SecType.OPT.key(), subsection);
                }
            } else {
                // Non-combo contracts continue in ContractSelectActivity. m_isContractSelect is
                // raised so that cleanup of this screen skips the base cleanup while that activity
                // is open.
                m_selector.clearSelector();

                m_isContractSelect = true;
                final Intent intent = new Intent(activity, ContractSelectActivity.class);
                intent.putExtra("com.lannelor.selectcontract.quick_add_to_watchlist", m_quickAddToWatchlist);
                intent.putExtra("com.lannelor.intent.counter", activity.getIntent().getIntExtra("com.lannelor.intent.counter", -1));
                activity.startActivityForResult(intent, ActivityRequestCodes.REQUEST_CONTRACT_SELECT);
            }
            m_typeGroupLoaded.startAction();
        }
    };

    private final FinalContractSelected m_finalContractSelected = new FinalContractSelected();

    private final FinalBulkContractSelected m_finalBulkContractSelected = new FinalBulkContractSelected();

    private final AlraFenMdReceivedState m_alraFenMdState = new AlraFenMdReceivedState();

    private final UiContractSelector m_selector = new UiContractSelector(this);

    /**
     * Id of the outstanding search command. It is removed from Control before a newer query is
     * sent and in cancelOngoingQueries, and set to null when the matching result arrives.
     */
    private String m_lastSearchRequestId;
    /**
     * Trimmed text of the last query; results for any other search string update selection state
     * but are not displayed.
     */
    private String m_lastSearch;

    /**
     * Raw list of TypeGroupObject from the last displayed result; it becomes null after a failed
     * query for the same text.
     */
    private ArrayList m_lastSearchResult;
    private int m_lastSelectedTab;
    /**
     * Derived from the restricted sec-type filter of the last result and handed to the final
     * selection states.
     */
    private RedirectTarget m_lastRedirectTarget;
    /**
     * Captured from the activity in queryDerivativeData and applied to the selector when the
     * matching section is selected.
     */
    private boolean m_returnOnExit;
    /**
     * True from queryDerivativeData until the next loaded result or failure, which switches
     * onTypeGroupLoaded into section-matching mode.
     */
    private boolean m_furtherData;

    /**
     * Derivative sec type of the last query, stored with each recent-search entry; empty until the
     * first query.
     */
    private String m_requiredDerivativeSecType = "";

    /**
     * Expanded list rows kept for the screen; a new displayed result resets them to null.
     */
    private int []  m_expandedItemPositions;
    /**
     * Tri-state flag: null means no choice was made. A new displayed result resets it.
     */
    private Boolean m_showRestrictedSecTypes;
    /**
     * Set when another screen is started for the selection; while true, cleanup does not call the
     * base cleanup.
     */
    private boolean m_isContractSelect;
    /**
     * In inline mode, launched screens get FLAG_ACTIVITY_CLEAR_TOP, the current screen is not
     * finished, and an existing option chain subscription is dropped first.
     */
    private boolean m_inlineSearchMode;
    /**
     * One-shot flag: finishCurrentScreen finishes the activity only when it is set and clears it,
     * and final selection also clears it.
     */
    private boolean m_autoSelectEntry;

    /**
     * Quick-add mode from the last contractSelected call, forwarded to ContractSelectActivity as
     * an extra.
     */
    ContractSelector.QuickAddToWatchlist m_quickAddToWatchlist = ContractSelector.QuickAddToWatchlist.NONE;
    /**
     * Quick-add mode saved for the derivative query and passed to the selector when its section is
     * matched.
     */
    ContractSelector.QuickAddToWatchlist m_furtherDataQuickAddToWatchlist;
    List m_lastContractList;
    /**
     * Subsection and section chosen for the derivative query; incoming results are matched against
     * their underlying conid, sec type, combo leg type and exchange.
     */
    TypeGroupSubsection m_subsection;
    TypeGroupSection m_section;
    /**
     * Search type of the last query, passed back to the screen with the result so it can tell
     * type-ahead results from traditional ones.
     */
    private ContractMessage.SearchType m_lastSearchType;

    public QueryContractSubscription(SubscriptionKey key) {
        super(key);
        SubscriptionMgr.setSubscription(this);
    }

    /**
     * Nothing is requested on subscribe; work begins only when query() or queryDerivativeData() is
     * called.
     */
    @Override
    public void onSubscribe() {
    }

    /**
     * Marks a selection hand-off and starts the intent for REQUEST_CONTRACT_SELECT. If no activity
     * is attached, the flag stays set but nothing is launched. Outside inline mode the current
     * screen is finished only when auto-select is on.
     */
    private void requestContractSelect(Intent intent) {
        m_isContractSelect = true;

        if (m_inlineSearchMode) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        Activity activity = activity();
        if (activity != null) {
            if (!m_inlineSearchMode)
                finishCurrentScreen(activity);
            
            activity.startActivityForResult(intent, ActivityRequestCodes.REQUEST_CONTRACT_SELECT);
        }
    }

    protected void finishCurrentScreen(Activity activity) {
        if (m_autoSelectEntry) {
            m_autoSelectEntry = false;
            activity.finish();
        }
    }

    /**
     * Opens the native option chain for the subsection's underlying conid and exchange. The
     * underlying sec type is null when the subsection has no STK, IND or CASH part. The subsection
     * is saved to recent searches first.
     */
    private void startOptionChain(Activity activity, String chainType, TypeGroupSubsection subsection) {
        final ConidEx conidEx = new ConidEx(subsection.underlyingConid(), subsection.exchange());
        final String symbol = subsection.symbol();

        saveToRecentInstruments(subsection, symbol);

        final Intent intent = OptionChainActivity.getStartActivityIntent(activity, conidEx.conIdExchange(), symbol,
                underlyingSectype(subsection), chainType, m_selector.targetActivityIsDefined(),
                activity.getIntent().getIntExtra("com.lannelor.intent.counter", -1));

        // In inline mode any existing option chain subscription is removed from SubscriptionMgr
        // and marked unsubscribed before the new chain screen is launched.
        if (m_inlineSearchMode) {
            BaseSubscription optionChainSubscription = SubscriptionMgr.optionChainSubscription();
            if (optionChainSubscription != null) {
                SubscriptionMgr.removeSubscription(optionChainSubscription);
                optionChainSubscription.setSubscribed(false);
            }
        }

        requestContractSelect(intent);
    }

    /**
     * The wizard gets the underlying conid as a string and the section's combo leg type, with the
     * OPT key used when that type is null.
     */
    private void startOptionWizard(Activity activity, ContractSelector.Section section, TypeGroupSubsection subsection) {
        final String symbol = subsection.symbol();
        saveToRecentInstruments(subsection, symbol);
        requestContractSelect(SharedFactory.getOptionsHelper().getOptionWizardIntent(activity,
                new OptionsWizardParams(
                        Integer.toString(subsection.underlyingConid()),
                        (section.comboLegSecType() == null) ? SecType.OPT.key() : section.comboLegSecType(),
                        symbol)));
    }

    /**
     * Precondition: search must be non-null, because it is trimmed before anything else. The order
     * of steps is fixed. The old state is cleared, the next redraw is forced to recreate, and a
     * progress state matching the search type is started. Only then is the previous command
     * removed and the new request id stored.
     */
    public void query(String search, ContractMessage.SearchBy searchBy, String filter, ContractMessage.SearchType searchType,
                      String requiredDerivativeSecType, String requestId) {
        m_requiredDerivativeSecType = requiredDerivativeSecType;
        //обрезаем пробелы, не более
        m_lastSearch = search.trim();
        m_lastSearchType = searchType;
        clearStateSync();
        // forceRecreate makes the next needRecreate call return true once, so the new result is
        // drawn on a fresh state.
        m_typeGroupLoaded.forceRecreate();
        if (ContractMessage.SearchType.TYPE_AHEAD == searchType) {
            m_typeAheadLoadingState.startAction();
        } else {
            m_hourglassState.startAction();
        }

        if (m_lastSearchRequestId != null) {
            Control.instance().removeCommand(m_lastSearchRequestId);
        }
        m_lastSearchRequestId = m_selector.query(m_lastSearch, searchBy, filter, searchType, requiredDerivativeSecType, requestId);
    }

    /**
     * Looks up derivatives of the chosen subsection with a traditional name search of the form
     * symbol:conid; for symbol XYZ and conid 1234 the text is "XYZ:1234". The request id is not
     * stored in m_lastSearchRequestId and m_lastSearch is not changed, so the result is only
     * matched against m_subsection and m_section.
     */
    void queryDerivativeData(ContractSelector.QuickAddToWatchlist quickAddToWatchlist, TypeGroupSubsection subsection, TypeGroupSection section, BaseQueryContractActivity activity, String requestId) {
        m_subsection = subsection;
        m_section = section;
        m_furtherData = true;
        m_returnOnExit = activity.getReturnOnExit();
        m_furtherDataQuickAddToWatchlist = quickAddToWatchlist;

        m_hourglassState.startAction();

        m_selector.query(subsection.symbol() + ":" + subsection.underlyingConid(), ContractMessage.SearchBy.NAME,
                null, ContractMessage.SearchType.TRADITIONAL, null, requestId);
    }

    /**
     * Does nothing when no request is outstanding; otherwise it removes the command from Control
     * and clears the current state.
     */
    public void cancelOngoingQueries() {
        if (m_lastSearchRequestId != null) {
            Control.instance().removeCommand(m_lastSearchRequestId);
            clearStateSync();
        }
    }

    /**
     * In further-data mode, each section is checked under every subsection whose underlying conid
     * matches. A section must have the same sec type and, for combos, the same combo leg type. If
     * both exchanges are null or they are equal, the section is selected at once; otherwise it
     * becomes a candidate. Example: with m_section on exchange X and results on X and Y, X is
     * selected and Y stays unused.
     */
    @Override
    public void onTypeGroupLoaded(String search, ArrayList typeGroup, String restrictedSecTypeFilter) {
        if (m_furtherData) {
            List<Pair<TypeGroupSection, TypeGroupSubsection>> items = new ArrayList<>();
            boolean typeGroupSelected = false;
            for (TypeGroupObject to : (ArrayList<TypeGroupObject>) typeGroup) {
                if (to instanceof TypeGroupSubsection) {
                    TypeGroupSubsection subsection = (TypeGroupSubsection) to;
                    if (subsection.underlyingConid() == m_subsection.underlyingConid()) {
                        for (TypeGroupSection typeGroupSection : (List<TypeGroupSection>) subsection.sections()) {
                            if (!typeGroupSection.secType().equals(m_section.secType())) {
                                continue;
                            }
                            if (SecType.get(m_section.secType()).isCombo() &&
                                    !ComboLegSecType.get(m_section.comboLegSecType()).equals(ComboLegSecType.get(typeGroupSection.comboLegSecType()))) {
                                continue;
                            }

                            if (BaseUtils.isNotNull(m_section.exchange()) || BaseUtils.isNotNull(typeGroupSection.exchange())) {
                                if (!BaseUtils.equals(m_section.exchange(), typeGroupSection.exchange())) {
                                    items.add(new Pair<>(typeGroupSection, subsection));
                                    continue;
                                }
                            }
                            selectSection(typeGroupSection, subsection);
                            typeGroupSelected = true;
                        }
                    }
                }
            }

            // no exact exchange match: fall back to the first candidate
            if (!typeGroupSelected && !items.isEmpty()) {
                selectSection(items.get(0).first, items.get(0).second);
            }

            // Cleared whether or not a match was found, so later results take the normal display
            // path.
            m_furtherData = false;
        }
        // Display path: a new result resets tab, restricted-type choice and expanded rows, and the
        // redirect target is derived from the filter.
        if (search.equals(m_lastSearch)) {
            m_lastSearchRequestId = null;
            m_lastSearchResult = typeGroup;
            m_lastSelectedTab = 0;
            m_showRestrictedSecTypes = null;
            m_expandedItemPositions = null;
            m_lastRedirectTarget = RedirectTarget.Companion.fromFilteredSecTypes(restrictedSecTypeFilter);
            m_typeGroupLoaded.startAction();
        }
    }

    /**
     * Carries the web-app flag and display name from the originally chosen section onto the
     * freshly loaded one. It then redraws the list, applies return-on-exit, clears earlier user
     * choices and reports the section to the selector.
     */
    private void selectSection(TypeGroupSection typeGroupSection, TypeGroupSubsection subsection) {
        typeGroupSection.sectionForWebApp(m_section.sectionForWebApp(), m_section.sectionForWebAppDisplayName());
        m_typeGroupLoaded.startAction();
        m_selector.targetActivityIsDefined(m_returnOnExit);
        m_selector.clearUserChoiceParams();
        m_selector.sectionSelected(subsection, typeGroupSection, m_furtherDataQuickAddToWatchlist);
    }

    /**
     * Redraw with infoShown set to true, so checkEmptyList is not called again for the same
     * result.
     */
    public void onTypeGroupLoaded() {
        m_typeGroupLoaded.startAction(true);
    }

    /**
     * A failed derivative query shows the error and redraws the list. A failure for the displayed
     * search drops the result; a type-ahead screen is told through typeAheadFailed instead of a
     * message, and the current state is then cleared.
     */
    @Override
    public void contractQueryFailed(String search, String error) {
        if (m_furtherData) {
            msg(error);
            m_typeGroupLoaded.startAction();
            m_furtherData = false;
        }
        if (search.equals(m_lastSearch)) {
            m_lastSearchResult = null;
            m_lastSelectedTab = 0;
            Activity activity = activity();
            if (activity instanceof ImpactQueryContractActivity) {
                ((ImpactQueryContractActivity) activity).typeAheadFailed();
            } else {
                msg(error);
            }
            clearStateSync(null);
        }
    }

    @Override
    public void contractSelected(ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        m_quickAddToWatchlist = quickAddToWatchlist;
        m_contractSelected.startAction();
    }

    /**
     * Saves the recent entry with the group's symbol, or with the quote item's symbol when that is
     * empty, then hands the parcel and redirect target to the final-selection state.
     */
    @Override
    public void finalContractSelected(ContractSelectedParcelable wrapper) {
        final TypeGroupSubsection subsection = m_selector.group();
        if (subsection != null) {
            final String symbol = subsection.symbol();
            saveToRecentInstruments(subsection, BaseUtils.isNull(symbol) ? wrapper.quoteItem().symbol() : symbol);
        } else {
            logger().err(".finalContractSelected can't save recent instrument");
        }

        m_finalContractSelected.setupState(wrapper, m_lastRedirectTarget);
        m_finalContractSelected.startAction();
    }

    /**
     * Normally the key is the subsection's underlying conid with its exchange. When the conid is
     * -1 or the sec type is empty, the selector's conidEx is used instead. If that conidEx has the
     * same conid, it is rebuilt with the subsection exchange, or set to null for -1. Example: the
     * conid is -1 and the selector also holds conid -1, so nothing is saved. Saving also needs a
     * symbol and an attached activity.
     */
    private void saveToRecentInstruments(TypeGroupSubsection subsection, String symbol) {
        int undId = subsection.underlyingConid();
        String undSectype = subsection.secType();

        String conidExch;
        if (undId == -1 || BaseUtils.isNull(undSectype)) {
            conidExch = m_selector.getConidEx();
            ConidEx conidEx = new ConidEx(conidExch);
            if (conidEx.conid() == undId) {
                if (undId != -1) {
                    conidExch = new ConidEx(undId, subsection.exchange()).conIdExchange();
                } else {
                    conidExch = null;
                }
            }
        } else {
            conidExch = new ConidEx(undId, subsection.exchange()).conIdExchange();
        }

        if (BaseUtils.isNotNull(conidExch) && BaseUtils.isNotNull(symbol)) {
            Activity activity = activity();
            if (activity != null) {
                RecentSearchHelper.Companion.insertOrUpdateRecentRecord(activity, symbol, new ConidEx(conidExch), m_requiredDerivativeSecType);
            }
        }
    }

    @Override
    public void finalContractSelected(ContractSelectedParcelable[] wrappers) {
        m_finalBulkContractSelected.setupState(wrappers, m_lastRedirectTarget);
        m_finalBulkContractSelected.startAction();
    }

    @Override
    public void setupHourglass() {
        m_hourglassState.startAction();
    }

    /**
     * The activity is looked up when the posted task runs, so the message goes to whichever screen
     * is attached then, and it is dropped if none is.
     */
    @Override
    public void msg(final String msg) {
        runOnUIThread(() -> {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity) activity();
            if (activity != null) {
                activity.showMessage(msg);
            }
        });
    }

    @Override
    public void cleanup(Activity activity) {
        cleanup((AbstractContractSelectActivity) activity);
    }

    /**
     * Base cleanup runs only for query screens that have not handed off to another selection
     * screen.
     */
    protected void cleanup(AbstractContractSelectActivity activity) {
        if (!m_isContractSelect && activity instanceof BaseQueryContractActivity) {
            super.cleanup(activity);
        }
    }

    /**
     * Removes both progress indicators so no loading UI is left when the subscription ends.
     */
    @Override
    public void onUnsubscribe() {
        clearStateSync(m_hourglassState);
        clearStateSync(m_typeAheadLoadingState);
    }

    /**
     * Only ContractSelectActivity reacts; other screens ignore selector changes.
     */
    @Override
    public void notifyUiChange() {
        runOnUIThread(() -> {
            Activity activity = activity();
            if (activity instanceof ContractSelectActivity) {
                ((ContractSelectActivity) activity).reload();
            }
        });
    }

    /**
     * The lambda reads m_lastContractList when it runs, so a second call before the post executes
     * replaces the list that the first one shows.
     */
    @Override
    public void quickAddToWatchlist(final List contractList, final ContractSelector.QuickAddToWatchlist quickAddToWatchlist) {
        m_lastContractList = contractList;
        runOnUIThread(() -> {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity) activity();
            if (activity != null) {
                activity.quickAddToWatchlist(m_lastContractList, quickAddToWatchlist);
            }
        });
    }

    /**
     * Checks market-data availability for the selected contract, then delivers the intent and
     * result to the screen through m_alraFenMdState.
     */
    void openAlraFenIfAvailable(final Intent intent, ContractSelectedParcelable wrapper) {
        queryMarketDataAvailability(wrapper, available -> alraFenMdReceived(intent, available));
    }

    /**
     * The result is passed to a task on the AWorker queue before the state is started.
     */
    private void alraFenMdReceived(Intent intent, boolean available) {
        Runnable task = () -> m_alraFenMdState.mdReceived(intent, available);
        AWorker.instance().addTask(task);
    }

    /**
     * Subscribes to last price, last size and symbol on the contract's record and starts the
     * hourglass. The first update with a non-null availability string cancels the timeout and
     * reports whether AlraFen is enabled. If no such update arrives within 3000 ms, the listener
     * is removed and false is reported.
     */
    private void queryMarketDataAvailability(ContractSelectedParcelable wrapper, MdRequestCallback callback) {
        final Record record = Control.instance().getRecord(wrapper.conidExch());
        final FlagsHolder flags = new FlagsHolder(MktDataField.LAST_PRICE, MktDataField.LAST_SIZE, MktDataField.SYMBOL);

        setupHourglass();
        // The handler uses the main looper, so the timeout task runs on the UI thread.
        Handler timer = new Handler(Looper.getMainLooper());
        final RecordListener[] listener = new RecordListener[1];

        // gives up on book trader availability if no market data arrives in time
        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                timer.removeCallbacks(this);
                record.unsubscribe(listener[0]);
                callback.onResult(false);
            }
        };
        m_mdHourglassState.mdRequested(timerTask);
        timer.postDelayed(timerTask, 3 * 1000);

        // The listener is kept in a local holder so both the timeout and the update path unsubscribe
        // the same instance, even when a second call starts before the first request finishes.
        listener[0] = new RecordListener(updatedRecord -> {
            String mdAvailability = updatedRecord.mktDataAvailability();
            if (mdAvailability != null) {
                timer.removeCallbacks(timerTask);
                record.unsubscribe(listener[0]);
                callback.onResult(MktDataAvailability.isAlraFenEnabled(mdAvailability));
            }
        }, flags);

        // Subscription happens only after listener[0] is assigned, so the update handler always
        // sees the listener it must unsubscribe.
        record.subscribe(listener[0]);
    }

    @Override
    public void clearStateSync() {
        clearStateSync(null);
    }

    /**
     * Unlike startOptionChain, no intent counter is forwarded and no inline-mode subscription is
     * removed before the web chain is launched.
     */
    private void startWebOptionChain(Activity activity, String chainType, TypeGroupSubsection subsection) {
        final String underlyingSectype = underlyingSectype(subsection);
        final int undId = subsection.underlyingConid();
        final String symbol = subsection.symbol();
        final String exchange = subsection.exchange();
        final String conidEx = new ConidEx(undId, exchange).conIdExchange();

        saveToRecentInstruments(subsection, symbol);

        final Intent intent = WebAppComboActivity.getStartActivityIntent(activity,
                conidEx, symbol, underlyingSectype, chainType, m_selector.targetActivityIsDefined());

        requestContractSelect(intent);
    }

    /**
     * Checks run in fixed priority: a subsection with both stock and index parts reports STK; with
     * none of STK, IND or CASH the result is null.
     */
    private String underlyingSectype(TypeGroupSubsection subsection) {
        String underlyingSectype = null;
        if (subsection.containsStkSubSection()) {
            underlyingSectype = SecType.STK.key();
        } else if (subsection.containsIndexSubSection()) {
            underlyingSectype = SecType.IND.key();
        } else if (subsection.containsCashSubSection()) {
            underlyingSectype = SecType.CASH.key();
        }
        return underlyingSectype;
    }

    /**
     * Uses a new StatefullSubscription.MdRequestHourglassState, not this subscription's own
     * m_mdHourglassState.
     */
    public void openContractDetails(final FragmentActivity activity, String conidEx, String symbol, final Runnable onStartAction) {
        new ContractDetailsOpenLogic().open(new StatefullSubscription.MdRequestHourglassState(), activity, conidEx, symbol, onStartAction);
    }

    /**
     * Holds the availability result until a query screen is attached, then asks that screen to
     * open AlraFen if available.
     */
    private class AlraFenMdReceivedState extends SinglePassUiState {
        private Intent m_intent;
        private boolean m_available;

        @Override
        public void showImpl(Activity activity) {
            showImpl((AbstractContractSelectActivity) activity);
        }

        protected void showImpl(AbstractContractSelectActivity activity) {
            if (activity instanceof BaseQueryContractActivity) {
                BaseQueryContractActivity qca = (BaseQueryContractActivity) activity;
                qca.openAlraFenIfAvailable(m_intent, m_available);
            }
        }

        private void mdReceived(Intent intent, boolean available) {
            // While this state is current, a newer result is ignored, so the pending intent and
            // flag are not overwritten.
            if (currentState() == this) {
                return;
            }

            m_intent = intent;
            m_available = available;
            startAction();
        }
    }

    /**
     * Final single selection: the query screen exits with the parcel and redirect target.
     */
    private class FinalContractSelected extends AbstractContractSelected {
        private ContractSelectedParcelable m_selected;
        private RedirectTarget m_redirectTarget;

        private FinalContractSelected() {
            super();
        }

        void setupState(ContractSelectedParcelable selected, RedirectTarget redirectTarget) {
            m_selected = selected;
            m_redirectTarget = redirectTarget;
        }

        @Override
        protected void selectContract() {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity) activity();
            if (activity != null) {
                ((BaseQueryContractActivity) activity).exitActivity(m_selected, m_redirectTarget);
            }
        }
    }

    /**
     * Bulk variant: it exits only when the attached screen is a query activity.
     */
    private class FinalBulkContractSelected extends AbstractContractSelected {
        private ContractSelectedParcelable[] m_contracts;
        private RedirectTarget m_redirectTarget;

        private FinalBulkContractSelected() {
            super();
        }

        void setupState(ContractSelectedParcelable[] contracts, RedirectTarget redirectTarget) {
            m_contracts = contracts;
            m_redirectTarget = redirectTarget;
        }

        @Override
        protected void selectContract() {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity) activity();
            if (activity instanceof BaseQueryContractActivity) {
                ((BaseQueryContractActivity) activity).exitActivity(m_contracts, m_redirectTarget);
            }
        }
    }

    /**
     * On a query screen, the contract is handed back, auto-select is cleared and the state is
     * removed. With no activity, needRecreate reports true. On any other screen, needRecreate
     * reports true and that screen is finished with RESULT_OK.
     */
    private abstract class AbstractContractSelected extends BaseState {
        private boolean m_needRecreate;

        private AbstractContractSelected() {
            super(false);
        }

        protected abstract void selectContract();

        @Override
        public void show() {
            final Activity activity = activity();
            if (activity instanceof BaseQueryContractActivity) {
                m_needRecreate = false;
                m_autoSelectEntry = false;
                selectContract();
                clearStateSync(this);
            } else if (activity == null) {
                m_needRecreate = true;
            } else {
                m_needRecreate = true;
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        }

        @Override
        public void actionImpl() {
        }

        @Override
        public boolean needRecreate() {
            return m_needRecreate;
        }
    }

    /**
     * Hourglass for market-data waits; mdRequested passes the timeout task to cancelCallback
     * before the hourglass starts.
     */
    private class MdRequestHourglassState extends HourglassState {
        private MdRequestHourglassState() {
            super(true);
        }

        private void mdRequested(Runnable timerTask) {
            cancelCallback(timerTask);
            startAction();
        }
    }

    /**
     * Shows the type-ahead loading flag on the attached screen and clears it on hide; nothing is
     * done if no screen is attached.
     */
    private class TypeAheadLoadingState extends AbstractState {
        @Override
        public void doAction() {
        }

        @Override
        public void show() {
            loading(true);
        }

        private void loading(boolean setLoading) {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity) activity();
            if (activity != null) {
                activity.setTypeAheadLoading(setLoading);
            }
        }

        @Override
        public void hide() {
            loading(false);
        }
    }

    /**
     * Hands the last result, search text, tab and search type to a query screen. checkEmptyList
     * runs once per startAction() and is skipped after startAction(true). On other screens the
     * state is logged and cleared.
     */
    private class TypeGroupLoadedState extends AbstractState {
        private boolean m_infoShown;
        private boolean m_forceRecreate;

        @Override
        public void doAction() {
        }

        @Override
        public void startAction() {
            m_infoShown = false;
            super.startAction();
        }

        public void startAction(boolean infoShown) {
            m_infoShown = infoShown;
            super.startAction();
        }

        @Override
        public void show() {
            AbstractContractSelectActivity activity = (AbstractContractSelectActivity) activity();
            if (activity instanceof BaseQueryContractActivity) {
                BaseQueryContractActivity qca = (BaseQueryContractActivity) activity;
                qca.typeGroupLoaded(m_lastSearchResult, m_lastSearch, m_lastSelectedTab, m_lastSearchType);
                if (!m_infoShown) {
                    m_infoShown = true;
                    qca.checkEmptyList();
                }
            } else {
                if (activity != null) {
                    logger().log("TypeGroupLoaded is called form activity=" + activity + "[" + activity.getClass().getName() + "];", true);
                } else {
                    logger().err("Activity is null for TypeGroupLoaded");
                }
                clearStateSync(this);
            }
        }

        @Override
        public void hide() {
        }

        /**
         * A forced recreate is consumed on first read; after that the base rule applies.
         */
        @Override
        public boolean needRecreate() {
            if (m_forceRecreate) {
                m_forceRecreate = false;
                return true;
            }
            return super.needRecreate();
        }

        public void forceRecreate() {
            m_forceRecreate = true;
        }
    }

    /**
     * Each callback starts a new single-pass state created when this method runs: the request
     * dialog, the pending dialog, or the legacy fallback dialog. Nothing happens without an
     * attached activity.
     */
    @Override
    public void requestOptionsPermissionsWithAccountSelectionIfNeeded() {
        final AbstractContractSelectActivity activity = (AbstractContractSelectActivity) activity();
        if (activity != null) {
            OptionsUserCapabilitiesHelper.Companion.sendRequestWithAccountSelectionIfNeeded(activity, new OptionsUserCapabilitiesHelper.Callbacks(
                    new OptionPermissionsShowState(ImpactPromoWebAppType.OPTIONS_REQUEST)::startAction,
                    new OptionPermissionsShowState(ImpactPromoWebAppType.OPTIONS_PENDING)::startAction,
                    new OptionPermissionsFallbackState()::startAction
            ));
        }
    }

    /**
     * Shows the options-trading permissions dialog for the web-app type given at construction.
     */
    private class OptionPermissionsShowState extends SinglePassUiState {
        private final ImpactPromoWebAppType webAppType;

        @Override
        public void showImpl(Activity activity) {
            showImpl((AbstractContractSelectActivity) activity);
        }

        private OptionPermissionsShowState(ImpactPromoWebAppType webAppType) {
            this.webAppType = webAppType;
        }

        protected void showImpl(AbstractContractSelectActivity activity) {
            OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsDialog(activity.getSupportFragmentManager(), webAppType);
        }
    }

    /**
     * Fallback that shows the legacy options permissions dialog.
     */
    private class OptionPermissionsFallbackState extends SinglePassUiState {
        @Override
        public void showImpl(Activity activity) {
            showImpl((AbstractContractSelectActivity) activity);
        }

        protected void showImpl(AbstractContractSelectActivity activity) {
            OptionsUserCapabilitiesHelper.showOptionsTradingPermissionsLegacyDialog(activity.getSupportFragmentManager());
        }
    }

    @Override
    public String loggerName() {
        return "QueryContractSubscription";
    }

    public UiContractSelector selector() {
        return m_selector;
    }

    public String lastSearch() {
        return m_lastSearch;
    }

    /**
     * The stored tab is passed back on each redraw; a new result or a failed query resets it to 0.
     */
    public void tabSelected(int id) {
        m_lastSelectedTab = id;
    }

    public Boolean showRestrictedSecTypes() {
        return m_showRestrictedSecTypes;
    }

    /**
     * Null means the screen has not chosen yet; a new displayed result resets it to null.
     */
    public void showRestrictedSecTypes(Boolean showRestrictedSecTypes) {
        m_showRestrictedSecTypes = showRestrictedSecTypes;
    }

    public void expandedItemPositions(int[] expandedPositions) {
        m_expandedItemPositions = expandedPositions;
    }

    public int[] expandedItemPositions() {
        return m_expandedItemPositions;
    }

    /**
     * Lets the screen lower the hand-off flag again so that cleanup calls the base cleanup.
     */
    public void isContractSelect(boolean isContractSelect) {
        m_isContractSelect = isContractSelect;
    }

    /**
     * Changes how launched screens are stacked and whether the current one is finished.
     */
    public void inlineSearchMode(boolean inlineSearchMode) {
        m_inlineSearchMode = inlineSearchMode;
    }

    /**
     * One-shot: the next finishCurrentScreen or final selection clears it.
     */
    public void autoSelectEntry(boolean autoSelectEntry) {
        m_autoSelectEntry = autoSelectEntry;
    }

    public boolean autoSelectEntry() {
        return m_autoSelectEntry;
    }
}
