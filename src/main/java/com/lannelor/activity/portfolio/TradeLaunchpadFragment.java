/*
 * Builds the trade launchpad sheet: a grid of panels for orders, trades, open positions or
 * in-the-money options, recurring investments, buy, quote and sell, plus a Hot News web panel when
 * allowed. initUI looks up the text views and wires each panel to a handler. Most handlers start
 * another screen and then dismiss the sheet. The counter callback and
 * updateRecurringInvestmentData write into the views stored by initUI, so they depend on initUI
 * having run first. The third panel of the first row changes role with
 * ViewUtils.isOptionTrading(), and the label, click target and counter text all follow that same
 * check.
 */
package com.lannelor.activity.portfolio;

import ui.ImpactWebappSubscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import launcher.ActivityLauncher;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.exercise.OptionExerciseListFragment;
import com.lannelor.activity.liveorders.OrdersTradesActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;

import java.util.List;

import launchpad.HotNewsSubscription;
import launchpad.RecentItemsAdapter;
import launchpad.RecentItemsAdapterImpl;
import launchpad.TradeLaunchpadSubscription;

import subscription.Subscription;

import activities.ActivityClasses;

import views.OrderRowHolder;
import views.ViewUtils;

import callbacks.SubscriptionCallback;

import app.AppRegistry;
import app.ClientFeatures;
import app.MarketDataRecord;

import webapps.WebAppId;
import webapps.WebAppRegistry;
import webapps.WebAppType;

import orderstrades.OrdersTradesTab;

import recurring.RecurringInvestmentSettings;

import util.DateUtils;

public class TradeLaunchpadFragment extends BaseTradeLaunchpadFragment<TradeLaunchpadSubscription> {

    public static final String TAG = "trade_launchpad";

    private TextView m_ordersText;
    private TextView m_tradesText;
    private TextView m_recInvText;
    private TextView m_row1col3Text;
    private View m_row1col3Icon;

    public static TradeLaunchpadFragment createFragment() {
        return new TradeLaunchpadFragment();
    }

    /**
     * Both checks must pass: a Hot News web app has to be registered, and the user settings must
     * enable it.
     */
    private boolean isHotNewsAllowed() {
        return WebAppRegistry.find(WebAppId.HOT_NEWS) != null && AppRegistry.getInstance().getSettings().isHotNewsEnabled();
    }

    /**
     * Opens the positions screen unless it is already showing. That covers two cases: the host
     * activity already is the positions activity class, or the host is a RootContainerActivity
     * whose current fragment is a PortfolioContainerFragment. The sheet is dismissed in every
     * case.
     */
    private void openPositionClickProcessing() {
        Class<?> clazz = ActivityClasses.getInstance().getPositionsActivity();
        // The cast assumes the sheet is always hosted by a BaseActivity.
        final BaseActivity activity = (BaseActivity) getActivity();
        Intent intent = new Intent(activity, clazz);
        boolean startActivityFlag = true;
        if (activity instanceof RootContainerActivity) {
            if (((RootContainerActivity) activity).fragment() instanceof PortfolioContainerFragment) {
                startActivityFlag = false;
            }
        }
        if (!activity.getClass().equals(clazz) && startActivityFlag) {
            // When the host is an OrdersTradesActivity that was not opened from the nav menu, the
            // launch goes through ActivityLauncher. Every other host uses a plain startActivity.
            if (activity instanceof OrdersTradesActivity && !activity.fromNavMenu()) {
                ActivityLauncher.launchActivity(activity, intent);
            } else {
                activity.startActivity(intent);
            }
        }
        dismiss();
    }

    /**
     * Works like openPositionClickProcessing, but for the option exercise screen. Here the
     * duplicate check looks for an OptionExerciseListFragment, and the intent always carries
     * from_nav_menu set to false.
     */
    private void optionExerciseClickProcessing() {
        Class<?> clazz = ActivityClasses.getInstance().getOptionExerciseActivity();
        final BaseActivity activity = (BaseActivity) getActivity();
        boolean startActivityFlag = true;
        if (activity instanceof RootContainerActivity) {
            if (((RootContainerActivity) activity).fragment() instanceof OptionExerciseListFragment) {
                startActivityFlag = false;
            }
        }
        if (!activity.getClass().equals(clazz) && startActivityFlag) {
            Intent intent = new Intent(activity, clazz);
            intent.putExtra("from_nav_menu", false);
            activity.startActivity(intent);
        }
        dismiss();
    }

    /**
     * Method to start the order entry screen with a blank order
     * @param orderSide - char
     */
    private void startOrderEditActivity(final char orderSide) {
        final Intent intent = new Intent(getContext(), ActivityClasses.getInstance().getOrderEntryActivity());
        intent.putExtra("com.lannelor.act.contractdetails.orderSide", orderSide);
        intent.putExtra("com.lannelor.activity.order.open.blank", true);
        startActivity(intent);
        dismiss();
    }

    @Override
    public RecentItemsAdapter createRecentAdapter(final List<MarketDataRecord> itemsList, final Context context) {
        return new RecentItemsAdapterImpl(itemsList, context);
    }

    @Override
    public ContractDetails.CounterCallback getCounterCallback() {
        return new ContractDetails.CounterCallback() {
            @Override
            public void onCounterUpdate(final DateUtils.Counters counts) {
                // A null counts object is ignored, so the panels keep their previous text.
                if (counts != null) {
                    m_ordersText.setText(counts.getOrdersText());
                    m_tradesText.setText(counts.getTradesText());
                    // This uses the same test as initUI. With option trading the cell shows the
                    // row1col3 count and the icon follows counts.isRow1Col3IconVisible().
                    // Otherwise it shows the fallback text with the icon hidden, matching the
                    // OPEN_POS label.
                    if (ViewUtils.isOptionTrading()) {
                        m_row1col3Text.setText(counts.getRow1Col3Text());
                        ViewUtils.setVisible(m_row1col3Icon, counts.isRow1Col3IconVisible());
                    } else {
                        m_row1col3Text.setText(counts.getRow1Col3FallbackText());
                        ViewUtils.setVisible(m_row1col3Icon, false);
                    }
                }
            }
        };
    }

    @Override
    public void initUI() {
        // The base setup runs before any lookup in m_content below.
        super.initUI();

        View btn = m_content.findViewById(R.ViewIds.orders_panel);
        m_ordersText = m_content.findViewById(R.ViewIds.orders);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordersAndTradesClickProcessing(OrdersTradesTab.ORDERS);
            }
        });
        btn = m_content.findViewById(R.ViewIds.trades_panel);
        m_tradesText = m_content.findViewById(R.ViewIds.trades);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ordersAndTradesClickProcessing(OrdersTradesTab.TRADES);
            }
        });
        btn = m_content.findViewById(R.ViewIds.launchpad_row1col3_panel);
        m_row1col3Text = m_content.findViewById(R.ViewIds.launchpad_row1col3);
        TextView lbl = m_content.findViewById(R.ViewIds.launchpad_row1col3_label);
        m_row1col3Icon = m_content.findViewById(R.ViewIds.launchpad_row1col3_icon);

        // With option trading on, the panel is labelled OPTION_ITM and opens option exercise.
        // Otherwise it is labelled OPEN_POS and opens positions.
        if (ViewUtils.isOptionTrading()) {
            lbl.setText(R.string.OPTION_ITM);
            btn.setOnClickListener(v -> optionExerciseClickProcessing());
        } else {
            lbl.setText(R.string.OPEN_POS);
            btn.setOnClickListener(v -> openPositionClickProcessing());
        }

        btn = m_content.findViewById(R.ViewIds.recurring_investment_panel);
        btn.setOnClickListener(v -> recurringClickProcessing());
        ViewUtils.setEnabled(btn, ClientFeatures.isRecurringInvestmentAllowed() && RecurringInvestmentSettings.getInstance().isEnabled());
        m_recInvText = m_content.findViewById(R.ViewIds.recurring_investment);
        // Fills the recurring investment text once at setup. Later refreshes call the same method.
        updateRecurringInvestmentData();

        m_content.findViewById(R.ViewIds.buy_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 'B' and 'S' are the order side characters handed to the search screen for a new
                // buy or sell order.
                startSearchScreenForOrder('B');
            }
        });
        m_content.findViewById(R.ViewIds.quote_panel).setOnClickListener(v -> startSearchScreenForContractDetails());
        m_content.findViewById(R.ViewIds.sell_panel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearchScreenForOrder('S');
            }
        });

        // The tag lookup stops a second HotNewsFragment from being added when initUI runs again.
        // The retained instance survives activity recreation and is still attached under
        // HotNewsFragment.FRAGMENT_TAG.
        if (isHotNewsAllowed() && getChildFragmentManager().findFragmentByTag(HotNewsFragment.FRAGMENT_TAG) == null) {
            getChildFragmentManager().beginTransaction().replace(R.ViewIds.hot_news_container, new HotNewsFragment(), HotNewsFragment.FRAGMENT_TAG).commit();
        }
    }

    @Override
    public Subscription<?> locateSubscription() {
        // Returns the subscription held in the base class field.
        return m_subscription;
    }

    @Override
    public void startSearchScreenForContractDetails() {
        startActivity(OrderRowHolder.createSearchIntent(getActivity()));
        dismiss();
    }

    @Override
    public int layoutId() {
        return R.layout.trade_launchpad_fragment;
    }

    @Override
    public TradeLaunchpadSubscription createSubscription(Subscription.SubscriptionKey key) {
        return new TradeLaunchpadSubscription(key);
    }

    @Override
    public void updateRecurringInvestmentData() {
        int pendingCount = RecurringInvestmentSettings.getInstance().getPendingCount();
        // A positive count is shown as a number, so 3 pending shows "3". A count of 0 or less
        // shows "+".
        m_recInvText.setText(pendingCount > 0 ? String.valueOf(pendingCount) : "+");
    }

    @SuppressWarnings("WeakerAccess")
    public static class HotNewsFragment extends RestWebAppFragment<HotNewsSubscription> {
        public static final String FRAGMENT_TAG = "HOT_NEWS_FRAGMENT_TAG";

        @Override
        public ImpactWebappSubscription createFragmentLogic() {
            return new ImpactWebappSubscription(this) {
                @Override
                public boolean isOfflineAllowed() {
                    return false;
                }
            };
        }

        @Override
        public void onCreateGuarded(Bundle savedInstanceState) {
            super.onCreateGuarded(savedInstanceState);
            // Retaining the instance keeps the loaded web app when the host activity is recreated.
            // This pairs with the tag check in initUI.
            setRetainInstance(true);
        }

        @Override
        public WebAppType webappType() {
            return WebAppType.RestApi;
        }

        @Override
        public String loggerName() {
            return "HotNewsFragment";
        }

        @Override
        public HotNewsSubscription newSubscriptionInstance(Subscription.SubscriptionKey key, SubscriptionCallback callback) {
            return new HotNewsSubscription(key);
        }

        @Override
        public boolean isWebViewVScrollVisible() {
            return false;
        }

        @Override
        public boolean isWebViewHScrollVisible() {
            return false;
        }
    }
}
