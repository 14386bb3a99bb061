/*
 * Contract-details orders section that adds section data and the optional section wrapper to the
 * orders-table base class. It shares a BottomSheetToHeaderViewModel with its parent fragment.
 * While the fragment is resumed, an extra listener on the orders model publishes order counts into
 * that view model, with the record's recurring investments added in, and then re-evaluates
 * visibility. Changes to the title mode also re-evaluate it. In order mode the section title is
 * hidden. For a single order in a single-account setup the content is hidden too and the first
 * order row is published for the header to show.
 */
package com.lannelor.impact.contractdetails3.sections;

import amc.datamodel.orders.BaseOrderRow;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails.ContractDetailsOrdersAdapter;
import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.IContractDetailsFragmentsContainer;
import com.lannelor.impact.contractdetails3.components.ContractDetails3SectionFragLogic;
import com.lannelor.impact.contractdetails3.components.ImpactContractOrderViewHolder;
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionData;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.contractdetails.ContractOrdersAdapter;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.activity.liveorders.LiveOrdersTableModel;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.Control;

public class ContractDetails3OrdersFragment extends BaseContractDetailsOrdersFragment implements IContractDetailsFragment {

    /**
     * Built from the arguments on attach; every section-data lookup reads through it.
     */
    private ContractDetails3SectionFragLogic m_fragLogic;
    private BottomSheetToHeaderViewModel m_headerViewModel = null;
    private View m_sectionTitle = null;
    private View m_sectionContent = null;


    @Override
    public void onAttachGuarded(@NonNull Context context) {
        super.onAttachGuarded(context);
        m_fragLogic = new ContractDetails3SectionFragLogic(getArguments());
    }

    @NonNull
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (m_rootView == null) {
            m_rootView = inflater.inflate(getLayoutResId(), container, false);

            // Same wrapping as the base section fragment: the section layout goes inside the
            // wrapper's cd_section when a wrapper is made.
            ViewGroup sectionWrapper = null;
            View wrapperView = null;
            if (container != null) {
                wrapperView = IContractDetailsFragment.createSectionWrapperViewIfNeeded(sectionData(), inflater, container);
                if (wrapperView != null) {
                    sectionWrapper = wrapperView.findViewById(R.id.cd_section);
                }
            } else {
                logger().err(".onCreateViewGuarded can't create wrapper container. Parent view group is null");
            }
            View view = inflater.inflate(getLayoutResId(), sectionWrapper != null ? sectionWrapper : container, false);
            if (sectionWrapper != null) {
                sectionWrapper.addView(view);
            }
            // The cached root is the outermost view, so later lookups and visibility toggles act
            // on the wrapper when there is one.
            m_rootView = wrapperView == null ? view : wrapperView;
            IContractDetailsFragment.updateMargins(view, sectionData());
            // The subscription is created once per cached root, after the root exists.
            getOrCreateSubscription();

            // Both lookups search the outer root, so they find views in either the wrapper or the
            // section layout.
            m_sectionTitle = m_rootView.findViewById(R.id.section_title);
            m_sectionContent = m_rootView.findViewById(R.id.section_content);
        }

        // view model shared with the parent fragment
        m_headerViewModel = new ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel.class);

        // This runs on every view creation, so the view model is fetched again even when the
        // cached root is reused.
        return m_rootView;
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The parent's onViewCreatedGuarded binds the orders list before the title-mode observer
        // below is registered.
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Observed with the view lifecycle as owner, so the observer is removed when the view is
        // destroyed.
        m_headerViewModel.getTitleModeLiveData().observe(getViewLifecycleOwner(), (titleState) -> handleVisibility());
    }

    @Override
    public void onResumeGuarded() {
        // The listener is added on resume and removed on pause, so counts are published only while
        // resumed. getOrCreateSubscription makes sure a model exists to attach to.
        getOrCreateSubscription().getModel().addExtraListener(m_extraListener);
        RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(requireContext());
        super.onResumeGuarded();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        getOrCreateSubscription().getModel().removeExtraListener(m_extraListener);
    }

    /**
     * Uses m_record from setRecord; without a record the listener only logs an error.
     */
    final private Runnable m_extraListener = () -> {
        final AbstractRecord record = m_record;
        if (record != null) {
            final ContractLiveOrdersTableModel model = getOrCreateSubscription().getModel();
            // Number of recurring investments for the record's conid. It is added to the total and
            // cancelable counts but not to the filled count.
            int se = RecurringInvestmentManager.instance().getRecurringInvestmentsData(record.conidExchObj().conid()).size();
            // Example: 3 orders, 1 filled, 2 cancelable and 2 recurring investments publish
            // OrderData(5, 1, 4).
            m_headerViewModel.getOrdersCountLiveData().setValue(new BottomSheetToHeaderViewModel.OrderData(ContractDetailsUtils.getOrdersCount(model) + se, ContractDetailsUtils.getFilledOrdersCount(model), ContractDetailsUtils.getCancelableOrdersCount(model) + se));
            handleVisibility();
        } else {
            logger().err("m_extraListener can't process event. Record is null");
        }
    };

    @Override
    public ContractOrdersAdapter createOrdersAdapter(LiveOrdersTableModel model) {
        ContractDetailsOrdersAdapter adapter;
        // A feature flag chooses between two row layouts; each row gets an ImpactOrderColumn view
        // holder bound to the same model.
        adapter = new ContractDetailsOrdersAdapter(getActivity(), model, this, new ImpactOrderColumn(model), AllowedFeatures.useHsbcUi() ? R.layout.impact_hsbc_order_row : R.layout.impact_cd_order_row);
        return adapter;
    }

    @Override
    public ContractDetailsOrderSubscription createSubscription(final BaseSubscription.SubscriptionKey key, final Object... params) {
        final Bundle bundle = getArguments();
        // Subscription creation needs the arguments to build ContractDetailsData, so a fragment
        // without arguments fails here.
        if (bundle == null) {
            throw new IllegalArgumentException("Fragment has no arguments");
        }
        final ContractDetailsData data = new ContractDetailsData(bundle);
        // Gets whatever m_record holds when the subscription is first created, so setRecord must
        // run before that to pass a record.
        return new ContractDetailsOrderSubscription(key, m_record, data);
    }

    @Override
    public int getLayoutResId() {
        final ContractDetails3SectionData sectionData = sectionData();
        if (sectionData != null) {
            return sectionData.layoutResId();
        }
        logger().err(".getLayout section descriptor is null");
        // Integer.MIN_VALUE marks "no layout" when section data is missing, as before
        // onAttachGuarded.
        return Integer.MIN_VALUE;
    }

    @Override
    public String sectionName() {
        // The name is read from the section data, so it is null whenever sectionData is null.
        return sectionData() != null ? sectionData().sectionName() : null;
    }

    @Override
    public ContractDetails3SectionData sectionData() {
        return m_fragLogic != null ? m_fragLogic.sectionData() : null;
    }

    @Override
    public void setContainer(IContractDetailsFragmentsContainer container) {

    }

    private void handleVisibility() {
        // Order mode always hides the section title; outside order mode both title and content are
        // shown.
        if (m_headerViewModel.isOrderMode()) {
            BaseUIUtil.visibleOrGone(m_sectionTitle, false);

            final BottomSheetToHeaderViewModel.OrderData orderData = m_headerViewModel.getOrdersCountLiveData().getValue();
            // Order mode is set only from a published order count (BottomSheetToHeaderViewModel),
            // so getValue is not null here.
            final boolean singleOrder = orderData.getOrders() == 1 && Control.instance().allocatDataHolder().singleAccountSetup();
            // With a single order the content is hidden, since the header shows that order
            // instead.
            BaseUIUtil.visibleOrGone(m_sectionContent, !singleOrder);

            // The empty-rows check keeps get(0) from failing when the count says one but the model
            // has no rows yet.
            if (singleOrder && !getOrCreateSubscription().getModel().rows().isEmpty()) {
                m_headerViewModel.getSingleOrderRowLiveData().setValue((BaseOrderRow) getOrCreateSubscription().getModel().rows().get(0));
            }
        } else {
            BaseUIUtil.visibleOrGone(m_sectionTitle, true);
            BaseUIUtil.visibleOrGone(m_sectionContent, true);
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetails3OrdersFragment";
    }

    /**
     * Table column whose view holders are ImpactContractOrderViewHolder instances tied to the
     * given orders model.
     */
    public static class ImpactOrderColumn extends Column {
        public final LiveOrdersTableModel m_model;

        public ImpactOrderColumn(final LiveOrdersTableModel model) {
            super(100, 3, -1, new String[]{""});
            m_model = model;
        }

        @Override
        public ViewHolder createViewHolder(final View view) {
            // Each holder gets the flag true and the model this column was built with.
            return new ImpactContractOrderViewHolder(view, true, m_model);
        }
    }
}
