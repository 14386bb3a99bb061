/*
 * Runs a bottom sheet that closes one or more currency balances. The symbols, order origin and
 * optional manual order times come from the arguments. They feed a CloseCurrencySubscription,
 * keyed by the raw symbol string, which the sheet either creates or takes over from a parent. The
 * view holds three panels: warning, loading, and preview-with-submit. ScreenDisplayMode decides
 * which one shows, and every mode change is also recorded in the subscription. The warning,
 * preview and submit-result updates are posted to a Handler before they touch views. The static
 * openers first show a manual order time dialog or run full authentication, then create the
 * subclass that matches the build.
 */
package com.lannelor.activity.beltevia;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragmentLogic;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.orders.CashBalanceManualCancelTimeDialog;
import com.lannelor.handydsa.R;
import com.lannelor.impact.converter.ImpactCloseCurrencyBottomSheetFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.beltevia.FlagImageLoader;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.LinksCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import links.ILinksProcessor;
import links.LinkData;

import orders.OrderTypeToken;

import utils.S;
import utils.TwsPrivacyModeSnackbar;

public abstract class BaseCloseCurrencyBottomSheetFragment extends TwsBottomSheetDialogFragment implements IBaseFragment {

    /**
     * Splits the raw symbols argument in parseSymbols, for example "EUR,GBP".
     */
    public static final String SYMBOLS_SEPARATOR = ",";
    private TextView m_orderType;
    private TextView m_routing;
    private TextView m_estimatedCommission;
    private TextView m_estimatedTotal;
    private TextView m_estimatedCommission2;
    private TextView m_estimatedTotal2;

    /**
     * Layout inflated once per preview row into m_currencyRows; it must contain the currency,
     * amount, flag and anchor ids used in updateFromPreviewResponse.
     */
    public abstract int currencyRowLayout();

    public enum ScreenDisplayMode {
        NULL, LOAD_BASE_CURRENCY, SHOW_WARNING, LOAD_PREVIEW, SHOW_PREVIEW, PLACE_ORDER;

        /**
         * Treats a missing mode the same as NULL.
         */
        public static boolean isNull(ScreenDisplayMode p_mode) {return p_mode == null || p_mode == NULL;}
    }

    public final static String CLOSE_CURRENCY_BOTTOM_SHEET_TAG = "closeCurrencyBottomSheet";
    private static final String MANUAL_CANCEL_TIME_TAG = "manualCancelTime";

    private BaseFragmentLogic m_logic;
    private View m_content;

    private View m_loadingContainer;
    private View m_submitContainer;
    protected View m_warningContainer;
    private ViewGroup m_currencyRows;

    private BaseSubscription.SubscriptionKey m_subscriptionKey;

    private CloseCurrencySubscription m_subscription;

    /**
     * Created when the fragment is constructed, so posted work runs on that thread's looper; the
     * posted preview and submit handlers change views from there.
     */
    private Handler m_handler = new Handler();

    /**
     * Filled by reinit from the arguments and set back to null in onDestroy, which makes
     * initIfNeeded read the arguments again.
     */
    protected List<String> m_currenciesToClose;

    public abstract int layoutResource();

    private View m_commissionRatesButton;
    private String m_orderOrigin;
    private List<LinkData> m_linkData;
    /**
     * Both times are 0 when the argument was not put, because Bundle.getLong defaults to 0.
     */
    private long m_manualOrderTime;
    private long m_manualOrderCancelTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_logic = new BaseFragmentLogic(this);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_content = inflater.inflate(layoutResource(), container, false);

        // Must come before getSubscription and the header text, since both read
        // m_currenciesToClose and the other argument fields.
        initIfNeeded();
        // Pushes the current arguments into the subscription even when it was adopted from a
        // parent in attachAsDelegateToParent.
        getSubscription().init(m_currenciesToClose, m_orderOrigin, m_manualOrderTime, m_manualOrderCancelTime);
        TextView header = m_content.findViewById(R.id.header);
        TextView header2 = m_content.findViewById(R.id.header_2);
        // A single symbol such as ["EUR"] gets the specific header; two or more, or an empty list,
        // get the generic plural header.
        String text = m_currenciesToClose.size() == 1
                ? L.getString(R.string.CLOSE_CURRENCY_BALANCE_SPEC, m_currenciesToClose.get(0))
                : L.getString(R.string.CLOSE_CURRENCY_BALANCES);
        header.setText(text);
        header2.setText(text);

        initWarningContainer();
        initLoadingContainer();
        initSubmitContainer();
        return m_content;
    }

    private void initIfNeeded() {
        // Only re-reads the arguments when a field is missing, for example after onDestroy cleared
        // the list.
        if (m_currenciesToClose == null || m_orderOrigin == null) {
            reinit();
        }
    }

    private void reinit() {
        // Assumes arguments were set, as the static openers do; an absent symbols string gives an
        // empty list.
        Bundle arguments = getArguments();
        m_currenciesToClose = parseSymbols(arguments.getString("com.lannelor.activity.close.currency.symbols"));
        m_manualOrderTime = arguments.getLong("com.lannelor.close.currency.order.time.extra");
        m_manualOrderCancelTime = arguments.getLong("com.lannelor.close.currency.order.cancel.time.extra");
        m_orderOrigin = arguments.getString("com.lannelor.act.contractdetails.orderOrigin");
    }

    public abstract void updateWarningMessage();

    public void initWarningContainer() {
        m_warningContainer = m_content.findViewById(R.id.warning_container);
        View learnMore = m_warningContainer.findViewById(R.id.learn_more_btn);
        FAQUtils.setupViewForFAQ_WL(learnMore, "all_close_nominal_fx", R.string.CLOSE_CURRENCIES_FAQ_HEADER);
    }

    /**
     * Hides p_root whenever the allowAlwaysWarn feature is on and shows it otherwise.
     */
    public void hideDoNotShowAgainViewIfNeeded(View p_root) {
        BaseUIUtil.visibleOrGone(p_root, !Control.instance().allowedFeatures().allowAlwaysWarn());
    }

    private void initLoadingContainer() {
        m_loadingContainer = m_content.findViewById(R.id.loading_container);
    }

    private void initSubmitContainer() {
        m_submitContainer = m_content.findViewById(R.id.submit_container);
        m_currencyRows = m_submitContainer.findViewById(R.id.currency_rows);
        m_orderType = m_submitContainer.findViewById(R.id.order_type_value);
        m_routing = m_submitContainer.findViewById(R.id.routing_value);
        m_estimatedCommission = m_submitContainer.findViewById(R.id.estimated_commission_value);
        m_estimatedCommission2 = m_submitContainer.findViewById(R.id.estimated_commission_value_2);
        m_estimatedTotal = m_submitContainer.findViewById(R.id.estimated_total_value);
        m_estimatedTotal2 = m_submitContainer.findViewById(R.id.estimated_total_value_2);

        // The state switches to PLACE_ORDER right after sending, so the loading panel stays up;
        // any preview arriving meanwhile keeps that state instead of reopening the preview.
        m_submitContainer.findViewById(R.id.submit_button).setOnClickListener(v -> {
            getSubscription().sendSubmit();
            setScreenState(ScreenDisplayMode.PLACE_ORDER);
        });

        m_commissionRatesButton = m_submitContainer.findViewById(R.id.commission_rates_btn);
        // The commission rates button only gets a click handler and becomes visible once the link
        // arrives.
        requestCommissionRatesLinkIfNeeded();
    }

    private void setScreenState(ScreenDisplayMode p_newState) {
        // Recorded in the subscription first so that screenState() reads the new mode, which
        // updateFromPreviewResponse relies on.
        getSubscription().screenState(p_newState);
        switch (p_newState) {
            case SHOW_WARNING:
                m_loadingContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.GONE);

                updateWarningMessage();
                m_warningContainer.setVisibility(View.VISIBLE);

                break;
            // These four modes fall through to one branch, which shows only the loading panel.
            case LOAD_PREVIEW:
                // loading preview
            case PLACE_ORDER:
                // loading post order
            case LOAD_BASE_CURRENCY:
            case NULL:
                m_warningContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.GONE);
                m_loadingContainer.setVisibility(View.VISIBLE);
                break;
            case SHOW_PREVIEW:
                m_warningContainer.setVisibility(View.GONE);
                m_loadingContainer.setVisibility(View.GONE);
                m_submitContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    private static List<String> parseSymbols(String p_rawSymbols) {
        // Splits without trimming, so "EUR, GBP" yields "EUR" and " GBP"; the returned list is
        // fixed-size.
        return BaseUtils.isNotNull(p_rawSymbols) ? Arrays.asList(p_rawSymbols.split(SYMBOLS_SEPARATOR)) : Collections.emptyList();
    }

    /**
     * Joins with a comma and a space, for example [EUR, GBP] gives "EUR, GBP"; an empty list gives
     * "".
     */
    public static String symbolsToDisplay(List<String> p_symbols) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < p_symbols.size(); i++) {
            b.append(p_symbols.get(i));
            if (i < p_symbols.size() - 1) {
                b.append(", ");
            }
        }
        return b.toString();
    }

    public void showInitialWarning() {
        // Posted rather than run directly, so the panel switch happens on the handler's thread.
        m_handler.post(() -> setScreenState(ScreenDisplayMode.SHOW_WARNING));
    }

    public void requestPreview() {
        // Shows loading before the request goes out, so the recorded state is LOAD_PREVIEW when
        // the response is handled.
        setScreenState(ScreenDisplayMode.LOAD_PREVIEW);
        getSubscription().requestPreview();
    }

    public void updateFromPreviewResponse(CloseCurrencyPreviewResponse p_preview, boolean p_closeOnFailure) {
        m_handler.post(() -> {
            // The response can arrive after the sheet was removed; views are then left alone.
            if (!isAdded() || getActivity() == null) {
                return;
            }

            // Only a non-null, invalid preview counts as failure here: the sheet shows a toast and
            // closes. A null preview falls to the branch below.
            if (p_closeOnFailure && p_preview != null && !p_preview.isValid()) {
                Toast.makeText(getContext(), R.string.CLOSE_CASH_PREVIEW_FAIL, Toast.LENGTH_LONG).show();
                dismissAllowingStateLoss();
                return;
            }

            ScreenDisplayMode screenState = getSubscription().screenState();
            // p_preview may be null here for example in case when request fails

            if (p_preview != null && p_preview.isValid() && !ScreenDisplayMode.PLACE_ORDER.equals(screenState)) {
                setScreenState(ScreenDisplayMode.SHOW_PREVIEW);
            } else {
                // For a null or invalid preview, or while an order is being placed, re-applies the
                // recorded mode and leaves the rows unchanged.
                setScreenState(screenState);
                return;
            }

            // Rows are rebuilt from scratch, so a repeated preview does not add duplicate rows.
            m_currencyRows.removeAllViews();
            LayoutInflater inflater = getLayoutInflater();
            for (CloseCurrencyPreviewResponse.CloseCurrencyPreviewRow row : (List<CloseCurrencyPreviewResponse.CloseCurrencyPreviewRow>) p_preview.rows()) {
                View v = inflater.inflate(currencyRowLayout(), m_currencyRows, false);
                ((TextView) v.findViewById(R.id.currency_from)).setText(row.currencyFrom());
                ((TextView) v.findViewById(R.id.amount_from)).setText(row.amountFrom());
                ImageView flagFrom = v.findViewById(R.id.flag_from);
                // Flags come asynchronously from the shared loader, keyed by the view's hash code,
                // and the callback sets the bitmap.
                FlagImageLoader.instance().getCachedImage(row.imgFrom(), flagFrom.hashCode(), flagFrom::setImageBitmap);
                ((TextView) v.findViewById(R.id.currency_to)).setText(row.currencyTo());
                ((TextView) v.findViewById(R.id.amount_to)).setText(row.amountTo());
                ImageView flagTo = v.findViewById(R.id.flag_to);
                FlagImageLoader.instance().getCachedImage(row.imgTo(), flagTo.hashCode(), flagTo::setImageBitmap);
                // In right-to-left layouts the anchor's rotation is reset to 0.
                if (BaseUIUtil.isInRtl()) {
                    View anchor = v.findViewById(R.id.anchor);
                    anchor.setRotation(0);
                }
                m_currencyRows.addView(v);
            }
            OrderTypeToken orderType = OrderTypeToken.getByShortName(p_preview.orderType());
            m_orderType.setText(orderType.displayName());
            m_routing.setText(p_preview.routing());
            // The valTwo part of commission and total goes to the first text view and valOne to
            // the second. Forcing LTR keeps the amounts readable in RTL layouts.
            m_estimatedCommission.setText(BaseUIUtil.forceLTRTextDirection((CharSequence) p_preview.commission().valTwo()));
            m_estimatedCommission2.setText(BaseUIUtil.forceLTRTextDirection((CharSequence) p_preview.commission().valOne()));
            m_estimatedTotal.setText(BaseUIUtil.forceLTRTextDirection((CharSequence) p_preview.total().valTwo()));
            m_estimatedTotal2.setText(BaseUIUtil.forceLTRTextDirection((CharSequence) p_preview.total().valOne()));

        });
    }

    public void onOrderSubmittedResponse(String p_error) {
        m_handler.post(() -> {
            if (!isAdded() || getActivity() == null) {
                return;
            }
            // A non-empty error is logged and shown as a toast; either way the sheet is dismissed
            // at the end.
            if (BaseUtils.isNotNull(p_error)) {
                S.err(p_error);
                Toast.makeText(getContext(), p_error, Toast.LENGTH_SHORT).show();
            } else {
                Activity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    // Builds the closed text, for example "<CLOSED> EUR, GBP", using the same join
                    // as symbolsToDisplay.
                    StringBuilder newValue = new StringBuilder();
                    newValue.append(L.getString(R.string.CLOSED))
                            .append(" ");
                    for (int i = 0; i < m_currenciesToClose.size(); i++) {
                        newValue.append(m_currenciesToClose.get(i));
                        if (i < m_currenciesToClose.size() - 1) {
                            newValue.append(", ");
                        }
                    }
                    String toast = newValue.toString();
                    baseActivity.notifyOrderSubmit(toast);
                } else {
                    Toast.makeText(getContext(), R.string.ORDER_SUBMITTED, Toast.LENGTH_SHORT).show();
                }
            }
            // Allows state loss because the response can arrive after the host saved its state.
            dismissAllowingStateLoss();
        });
    }

    @Override
    public Activity getActivityIfSafe() {
        return m_logic.getActivityIfSafe();
    }

    @Override
    public View findViewById(int p_id) {
        // Returns null before the view is inflated and logs a stack trace to show the caller.
        if (m_content != null) {
            return m_content.findViewById(p_id);
        } else {
            Exception e = new Exception("TRACE");
            S.err("Can not find view by id, m_content==null on " + this, e);
            return null;
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    public BaseSubscription.SubscriptionKey subscriptionKey() {
        // Built lazily from the raw, unparsed symbols argument and cached until onDestroy.
        if (m_subscriptionKey == null) {
            String p_symbols = getArguments().getString("com.lannelor.activity.close.currency.symbols");
            m_subscriptionKey = generateSubscriptionKey(p_symbols);
        }
        return m_subscriptionKey;
    }

    public BaseSubscription.SubscriptionKey generateSubscriptionKey(String p_symbols) {
        // Uses the base class name, so both subclasses produce the same key for the same symbols,
        // for example "<base class name>:EUR,GBP".
        return new BaseSubscription.SubscriptionKey(BaseCloseCurrencyBottomSheetFragment.class.getName() + ":" + p_symbols);
    }

    @Override
    public CloseCurrencySubscription getSubscription() {
        // initIfNeeded runs first so the constructor receives the arguments rather than nulls.
        if (m_subscription == null) {
            initIfNeeded();
            m_subscription = new CloseCurrencySubscription(subscriptionKey(), m_currenciesToClose, m_orderOrigin, m_manualOrderTime, m_manualOrderCancelTime);
        }
        return m_subscription;
    }

    @Override
    public void onResume() {
        super.onResume();

        new TwsPrivacyModeSnackbar().showIfNeeded(this, m_content);

        m_logic.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        m_logic.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        m_logic.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the cached state so a reused instance reads its arguments again and builds a new
        // key and subscription.
        m_currenciesToClose = null;
        m_subscriptionKey = null;
        m_subscription = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_logic.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle p_outState) {
        super.onSaveInstanceState(p_outState);
        m_logic.onSaveInstanceState();
    }

    @Override
    public void attachAsDelegateToParent(BaseSubscription p_parentSubscription) {
        // Always reloads the arguments, then looks for a parent delegate with this sheet's key; if
        // several match, the last one wins.
        reinit();
        BaseSubscription.SubscriptionKey locateKey = this.subscriptionKey();
        BaseSubscription correctSubscription = null;
        for (BaseSubscription existingSubscriptions : (List<BaseSubscription>) p_parentSubscription.delegateSubscriptions()) {
            if (existingSubscriptions.subscriptionKey().equals(locateKey)) {
                correctSubscription = existingSubscriptions;
            }
        }

        // reuse an existing delegate with the same key, otherwise register a new one
        if (correctSubscription == null) {
            // With no match, this sheet's own subscription is created and registered with the
            // parent. Otherwise the existing delegate is adopted, so its state carries over.
            CloseCurrencySubscription newOneSubscription = getSubscription();
            if (newOneSubscription != null) {
                p_parentSubscription.addDelegate(newOneSubscription);
            }
        } else {
            this.setSubscription((CloseCurrencySubscription) correctSubscription);
        }
    }

    public static void openCloseCurrencyBottomSheet(Activity p_activity, String p_symbols, String p_orderOrigin) {
        // Does nothing unless the activity is a FragmentActivity. Accounts that need a manual
        // order time go through the dialog, which receives the symbols and origin; other accounts
        // open the sheet directly without times.
        if (p_activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) p_activity).getSupportFragmentManager();
            if (Account.isManualOrderTimeRequired(Control.instance().account())) {
                showManualOrderTimeDialogIfNeeded(fm, p_symbols, p_orderOrigin);
            } else {
                openCloseCurrencyBottomSheet(p_activity, fm, p_symbols, p_orderOrigin, null, null);
            }
        }
    }

    public static void showManualOrderTimeDialogIfNeeded(FragmentManager p_fm, String p_symbols, String p_orderOrigin) {
        // Always shows the dialog; whether one is needed is decided by the caller.
        CashBalanceManualCancelTimeDialog dialog = new CashBalanceManualCancelTimeDialog();
        dialog.setCashBalanceCloseInitialArguments(Control.instance().account(), p_symbols, p_orderOrigin);
        dialog.show(p_fm, MANUAL_CANCEL_TIME_TAG);
    }

    public static void openCloseCurrencyBottomSheet(Activity p_activity, FragmentManager p_fm, String p_symbols, String p_orderOrigin, Long manualOrderTime, Long manualOrderCancelTime) {
        if (p_activity instanceof FragmentActivity) {
            // The sheet is only built after full authentication succeeds, inside this callback.
            RoRwSwitchLogic.startFullAuthIfNeeded(p_activity, activity -> {
                Bundle intent = new Bundle();
                intent.putString("com.lannelor.activity.close.currency.symbols", p_symbols);
                intent.putString("com.lannelor.act.contractdetails.orderOrigin", p_orderOrigin);
                // Null times are left out, so reinit reads 0 and no manual time is sent.
                if (manualOrderTime != null) {
                    intent.putLong("com.lannelor.close.currency.order.time.extra", manualOrderTime);
                }
                if (manualOrderCancelTime != null) {
                    intent.putLong("com.lannelor.close.currency.order.cancel.time.extra", manualOrderCancelTime);
                }
                BaseCloseCurrencyBottomSheetFragment fragment;
                // Impact builds use their own subclass; other builds use the standard sheet.
                if (AllowedFeatures.impactBuild()) {
                    fragment = new ImpactCloseCurrencyBottomSheetFragment();
                } else {
                    fragment = new CloseCurrencyBottomSheetFragment();
                }
                fragment.setArguments(intent);
                // Prefers the fragment manager of the activity passed to the callback; p_fm is
                // used when that activity is not a FragmentActivity.
                fragment.show(activity instanceof FragmentActivity ? ((FragmentActivity) activity).getSupportFragmentManager() : p_fm, CLOSE_CURRENCY_BOTTOM_SHEET_TAG);
            });
        }
    }

    private void requestCommissionRatesLinkIfNeeded() {
        // The links callback may run off the UI thread, so the button is changed inside
        // runOnUiThread. A missing link leaves the button unchanged, and a failure is only logged.
        LinksCache.instance().requestLinks("fx_commission_rates_url", new ILinksProcessor() {
            @Override
            public void onLinks(Map p_links) {
                m_linkData = (List<LinkData>) p_links.get("fx_commission_rates_url");
                if (m_linkData != null) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                m_commissionRatesButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens the first link in the list.
                                        BaseClient.instance().openUrl(m_linkData.get(0).url());
                                    }
                                });
                                m_commissionRatesButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }

            @Override
            public void fail(String p_reason) {
                S.err("Failed to get fx_commission_rates_url");
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the sheet, for example by swiping it away, sends a cancel through the
        // subscription.
        getSubscription().sendCancel();
    }

    // privacy mode is not applied for the two cash-balance close order origins
    @Override
    public boolean privacyMode() {
        boolean isCashOrderOrigin = "clsacsh".equals(m_orderOrigin) || "clspcsh".equals(m_orderOrigin);
        return super.privacyMode() && !isCashOrderOrigin;
    }

    public void setSubscription(CloseCurrencySubscription p_subscription) {
        this.m_subscription = p_subscription;
    }

    /**
     * Returns the current subscription without creating one, so it can be null.
     */
    public BaseSubscription locateSubscription() {
        return this.m_subscription;
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Always returns false.
        return false;
    }
}
