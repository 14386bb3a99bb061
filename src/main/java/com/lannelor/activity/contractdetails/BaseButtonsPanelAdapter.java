/*
 * Keeps the contract details trading panel in step with the record supplied by the provider. It
 * finds the Buy, Sell, enable trading, fund account, trade notice and not available views inside
 * the provider's container, puts them back in a fixed order, and then decides which are visible.
 * The constructor must run initializeUi before orderButtons, because orderButtons empties the
 * container and only the view references found beforehand can be added back. showPanelUpdate is
 * the main decision path and records whether any button ended up visible. Subclasses supply the
 * logger name, the restriction dialog and what hiding the panel means.
 */
package com.lannelor.activity.contractdetails;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.connection.util.ILog;

import control.AllowedFeatures;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import portfolio.PositionUtils;

import utils.BaseDeviceInfo;
import utils.FeaturesHelper;
import utils.NamedLogger;

/**
 * Controls visibility of Buy, Sell buttons according to record/market data.
 */
public abstract class BaseButtonsPanelAdapter {

    /**
     * A click on any of these view ids opens the enable trading page instead of reaching the
     * provider. The int view id is boxed to Integer for the contains check, which matches the
     * boxed ids in this list.
     */
    public static final List s_openEnableTradingPageButtons = Arrays.asList(R.id.btn_enable_trading, R.id.fund_account_container, R.id.btn_fund_account);
    public final IBaseButtonsPanelAdapterProvider m_provider;
    public final ILog m_logger;
    /**
     * Set only at the end of showPanelUpdate: it is true when none of the views from buttons() is
     * VISIBLE. The not available label is not in that list, so a panel that shows only that label
     * still counts as hidden.
     */
    public boolean m_buttonsHidden;
    public ViewGroup m_buttonsPanel;
    public TextView m_buyButton;
    public TextView m_sellButton;
    public TextView m_enableTrading;
    public TextView m_notAvailableForTrading;
    public View m_fundAccount;
    public View m_tradeNotice;
    public final View.OnClickListener m_onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            // Every click ends with requestLayout on the panel, so the panel is measured again
            // after the click is handled.
            if (s_openEnableTradingPageButtons.contains(viewId)) {
                TradingPermissionsTradingUtils.openEnableTradingPage(m_provider.record(), m_provider.getActivity());
            } else {
                m_provider.onButtonClick(viewId);
            }
            m_buttonsPanel.requestLayout();
        }
    };

    public final View.OnClickListener m_tradeNoticeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The reasons are read from the record at click time, so the dialog shows the record's
            // current list. The subclass builds the bottom sheet, and it is shown under a fixed
            // fragment tag.
            CharSequence formattedReason = TradingPermissionsTradingUtils.formatTradingIneligibilityReasons(
                    m_provider.record().tradingIneligibilityReasons());
            BaseTradingRestrictedBottomSheetDialog orderBottomDrawer =
                    tradeRestrictionBottomDialog( formattedReason);
            orderBottomDrawer.show(m_provider.getActivity().getSupportFragmentManager(), "TRADING_INELIGIBILITY_REASONS_TAG");
        }
    };

    /**
     * Lets the trading buttons show without trading permission, on daily or dev builds only.
     */
    public static final AtomicBoolean s_ignorenotradeperm = new AtomicBoolean();

    public BaseButtonsPanelAdapter(IBaseButtonsPanelAdapterProvider provider) {
        m_provider = provider;
        // The hash code suffix keeps the log lines of separate adapter instances apart.
        m_logger = new NamedLogger(loggerName() + "@" + hashCode());

        ViewGroup buttonsPanelContainer = (ViewGroup) m_provider.getContainer();

        // Without a container there is nothing to bind the views to, so construction logs the
        // problem and fails with IllegalArgumentException.
        if (buttonsPanelContainer == null) {
            logger().err(".constructor buttonsPanelContainer is null. Initialization stopped");
            throw new IllegalArgumentException();
        }

        m_buttonsPanel = buttonsPanelContainer;

        initializeUi();
        orderButtons();
        showPanelUpdate();
    }

    public void initializeUi() {
        m_buyButton = m_buttonsPanel.findViewById(R.id.btn_buy);
        m_sellButton = m_buttonsPanel.findViewById(R.id.btn_sell);

        initializeNonTradingControls();
    }

    public void initializeNonTradingControls() {
        m_notAvailableForTrading = m_buttonsPanel.findViewById(R.id.notAvailableForTrading);

        m_enableTrading = m_buttonsPanel.findViewById(R.id.btn_enable_trading);
        m_enableTrading.setOnClickListener(m_onClickListener);

        m_tradeNotice = m_buttonsPanel.findViewById(R.id.trade_notice);
        m_tradeNotice.setOnClickListener(m_tradeNoticeClickListener);

        m_fundAccount = m_buttonsPanel.findViewById(R.id.fund_account_container);
        View fundAccountAnchor =  m_buttonsPanel.findViewById(R.id.btn_fund_account);
        // The fund account button may be missing from a layout, so its listener is set only when
        // it is found. The enable trading and trade notice views are used directly, so they must
        // exist in the container.
        if (fundAccountAnchor !=  null) fundAccountAnchor.setOnClickListener(m_onClickListener);
    }

    public void orderButtons() {
        // The views found in initializeUi are detached here and re-added in order by
        // addBaseButtons. Any other child of the container is dropped.
        m_buttonsPanel.removeAllViews();

        addBaseButtons();
    }

    public void addBaseButtons() {
        // The order is: trade notice, then Buy and Sell (swapped when Config reports
        // buySellReversed), then not available, enable trading and fund account. addView skips
        // null views.
        boolean buySellReversed = Config.INSTANCE.buySellReversed();

        addView(m_tradeNotice);

        if (buySellReversed) {
            addView(m_sellButton);
            addView(m_buyButton);
        } else {
            addView(m_buyButton);
            addView(m_sellButton);
        }

        addView(m_notAvailableForTrading);
        addView(m_enableTrading);
        addView(m_fundAccount);

        // Event trading contracts relabel the pair as Buy and Close. showPanelUpdate may relabel
        // Buy again, depending on the position.
        if (m_provider.record().isEventTrading()) {
            ContractDetailsUtils.setEventTraderBtn(m_buyButton, R.string.BUY);
            ContractDetailsUtils.setEventTraderBtn(m_sellButton, R.string.CLOSE);
        }
    }

    public final void addView(View view) {
        if (view != null) m_buttonsPanel.addView(view);
    }

    public void showPanelUpdate() {
        if (m_provider.showButtonsPanel()) {
            //Show buttons
            m_buyButton.setVisibility(View.VISIBLE);
            m_buyButton.setOnClickListener(m_onClickListener);

            m_sellButton.setVisibility(View.VISIBLE);
            m_sellButton.setOnClickListener(m_onClickListener);

            m_notAvailableForTrading.setVisibility(View.GONE);
            m_tradeNotice.setVisibility(View.GONE);

            Record record = m_provider.record();
            // canTrade is true when the record has trading permission, or when s_ignorenotradeperm
            // is set and the build is daily or dev. On other builds the flag alone has no effect.
            boolean canTrade = (s_ignorenotradeperm.get() && BaseDeviceInfo.instance().isDailyOrDevBuild()) || TradingPermissionsTradingUtils.hasTradingPermission(record);
            if (canTrade) {
                // Show buy / sell.
                BaseUIUtil.visibleOrGone(m_fundAccount, false);
                m_enableTrading.setVisibility(View.GONE);
            } else {
                // Without canTrade, Buy and Sell are hidden and at most one of enable trading or
                // fund account is offered. The checks run in this order: no SSO hides both,
                // missing permission shows enable trading, and a funding requirement shows fund
                // account only if allowFund returns true.
                hideTradingRelatedButtons();
                if (!AllowedFeatures.canRequestSSO()) {
                    // SSO is not available: hide enable trading and fund account.
                    BaseUIUtil.visibleOrGone(m_fundAccount, false);
                    m_enableTrading.setVisibility(View.GONE);

                } else if (TradingPermissionsTradingUtils.noTradingPermission(record)) {
                    // No trading permission: offer enable trading.
                    BaseUIUtil.visibleOrGone(m_fundAccount, false);
                    m_enableTrading.setVisibility(View.VISIBLE);

                } else if (allowFund() && TradingPermissionsTradingUtils.noTradingPermissionAndFund(record)) {
                    // Trading needs funding: offer fund account.
                    m_enableTrading.setVisibility(View.GONE);
                    BaseUIUtil.visibleOrGone(m_fundAccount, true);

                } else {
                    // Invalid values: hide everything.
                    m_enableTrading.setVisibility(View.GONE);
                    BaseUIUtil.visibleOrGone(m_fundAccount, false);
                    logger().err(".showPanelUpdate Invalid hasTradingPermission value = " + record.hasTradingPermission());
                }
            }
            // For event trading with a non-zero parsed position, for example 5 or -3, the label
            // stays Buy and Close is shown only when canTrade is true. A zero position relabels
            // Buy with the open label and hides Sell. Buy's visibility is left as it was set
            // above.
            if (record.isEventTrading()) {
                double d_position = BaseUIUtil.parsePosition(record.position()).doubleValue();
                if (d_position != 0.0d) {
                    ContractDetailsUtils.setEventTraderBtn(m_buyButton, R.string.BUY);
                    BaseUIUtil.visibleOrGone(m_sellButton, canTrade);
                    ContractDetailsUtils.setEventTraderBtn(m_sellButton, R.string.CLOSE);
                } else {
                    ContractDetailsUtils.setEventTraderBtn(m_buyButton,
                            L.getString(R.string.FORECAST_TRADER_OPEN_AB, FeaturesHelper.ABStrings.forecastTraderLabel(false)));
                    m_sellButton.setVisibility(View.GONE);
                }
            }
        } else {
            // When the panel is not shown, the trading buttons are hidden and the subclass hides
            // the panel. Exactly one of the trade notice or the not available label is then shown,
            // depending on whether the record gives ineligibility reasons.
            m_buyButton.setVisibility(View.GONE);
            m_sellButton.setVisibility(View.GONE);
            m_enableTrading.setVisibility(View.GONE);
            BaseUIUtil.visibleOrGone(m_fundAccount, false);
            hideButtonsPanel();
            String[] tradingIneligibilityReasons = m_provider.record().tradingIneligibilityReasons();
            if (tradingIneligibilityReasons != null) {
                // Ineligibility reasons are known: show the trade notice.
                BaseUIUtil.visibleOrGone(m_tradeNotice, true);
                BaseUIUtil.visibleOrGone(m_notAvailableForTrading, false);
            } else {
                // No reasons given: show the generic not available label.
                BaseUIUtil.visibleOrGone(m_tradeNotice, false);
                BaseUIUtil.visibleOrGone(m_notAvailableForTrading, true);
            }

        }

        m_buttonsHidden = true;
        // Example: a hidden panel with reasons present leaves the trade notice VISIBLE, so
        // m_buttonsHidden ends false. Without reasons only the not available label shows, so it
        // ends true.
        for (View button : (List<View>) buttons()) {
            if (button != null && button.getVisibility() == View.VISIBLE) {
                m_buttonsHidden = false;
                break;
            }
        }

        m_buttonsPanel.requestLayout();
    }

    public abstract void hideButtonsPanel();

    public void hideTradingRelatedButtons() {
        m_buyButton.setVisibility(View.GONE);
        m_sellButton.setVisibility(View.GONE);
    }

    public abstract BaseTradingRestrictedBottomSheetDialog tradeRestrictionBottomDialog(CharSequence formattedReason);

    public List buttons() {
        // Null entries are kept in this list; the loop in showPanelUpdate skips them.
        List<View> buttons = new ArrayList<>();
        buttons.add(m_buyButton);
        buttons.add(m_sellButton);
        buttons.add(m_enableTrading);
        buttons.add(m_fundAccount);
        buttons.add(m_tradeNotice);
        return buttons;
    }

    /**
     * This method updates the trading notice, buy and sell buttons based on the permissions of
     * the user and whether or not the current position is zero.
     */
    public void updateVisiblityBasesOnPermissions() {
        // Without trading permission nothing changes. With permission but no ineligibility
        // reasons, only the notice is hidden and Buy and Sell keep their state. With reasons, a
        // position of -10 shows only Buy, 10 shows only Sell, and 0 shows neither.
        Record record = m_provider.record();
        if (TradingPermissionsTradingUtils.hasTradingPermission(record)) {
            String[] tradingIneligibilityReasons = record.tradingIneligibilityReasons();
            if (tradingIneligibilityReasons != null) {
                m_tradeNotice.setVisibility(View.VISIBLE);

                //When position < 0, only show the buy button, otherwise show the sell button.
                if (PositionUtils.positionNotZero(record)) {
                    boolean isPositionLessThanZero = PositionUtils.positionLessThanZero(record);
                    BaseUIUtil.visibleOrGone(m_buyButton, isPositionLessThanZero);
                    BaseUIUtil.visibleOrGone(m_sellButton, !isPositionLessThanZero);
                } else {
                    BaseUIUtil.visibleOrGone(m_buyButton, false);
                    BaseUIUtil.visibleOrGone(m_sellButton, false);
                }
            } else {
                m_tradeNotice.setVisibility(View.GONE);
            }
        }
    }

    public ILog logger() {
        return m_logger;
    }

    public abstract String loggerName();

    public boolean allowFund() {
        // A subclass can return false to stop showPanelUpdate from offering fund account. The
        // funding case then falls to the branch that hides both options and logs an error.
        return true;
    }

    public boolean buttonsVisible() {
        return !m_buttonsHidden;
    }

    public View getContainer() {
        return m_buttonsPanel;
    }

    public interface IBaseButtonsPanelAdapterProvider {

        Record record();

        View getContainer();

        FragmentActivity getActivity();

        boolean showButtonsPanel();

        void onButtonClick(int buttonId);

        default boolean hideAllButtons() {
            return false;
        }
    }
}
