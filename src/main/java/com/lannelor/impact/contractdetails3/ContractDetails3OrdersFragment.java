/*
 * Orders section of the contract details screen that also feeds order counts into a
 * HeaderViewModel obtained from the parent fragment. It wraps its layout in a section built by
 * SectionHost and keeps the title and content views. On resume it registers a listener on the
 * subscription's order list, and removes it on pause. Each list change recomputes pending, working
 * and filled counts, adding the order cache's executed count for the contract to pending and
 * filled. It pushes them as header state and re-applies visibility. Header events also re-apply
 * visibility, which in collapsed mode hides the title and can hide the content and select the
 * first order.
 */
package com.lannelor.impact.contractdetails3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.lannelor.handydsa.R;

import table.BaseRowFactory;
import table.RowHolder;

import contractdetails.ContractDetailsData;
import contractdetails.ContractOrderRowsAdapter;
import contractdetails.HeaderViewModel;

import views.OrderCounts;
import views.ViewUtils;

import core.AppRegistry;

import adapter.OrdersAdapter;

import orders.OrderCollection;
import orders.OrderList;

import execution.OrderCache;

import subscription.Subscription.SubscriptionKey;

public class ContractDetails3OrdersFragment extends BaseContractDetailsOrdersFragment implements SectionHost {

    private SectionDescriptor m_sectionDescriptor;
    private HeaderViewModel m_headerViewModel = null;

    private View m_sectionTitle = null;
    private View m_sectionContent = null;

    /**
     * Runs on each order list change while resumed and reads m_record's contract id, so the record
     * must be set before resume. Example: 2 pending, 1 working, 0 filled and 3 executed orders in
     * the cache give state (5, 1, 3).
     */
    private Runnable m_extraListener = () -> {
        OrderList orderList = getOrCreateSubscription().orderList();
        orderList.getOrders();
        int executedCount = OrderCache.instance().ordersFor(m_record.getContract().getId()).size();

        HeaderViewModel.State negotiateState = new HeaderViewModel.State(
                OrderCounts.pendingCount(orderList) + executedCount,
                OrderCounts.workingCount(orderList),
                OrderCounts.filledCount(orderList) + executedCount);
        m_headerViewModel.state().setValue(negotiateState);
        handleVisibility();
    };

    // In collapsed mode the title is hidden; the content is hidden too when mode 1 is active and the setting is on
    private void handleVisibility() {
        if (m_headerViewModel.isCollapsed()) {
            ViewUtils.setVisible(m_sectionTitle, false);
            boolean isPegOrder = m_headerViewModel.state().getValue().getMode() == 1 && AppRegistry.current().settings().isEnabled();
            ViewUtils.setVisible(m_sectionContent, !isPegOrder);
            // When the content is hidden this way and the list is not empty, the first order
            // becomes the selected order in the view model.
            if (isPegOrder && !getOrCreateSubscription().orderList().getOrders().isEmpty()) {
                m_headerViewModel.selectedOrder().setValue(getOrCreateSubscription().orderList().getOrders().get(0));
            }
        } else {
            ViewUtils.setVisible(m_sectionTitle, true);
            ViewUtils.setVisible(m_sectionContent, true);
        }
    }


    @Override
    public int getLayoutResId() {
        // Logs and returns Integer.MIN_VALUE when no descriptor is in the arguments, as in
        // BaseContractDetailsFragment.
        SectionDescriptor descriptor = sectionDescriptor();
        if (descriptor != null) {
            return descriptor.layoutId();
        } else {
            logger().err(".getLayout section descriptor is null");
            return Integer.MIN_VALUE;
        }

    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (m_rootView == null) {
            // Reassigned below to the wrapper or the content view, so only the second inflation is
            // kept as the root.
            m_rootView = inflater.inflate(getLayoutResId(), parent, false);
            ViewGroup sectionContainer = null;
            View section = SectionHost.createSectionView(sectionDescriptor(), inflater, parent);

            if (section != null) {
                sectionContainer = section.findViewById(R.id.cd_section);
            }

            // Inflates with attachToRoot false and adds the content to cd_section explicitly;
            // without a wrapper the content itself becomes the root.
            View sectionContent = inflater.inflate(getLayoutResId(), sectionContainer != null ? sectionContainer : parent, false);
            if (sectionContainer != null) {
                sectionContainer.addView(sectionContent);
            }

            m_rootView = section != null ? section : sectionContent;
            SectionHost.bindSection(sectionContent, sectionDescriptor());

            // Creates the subscription before the title and content lookups, which search the
            // final root, wrapper included.
            getOrCreateSubscription();

            m_sectionTitle = m_rootView.findViewById(R.id.section_title);
            m_sectionContent = m_rootView.findViewById(R.id.section_content);
        }

        //noinspection DataFlowIssue
        m_headerViewModel = new ViewModelProvider(requireParentFragment())
                .get(HeaderViewModel.class);

        // Fetches m_headerViewModel above from the parent fragment's ViewModelProvider on every
        // call, even when the cached root is reused; fragments asking the same parent receive the
        // same instance.
        return m_rootView;
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Removes the listener added in onResumeGuarded, so header counts are pushed only between
        // resume and pause.
        getOrCreateSubscription().orderList().removeListener(m_extraListener);
    }

    @Override
    public void onResumeGuarded() {
        // Registers the listener before the cache is attached and before the parent resume logic
        // runs.
        getOrCreateSubscription().orderList().addListener(m_extraListener);
        OrderCache.instance().attach(requireContext());
        super.onResumeGuarded();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Observes with the view lifecycle owner, so events stop once the view is destroyed;
        // m_headerViewModel has already been set in onCreateViewGuarded.
        m_headerViewModel.events().observe(getViewLifecycleOwner(), o -> handleVisibility());
    }

    @Override
    public SectionDescriptor sectionDescriptor() {
        if (m_sectionDescriptor == null) {
            Bundle args = getArguments();
            if (args != null) {
                m_sectionDescriptor = (SectionDescriptor) args.getSerializable("impact.contractdetails.sectionDescriptor");
            }
        }
        return m_sectionDescriptor;
    }

    @Override
    public String sectionName() {
        // Null when no descriptor is available.
        return sectionDescriptor() != null ? sectionDescriptor().getName() : null;
    }

    @Override
    public OrdersAdapter createOrdersAdapter(OrderCollection orderCollection) {
        // Rows use the impact_cd_order_row layout, with holders produced by OrderRowFactory.
        return new ContractOrderRowsAdapter(getActivity(),
                orderCollection,
                this,
                new OrderRowFactory(orderCollection),
                R.layout.impact_cd_order_row);
    }

    @Override
    public ContractOrdersSubscription createSubscription(SubscriptionKey key, Object... args) {
        // Builds contract data from the arguments and passes the current m_record, so setRecord
        // must run before the subscription is first created in onCreateViewGuarded.
        ContractDetailsData data = new ContractDetailsData(getArguments());
        return new ContractOrdersSubscription(key, m_record, data);
    }

    @Override
    public void setContainer(ContractContainer container) {
    }

    @Override
    public String loggerName() {
        return "ContractDetails3OrdersFragment";
    }

    public static class OrderRowFactory extends BaseRowFactory {
        public final OrderCollection orders;

        public OrderRowFactory(OrderCollection orders) {
            super(100, 3, -1, new String[]{""});
            this.orders = orders;
        }

        @Override
        public RowHolder createHolder(View v) {
            // Every row holder shares the OrderCollection given to the factory.
            return new OrderRowHolder(v, true, orders);
        }
    }
}
