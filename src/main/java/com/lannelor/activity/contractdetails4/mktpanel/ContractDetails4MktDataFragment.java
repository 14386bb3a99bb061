/*
 * Shows a contract's market data as a grid of configured columns and, when the record has an
 * underlying contract, a second tab with the underlying's price, bid/ask, description and its own
 * grid. onViewCreatedGuarded builds the views and tab listener, and each updateFromRecordUi call
 * refreshes the main grid, toggles the tab strip and lazily creates the underlying panel wrapper,
 * which asks the nested subscription to subscribe to the underlying record. That subscription owns
 * a second MktDataSubscriptionLogic for the underlying, forwards bind, unbind, subscribe and
 * unsubscribe to it, and routes its updates back through updateUnderLyingUiFromRecord. The
 * selected tab is kept both in the saved-state bundle and in user persistent storage, and the
 * stored choice is reapplied on record updates. A successful return from the column chooser
 * rebuilds both grids and resubscribes.
 */
package com.lannelor.activity.contractdetails4.mktpanel;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import column.WebAppColumnsDescriptorWrapper;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.columnchooser.WebAppColumnsChooserActivity;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment;
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4;
import com.lannelor.activity.contractdetails4.MktDataSubscriptionLogic;
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor;
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.BasePricePanelViewModel;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;

import contract.ContractDetails;
import contract.ContractInfo;
import contract.SecType;

import control.Control;
import control.MktDataChangesSet;
import control.Record;

import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import org.json.JSONException;

import portfolio.PartitionAllocationFlagsHolder;

import utils.S;

/**
 * The generic parameter is the nested subscription type, so getOrCreateSubscription() can call
 * subscribeUnderLyingIfNeeded without a cast.
 */
public class ContractDetails4MktDataFragment extends ContractDetails4BaseFragment<ContractDetails4MktDataFragment.ContractDetails4MktDataFragmentSubscription> {
    /**
     * Bundle key for the selected tab index, written in onSaveInstanceGuarded and read back at the
     * end of onViewCreatedGuarded.
     */
    private static final String BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION = "BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION";
    private RecyclerView m_mktGridRecyclerView;
    private MarketDataAdapter m_mktDataAdapter;

    /**
     * Created by initUnderLyingPanelIfNeeded the first time a record has an underlying conid, and
     * cleared in onDestroyViewGuarded, so every caller checks it for null.
     */
    private UnderLyingMktPanelWrapper m_mainContractController;

    private TabLayout m_underLyingTabLayout;
    private View m_underLyingContainer;

    // notified when the market data adapter reports an expander click
    private Runnable m_expanderClickListener;


    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_4_mkt_data_panel, container, false);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Tab 0 is labelled with the contract's own security type, or the spreads string for BAG;
        // the listener below treats position 1 as the underlying tab.
        m_underLyingTabLayout = view.findViewById(R.id.under_lying_tab_layout);
        final SecType secType = fragmentLogic().cdData().secType();
        String secTypeName = secType == SecType.BAG ? L.getString(R.string.SPREADS) : secType.displayName();
        m_underLyingTabLayout.getTabAt(0).setText(secTypeName);
        View openMktDataCustomizationButton = view.findViewById(R.id.open_market_data_customization);
        // The customization button exists only for security types whose market panel is supported;
        // otherwise it is removed from layout entirely.
        if (WebAppColumnsDescriptorWrapper.isMktPanelSupported(secType)) {
            openMktDataCustomizationButton.setVisibility(View.VISIBLE);
            openMktDataCustomizationButton.setOnClickListener(clickedView -> {
                View mainContainer = (View) view.getParent();
                // Clicks are ignored while the parent container is fully transparent.
                if (mainContainer.getAlpha() > 0) {
                    Layout mktDataPanelLayout;
                    // The layout edited depends on the visible tab: position 0 edits the main
                    // panel layout, any other position the underlying one; a null layout opens
                    // nothing.
                    if (m_underLyingTabLayout.getSelectedTabPosition() == 0) {
                        mktDataPanelLayout = BaseLayoutManager.getMktDataPanelLayout(secType.key());
                    } else {
                        mktDataPanelLayout = BaseLayoutManager.getUnderLyingMktDataPanelLayout(secType.key());
                    }
                    if (mktDataPanelLayout != null) {
                        WebAppColumnsChooserActivity.startActivityForResult(requireActivity(), mktDataPanelLayout, mktDataPanelLayout.layoutId(), L.getString(R.string.CUSTOMIZE_METRICS));
                    }
                }
            });
        } else {
            openMktDataCustomizationButton.setVisibility(View.GONE);
        }
        // The adapter reads from the fragment's record; its expander callback looks up
        // m_expanderClickListener at click time, so the listener may be registered after the view
        // is built.
        m_mktDataAdapter = new MarketDataAdapter(view.getContext(), fragmentLogic().getRecord(), () -> {
            if (m_expanderClickListener != null) m_expanderClickListener.run();
        });
        m_mktGridRecyclerView = view.findViewById(R.id.market_data_list);
        m_mktGridRecyclerView.setAdapter(m_mktDataAdapter);
        m_mktGridRecyclerView.addItemDecoration(new MarketDataAdapterItemDecoration());
        // Must run after the adapter and recycler fields are assigned, because
        // initMktDataPanelDataSet uses both.
        initMktDataPanelDataSet();

        m_underLyingContainer = view.findViewById(R.id.under_lying_container);
        m_underLyingTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Exactly one of the main grid and the underlying container is visible, chosen by
                // whether position 1 is selected.
                final boolean currentTabIsUnderLying = tab.getPosition() == 1;

                BaseUIUtil.visibleOrGone(m_mktGridRecyclerView, !currentTabIsUnderLying);
                BaseUIUtil.visibleOrGone(m_underLyingContainer, currentTabIsUnderLying);

                // Unsupported panel hides the button; the underlying tab with no underlying layout
                // makes it INVISIBLE, so it keeps its space but cannot be tapped; otherwise it is
                // shown.
                if (!WebAppColumnsDescriptorWrapper.isMktPanelSupported(secType)) {
                    openMktDataCustomizationButton.setVisibility(View.GONE);
                } else if (BaseLayoutManager.getUnderLyingMktDataPanelLayout(secType.key()) == null && currentTabIsUnderLying) {
                    openMktDataCustomizationButton.setVisibility(View.INVISIBLE);
                } else {
                    openMktDataCustomizationButton.setVisibility(View.VISIBLE);
                }

                // The choice is persisted so initUnderLyingPanelIfNeeded can reapply it on later
                // record updates; with no storage instance it is simply not stored.
                IUserPersistentStorage storageInstance = UserPersistentStorage.storageInstance();
                if (storageInstance != null) {
                    storageInstance.underLyingTabSelected(currentTabIsUnderLying);
                }
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {

            }
        });

        // Restored after the listener is attached, so selecting the saved tab also applies the
        // visibility rules; a missing key reads as 0.
        if (savedInstanceState != null) {
            int selectedTabPosition = savedInstanceState.getInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION);
            final TabLayout.Tab tabAt = m_underLyingTabLayout.getTabAt(selectedTabPosition);
            m_underLyingTabLayout.selectTab(tabAt);
        }
    }

    @Override
    public void onDestroyViewGuarded() {
        // The adapter is detached before the field is dropped, and the wrapper is cleared so a new
        // view gets a wrapper bound to its own container.
        if (m_mktGridRecyclerView != null) {
            m_mktGridRecyclerView.setAdapter(null);
            m_mktGridRecyclerView = null;
        }
        m_mktDataAdapter = null;
        m_mainContractController = null;
        m_underLyingTabLayout = null;
        m_underLyingContainer = null;
        super.onDestroyViewGuarded();
    }

    @Override
    public ContractDetails4MktDataFragmentSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey subscriptionKey, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsData cdData, Object... args) {
        // The extra args are ignored; the section descriptor comes from the fragment logic.
        return new ContractDetails4MktDataFragmentSubscription(subscriptionKey, fragmentLogic, cdData, fragmentLogic.getSectionDescriptor());
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for REQUEST_EDIT_COLUMNS rebuilds the main grid, the underlying grid
        // when its wrapper exists, and then resubscribes.
        if (requestCode == ActivityRequestCodes.REQUEST_EDIT_COLUMNS && resultCode == Activity.RESULT_OK) {
            initMktDataPanelDataSet();
            if (m_mainContractController != null) {
                m_mainContractController.initUnderLyingMktListDataSet();
            }
            getSubscription().resubscribe();
        }
    }

    /**
     * Assumes a supported type always has a main panel layout. Span count is the column count
     * divided by 4, rounded up, for 1 to 16 columns: 10 columns give 2 plus 1 for the remainder,
     * so 3; 8 give 2; zero or more than 16 columns fall back to 4.
     */
    private void initMktDataPanelDataSet() {
        final SecType secType = fragmentLogic().cdData().secType();
        if (WebAppColumnsDescriptorWrapper.isMktPanelSupported(secType)) {
            List webAppColumnDescriptors = BaseLayoutManager.getMktDataPanelLayout(secType.key()).webAppColumns();
            m_mktDataAdapter.setData(webAppColumnDescriptors);

            if (webAppColumnDescriptors.size() != 0 && webAppColumnDescriptors.size() <= 16)
                ((GridLayoutManager) m_mktGridRecyclerView.getLayoutManager()).setSpanCount(webAppColumnDescriptors.size() / 4 + (webAppColumnDescriptors.size() % 4 == 0 ? 0 : 1));
            else
                ((GridLayoutManager) m_mktGridRecyclerView.getLayoutManager()).setSpanCount(4);
        }
    }


    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Requires the view to exist, since the tab layout field is cleared in
        // onDestroyViewGuarded.
        outState.putInt(BUNDLE_UNDER_LYING_TAB_SELECTED_POSITION, m_underLyingTabLayout.getSelectedTabPosition());
    }


    @Override
    public void updateFromRecordUi(Record record, MktDataChangesSet changesSet) {
        m_mktDataAdapter.updateFromRecord();
        BaseUIUtil.visibleOrGone(m_underLyingTabLayout, showUnderlyingSwitch(record));
        initUnderLyingPanelIfNeeded(record);
    }

    /**
     * The switch needs an underlying conid and is never shown for CFD contracts, even when they
     * have one.
     */
    private boolean showUnderlyingSwitch(Record record) {
        return BaseUtils.isNotNull(underlyingConid(record)) && record.secTypeObj() != SecType.CFD;
    }

    /**
     * The wrapper and underlying subscription are created once; subscribeUnderLyingIfNeeded also
     * guards itself against repeats. When the switch is hidden, as for a CFD with an underlying,
     * tab 0 is forced so the underlying container is not left showing.
     */
    private void initUnderLyingPanelIfNeeded(Record record) {
        if (BaseUtils.isNotNull(underlyingConid(record))) {
            if (m_mainContractController == null) {
                m_mainContractController = new UnderLyingMktPanelWrapper(m_underLyingContainer, getOrCreateSubscription());
                getOrCreateSubscription().subscribeUnderLyingIfNeeded(record);
            }

            if (showUnderlyingSwitch(record)) {
                IUserPersistentStorage storageInstance = UserPersistentStorage.storageInstance();
                if (storageInstance != null) {
                    final boolean underlyingIsSelected = storageInstance.underLyingTabSelected();
                    final int desiredTabIndex = underlyingIsSelected ? 1 : 0;
                    // Selects only when the stored tab differs, so an unchanged choice does not
                    // re-run the listener and rewrite storage.
                    if (desiredTabIndex != m_underLyingTabLayout.getSelectedTabPosition()) {
                        TabLayout.Tab tab = m_underLyingTabLayout.getTabAt(desiredTabIndex);
                        m_underLyingTabLayout.selectTab(tab);
                    }
                }
            } else {
                m_underLyingTabLayout.selectTab(m_underLyingTabLayout.getTabAt(0));
            }
            m_mainContractController.initializeUnderLyingMktListIfNeeded(record);
        }
    }

    /**
     * Target of the underlying subscription's updates; they are dropped until the wrapper exists.
     */
    private void updateUnderLyingUiFromRecord(Record record) {
        if (m_mainContractController != null) {
            m_mainContractController.updateUiFromRecord(record);
        }
    }

    /**
     * FOP contracts use their direct underlying, every other type the ultimate underlying; the
     * result may be null, which callers test with BaseUtils.isNotNull.
     */
    private static String underlyingConid(Record record) {
        return record.secTypeObj() == SecType.FOP ? record.underlyingConid() : record.ultimateUnderlyingConid();
    }

    @Override
    public String loggerName() {
        return "ContractDetails4MktDataFragment";
    }

    public static class ContractDetails4MktDataFragmentSubscription extends ContractDetails4SectionSubscription {
        /**
         * Null until subscribeUnderLyingIfNeeded finds an underlying conid; each lifecycle
         * override below forwards only when it is set.
         */
        public MktDataSubscriptionLogic m_underLyingSubscriptionLogic;

        public ContractDetails4MktDataFragmentSubscription(BaseSubscription.SubscriptionKey subscriptionKey, ContractDetails4SectionFragLogic fragmentLogic, ContractDetailsData cdData, ContractDetails4SectionDescriptor sectionDescriptor) {
            super(subscriptionKey, fragmentLogic, cdData, sectionDescriptor);
        }

        /**
         * Creates the underlying logic at most once. It binds to the current fragment if any and
         * subscribes at once, because onSubscribeImpl forwards only to a logic that already
         * exists.
         */
        public void subscribeUnderLyingIfNeeded(Record record) {
            String underlyingConid = underlyingConid(record);
            if (m_underLyingSubscriptionLogic == null && BaseUtils.isNotNull(underlyingConid)) {
                m_underLyingSubscriptionLogic = new MktDataSubscriptionLogic(Control.instance().getRecord(underlyingConid), underLyingFlags()) {

                    // The cast assumes the bound fragment is this fragment class.
                    @Override
                    public void updateUiFromRecord(IContractDetailsFragment4 fragment, Record record, MktDataChangesSet changesSet) {
                        ((ContractDetails4MktDataFragment) fragment).updateUnderLyingUiFromRecord(record);
                    }

                    @Override
                    public void onSubscribe() {
                        final Record underlyingRecord = getRecord();
                        // Additive market data is requested only when subscribe reports true for
                        // this listener.
                        if (underlyingRecord.subscribe(getRecordListener(), true)) {
                            Control.instance().requestAdditiveMktData(underlyingRecord);
                        }
                    }
                };

                final IContractDetailsFragment4 fragment = getMktLogic().getFragment();
                if (fragment != null)
                    m_underLyingSubscriptionLogic.onBind(fragment);
                m_underLyingSubscriptionLogic.onSubscribe();

            }
        }

        /**
         * A fixed set of price panel fields, plus the fields of the underlying layout's columns
         * when that layout exists; the layout is looked up by the main contract's security type,
         * the same key initUnderLyingMktListDataSet uses, so requested fields match the grid.
         */
        public final FlagsHolder underLyingFlags() {
            FlagsHolder flagsHolder = new FlagsHolder(
                    MktDataField.LAST_PRICE, MktDataField.CHANGE_PRICE, MktDataField.CHANGE_PERCENT,
                    MktDataField.PRICE_RENDIRING_HINT,
                    MktDataField.BID_PRICE, MktDataField.BID_SIZE, MktDataField.ASK_PRICE, MktDataField.ASK_SIZE,
                    // price panel stuff:
                    MktDataField.SYMBOL,
                    MktDataField.CONTRACT_DESCRIPTION_1,
                    MktDataField.CONTRACT_DESCRIPTION_2,
                    MktDataField.SEC_TYPE,
                    MktDataField.CONTRACT_DESCRIPTION_4,
                    MktDataField.RESTRICT_CHART);

            Layout layout = BaseLayoutManager.getUnderLyingMktDataPanelLayout(getCdData().secType().key());
            if (layout != null) {
                flagsHolder.addAll(layout.getColumnsMktDataField());
            }
            return flagsHolder;
        }

        @Override
        public void preBind(final IBaseFragment fragment) {
            // Binding mirrors unbinding: the underlying logic is bound after super here and
            // unbound before super in postUnbind.
            super.preBind(fragment);
            if (m_underLyingSubscriptionLogic != null) {
                m_underLyingSubscriptionLogic.onBind((IContractDetailsFragment4) fragment);
            }
        }

        @Override
        public void postUnbind(final IBaseFragment fragment) {
            if (m_underLyingSubscriptionLogic != null) {
                m_underLyingSubscriptionLogic.onUnBind();
            }
            super.postUnbind(fragment);
        }

        @Override
        public void onSubscribeImpl() {
            if (m_underLyingSubscriptionLogic != null) {
                m_underLyingSubscriptionLogic.onSubscribe();
            }
        }

        @Override
        public void onUnsubscribeImpl() {
            if (m_underLyingSubscriptionLogic != null) {
                m_underLyingSubscriptionLogic.onUnSubscribe();
            }
        }

        @Override
        public MktDataSubscriptionLogic createMktDataLogic(final Record record, final FlagsHolder flags, final PartitionAllocationFlagsHolder partitionFlagsHolder) {
            // The record is kept but the passed flags are ignored; the provider asks the section
            // descriptor for flags each time it is called, using the current contract details
            // data.
            return new MktDataSubscriptionLogic(record, new MktDataSubscriptionLogic.IDataFlagsProvider() {
                @Override
                public PartitionAllocationFlagsHolder partitionFlags() {
                    return getSectionDescriptor().sectionPartitionFlags(getCdData());
                }

                @Override
                public FlagsHolder marketFlags() {
                    return getSectionDescriptor().sectionMktDataFlags(getCdData());
                }


            });
        }

        @Override
        public String loggerName() {
            return "ContractDetails4MktDataFragmentSubscription";
        }
    }

    public class UnderLyingMktPanelWrapper {
        public final ContractDetails4SectionSubscription m_subscription;
        public final RecyclerView m_mktFieldsRecyclerView;
        public final UnderLyingPricePanel m_underLyingPricePanel;
        public MarketDataAdapter m_marketDataAdapter;

        /**
         * Sets up the price panel, grid decoration and click handler; the grid adapter is attached
         * later by initUnderLyingMktListDataSet.
         */
        public UnderLyingMktPanelWrapper(View container, ContractDetails4SectionSubscription subscription) {
            m_underLyingPricePanel = new UnderLyingPricePanel(container);
            m_mktFieldsRecyclerView = container.findViewById(R.id.under_lying_mkt_data_list);
            m_mktFieldsRecyclerView.addItemDecoration(new MarketDataAdapterItemDecoration());
            m_subscription = subscription;
            container.findViewById(R.id.under_lying_contract_sub_price_panel).setOnClickListener(view -> {
                // This reads the conid through underlyingConid(), so the opened contract is the
                // one displayed in the panel.
                String underlyingConId = underlyingConid(m_subscription.getCdData().record());
                // With a conid, the underlying record is fetched and openContractDetails gets a
                // callback that launches the details activity for it; without one, only an error
                // is logged.
                if (BaseUtils.isNotNull(underlyingConId)) {
                    final Record underlyingRecord = Control.instance().getRecord(underlyingConId);
                    subscription.openContractDetails(underlyingRecord.conidExch(), underlyingRecord.secType(), () -> {
                        // Underlying symbol and company name are copied only when the record
                        // already holds contract details; the item always gets the conid-exchange
                        // and security type.
                        QuotePersistentItem persistentItem = new QuotePersistentItem(underlyingRecord.conidExchObj());
                        ContractDetails contractDetails = underlyingRecord.contractDetails();
                        if (contractDetails != null) {
                            persistentItem.underlying(contractDetails.underlying());
                            persistentItem.companyName(contractDetails.companyName());
                        }
                        persistentItem.secType(underlyingRecord.secType());
                        Context context = container.getContext();
                        Intent intent = new Intent(context, SharedFactory.getClassProvider().getContractDetailsActivity());
                        intent.putExtra("com.lannelor.contractdetails.data", new ContractSelectedParcelable(persistentItem));
                        context.startActivity(intent);
                    }, false);
                } else {
                    S.err("Underlying conId is null, underlying contract cannot be opened.");
                }
            });
        }


        /**
         * Builds the adapter once per wrapper, on the underlying record, with an empty expander
         * callback.
         */
        public void initializeUnderLyingMktListIfNeeded(Record underlyingSubjectContractRecord) {
            String underlyingConid = underlyingConid(underlyingSubjectContractRecord);
            if (BaseUtils.isNotNull(underlyingConid) && m_marketDataAdapter == null) {
                Record record = Control.instance().getRecord(underlyingConid);
                m_marketDataAdapter = new MarketDataAdapter(m_mktFieldsRecyclerView.getContext(), record, () -> {
                });
                initUnderLyingMktListDataSet();
            }
        }

        /**
         * Expects m_marketDataAdapter to be set; a null underlying layout leaves the grid without
         * an adapter. Up to 4 columns use 1 span, more use 2, so 6 columns give 2.
         */
        public void initUnderLyingMktListDataSet() {
            final Layout mktDataPanelLayout = BaseLayoutManager.getUnderLyingMktDataPanelLayout(m_subscription.getCdData().secType().key());
            if (mktDataPanelLayout != null) {
                m_marketDataAdapter.setData(mktDataPanelLayout.webAppColumns());
                m_mktFieldsRecyclerView.setAdapter(m_marketDataAdapter);

                if (mktDataPanelLayout.webAppColumns().size() <= 4)
                    ((GridLayoutManager) m_mktFieldsRecyclerView.getLayoutManager()).setSpanCount(1);
                else
                    ((GridLayoutManager) m_mktFieldsRecyclerView.getLayoutManager()).setSpanCount(2);
            }
        }

        /**
         * The grid refreshes only once its adapter exists, while the price panel always takes the
         * record.
         */
        public void updateUiFromRecord(Record record) {
            if (m_marketDataAdapter != null) {
                m_marketDataAdapter.updateFromRecord();
            }
            m_underLyingPricePanel.updateFromRecord(record);
        }
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void registerListenerForExpanderClick(final Runnable listener) {
        m_expanderClickListener = listener;
    }

    /**
     * Price panel bound to the underlying container's views; the base class calls the overrides
     * below to fill and style them.
     */
    public class UnderLyingPricePanel extends BasePricePanelViewModel {
        public final TextView m_price;
        public final TextView m_change;
        public final TextView m_changePercent;

        //// Visibility for all at once:
        public final TextView m_bidPrice;
        public final TextView m_bidVolume;
        public final TextView m_bidX;
        public final TextView m_askPrice;
        public final TextView m_askVolume;
        public final TextView m_askX;
        public final TextView m_symbol;
        /**
         * Includes the bid and ask labels, so setBidAskVisibility shows or hides the whole block
         * together.
         */
        public final View[] m_bidAskViews;

        public UnderLyingPricePanel(View container) {
            super(container);
            m_price = container.findViewById(R.id.under_lying_last_price);
            m_change = container.findViewById(R.id.under_lying_change);
            m_changePercent = container.findViewById(R.id.under_lying_change_percent);

            m_bidPrice = container.findViewById(R.id.bidPriceS);
            m_bidVolume = container.findViewById(R.id.bidVolumeS);
            m_bidX = container.findViewById(R.id.bidXS);
            m_askPrice = container.findViewById(R.id.askPriceS);
            m_askVolume = container.findViewById(R.id.askVolumeS);
            m_askX = container.findViewById(R.id.askXS);
            m_bidAskViews = new View[]{m_bidPrice, m_bidVolume, m_bidX, m_askPrice, m_askVolume, m_askX, container.findViewById(R.id.askLabelS), container.findViewById(R.id.bidLabelS)};
            m_symbol = container.findViewById(R.id.under_lying_symbol);
        }

        @Override
        public List<TextView> getPricesFields() {
            return BasePricePanelViewModel.fieldsAsList(m_price);
        }

        @Override
        public List<TextView> getChangePriceFields() {
            return BasePricePanelViewModel.fieldsAsList(m_change);
        }

        @Override
        public List<TextView> getChangePercentFields() {
            return BasePricePanelViewModel.fieldsAsList(m_changePercent);
        }

        @Override
        public void setChangeText(TextView view, CharSequence text) {
            super.setChangeText(view, text);
            BaseUIUtil.visibleOrGone(view, BaseUtils.isNotNull(text));
        }

        @Override
        public void setChangPercentText(TextView view, CharSequence text) {
            super.setChangPercentText(view, text);
            BaseUIUtil.visibleOrGone(view, BaseUtils.isNotNull(text));
        }

        @Override
        public void setPriceText(Record record, int priceRenderingHint) {
            boolean isDataAvailable = record.lastPrice() != null || record.changePrice() != null;
            if (isDataAvailable) {
                super.setPriceText(record, priceRenderingHint);
                if (m_price.getVisibility() != View.VISIBLE) {
                    m_price.setVisibility(View.VISIBLE);
                }
            } else {
                if (m_price.getVisibility() != View.GONE) {
                    m_price.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void updateTexts(Record record, int priceRenderingHint) {
            // Bid/ask and description are refreshed after the base texts on every update.
            super.updateTexts(record, priceRenderingHint);
            setBidAskPanel(record);
            setDescription(record);
        }

        /**
         * The event-trading flag comes from the main contract's record, not the underlying one
         * passed in. Otherwise a non-empty description gets a space and the security type's
         * display name appended.
         */
        public final void setDescription(final Record record) {
            final boolean eventTrading = fragmentLogic().getRecord().isEventTrading();
            String description;
            if (eventTrading) {
                description = record.underlying();
            } else {
                description = BaseUIUtil.getDescription(ContractInfo.getDescription(record), record.secType());
                if (BaseUtils.isNotNull(description)) {
                    description += " " + SecType.get(record.secType()).displayName();
                } else {
                    description = BaseUtils.notNull(description);
                }
            }
            m_symbol.setText(description);
        }

        /**
         * The block shows when either bid or ask price exists. On each side the separator turns
         * INVISIBLE, keeping its space, only when both price and size are empty.
         */
        private void setBidAskPanel(final Record record) {
            boolean isDataAvailable = record.bidPrice() != null || record.askPrice() != null;

            if (isDataAvailable) {
                setBidAskVisibility(View.VISIBLE);
                CharSequence bidPrice = BaseUIUtil.createBidAskPrice(record.bidPrice(), record.priceRenderingHint());
                String bidSize = record.bidSize();
                m_bidPrice.setText(bidPrice);
                m_bidVolume.setText(bidSize);
                boolean bidNotVisible = !BaseUtils.isNotNull(bidPrice) && !BaseUtils.isNotNull(bidSize);
                BaseUIUtil.visibleOrInvisible(m_bidX, !bidNotVisible);

                CharSequence askPrice = BaseUIUtil.createBidAskPrice(record.askPrice(), record.priceRenderingHint());
                String askSize = record.askSize();
                m_askPrice.setText(askPrice);
                m_askVolume.setText(askSize);
                boolean askNotVisible = !BaseUtils.isNotNull(askPrice) && !BaseUtils.isNotNull(askSize);
                m_askX.setVisibility(askNotVisible ? View.INVISIBLE : View.VISIBLE);
            } else {
                setBidAskVisibility(View.GONE);
            }
        }

        /**
         * m_bidPrice's visibility stands for the whole group, since this method is the only code
         * here that changes it.
         */
        private void setBidAskVisibility(int visibility) {
            if (m_bidPrice.getVisibility() != visibility) {
                for (View bidAskView : m_bidAskViews) {
                    bidAskView.setVisibility(visibility);
                }
            }
        }

        @Override
        public String loggerName() {
            return "UnderLyingPricePanel";
        }
    }
}
