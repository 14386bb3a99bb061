/*
 * Shows the user's trades in a list backed by a TradesSubscription, with an optional strip for
 * picking one of the last seven days, a local text search over symbols and a sort bottom sheet.
 * The views are wired in onViewCreatedGuarded. onResumeGuarded then sets the server-side filter
 * and market data fields, hands the subscription's data model to the adapter and resubscribes when
 * either changed. The subscription holds the shared state: its filter, the selected day index and
 * the local-search mode, whose changes drive the day strip, the filter icon and field, and the row
 * predicate. Data events arrive in dataChanged and refresh the progress bar, placeholder, footer
 * and adapter.
 */
package com.lannelor.activity.trades;

import amc.datamodel.orders.SymbolFilter;
import amc.datamodel.trades.TradesDataModel;
import amc.datamodel.trades.TradesFilter;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.liveorders.OrdersTradesUtils;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ViewPortRestoreLogic;
import com.connection.util.BaseUtils;
import com.google.android.material.textfield.TextInputLayout;

import control.Control;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kotlin.Unit;

import mktdata.FlagsHolder;

import trades.Trade;
import trades.TradeSortMethod;
import trades.TradesSortBottomSheetDialogFragment;
import trades.TradesSortViewModel;
import trades.TradesSortViewState;

import utils.S;
import utils.TwsLocalBroadcastObserver;

/**
 * A trades fragment, shows user trades, selectable by day, including the current day
 */
public class TradesFragment extends BaseTradesFragment<TradesSubscription> {
    /**
     * This bit array enables all 7 possible values in the server call for the historical days of trades:
     * 0-6: 0 - current day, 1 - yesterday, .... 6 - 7 days ago
     */
    public static final int MAX_DAYS_FLAG = 127;

    /**
     * The base list of market data fields that need to be requested from the server
     */
    private static final FlagsHolder BASE_FLAGS = new FlagsHolder(0,
            23,
            24,
            19,
            28,
            2,
            17,
            15,
            1,
            16,
            18,
            37,
            39,
            40,
            64
    );

    /**
     * Built in onViewCreatedGuarded by createAdapter and null until then, which filterChanged and
     * updateEmptyState check before using it.
     */
    protected TradesAdapter m_adapter;

    protected ListView m_tradesList;

    /**
     * Scoped to this fragment and obtained in onCreateGuarded only when an activity is attached;
     * its state observer is registered against the view lifecycle.
     */
    private TradesSortViewModel m_tradesSortViewModel;

    private ViewGroup m_sortPill;

    private TextView m_tvSortText;

    private ViewGroup m_listContainer;
    private ViewGroup m_placeholder;

    private RecyclerView m_dayRecyclerView;

    /**
     *  Adapter of the selectable trade days
     */
    private TradesDayAdapter m_tradesDayAdapter;

    /**
     * Parent of the day strip; this holder, not the strip, is hidden when the feature is off or
     * when the filter is more than a plain days filter.
     */
    private View m_dayRecyclerViewHolder;

    /**
     * Saves and restores the list scroll position, both in the instance-state bundle and in the
     * fragment arguments.
     */
    private ViewPortRestoreLogic m_viewPortRestoreLogic;

    /**
     * Footer shown when there are zero commission trades
     */
    private View m_regulatoryFeesView;

    private ProgressBar m_progressBar;
    private EditText m_etFilter;
    private ImageView m_ivFilter;

    /**
     * Wraps the search text field, shown only while local search mode is on; m_ivFilter is shown
     * only while it is off.
     */
    private TextInputLayout m_tilFilter;
    private View m_filterSortPanel;

    /**
     * Every key yields a new TradesSubscription; extra params are ignored.
     */
    @Override
    public TradesSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new TradesSubscription(key);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if(getActivity() != null) {
            m_tradesSortViewModel = new ViewModelProvider(this).get(TradesSortViewModel.class);
        }
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trades, null);
    }

    private void assignViewReferences(View view) {
        m_listContainer = view.findViewById(R.id.listContainer);
        m_placeholder = view.findViewById(R.id.placeholder);
        m_progressBar = view.findViewById(R.id.progressBar);
        m_dayRecyclerView = view.findViewById(R.id.dayRecyclerView);
        m_dayRecyclerViewHolder = view.findViewById(R.id.dayRecyclerViewHolder);
        m_tradesList = view.findViewById(R.id.trades_list);

        m_filterSortPanel = view.findViewById(R.id.filterSortPanel);
        m_tilFilter = view.findViewById(R.id.tilFilter);
        m_etFilter = view.findViewById(R.id.etFilter);
        m_ivFilter = view.findViewById(R.id.ivFilter);

        m_sortPill = view.findViewById(R.id.sortPill);
        m_tvSortText = view.findViewById(R.id.tvSortText);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // Must run first, since every later step reads the view fields it assigns.
        assignViewReferences(view);

        BaseUIUtil.visibleOrGone(m_sortPill, false);
        BaseUIUtil.visibleOrGone(m_ivFilter, false);

        m_adapter = createAdapter();

        //initially hidden
        BaseUIUtil.visibleOrGone(m_tilFilter, false);

        // The day strip is built only when the server allows it and enableSevenDaysTrades returns
        // true; otherwise m_tradesDayAdapter stays null and its holder is hidden.
        if (Control.instance().allowedFeatures().allowSevenDaysOfTrades() && enableSevenDaysTrades()) {
            m_tradesDayAdapter = new TradesDayAdapter(getActivity());
            m_dayRecyclerView.setAdapter(m_tradesDayAdapter);

            m_tradesDayAdapter.setOnItemSelectedListener((source, selectionIndex, isTouchSelection) -> {
                TradesDayAdapter.Data selection = (TradesDayAdapter.Data) ((TradesDayAdapter) source).getSelection();
                TradesSubscription subscription = getOrCreateSubscription();
                // The position is stored on the subscription before any filter change, so
                // filterForSelectedDay and filterChanged read the new day. The filter is replaced
                // only outside local search mode, where the all-days filter must stay in place.
                subscription.tradesDaySelected(m_tradesDayAdapter.getPosition(selection));

                if (selection != null && !subscription.getCurrentLocalSearchModeEnabledState()) {
                    subscription.setFilter(TradesFilter.getFilterByDays(selection.m_dayFlag), true);
                }
            });
        } else {
            m_dayRecyclerViewHolder.setVisibility(View.GONE);
        }

        /* Setup view port restore */
        m_viewPortRestoreLogic = new ViewPortRestoreLogic(m_tradesList);
        // Restores from the saved bundle here; the copy kept in the arguments is restored again in
        // onResumeGuarded.
        m_viewPortRestoreLogic.restore(savedInstanceState);
        m_tradesList.setOnItemClickListener((parent, clickedView, position, id) -> {
            TradesTableRow openingOrder = (TradesTableRow) m_adapter.getItem(position);
            // Null items and rows for which isTradeRow is false do nothing on click.
            if (openingOrder != null && openingOrder.isTradeRow()) {
                openTradeDetails(openingOrder);
            }
        });

        updateListFooters();

        m_sortPill.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                BaseUIUtil.hideSoftKeyboard(activity);
                m_etFilter.clearFocus();

                FragmentManager fragmentManager = getChildFragmentManager();
                // The tag check keeps repeated taps from stacking a second sort sheet while one is
                // already showing.
                if (fragmentManager.findFragmentByTag("TradesSortBottomSheetDialogFragment") == null) {
                    TradesSortBottomSheetDialogFragment tradesSortBottomSheet =
                            TradesSortBottomSheetDialogFragment.Companion.newInstance();

                    tradesSortBottomSheet.show(fragmentManager, "TradesSortBottomSheetDialogFragment");
                }
            }
        });

        // With custom loading off, both start hidden and dataChanged never toggles the progress
        // bar.
        if (!supportsCustomEmptyStatesAndCustomLoading()) {
            BaseUIUtil.visibleOrGone(m_progressBar, false);
            BaseUIUtil.visibleOrGone(m_placeholder, false);
        }

        if (!supportsLocalSearchAndLocalSort()) {
            BaseUIUtil.visibleOrGone(m_filterSortPanel, false);
        }

        m_tradesSortViewModel.addStateObserver(getViewLifecycleOwner(), (Observer<TradesSortViewState>) tradesSortViewState -> {
            if (supportsLocalSearchAndLocalSort()) {
                m_tvSortText.setText(tradesSortViewState.getSelectedSortMethod().getSortName());

                // The list is re-sorted and scrolled to the top only when the adapter reports that
                // the sort method actually changed, so re-emitted states do not make the list
                // jump.
                if (m_tradesSortViewModel.getCurrentState() != null) {
                    boolean updated = m_adapter.updateTradeSortMethodAndNotify(tradesSortViewState.getSelectedSortMethod());
                    if (updated) {
                        if (m_tradesList != null) {
                            m_tradesList.smoothScrollToPosition(0);
                        }
                    }
                }
            } else {
                // Without local sort, the default sort method is forced whatever the sheet
                // selected.
                m_adapter.updateTradeSortMethodAndNotify(TradeSortMethod.Companion.getDefaultSortMethod());
            }
        });

        // Tied to the view lifecycle, so the scroll-up broadcast stops being handled once the view
        // is destroyed.
        getViewLifecycleOwner().getLifecycle().addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("com.lannelor.SCROLL_UP_ACTION"), (context, intent) -> {
            m_tradesList.smoothScrollToPosition(-10);
            return Unit.INSTANCE;
        }));
    }

    /**
     * Overridable factory, so subclasses can supply their own TradesAdapter.
     */
    public TradesAdapter createAdapter() {
        return new TradesAdapter(this);
    }

    @Override
    public void onResumeGuarded() {
        final TradesSubscription subscription = getOrCreateSubscription();

        String conidEx = getArguments() != null ? getArguments().getString("com.lannelor.activity.conidExchange") : "";
        // Without arguments, both values take the defaults shown. query is true only when a
        // contract or an order id is present and setFilter reports a change; the &&
        // short-circuits, so setFilter is not called otherwise.
        long orderId = getArguments() != null ? getArguments().getLong("com.lannelor.act.order.orderId", Long.MAX_VALUE) : Long.MAX_VALUE;

        /* Set trades filter for the given orderId or contract */
        boolean query = (BaseUtils.isNotNull(conidEx) || (!S.isNull(orderId))) && subscription.setFilter(TradesFilter.getFilterByConIdEx(conidEx).orderId(orderId), false);

        final TradesDataModel model = subscription.dataModel();

        m_adapter.dataModel(model);

        /* Set market data base fields */
        FlagsHolder tableFields = new FlagsHolder(BASE_FLAGS);
        // Builds a new holder from BASE_FLAGS, then adds the fields that the adapter's columns
        // need.
        tableFields.addAll(m_adapter.getColumnsMktDataField());

        if (Control.instance().allowedFeatures().allowWebTaxOpt()) {
            tableFields.add(34);
        }

        // A true result here, or a true query, triggers the resubscription below.
        boolean fields = subscription.setFlags(tableFields);
        m_adapter.dataChanged();
        m_adapter.notifyDataSetChanged();
        m_adapter.adjustHeaders();

        // Posted so the restore runs after the list has processed the refreshed adapter data.
        m_tradesList.post(() -> m_viewPortRestoreLogic.restore(getArguments()));

        /* If the filter or the market data fields changed then resubscribe */
        if (fields || query) {
            subscription.setSubscribed(false);
        }

        /* Set current day if no filter is specified */
        filterChanged();

        // Local search is wired only outside conid and symbol search; setupLocalSearch registers
        // the mode observer for the current view lifecycle.
        if (supportsLocalSearchAndLocalSort() && !isInSearchByConIdExOrSearchByExactSymbolMode()) {
            setupLocalSearch();
        }

        updateFilterAndSortIconVisibilities();

        m_tradesSortViewModel.updateSelectedSortMethod();
    }

    /**
     * Local search is displayed only when not in "search by conIdEx or exact symbol" mode.
     **/
    private void updateFilterAndSortIconVisibilities() {
        // The icon and the text field never show together: with the mode on only the field shows,
        // with it off only the icon, and in conid or symbol mode neither shows.
        boolean isInSearchByConIdExOrSearchByExactSymbolMode = isInSearchByConIdExOrSearchByExactSymbolMode();
        boolean isSearchModeEnabled = getOrCreateSubscription().getCurrentLocalSearchModeEnabledState();

        BaseUIUtil.visibleOrGone(m_ivFilter, !isInSearchByConIdExOrSearchByExactSymbolMode && !isSearchModeEnabled);
        BaseUIUtil.visibleOrGone(m_tilFilter, !isInSearchByConIdExOrSearchByExactSymbolMode && isSearchModeEnabled);
    }

    /**
     * When enabled, shows the strip and narrows the filter to the selected day; for example, index
     * 2 gives days flag 1<<2 = 4. When disabled, hides the strip and requests all seven days with
     * MAX_DAYS_FLAG, so local search spans the whole history.
     */
    private void setSevenDaysOfTradeEnabledState(boolean enabled) {
        BaseUIUtil.visibleOrGone(m_dayRecyclerView, enabled);

        TradesFilter filterToSet = enabled ? filterForSelectedDay() : TradesFilter.getFilterByDays(MAX_DAYS_FLAG);
        TradesSubscription subscription = getOrCreateSubscription();

        subscription.setFilter(filterToSet, true);
    }

    /**
     * Kept in a field so the same instance can be removed in
     * onEnterParameterizedQueryContractSearch. On each mode change it swaps the icon and field,
     * toggles the day strip and filter, and applies or drops the search predicate along with focus
     * and keyboard.
     */
    private final Observer<Boolean> m_localSearchModeEnabledStateObserver = isLocalSearchEnabled -> {
        updateFilterAndSortIconVisibilities();

        setSevenDaysOfTradeEnabledState(!isLocalSearchEnabled && !isInSearchByConIdExOrSearchByExactSymbolMode());

        if (isLocalSearchEnabled) {
            applyLocalSearch(getLocalSearchPredicate());
            m_etFilter.requestFocus();
            BaseUIUtil.showSoftKeyboard(m_etFilter);
        } else {
            applyLocalSearch(null);
            BaseUIUtil.hideSoftKeyboard(getActivity());
            m_etFilter.clearFocus();
        }
    };

    private void setupLocalSearch() {
        TradesSubscription subscription = getOrCreateSubscription();

        // Registered against the view lifecycle owner; calling setupLocalSearch again after
        // onEnterParameterizedQueryContractSearch re-adds the observer that method removed.
        subscription.addLocalSearchModeEnabledStateObserver(getViewLifecycleOwner(), m_localSearchModeEnabledStateObserver);

        m_ivFilter.setOnClickListener(v -> {
            subscription.setLocalSearchModeEnabledState(true);
        });

        m_tilFilter.setEndIconOnClickListener(v -> {
            clearLocalSearch();
        });

        m_tilFilter.setStartIconOnClickListener(v -> {
            BaseUIUtil.hideSoftKeyboard(getActivity());
            m_etFilter.clearFocus();
        });

        // The search key closes the keyboard but keeps the text and the filter; other actions fall
        // through to default handling.
        m_etFilter.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                BaseUIUtil.hideSoftKeyboard(getActivity());
                m_etFilter.clearFocus();
                return true;
            }

            return false;
        });

        m_etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The predicate captures the text when it is built, so it is rebuilt on every
                // edit.
                applyLocalSearch(getLocalSearchPredicate());
            }
        });
    }

    public void clearLocalSearch() {
        // With the text watcher attached, setText fires afterTextChanged with an empty-text
        // predicate. The explicit null then removes filtering entirely before the mode is switched
        // off, and the mode observer restores the day filter.
        m_etFilter.setText("");
        applyLocalSearch(null);

        TradesSubscription subscription = getOrCreateSubscription();
        subscription.setLocalSearchModeEnabledState(false);
    }

    private void applyLocalSearch(Predicate<TradesTableRow> predicate) {
        // A null predicate means no filtering. The empty state is re-evaluated because rows may
        // have appeared or vanished.
        m_adapter.setRowFilterPredicate(predicate);
        m_adapter.calculateFilteredRowsAndNotify();

        updateEmptyState();
    }

    private Predicate<TradesTableRow> getLocalSearchPredicate() {
        // The text is lower-cased and split on single spaces once, when the predicate is built,
        // not per row.
        String searchText = m_etFilter.getText().toString().toLowerCase();
        String[] words = searchText.split(" ");

        return row -> {
            // An empty search keeps every row, and non-trade rows are kept whatever the text.
            if (searchText.isEmpty()) {
                return true;
            }

            if (row instanceof TradesTableRow.NonTradeRow) {
                return true;
            }

            Trade trade = row.trade();
            if (trade == null) {
                return false;
            }

            String symbol = row.getSymbol();
            if (symbol == null || symbol.isEmpty()) {
                return false;
            }

            //checking if any symbol word is starting with at least one of searched words
            String[] symbolWords = symbol.toLowerCase().split(" ");
            // A row matches when any symbol word starts with any search word, ignoring case; empty
            // pieces left by repeated spaces are skipped. Example: the text "app in" gives app and
            // in, and the symbol "APPLE INC" gives apple and inc; apple starts with app, so the
            // row is kept. The break leaves only the inner loop, which does not change the result.
            boolean found = false;
            for (String symbolWord : symbolWords) {
                for (String word : words) {
                    if (!symbolWord.isEmpty() && !word.isEmpty() && symbolWord.startsWith(word)) {
                        found = true;
                        break;
                    }
                }
            }
            return found;
        };
    }


    /**
     * The list is not read; only the placeholder, sort pill and list visibility are recomputed.
     */
    public void dataSetChanged(List<Trade> tradeList) {
        updateEmptyState();
    }

    /**
     * Updates day selection depending on the filter. If no filter is set then the first day is selected,
     * if only a days filter is set then the selected day is shown, else the day selector is hidden
     */
    @Override
    public void filterChanged() {
        // Guards calls that arrive before onViewCreatedGuarded has built the adapter.
        if(m_adapter == null) {
            return;
        }

        TradesSubscription subscription = getOrCreateSubscription();
        TradesFilter filter = subscription.filter();

        if (filter == null) {
            // if we don't have filter then we just select the day at first position
            if (m_tradesDayAdapter != null) {
                m_tradesDayAdapter.setSelection(m_tradesDayAdapter.getData(0));
                m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else if (TradesFilter.isOnlyDaysFilter(filter)) {
            // if we have days only filter then we can see selected day
            if (m_tradesDayAdapter != null) {
                // The selection follows the day index stored on the subscription, not the flag
                // bits in the filter.
                m_tradesDayAdapter.setSelection(m_tradesDayAdapter.getData(subscription.tradesDaySelected()));
                m_dayRecyclerViewHolder.setVisibility(View.VISIBLE);
            }
        } else {
            // if have another filter or we have both filters then we cannot show days
            m_dayRecyclerViewHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceGuarded(Bundle savedInstanceState) {
        // The scroll position is written to both the bundle and the arguments; onResumeGuarded
        // restores the copy in the arguments.
        m_viewPortRestoreLogic.save(savedInstanceState);
        m_viewPortRestoreLogic.save(getArguments());
        super.onSaveInstanceGuarded(savedInstanceState);
    }

    public void dataChanged(TradesDataModel.TradesUpdateEvents event) {
        // Only LOADING and UPDATE events touch progress and list visibility: the spinner shows
        // until the model reports a response, then the list replaces it.
        if (supportsCustomEmptyStatesAndCustomLoading() && (event == TradesDataModel.TradesUpdateEvents.LOADING || event == TradesDataModel.TradesUpdateEvents.UPDATE)) {
            final TradesDataModel model = getOrCreateSubscription().dataModel();
            boolean dataReceived = model.responseReceived();

            BaseUIUtil.visibleOrGone(m_progressBar, !dataReceived);
            BaseUIUtil.visibleOrGone(m_listContainer, dataReceived);

            updateEmptyState();
        }

        // The footer and adapter are refreshed for every event type.
        updateListFooters();
        m_adapter.dataChanged();
        m_adapter.notifyDataSetChanged();
    }

    public void updateEmptyState() {
        if (!supportsLocalSearchAndLocalSort()) {
            return;
        }

        if (m_adapter == null) {
            return;
        }

        // Non-trade rows are excluded, so a search that hides every trade counts as empty.
        List<TradesTableRow> rows = m_adapter.getSortedRows();

        List<TradesTableRow> filteredRows = rows
                .stream()
                .filter(row -> !(row instanceof TradesTableRow.NonTradeRow))
                .collect(Collectors.toList());

        TradesSubscription tradesSubscription = getOrCreateSubscription();

        boolean isModelEmpty = tradesSubscription.dataModel().tradesList().isEmpty();
        boolean dataReceived = tradesSubscription.dataModel().responseReceived();
        boolean noFilteredDataReceived = tradesSubscription.dataModel().responseReceived() && tradesSubscription.getCurrentLocalSearchModeEnabledState() && filteredRows.isEmpty();
        // The placeholder shows either after a response with no trades at all, or when local
        // search is on and no trade matches.
        boolean isPlaceholderVisible = (isModelEmpty && dataReceived) || noFilteredDataReceived;

        BaseUIUtil.visibleOrGone(m_placeholder, isPlaceholderVisible);

        // The sort pill shows when trades exist after a response, and outside conid or symbol
        // search even when the list is empty.
        BaseUIUtil.visibleOrGone(m_sortPill, (!isModelEmpty && dataReceived) || !isInSearchByConIdExOrSearchByExactSymbolMode());
        // The list shows only after a response and only while the placeholder is hidden.
        BaseUIUtil.visibleOrGone(m_listContainer, !isPlaceholderVisible && tradesSubscription.dataModel().responseReceived());
    }

    /**
     * Stores the scroll position in the arguments, which onResumeGuarded restores from.
     */
    public void resubscribed() {
        if (m_viewPortRestoreLogic != null) {
            m_viewPortRestoreLogic.save(getArguments()); //write down view port
        }
    }

    /**
     * An existing footer is detached first and attached again only if zero-commission trades
     * remain, so repeated calls never stack it. The view is inflated on the first call that finds
     * such trades, and the reference is dropped once they are gone.
     */
    public void addOrRemoveRegulatoryFeeNote() {
        TradesSubscription subscription = getOrCreateSubscription();

        if(m_regulatoryFeesView != null) {
            m_tradesList.removeFooterView(m_regulatoryFeesView);
        } else if(subscription.dataModel().hasZeroCommissionTrades()) {
            //initial creation
            m_regulatoryFeesView = getLayoutInflater().inflate(R.layout.regulatory_fees_row, null);
        }

        if (subscription.dataModel().hasZeroCommissionTrades()) {
            //add the footer
            m_tradesList.addFooterView(m_regulatoryFeesView, null, false);
        } else if(m_regulatoryFeesView != null) {
            //we had footer and now should remove footer
            m_regulatoryFeesView = null;
        }
    }

    public void updateListFooters() {
        addOrRemoveRegulatoryFeeNote();
    }

    @Override
    public TradesFilter filter() {
        return getOrCreateSubscription().filter();
    }

    public TradesFilter filterForSelectedDay() {
        // Turns the selected day index into a one-bit days flag: index 0 gives 1 (today) and index
        // 3 gives 8.
        return TradesFilter.getFilterByDays(1 << getOrCreateSubscription().tradesDaySelected());
    }

    @Override
    public boolean filter(final SymbolFilter symbolFilter, boolean initial) {
        return getOrCreateSubscription().setFilter(symbolFilter, initial);
    }

    private boolean isSearchByConIdEx() {
        return OrdersTradesUtils.isSearchByConIdEx(getArguments());
    }

    /**
     * Symbol search may be set in this fragment's arguments or its parent's; conid search is read
     * only from this fragment's.
     */
    private boolean isInSearchByConIdExOrSearchByExactSymbolMode() {
        Fragment parentFragment = getParentFragment();

        return OrdersTradesUtils.isSearchBySymbol(getArguments()) ||
                (parentFragment != null && OrdersTradesUtils.isSearchBySymbol(parentFragment.getArguments())) ||
                OrdersTradesUtils.isSearchByConIdEx(getArguments());
    }

    @Override
    public void resetFilter() {
        // Replaces any contract or order filter with the single selected day.
        filter(filterForSelectedDay(), true);
    }

    @Override
    public void onPauseGuarded() {
        // Hides the keyboard and clears focus so the search field is not left focused after pause.
        super.onPauseGuarded();
        BaseUIUtil.hideSoftKeyboard(getActivity());
        m_etFilter.clearFocus();
    }

    @Override
    public void onExitFromParameterizedQueryContractSearch() {
        // Clears the search first, then re-registers the listeners and the mode observer that
        // onEnterParameterizedQueryContractSearch removed.
        clearLocalSearch();
        updateFilterAndSortIconVisibilities();

        if (supportsLocalSearchAndLocalSort() && !isInSearchByConIdExOrSearchByExactSymbolMode()) {
            setupLocalSearch();
        }
    }

    @Override
    public void onEnterParameterizedQueryContractSearch() {
        // The observer is removed before clearing, so switching the mode off here does not run it
        // and does not reset the day filter.
        getOrCreateSubscription().removeLocalSearchModeEnabledStateObserver(m_localSearchModeEnabledStateObserver);
        clearLocalSearch();
    }

    /**
     * Overriding this to return false hides the day strip even where the server allows it.
     */
    public boolean enableSevenDaysTrades() {
        return true;
    }

    /**
     * Overriding this to return false leaves the progress bar and placeholder hidden from the
     * start and stops dataChanged from toggling them.
     */
    public boolean supportsCustomEmptyStatesAndCustomLoading() {
        return true;
    }

    /**
     * Overriding this to return false hides the filter and sort panel, skips local search and the
     * empty-state logic, and pins the default sort.
     */
    public boolean supportsLocalSearchAndLocalSort() {
        return true;
    }
}
