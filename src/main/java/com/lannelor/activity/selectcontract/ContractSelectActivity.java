/*
 * Runs the contract selection screen: it builds one spinner row per contract parameter, keeps
 * those rows in step with the UiContractSelector held by the subscription, and turns the user's
 * choices into strike, bond parameter and mass contract requests. onCreateGuarded builds the rows
 * into the list adapter's selector area. Each onResumeGuarded then calls restoreFromSelector,
 * which pushes selector state and cached replies into the rows, and addListeners, which wires the
 * remaining callbacks. Selector wraps one Spinner row, and SelectorCallback separates silent state
 * updates (selectValue) from user changes that send requests (onValueChanged). Picking a contract
 * copies the chosen parameters into the selector and calls requestContractDetails, on a cloned
 * selector when adding to a watchlist.
 */
package com.lannelor.activity.selectcontract;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.ActivityLogic;
import com.lannelor.activity.base.BaseActivityLogic;
import com.lannelor.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.selectcontract.BaseUiContractSelector;
import com.lannelor.shared.activity.selectcontract.UiContractSelector;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.snackbar.Snackbar;

import contract.BondFilteringCommand;
import contract.ContractSelector;
import contract.MassContractIdentifier;
import contract.SecType;
import contract.SimpleContractReply;
import contract.TypeGroupSubsection;

import control.AllowedFeatures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONObject;

import scanner.CodeText;

import utils.S;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ContractSelectActivity extends AbstractContractSelectActivity implements IPageConfigurable {
    // Format for the multiplier label under the rows; for example, a formatted multiplier of "50"
    // is shown as "1pt = 50".
    private static final String FORMATTED_MULTIPLIER_TO_SHOW = "1pt = %s";
    // Two-entry initial range used for rows whose real values are only known after a reply
    // arrives; restoreFromSelector or reinitContractSelect replaces the data later.
    private static final SimpleContractReply.Selection EMPTY_SELECTION = new SimpleContractReply.Selection(new ArrayList(Arrays.asList(new String[]{"", ""})));
    // Every Selector field stays null when its section was not needed or initSection found an
    // empty range, so every use below is null-checked.
    private Selector m_exchange;
    private Selector m_expiry;
    private Selector m_tradingClass;
    private Selector m_multiplier;
    private Selector m_dvdProtect;
    private Selector m_strikeType;
    private Selector m_strikePrice;
    private Selector m_listingExchange;

    private Selector m_bondIssuerIds;

    private View m_includeNonTradable;
    private View m_applyFilters;

    // Bond filter rows keyed by filter column id; entries are added in restoreFromSelector and
    // kept, only hidden, when a column later disappears.
    private final Map<String, Selector> m_bondDFilterSections = new Hashtable<>();

    // Listener for dividend protection. selectValue only updates the selector, so
    // setDataAndShowHide can push a default value without sending a request. onValueChanged acts
    // only when the value differs from the selector's current one.
    private final SelectorCallback m_dvdProtectListener = new SelectorCallback() {
        @Override
        public void selectValue(final Object obj) {
            // The before-change hook runs ahead of the setter so the selector can react before the
            // new value is stored.
            final UiContractSelector selector = selector();
            selector.beforeDvdProtectChange();
            selector.selectedDvdProtected(obj.toString());
        }

        @Override
        public void onValueChanged(final Object obj) {
            if (!BaseUtils.equals(obj, selector().selectedDvdProtected())) {
                selectValue(obj);
                // A real user change refetches the contract list for the new parameter set.
                selector().requestMassContractsIfNeeded();
            }
        }
    };
    // Same pattern as the dividend protection listener, for trading class.
    private final SelectorCallback m_tradingClassListener = new SelectorCallback() {

        @Override
        public void selectValue(final Object obj) {
            final UiContractSelector selector = selector();
            selector.beforeTradingClassChange();
            selector.selectedTradingClass(obj.toString());
        }

        @Override
        public void onValueChanged(final Object obj) {
            if (!BaseUtils.equals(obj, selector().selectedTradingClass())) {
                selectValue(obj);
                selector().requestMassContractsIfNeeded();
            }
        }
    };

    // Same pattern as the dividend protection listener, for multiplier.
    private final SelectorCallback m_multiplierListener = new SelectorCallback() {

        @Override
        public void selectValue(final Object obj) {
            final UiContractSelector selector = selector();
            selector.beforeMultiplierChange();
            selector.selectedMultiplier(obj.toString());
        }

        @Override
        public void onValueChanged(final Object obj) {
            if (!BaseUtils.equals(obj, selector().selectedMultiplier())) {
                selectValue(obj);
                selector().requestMassContractsIfNeeded();
            }
        }
    };

    // Issuer listener; an issuer change requests bond parameters instead of contracts, because the
    // filter columns and ranges depend on the issuer.
    private final SelectorCallback m_issuerListener = new SelectorCallback() {

        @Override
        public void onValueChanged(final Object obj) {
            if (!BaseUtils.equals(obj, selector().selectedBondIssuer())) {
                selectValue(obj);
                selector().requestBondParameters();
            }
        }

        @Override
        public void selectValue(final Object obj) {
            // The issuer spinner is filled from issuersSelection, so its items are
            // DisplayValueWrapper instances and the cast holds for values the spinner emits.
            selector().selectedBondIssuer((BondFilteringCommand.DisplayValueWrapper) obj);
        }
    };

    // Any change to any bond filter row rebuilds the whole filter from all rows, so the object
    // passed in is not used.
    private final SelectorCallback m_bondFilterListener = new SelectorCallback() {

        @Override
        public void onValueChanged(final Object obj) {
            selectValue(obj);
        }

        @Override
        public void selectValue(final Object obj) {
            createBondFilterAndRequestForContracts();
        }
    };

    private RecyclerView m_contractRecyclerView;

    private ContractSelectListAdapter m_contractListAdapter;
    private ContractSelector.QuickAddToWatchlist m_quickAddToWatchlist;
    // Label that shows the formatted multiplier, or is hidden when there is none.
    private TextView m_formattedMultiplierTextField;

    // Builds the bond filter JSON from the current rows and requests contracts only if that JSON
    // differs from the filter the selector already holds. Only columns listed in
    // selector.bondFilters() are read, so rows left over from an earlier issuer are ignored.
    private void createBondFilterAndRequestForContracts() {
        final List<BondFilteringCommand.DisplayValueWrapper> filterValues = new ArrayList<>();
        final UiContractSelector selector = selector();

        // Iterates over a copy of the selector's filter list.
        for (final BondFilteringCommand.FilterDescription f : new ArrayList<BondFilteringCommand.FilterDescription>(selector.bondFilters())) {
            final String id = f.columnId();
            final Selector s = m_bondDFilterSections.get(id);
            BondFilteringCommand.DisplayValueWrapper selectedValue = null;
            if (s != null) {
                selectedValue = (BondFilteringCommand.DisplayValueWrapper) s.selectedValue();
            }
            if (selectedValue != null) {
                filterValues.add(selectedValue);
            }
        }

        // The non-tradable flag is passed only when the selector allows non-tradable bonds, and
        // the filter values only when "apply filters" is on; otherwise null is passed for that
        // part.
        final JSONObject r = BondFilteringCommand.createFilterJson(selector.nonTradablePossible() ? selector.includeNonTradable() : null, selector.applyFilters() ? filterValues : null);
        final JSONObject bondFilter = selector.bondFilter();

        final String rStr;
        final String bondFilterStr;

        rStr = r != null ? r.toString() : null;
        bondFilterStr = bondFilter != null ? bondFilter.toString() : null;

        // Compares the string forms because JSONObject has no value equality; when both are null
        // they count as equal and no request is made.
        if (!BaseUtils.equals(rStr, bondFilterStr)) {
            selector.bondFilter(r);
            selector.requestMassContractsIfNeeded();
        }
    }

    // The page's config menu items exist only when the feedback feature is allowed.
    @Override
    public boolean configItemsPresent() {
        return AllowedFeatures.allowFeedback();
    }

    // All state lives in the subscription's selector, so every call here reads the subscription's
    // current selector.
    private UiContractSelector selector() {
        return getSubscription().selector();
    }

    // Builds the screen once. Each rebuild step needs a subscription, a section and a group; if
    // any is missing the activity ends with RESULT_CANCELED before any row is made.
    @Override
    public void onCreateGuarded(final Bundle state) {
        setContentView(R.layout.contract_select);
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            // The toolbar's navigation view, when present, simply closes the screen.
            toolbar.getNavigationViewOptional().ifPresent((Consumer<View>) x -> x.setOnClickListener(y -> finish()));
        }
        if (locateSubscription() == null) {
            finishWithCancel();
            return;
        }
        final UiContractSelector selector = selector();
        final ContractSelector.Section section = selector.section();
        if (section == null) {
            logger().err(".onCreateGuarded section was not found in selector. Finish activity");
            finishWithCancel();
            return;
        }
        final TypeGroupSubsection group = selector.group();
        if (group == null) {
            logger().err(".onCreateGuarded group was not found in selector. Finish activity");
            finishWithCancel();
            return;
        }
        initHeader(section, group);

        // The adapter must exist before any row is created, because every row is added to its
        // selectorsView(). Both callbacks ignore wrappers without a contract description, which is
        // how the "no matching contracts" item built in reinitContractSelect stays unclickable.
        m_contractListAdapter = new ContractSelectListAdapter(this, new ContractSelectListAdapter.ContractSelectListener() {
            @Override
            public void onSelected(final BaseUiContractSelector.ContractDescriptionWrapper selectedContractDescription) {
                if ((selectedContractDescription == null) || selectedContractDescription.contractDescription() == null) {
                    return;
                }
                selector.selectedContractDescription(selectedContractDescription);
                onSelectionDone(ContractSelector.QuickAddToWatchlist.NONE);
            }

            @Override
            public void onPlusSelected(final BaseUiContractSelector.ContractDescriptionWrapper selectedContractDescription) {
                if ((selectedContractDescription == null) || selectedContractDescription.contractDescription() == null) {
                    return;
                }
                selector.selectedContractDescription(selectedContractDescription);
                onSelectionDone(ContractSelector.QuickAddToWatchlist.ADD);
            }

            // Save uses the quick-add mode read from the intent, not a fixed mode.
            @Override
            public void onSave() {
                onSelectionDone(m_quickAddToWatchlist);
            }
        }
                , selector.quickAddActionEnabled()
                , (selector.isBondsType()));
        // Every parameter row below is added to this container in creation order, which sets their
        // order on screen.
        final ViewGroup scroller = m_contractListAdapter.selectorsView();

        // Exchange, month and strike rows get the no-op callback here; addListeners installs their
        // real callbacks on each resume, after restoreFromSelector has set their values.
        if (selector.needExchanges()) {
            final SimpleContractReply.Selection selection = selector.section().exchanges();
            m_exchange = new SelectorCreator().initSection(L.getString(R.string.EXCHANGE), "EXCHANGE", new SimpleContractReply.Selection(selection.selectionRange()),
                    (String) selection.defaultValue(), SelectorCallback.DUMMY_CALLBACK, this, scroller);
        }
        if (selector.needMonth()) {
            final utils.ArrayList months = section.months();
            m_expiry = new SelectorCreator().initSection(L.getString(R.string.CONTRACT_MONTH), "CONTRACT_MONTH",
                    new SimpleContractReply.Selection(months), null, SelectorCallback.DUMMY_CALLBACK, this, scroller);
        } else {
            // Without a month row, sections that carry the no-exchange marker still get the expiry
            // "*", which onSelectionDone later passes on as the month.
            if (section.hasNoExchangeMarker()) {
                selector.selectedExpiry("*");
            }
        }
        // The put/call row offers UiContractSelector.RIGHTS; the strike row starts with the
        // two-entry range and is filled from the strike cache in restoreFromSelector.
        if (selector.needStrikes()) {
            m_strikeType = new SelectorCreator().initSection(L.getString(R.string.PUT_CALL), "PUT_CALL", new SimpleContractReply.Selection(new utils.ArrayList(UiContractSelector.RIGHTS)),
                    null, SelectorCallback.DUMMY_CALLBACK, this, scroller);

            m_strikePrice = new SelectorCreator().initSection(L.getString(R.string.STRIKE), "STRIKE",
                    ContractSelectActivity.EMPTY_SELECTION, null, SelectorCallback.DUMMY_CALLBACK, this, scroller);
        }

        // These four rows are always created; rows whose selector range is empty are hidden later
        // by setDataAndShowHide.
        m_listingExchange = new SelectorCreator().initSection(L.getString(R.string.LISTING_EXCHANGE), "LISTING_EXCHANGE",
                ContractSelectActivity.EMPTY_SELECTION, null, SelectorCallback.DUMMY_CALLBACK, this, scroller);
        m_tradingClass = new SelectorCreator().initSection(L.getString(R.string.TRADING_CLASS), "TRADING_CLASS",
                ContractSelectActivity.EMPTY_SELECTION, null, m_tradingClassListener, this, scroller);
        m_dvdProtect = new SelectorCreator().initSection(L.getString(R.string.DVD_PROTECT), "DIV_PROTECT",
                ContractSelectActivity.EMPTY_SELECTION, null, m_dvdProtectListener, this, scroller);

        m_multiplier = new SelectorCreator().initSection(L.getString(R.string.MULTIPLIER), "MULTIPLIER",
                ContractSelectActivity.EMPTY_SELECTION, null, m_multiplierListener, this, scroller);

        // The issuer row appears only when there is more than one issuer; with a single issuer
        // there is nothing to choose, and m_bondIssuerIds stays null.
        if (selector.isBondsType()) {
            final SimpleContractReply.Selection issuersSelection = selector.issuersSelection();

            final List selectionRange = issuersSelection.selectionRange();
            if (!S.isNull(selectionRange) && selectionRange.size() > 1) {
                m_bondIssuerIds = new SelectorCreator().initSection(L.getString(R.string.ISSUER), "ISSUER", issuersSelection,
                        (BondFilteringCommand.DisplayValueWrapper) issuersSelection.defaultValue(), m_issuerListener, this, scroller);
            }
        }
        // A permission button appears only for restricted securities that carry a non-empty
        // permission id; the click re-reads the id from the section.
        final String ssoContractId = section.tradingPermissionSso();
        if (section.restrictedSecurity() && BaseUtils.isNotNull(ssoContractId)) {
            final View requestPermissionContainer = findViewById(R.id.request_trading_permission_container);
            requestPermissionContainer.setVisibility(View.VISIBLE);
            final TextView openLinkButton = requestPermissionContainer.findViewById(R.id.request_trading_permission_button);
            openLinkButton.setText(L.getString(R.string.REQUEST_TRADING_PERMISSION_FOR_SEC_TYPE, selector.secType().displayName()));
            openLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTradingPermissionSettings(section.tradingPermissionSso());
                }
            });
        }

        m_contractRecyclerView = findViewById(R.id.contractListView);
        m_formattedMultiplierTextField = findViewById(R.id.formattedMultiplier);
        // The quick-add mode comes from an intent extra; when it is absent the mode is NONE.
        final Serializable watchlist = getIntent().getSerializableExtra("com.lannelor.selectcontract.quick_add_to_watchlist");
        // Quick Add option should be off by default
        m_quickAddToWatchlist = watchlist == null ? ContractSelector.QuickAddToWatchlist.NONE : (ContractSelector.QuickAddToWatchlist) watchlist;

        // Sets up the RecyclerView; it must run after the adapter and m_contractRecyclerView are
        // assigned.
        postInit();
    }

    // restoreFromSelector runs before addListeners, so values restored into the exchange, month
    // and strike rows reach only the no-op callbacks the first time.
    @Override
    public void onResumeGuarded() {
        reload();
        getSubscription().isContractSelect(true);
        addListeners();
        super.onResumeGuarded();
    }

    // Pushes the selector's state into every row and starts whatever request is still missing:
    // strikes, bond parameters or mass contracts. changeApplied records whether a row fell back to
    // a default that was stored through selectValue; a single mass contract request is then sent
    // at the end instead of one per row.
    private void restoreFromSelector() {
        final UiContractSelector selector = selector();
        boolean changeApplied = false;

        if (m_exchange != null) {
            m_exchange.setSelection(selector.selectedExchange());
        }
        if (m_expiry != null) {
            m_expiry.setSelection(selector.selectedExpiry());
        }

        // Only "Call" maps to RIGHTS[0]; any other value, including null, selects RIGHTS[1].
        if (m_strikeType != null) {
            m_strikeType.setSelection(BaseUtils.equals(selector.selectedRight(), "Call") ? UiContractSelector.RIGHTS[0] : UiContractSelector.RIGHTS[1]);
        }
        // Plain assignment here and OR below: if any of the three rows stored a default value,
        // changeApplied ends up true.
        if (m_dvdProtect != null) {
            changeApplied = m_dvdProtect.setDataAndShowHide(selector.dvdProtectSelection(), selector.selectedDvdProtected());
        }
        if (m_multiplier != null) {
            changeApplied |= m_multiplier.setDataAndShowHide(selector.multiplierSelection(), selector.selectedMultiplier());
        }
        if (m_tradingClass != null) {
            changeApplied |= m_tradingClass.setDataAndShowHide(selector.tradingClassSelection(), selector.selectedTradingClass());
        }
        // Three strike states: a request in flight empties and disables the row; a known strike or
        // a strike error shows the cached strikes; otherwise the row is disabled until strikes are
        // requested for the chosen exchange and expiry.
        if (m_strikePrice != null) {
            if (!selector.strikeRequested()) {
                final String selectedStrike = selector.selectedStrike();
                if (selectedStrike != null || selector.strikeError()) {
                    m_strikePrice.setData(selector.getStrikesFromCache());
                    m_strikePrice.setSelection(selectedStrike);
                    m_strikePrice.notifyChanged();
                    // After a strike error with no selected strike, the cached list is shown but
                    // the row stays disabled.
                    m_strikePrice.setEnabled(selectedStrike != null);
                } else {
                    m_strikePrice.setEnabled(false);
                    selector.requestStrikes(selector.selectedExchange(), selector.selectedExpiry());
                }
            } else {
                m_strikePrice.setData(null);
                m_strikePrice.notifyChanged();
                m_strikePrice.setEnabled(false);
            }
        }

        // Read once so the filter row values and the mass contract request below use the same
        // filter JSON.
        final JSONObject r = selector.bondFilter();

        if (selector.isBondsType()) {
            boolean bondFilterUsed = false;
            // Bond rows can only be built once the filter descriptions have arrived; until then
            // the parameters are requested and the bond rows are left as they are.
            if (!selector.bondFiltersArrived()) {
                selector.requestBondParameters();
            } else {
                if (m_bondIssuerIds != null) {
                    m_bondIssuerIds.setDataAndShowHide(selector.issuersSelection(), selector.selectedBondIssuer());
                    // When the selector has no issuer yet, it takes the issuer the spinner settled
                    // on after setDataAndShowHide.
                    if (selector.selectedBondIssuer() == null) {
                        selector.selectedBondIssuer((BondFilteringCommand.DisplayValueWrapper) m_bondIssuerIds.selectedValue());
                    }
                }
                // For each filter column, an existing row is refilled with the column's range and
                // the value stored in the current filter JSON; a new column gets a new row with id
                // "BOND_COL_" plus the column id.
                final List<BondFilteringCommand.FilterDescription> allFilters = new ArrayList<>(selector.bondFilters());

                for (final BondFilteringCommand.FilterDescription f : allFilters) {
                    final String colId = f.columnId();
                    final List filteredValues = f.range();
                    final BondFilteringCommand.DisplayValueWrapper selectedValue = BondFilteringCommand.findFilterValue(f.columnId(), r);
                    final SimpleContractReply.Selection filterSelection = new SimpleContractReply.Selection(filteredValues, selectedValue);

                    if (m_bondDFilterSections.containsKey(colId)) {
                        final Selector s = m_bondDFilterSections.get(colId);
                        if (s != null) {
                            s.setDataAndShowHide(filterSelection, (BondFilteringCommand.DisplayValueWrapper) filterSelection.defaultValue());
                        }
                    } else {
                        if (m_contractListAdapter != null) {
                            final Selector selectorInstance = new SelectorCreator().initSection(f.displayText(), "BOND_COL_" + colId, filterSelection,
                                    null, m_bondFilterListener, this, m_contractListAdapter.selectorsView());
                            m_bondDFilterSections.put(colId, selectorInstance);
                        }
                    }
                }

                // Hides rows whose column is absent from the current filters, and hides all rows
                // when "apply filters" is off. bondFilterUsed turns true as soon as any kept row
                // matches a current column and then stays true.
                for (final String columnId : m_bondDFilterSections.keySet()) {
                    boolean haveColumn = false;
                    for (final BondFilteringCommand.FilterDescription f : allFilters) {
                        if (BaseUtils.equals(f.columnId(), columnId)) {
                            haveColumn = true;
                            break;
                        }
                    }
                    if (haveColumn || bondFilterUsed) {
                        bondFilterUsed = true;
                    }
                    if (!haveColumn || !selector.applyFilters()) {
                        final Selector s = m_bondDFilterSections.get(columnId);
                        if (s != null) {
                            s.hide();
                        }
                    }
                }
                // Moves the non-tradable switch to the end of the row list and shows it only when
                // non-tradable bonds are possible.
                inflateNonTradableSection();
                if (m_includeNonTradable != null) {
                    m_includeNonTradable.setVisibility(selector.nonTradablePossible() ? View.VISIBLE : View.GONE);
                    final CompoundButton onOffSwitch = (CompoundButton) m_includeNonTradable.findViewById(R.id.on_off);
                    if (onOffSwitch != null) {
                        onOffSwitch.setChecked(selector().includeNonTradable());
                    }
                }
                // Moves the "apply filters" switch to the top; it is shown only when at least one
                // filter row matches a current column.
                inflateApplyFiltersSection();
                BaseUIUtil.visibleOrGone(m_applyFilters, (bondFilterUsed));
            }
        }

        // The listing exchange row is hidden in every branch except the one that shows cached
        // contracts.
        if (selector.needMassContracts()) {
            // No new request is sent while a strike, mass contract or bond filtering request is
            // still pending.
            if (!selector.strikeRequested() && !selector.massContractRequested() && !selector.bondFilteringRequested()) {
                // A selected contract or an error means the cache already holds the result to
                // show, so no request is made.
                if (selector.selectedContractDescription() != null || selector.massContractError() || selector.strikeError()) {
                    this.reinitContractSelect(selector.getContractsFromCache());
                    if (this.m_listingExchange != null) {
                        this.m_listingExchange.notifyChanged();
                    }
                } else {
                    if (m_listingExchange != null) {
                        m_listingExchange.hide();
                    }

                    // Builds the request key from every current selection; the issuer id is the
                    // raw value of the selected issuer wrapper.
                    final MassContractIdentifier mcid = new MassContractIdentifier().secType(selector.secType());
                    mcid.exchange(selector.selectedExchange()).expiryMonth(selector.selectedExpiry()).right(selector.selectedRight())
                            .strike(selector.selectedStrike()).dvdProtected(selector.selectedDvdProtected())
                            .tradingClass(selector.selectedTradingClass()).multiplier(selector.selectedMultiplier())
                            .issuerId(selector.selectedBondIssuer() != null ? (String) selector.selectedBondIssuer().value() : null);
                    // The bond filter is sent only when it can carry something: non-tradable bonds
                    // are possible or filters are applied.
                    if (selector().nonTradablePossible() || selector().applyFilters()) {
                        mcid.bondFilter(r);
                    }
                    selector.requestMassContracts(mcid);
                    // A mass contract request was just sent with the current values, so the
                    // request at the end would duplicate it.
                    changeApplied = false;
                }
            } else if (m_listingExchange != null) {
                m_listingExchange.hide();
            }
        } else if (m_listingExchange != null) {
            m_listingExchange.hide();
        }

        if (m_contractListAdapter != null && m_contractRecyclerView != null) {
            m_contractListAdapter.needMassContracts(selector.needMassContracts());
            // Posted so the adapter refresh runs on a later pass of the RecyclerView's message
            // queue, not during this layout update.
            m_contractRecyclerView.post(() -> m_contractListAdapter.notifyDataSetChanged());
        }

        // Sends one request for all defaults stored by setDataAndShowHide above.
        if (changeApplied) {
            selector.requestMassContractsIfNeeded();
        }
        String formattedMultiplier = selector.formattedMultiplier();
        if (m_formattedMultiplierTextField != null) {
            m_formattedMultiplierTextField.setText(BaseUtils.isNotNull(formattedMultiplier) ? String.format(FORMATTED_MULTIPLIER_TO_SHOW, formattedMultiplier) : "");
            m_formattedMultiplierTextField.setVisibility(BaseUtils.isNotNull(formattedMultiplier) ? View.VISIBLE : View.GONE);
        }
    }

    // Replaces the callbacks of the exchange, month, put/call, strike and listing exchange rows on
    // each resume. Changing exchange, expiry or right clears the trading class, dividend
    // protection and multiplier, then asks for strikes; changing the strike or listing exchange
    // asks for contracts.
    private void addListeners() {
        if (m_exchange != null) {
            m_exchange.callback(new SelectorCallback() {
                @Override
                public void selectValue(final Object obj) {
                    // Clearing runs before the new value is stored.
                    clearFuturesParams();
                    selector().selectedExchange(obj.toString());
                }

                @Override
                public void onValueChanged(final Object obj) {
                    selectValue(obj);
                    selector().requestStrikesIfNeeded();
                }
            });
        }
        if (m_expiry != null) {
            m_expiry.callback(new SelectorCallback() {
                @Override
                public void selectValue(final Object obj) {
                    clearFuturesParams();
                    selector().selectedExpiry(obj.toString());
                }

                @Override
                public void onValueChanged(final Object obj) {
                    selectValue(obj);
                    selector().requestStrikesIfNeeded();
                }
            });
        }
        if (m_strikeType != null) {
            m_strikeType.callback(new SelectorCallback() {
                @Override
                public void selectValue(final Object obj) {
                    clearFuturesParams();
                    final CodeText right = (CodeText) obj;
                    selector().selectedRight(right.code());
                }

                @Override
                public void onValueChanged(final Object obj) {
                    selectValue(obj);
                    selector().requestStrikesIfNeeded();
                }
            });
        }
        // A new strike clears the listing exchange, because the listing exchanges come from the
        // contract reply for that strike.
        if (m_strikePrice != null) {
            m_strikePrice.callback(new SelectorCallback() {
                @Override
                public void selectValue(final Object obj) {
                    selector().selectedStrike(obj.toString());
                    selector().selectedLExchange(null);
                }

                @Override
                public void onValueChanged(final Object obj) {
                    selectValue(obj);
                    selector().requestMassContractsIfNeeded();
                }
            });
        }
        if (m_listingExchange != null) {
            m_listingExchange.callback(new SelectorCallback() {
                @Override
                public void selectValue(final Object obj) {
                    selector().selectedLExchange(obj.toString());
                }

                @Override
                public void onValueChanged(final Object obj) {
                    selectValue(obj);
                    selector().requestMassContractsIfNeeded();
                }
            });
        }
    }

    // Clears the dependent parameters in the selector and resets the matching spinners to no
    // selection.
    private void clearFuturesParams() {
        selector().clearFuturesParams();
        if (this.m_tradingClass != null) {
            this.m_tradingClass.clearSelection();
        }
        if (this.m_dvdProtect != null) {
            this.m_dvdProtect.clearSelection();
        }
        if (this.m_multiplier != null) {
            this.m_multiplier.clearSelection();
        }
    }

    // Shows the security type in upper case as the toolbar title, the company name in one line,
    // and underlying plus exchange in another.
    private void initHeader(final ContractSelector.Section section, final TypeGroupSubsection group) {
        final SecType secType = SecType.get(section.secType());
        TwsToolbar toolbar = getTwsToolbar();
        if (toolbar != null) {
            toolbar.getTitleViewOptional().filter((Predicate<View>) x -> x instanceof TextView)
                    .map((Function<View, TextView>) x -> (TextView) x)
                    .ifPresent((Consumer<TextView>) x -> x.setText(secType.displayName().toUpperCase()));
        }
        String companyName = group.companyName();
        final String exchange = group.exchange();
        final String underlying = BaseUtils.notNull(group.symbol());
        // When company name or exchange is missing, the company header is used as the name; the
        // error is logged only for non-bond types.
        if (companyName == null || exchange == null) {
            final String companyHeader = group.companyHeader();
            if (companyHeader != null) {
                companyName = companyHeader;
            } else if (!selector().isBondsType()) {
                S.err("There is no company name or exchange at Select Contract screen and also no companyHeader.");
            }
        }

        final String finalCompanyName = companyName;
        BaseUIUtil.findViewAndApply(this, R.id.companyNameExchange, (Consumer<TextView>) view -> view.setText(BaseUtils.notNull(finalCompanyName)));
        // The derivative line is hidden when both underlying and exchange are empty. Otherwise the
        // text is the underlying, then a space and the exchange if present; the span runs from the
        // end of the underlying, so only the exchange part is recolored and shrunk to 0.8 size.
        BaseUIUtil.findViewAndApply(this, R.id.derivative, (Consumer<TextView>) view -> {
            if (BaseUtils.isNull(underlying) && BaseUtils.isNull(exchange)) {
                view.setVisibility(View.GONE);
            } else {
                final int magenta = BaseUIUtil.getColorFromTheme(this, R.attr.exchange_text);
                final ForegroundColorSpan underlyingColorSpan = new ForegroundColorSpan(magenta);
                final RelativeSizeSpan smallSizeSpan = new RelativeSizeSpan((float) 0.8);
                final SpannableString setupText = new SpannableString(underlying + (exchange != null ? " " + exchange : ""));
                // For example, underlying "ABC" and exchange "XYZ" give "ABC XYZ", and the span
                // covers positions 3 to 7, that is " XYZ". With no exchange the span is empty.
                setupText.setSpan(underlyingColorSpan, underlying.length(), setupText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setupText.setSpan(smallSizeSpan, underlying.length(), setupText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                view.setText(setupText);

                view.setVisibility(View.VISIBLE);
            }
        });
    }

    // On later calls, detaches and re-attaches the existing switch so it sits after any bond
    // filter rows added since. The first call inflates it and wires the switch so that a toggle
    // stores the flag and rebuilds the filter.
    private void inflateNonTradableSection() {
        if ((m_includeNonTradable != null) && m_contractListAdapter != null) {
            m_contractListAdapter.selectorsView().removeView(m_includeNonTradable);
            (m_contractListAdapter.selectorsView()).addView(m_includeNonTradable);
        } else {
            m_includeNonTradable = LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);
            if (m_contractListAdapter != null) {
                m_contractListAdapter.selectorsView().addView(m_includeNonTradable);
            }
            BaseUIUtil.accessabilityDescription(m_includeNonTradable, L.getString(R.string.INCLUDE_NONE_TRADABLE), "NON_TRADABLE");
            final CompoundButton onOffSwitch = m_includeNonTradable.findViewById(R.id.on_off);
            final TextView onOffLabel = m_includeNonTradable.findViewById(R.id.on_off_label);
            onOffLabel.setText(R.string.INCLUDE_NONE_TRADABLE);
            onOffSwitch.setChecked(selector().includeNonTradable());
            onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton view, final boolean isChecked) {
                    selector().includeNonTradable(isChecked);
                    createBondFilterAndRequestForContracts();
                }
            });
        }
    }

    // Same as the non-tradable switch, but it is inserted at index 0 so it stays first among the
    // rows.
    private void inflateApplyFiltersSection() {
        if ((m_applyFilters != null) && m_contractListAdapter != null) {
            m_contractListAdapter.selectorsView().removeView(m_applyFilters);
            m_contractListAdapter.selectorsView().addView(m_applyFilters, 0);
        } else {
            m_applyFilters = LayoutInflater.from(this).inflate(R.layout.contract_select_switch_row, null);
            if (m_contractListAdapter != null) {
                m_contractListAdapter.selectorsView().addView(m_applyFilters, 0);
            }
            BaseUIUtil.accessabilityDescription(m_applyFilters, L.getString(R.string.APPLY_FILTERS), "APPLY_FILTERS");
            final CompoundButton onOffSwitch = m_applyFilters.findViewById(R.id.on_off);
            final TextView onOffLabel = m_applyFilters.findViewById(R.id.on_off_label);
            onOffLabel.setText(R.string.APPLY_FILTERS);
            onOffSwitch.setChecked(selector().applyFilters());
            onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton view, final boolean isChecked) {
                    // Also calls restoreFromSelector, because the filter rows are shown or hidden
                    // by the applyFilters flag there.
                    selector().applyFilters(isChecked);
                    createBondFilterAndRequestForContracts();
                    restoreFromSelector();
                }
            });
        }
    }

    // Attaches a vertical layout manager and the adapter. For every type except futures, the
    // adapter shows all contracts.
    private void postInit() {
        if (m_contractRecyclerView != null) {
            final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            ((LinearLayoutManager) mLayoutManager).setSmoothScrollbarEnabled(true);

            m_contractRecyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS);
            m_contractRecyclerView.setLayoutManager(mLayoutManager);
            m_contractRecyclerView.setAdapter(m_contractListAdapter);
            if (!SecType.FUT.keyEquals(selector().secType().key())) {
                if (m_contractListAdapter != null) {
                    m_contractListAdapter.showAllContracts();
                }
            }
        }
    }

    // Tells the caller no contract was chosen.
    private void finishWithCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void reload() {
        restoreFromSelector();
    }

    @Override
    public void makeSnackbar(final String text) {
        Snackbar.make(findViewById(R.id.coordinator_layout), text, Snackbar.LENGTH_SHORT).show();
    }

    // Collects the listing exchange keys of the contract table in the Hashtable's enumeration
    // order; a null table gives an empty list.
    private utils.ArrayList getListingExchanges(final Hashtable<String, utils.ArrayList> contracts) {
        final utils.ArrayList listingExchanges = new utils.ArrayList();

        if (contracts != null) {
            final Enumeration<String> iterator = contracts.keys();
            while (iterator.hasMoreElements()) {
                listingExchanges.add(iterator.nextElement());
            }
        }
        return listingExchanges;
    }

    // Fills the listing exchange row and the contract list from a cached mass contract reply. Only
    // the contracts for the selected listing exchange are shown; with no selected exchange or no
    // exchanges the list is empty.
    private void reinitContractSelect(final Hashtable<String, utils.ArrayList> contracts) {
        final utils.ArrayList exchanges = getListingExchanges(contracts);

        if (m_listingExchange != null) {
            m_listingExchange.setData(exchanges);
            m_listingExchange.setSelection(selector().selectedLExchange());
        }

        if (m_contractListAdapter != null) {
            final List<BaseUiContractSelector.ContractDescriptionWrapper> filteredKeys;
            if (exchanges == null || exchanges.isEmpty() || selector().selectedLExchange() == null) {
                filteredKeys = new utils.ArrayList();
            } else {
                filteredKeys = contracts.get(selector().selectedLExchange());
            }
            // An empty result adds one wrapper with a null description, which the list shows as a
            // no-match entry and the click handlers ignore.
            if (S.isNull(filteredKeys)) {
                List<BaseUiContractSelector.ContractDescriptionWrapper> noMatchingContractDescription = new ArrayList<>();
                noMatchingContractDescription.add(new BaseUiContractSelector.ContractDescriptionWrapper(null));
                m_contractListAdapter.addContracts(noMatchingContractDescription);
            } else {
                m_contractListAdapter.addContracts(filteredKeys);
            }
        }
        // The listing exchange row is shown only when there is more than one exchange to choose
        // from.
        if (m_listingExchange != null) {
            if (exchanges.size() > 1) {
                m_listingExchange.show();
            } else {
                m_listingExchange.hide();
            }
        }
    }

    // Copies the selected parameters into the selector's final fields and requests contract
    // details. Only parameters whose row exists are copied, except the month, which is also copied
    // for sections with the no-exchange marker (expiry "*").
    private void onSelectionDone(final ContractSelector.QuickAddToWatchlist addToWatchlist) {
        UiContractSelector contractSelector = selector();
        // With quick add, the copy gets the final values, so the live selector and this screen
        // stay as they are.
        if (addToWatchlist != ContractSelector.QuickAddToWatchlist.NONE) {

            //  Work on a copy of the selector when adding to a watchlist
            contractSelector = contractSelector.cloneSelector();
        }

        if (m_exchange != null) {
            contractSelector.exchange(contractSelector.selectedExchange());
        }

        if ((m_expiry != null) || contractSelector.section().hasNoExchangeMarker()) {
            contractSelector.month(contractSelector.selectedExpiry());
        }

        if (m_strikeType != null) {
            contractSelector.right(contractSelector.selectedRight());
        }
        if (m_strikePrice != null) {
            contractSelector.strike(contractSelector.selectedStrike());
        }

        // The adapter's selected item, when there is one, supplies the contract description.
        if (m_contractRecyclerView != null && m_contractListAdapter != null && m_contractListAdapter.getSelectedItem() != null) {
            contractSelector.contractDescription(m_contractListAdapter.getSelectedItem().contractDescription());
        }
        contractSelector.requestContractDetails(addToWatchlist);
    }

    @Override
    public void cleanUpOnCollapse(boolean inExpand) {
    }

    @Override
    public String loggerName() {
        return ContractSelectActivity.class.getSimpleName();
    }

    // The adapter restores its state after the base class has restored its own.
    @Override
    public void onRestoreInstanceStateGuarded(final Bundle state) {
        super.onRestoreInstanceStateGuarded(state);

        if (m_contractListAdapter != null) {
            m_contractListAdapter.onRestore(state);
        }
    }

    // The adapter writes its state before the base class saves.
    @Override
    public void onSaveInstanceStateGuarded(final Bundle state) {
        if (m_contractListAdapter != null) {
            m_contractListAdapter.onSaveInstanceState(state);
        }
        super.onSaveInstanceStateGuarded(state);
    }

    // When the activity is destroyed, the subscription is saved first and then unbound from this
    // activity.
    @Override
    public BaseActivityLogic createBaseActivityLogic(BaseActivityLogic.IBaseActivity ia) {
        return new ActivityLogic(ia) {

            @Override
            public void activitySubscriptionActionsOnDestroy(BaseActivityLogic.IBaseActivity activity) {
                final BaseSubscription subscription = activity.getSubscription();
                if (subscription != null) {
                    final Activity intActivity = activity.getActivity();
                    subscription.doSave(intActivity);
                    subscription.doUnbind(intActivity);
                }
            }
        };
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    // The first Back press scrolls the list to the top when it is scrolled down; for example, if
    // position 5 is the first fully visible item, it scrolls to 0 and stays. Only a Back press at
    // the top closes the screen.
    @Override
    public void onBackPressed() {
        if (m_contractRecyclerView != null) {
            final int firstVisibleItem = ((LinearLayoutManager) m_contractRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem > 0) {
                m_contractRecyclerView.smoothScrollToPosition(0);
                return;
            }
        }
        super.onBackPressed();
    }

    // The watchlist sheet opens only for a quick-add mode other than NONE.
    @Override
    public void quickAddToWatchlist(List<QuotePersistentItem> items, ContractSelector.QuickAddToWatchlist addToWatchlist) {
        if (addToWatchlist != ContractSelector.QuickAddToWatchlist.NONE) {
            AddToWatchlistsBottomSheetDialogFragment.Companion.showDialog(items, getSupportFragmentManager(), null);
        }
    }

    @Override
    public void setTypeAheadLoading(boolean loading) {
    }

    // Two ways of passing a spinner value: selectValue stores it without side effects, and
    // onValueChanged reacts to a user choice and may send requests.
    public interface SelectorCallback {
        /**
         * No-op callback for rows that must not react, or that get their real callback in
         * addListeners.
         */
        public static final SelectorCallback DUMMY_CALLBACK = new SelectorCallback() {

            @Override
            public void selectValue(final Object object) {
                // dummy callback should do nothing
            }

            @Override
            public void onValueChanged(final Object object) {
            }
        };

        public void selectValue(final Object object);

        public void onValueChanged(final Object object);
    }

    // Creates one spinner row and adds it to the given container.
    public static class SelectorCreator {

        /**
         * The row is always inflated and added. If the selection range is empty, the row is hidden
         * and null is returned, so callers must null-check. A non-null object overrides the
         * selection's default value.
         */
        public final Selector initSection(final String label, final String groupName, final SimpleContractReply.Selection selection, final Object object,
                                          final SelectorCallback callback, final Activity activity, final ViewGroup scroll) {
            final LayoutInflater layoutInflater = LayoutInflater.from(activity);
            final View selectView = layoutInflater.inflate(R.layout.contract_select_simple_row, null);
            scroll.addView(selectView);

            if (selection != null && !S.isNull(selection.selectionRange())) {
                final TextView labelView = selectView.findViewById(R.id.SpinnerLabel);
                labelView.setText(label);

                final Selector s = new Selector(R.id.SpinnerValue, selectView, new ArrayList(selection.selectionRange()), object == null ? selection.defaultValue() : object);

                BaseUIUtil.accessabilityDescription(s.m_spinner, label, groupName);

                s.callback(callback);
                s.show();
                return s;
            } else {
                selectView.setVisibility(View.GONE);
            }

            return null;
        }
    }

    public static class Selector {

        /**
         * Row view that is shown or hidden as a whole.
         */
        public final View m_container;
        public Spinner m_spinner;
        public ArrayAdapter m_adapter;
        public SelectorCallback m_callback = SelectorCallback.DUMMY_CALLBACK;
        public boolean m_listen = true;
        /**
         * Last value passed to the callback or set in code; compared by toString to drop repeated
         * selections.
         */
        public Object m_lastSelection;

        /**
         * Fills the spinner with the labels and selects the given value only if it is among them.
         * The item listener fires the callback only while m_listen is set and the item's string
         * form differs from m_lastSelection, so reselecting the same value sends nothing.
         */
        public Selector(final int id, final View selectView, final List labels, final Object object) {
            m_container = selectView;
            m_spinner = selectView.findViewById(id);
            m_adapter = new ArrayAdapter(selectView.getContext(), R.layout.multi_line_spinner, R.id.spinner_dropdown, labels);
            m_adapter.setDropDownViewResource(R.layout.multiline_drop_down);
            m_spinner.setAdapter(m_adapter);
            if (object != null && m_adapter.getPosition(object) >= 0) {
                m_spinner.setSelection(m_adapter.getPosition(object));
            }
            m_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    if (m_listen) {
                        final Object item = parent.getItemAtPosition(position);
                        if (m_lastSelection == null || !m_lastSelection.toString().equals(item.toString())) {
                            m_lastSelection = item;
                            m_callback.onValueChanged(item);
                        }
                    }
                }

                public void onNothingSelected(final AdapterView<?> view) {
                }
            });
        }

        public void show() {
            m_container.setVisibility(View.VISIBLE);
        }

        public void hide() {
            m_container.setVisibility(View.GONE);
        }

        /**
         * A value missing from the adapter gives position -1, so the spinner is cleared and
         * m_lastSelection becomes null; a null value changes nothing.
         */
        public void setSelection(final Object object) {
            if (object != null) {
                final int pos = m_adapter.getPosition(object);
                m_lastSelection = pos < 0 ? null : object;
                m_spinner.setSelection(pos);
            }
        }

        /**
         * May be null when nothing is selected.
         */
        public final Object selectedValue() {
            return m_spinner.getSelectedItem();
        }

        /**
         * Replaces the row's items while listening is off, so the refill does not reach
         * onValueChanged. The kept value is, in order: the requested object if it differs from the
         * old selection, the old selection if it is still listed, or else the default (first item
         * when there is none), which is stored through selectValue. Returns true only in that last
         * case, telling the caller a value changed without a request.
         */
        public boolean setDataAndShowHide(final SimpleContractReply.Selection selection, final Object object) {
            if (selection != null && !S.isNull(selection.selectionRange())) {
                stopListen();
                show();
                final Object oldSelection = m_spinner.getSelectedItem();
                m_adapter.setNotifyOnChange(false);
                m_adapter.clear();
                m_adapter.addAll(selection.selectionRange());
                m_adapter.notifyDataSetChanged();
                if (object != null && !BaseUtils.equals(object, oldSelection)) {
                    setSelection(object);
                } else if (oldSelection != null && m_adapter.getPosition(oldSelection) >= 0) {
                    setSelection(oldSelection);
                } else {
                    // For example, range ["A","B"] with no default, no requested object and no old
                    // selection selects "A" and stores it through the callback.
                    final Object defaultValue = selection.defaultValue() != null ? selection.defaultValue() : selection.selectionRange().get(0);
                    setSelection(defaultValue);
                    m_callback.selectValue(defaultValue);
                    startListen();
                    return true;
                }
                startListen();
            } else {
                // An empty or null range clears and hides the row.
                m_adapter.setNotifyOnChange(false);
                m_adapter.clear();
                clearSelection();
                m_adapter.notifyDataSetChanged();
                hide();
            }

            return false;
        }

        /**
         * Position -1 leaves the spinner with no selection.
         */
        public final void clearSelection() {
            m_spinner.setSelection(-1);
            m_lastSelection = null;
        }

        /**
         * Replaces the items without notifying; callers follow with notifyChanged. The first label
         * becomes m_lastSelection, so when the spinner lands on item 0 the listener sees no change
         * and sends no callback.
         */
        public void setData(final List labels) {
            m_adapter.setNotifyOnChange(false);
            m_adapter.clear();
            if (labels != null) {
                for (int i = 0; i < labels.size(); ++i) {
                    if (i == 0) {
                        m_lastSelection = labels.get(i);
                    }
                    m_adapter.add(labels.get(i));
                }
            }
        }

        public void notifyChanged() {
            m_adapter.notifyDataSetChanged();
        }

        public void setEnabled(final boolean newState) {
            m_spinner.setEnabled(newState);
        }

        /**
         * Replaces any earlier callback; addListeners relies on this on every resume.
         */
        public void callback(final SelectorCallback callback) {
            m_callback = callback;
        }

        public final void startListen() {
            m_listen = true;
        }

        public final void stopListen() {
            m_listen = false;
        }
    }

}
