/*
 * A bottom-sheet base for a trade launchpad that lists recent records from a subscription and
 * starts other screens: orders and trades, recurring investments, order search and contract
 * details. Each of these actions calls dismiss on the sheet. The subscription is looked up lazily
 * in SubscriptionMgr by a key made from the runtime class name; when none is registered, the
 * subclass creates one. Lifecycle callbacks are forwarded to a BaseFragmentLogic created in
 * onCreate. onViewCreated builds the list and its adapter, and updateAdapter and updateFromRecord
 * refresh it later.
 */
package com.lannelor.activity.portfolio;

import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragmentLogic;
import com.lannelor.activity.liveorders.ITradeLaunchpadProcessor;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.logos.CompanyLogoLoader;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IBaseCallBack;
import com.lannelor.shared.util.OrdersTradesIntentBuilder;
import com.lannelor.shared.util.QueryContractStarter;

import control.Control;
import control.Record;

import java.util.List;

public abstract class BaseTradeLaunchpadFragment<T extends BaseTradeLaunchpadSubscription>
        extends TwsBottomSheetDialogFragment implements IBaseTradeLaunchpadFragment {

    public static final String TAG = "trade_launchpad";

    public static final CompanyLogoLoader.CompanyLogoType RECENT_COMPANY_LOGO_TYPE =
            CompanyLogoLoader.CompanyLogoType.WHITE;
    protected BaseRecentAdapter m_recentsAdapter;
    protected View m_content;
    protected T m_subscription;
    private BaseFragmentLogic m_logic;
    private RecyclerView m_recentRecyclerView;
    /**
     * Built from the runtime class name, so all instances of one concrete subclass look up the
     * same key.
     */
    private final BaseSubscription.SubscriptionKey m_subscriptionKey = new BaseSubscription.SubscriptionKey(getClass().getName());
    private View m_recentPanel;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_logic = new BaseFragmentLogic(this);
    }

    @Override public View onCreateViewGuarded(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        // m_content is kept for initUI, initAdapter and findViewById. onViewCreated depends on it
        // being set here first.
        return m_content = inflater.inflate(layoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI();
        initAdapter();
    }

    public void initUI() {
        m_recentRecyclerView = m_content.findViewById(R.id.recents_list);
        m_recentRecyclerView.setHasFixedSize(true);
        m_recentRecyclerView.setItemAnimator(null);
    }

    public void showRecentPanel(final int size, boolean animate) {
        // The panel is GONE when the list is empty and VISIBLE otherwise.
        boolean shouldShow = (size != 0);
        BaseUIUtil.visibleOrGone(m_recentPanel, shouldShow);
    }

    @Override
    public void onResume() {
        super.onResume();
        m_logic.onResume();
        RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(requireContext());
    }

    private void initAdapter() {

        final T sub = getSubscription();
        // Without a subscription no adapter is created and m_recentPanel stays unset.
        if (sub == null) return;

        final List<Record> recentList = sub.recentList();

        m_recentsAdapter = createRecentAdapter(recentList, requireContext(), sub);
        m_recentRecyclerView.setAdapter(m_recentsAdapter);
        // Tapping a recent item opens its contract details, which also dismisses the sheet.
        m_recentsAdapter.setOnItemClickListener((v, item, p) -> openContractDetails((Record)item));

        // The panel is looked up before showRecentPanel so that the initial visibility applies to
        // it.
        m_recentPanel = m_content.findViewById(R.id.recent_panel);

        showRecentPanel(recentList.size(), false);
    }

    public void updateAdapter() {
        final T sub = getSubscription();

        int size = 0;
        if (sub != null) {
            size = sub.recentList().size();
        }

        // The size stays 0 when there is no subscription, which hides the panel.
        showRecentPanel(size, false);

        if (m_recentsAdapter != null) {
            // Rebinds all rows because the list length may have changed. updateFromRecord covers
            // changes to a single row.
            m_recentsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.onPause();
    }

    @Override public void onStop() {
        super.onStop();
        m_logic.onStop();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        m_logic.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_logic.onSaveInstanceState();
    }

    public void ordersAndTradesClickProcessing(OrdersTradesPageType pageType) {

        BaseActivity activity = (BaseActivity) getActivity();

        // A host activity that implements ITradeLaunchpadProcessor may handle the click itself.
        // When it returns true, the sheet only closes.
        if (activity instanceof ITradeLaunchpadProcessor) {
            if (((ITradeLaunchpadProcessor)activity).processTradeLaunchpadClick(pageType)) {
                dismiss();
                return;
            }
        }
        if (activity != null) {
            openTransactions(pageType, activity);
        } else {
            logger().err("Can't open transactions screen, activity is null");
        }

        // The sheet is dismissed in both outcomes, including when there is no activity.
        dismiss();
    }

    public void openTransactions(OrdersTradesPageType pageType, BaseActivity activity) {
        activity.startActivity(new OrdersTradesIntentBuilder(pageType)
                .openInRoot(false).transparent(true)
                .build(activity));
    }

    public void recurringClickProcessing() {
        // With no recurring investments, the SSO browser flow opens instead. Otherwise the
        // RECURRING page of orders and trades opens.
        if (RecurringInvestmentManager.instance().recurringInvestmentCount() == 0) {
            Activity ac = getActivityIfSafe();
            if (ac != null) {
                AssoAuthenticator.openBrowser(ac, RecurringInvestmentManager.prepareSSOAction());
                dismiss();
            } else {
                logger().err(".recurringClickProcessing Error occurred. Activity is null");
            }
        } else {
            ordersAndTradesClickProcessing(OrdersTradesPageType.RECURRING);
        }
    }

    public void startSearchScreenForOrder(char orderSide) {
        final IBaseCallBack callback = c -> {
            final Context context = (Context) c;
            if (context != null) {
                context.startActivity(QueryContractStarter.searchIntentForOrderCreation(context, orderSide,
                        null, false));
            }
        };

        // The sheet is dismissed first. The callback then starts the order search from the host
        // activity.
        dismiss();

        FragmentActivity ac = getActivity();

        if (ac != null) {
            // When notPendingAccount is true, the callback goes through startFullAuthIfNeeded.
            // Otherwise it runs at once with the activity.
            if (Control.instance().notPendingAccount()) {
                RoRwSwitchLogic.startFullAuthIfNeeded(ac, callback);
            } else {
                callback.done(ac);
            }
        } else {
            logger().err(".startSearchScreenForOrder failed. Activity is null");
        }
    }

    public void openContractDetails(Record item) {
        // Copies the contract id and exchange, the security type and the underlying from the
        // record into the quote that is passed as a parcelable extra.
        QuotePersistentItem contract = new QuotePersistentItem(item.conidExchObj());
        contract.secType(item.secType());
        contract.underlying(item.underlying());

        Activity activity = getActivity();

        if (activity != null) {
            final Intent intent = new Intent(activity, SharedFactory.getClassProvider().getContractDetailsActivity());
            intent.putExtra("com.lannelor.contractdetails.data", new ContractSelectedParcelable(contract));
            activity.startActivity(intent);
        } else {
            logger().err(".openContractDetails failed. Activity is null");
        }
        dismiss();
    }

    @Override public View findViewById(final int id) {
        if (m_content != null) {
            return m_content.findViewById(id);
        } else {
            // The throwaway exception records the caller's stack. The method returns null until
            // onCreateViewGuarded has set m_content.
            logger().err("Can not find view by id, m_rootView==null on " + this, new Exception("TRACE"));
            return null;
        }
    }

    @Override
    public T getSubscription() {
        // Cached after the first lookup. A subscription already registered under the key takes
        // precedence over creating a new one.
        if (m_subscription == null) {
            m_subscription = (T) SubscriptionMgr.getSubscriptionByKey(subscriptionKey());
            if (m_subscription == null) {
                m_subscription = createSubscription(subscriptionKey());
            }
        }
        return m_subscription;
    }

    /**
     * Replaces the cache, so the next getSubscription returns this value without a lookup.
     */
    public void setSubscription(T sub) {
        m_subscription = sub;
    }

    @Override
    public Activity getActivityIfSafe() {
        return m_logic.getActivityIfSafe();
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Returns false for every dialog id.
        return false;
    }

    @Override
    public void updateFromRecord(Record rec) {
        if (m_recentsAdapter != null) {
            m_recentsAdapter.updateFromRecord(rec);
        }
    }

    public abstract T createSubscription(final BaseSubscription.SubscriptionKey key);

    public abstract BaseRecentAdapter createRecentAdapter(final List<Record> recentList, final Context context, final T sub);

    @Override
    public String loggerName() {
        return "BaseTradeLaunchpadFragment";
    }

    public abstract int layoutId();

    public abstract BaseSubscription locateSubscription();

    /**
     * The same key is used for the registry lookup and for createSubscription.
     */
    public BaseSubscription.SubscriptionKey subscriptionKey() {
        return m_subscriptionKey;
    }

    @Override
    public abstract void updateRecurringInvestmentData();

    @Override
    public abstract BaseTradeLaunchpadSubscription.ICounterCallback getCounterCallback();

    @Override
    public Fragment getFragment() {
        return this;
    }

    public abstract void startSearchScreenForContractDetails();
}
