/*
 * Shows the tax optimizer web app with an optional account chooser above it. The chooser mode
 * (dropdown, label or hidden) depends on the global account-chooser switch and on whether a trade
 * execution id came in the arguments. That mode fixes two visibility flags, which are saved and
 * restored when the fragment is recreated. The subscription is built with an account taken from
 * the allocation id or from a fallback. WebProcessor runs m_enableAccountChoicer 1.5 s after an
 * error-free page load; that callback enables the chooser and resets the subscription's
 * close-session dialog state to INITIAL, and backPressActionForLoadedWebApp routes back presses by
 * that state.
 */
package com.lannelor.activity.melneno.restapiwebapp.taxlot;

import account.Account;
import account.AllocationDataHolder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.melneno.IAccountChooserContextProvider;
import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.ui.component.FormattedTextView;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.WebHtmlUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.List;

import utils.TwsPrivacyModeSnackbar;

import melneno.WebAppType;

public class TaxOptimizerWebAppFragment extends RestWebAppFragment<TaxOptimizerWebAppSubscription>
        implements IAccountChooserContextProvider, IPageConfigurable {

    private ViewGroup m_accountChooserContainer;
    private AccountChooserAdapter m_accountChooserAdapter;
    /**
     * Set once per view creation from accountChoicerMode(), or restored from saved state; at most
     * one of these two flags is true.
     */
    private boolean m_accountChoicerViewVisible;
    private boolean m_accountLabelVisible;

    /**
     * Counts consecutive back presses swallowed while the close-session dialog state is REQUESTED.
     */
    private int m_suppressedBacksCount = 0;

    /**
     * Runs on the main thread after a page load; the chooser is created disabled in
     * setAccountChooser, so this is what makes it usable. Resetting the dialog state to INITIAL
     * makes the next back press go to the web app.
     */
    private final Runnable m_enableAccountChoicer = () -> {
        View view = getAccountChoicerView();
        if(view != null) {
            view.setEnabled(true);
        }
        BaseSubscription subscription = getSubscription();
        if(subscription instanceof TaxOptimizerWebAppSubscription) {
            TaxOptimizerWebAppSubscription taxlotSubscription = (TaxOptimizerWebAppSubscription)subscription;
            taxlotSubscription.closeSessionDialogState(TaxOptimizerWebAppSubscription.CloseSessionDialogState.INITIAL);
        }
    };

    /**
     * @return {@link WebAppType#RestApi_SSO}
     */
    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }


    @Override
    public boolean configItemsPresent() {
        // Config menu items are offered only when feedback is allowed.
        return AllowedFeatures.allowFeedback();
    }

    @Override
    public TaxOptimizerWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subKey,
            RestWebAppDataHolder initData)
    {
        Account currentAccount = currentAccount();

        // The last argument tells the subscription whether the dropdown chooser is in use.
        return new TaxOptimizerWebAppSubscription(subKey, initData, currentAccount,
                accountChoicerMode() == IAccountChooserContextProvider.AccountChoicerMode.DROPDOWN);
    }

    /**
     * Resolution order: if the arguments carry an allocation id, its lookup result is returned
     * as-is, even if null; otherwise the current account is used when isAccount() holds, else the
     * first entry of generateAccountList(2L), else null when that list is empty.
     */
    private Account currentAccount() {
        RestWebAppDataHolder webAppInitData = WebHtmlUtil.webAppInitDataFromBundle(getArguments());
        String accountAllocId = null;
        if( webAppInitData != null) {
            accountAllocId = webAppInitData.accountAllocationId();
        }
        if(BaseUtils.isNull(accountAllocId)) {
            Account currentAccount = Control.instance().account();
            if (currentAccount != null && currentAccount.isAccount()) {
                return currentAccount;
            }

            List<Account> accounts = AllocationDataHolder.generateAccountList(2L);
            Account model = accounts.size() > 0 ? accounts.get(0) : null;

            if (model != null) {
                return model;
            }
        }else
        {
            return AllocationDataHolder.findAccountByAllocId(accountAllocId);
        }

        return null;
    }

    private static final String ACCOUNT_CHOICER_VIEW_VISIBLE_KEY = "account_choicer_visible";
    private static final String ACCOUNT_LABEL_VISIBLE_KEY = "account_label_visible";

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateViewGuarded(inflater, container, savedInstanceState);
        // A fresh creation derives the flags from the current mode; a recreation keeps the saved
        // flags, so a later change in the mode inputs does not alter an existing screen.
        if (savedInstanceState == null) {
            AccountChoicerMode mode = accountChoicerMode();
            m_accountChoicerViewVisible = (mode == AccountChoicerMode.DROPDOWN);
            m_accountLabelVisible = (mode == AccountChoicerMode.LABEL);
        } else {
            m_accountChoicerViewVisible = savedInstanceState.getBoolean(ACCOUNT_CHOICER_VIEW_VISIBLE_KEY);
            m_accountLabelVisible = savedInstanceState.getBoolean(ACCOUNT_LABEL_VISIBLE_KEY);
        }
        // The chooser is built and shown only when accountChoicerContainerVisible() is true.
        if(accountChoicerContainerVisible()) {
            setAccountChooser(rootView);
            showAccountChooserInGUI(true);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        // The flags are written before super so they sit in the same bundle that
        // onCreateViewGuarded reads back.
        outState.putBoolean(ACCOUNT_CHOICER_VIEW_VISIBLE_KEY, m_accountChoicerViewVisible);
        outState.putBoolean(ACCOUNT_LABEL_VISIBLE_KEY, m_accountLabelVisible);
        super.onSaveInstanceGuarded(outState);
    }

    public void setAccountChooser(View rootView) {
        // Builds the adapter only once, and only while a web view exists; later calls do nothing.
        if( m_accountChooserAdapter == null && webView() != null)
        {
            m_accountChooserContainer = (ViewGroup) rootView.findViewById(R.id.account_selector_container);
            m_accountChooserAdapter = AccountChooserAdapter.createCustomAccountChooserAdapter(
                    getContext(), R.layout.account_selector_general,true, true, null, true);

            AccountChoicerView choicerView = m_accountChooserAdapter.accountChooser();
            if(choicerView != null) {
                choicerView.showAllocations(2L);
                choicerView.changeAccount(false);
                // Starts disabled; m_enableAccountChoicer enables it after a successful page load.
                choicerView.setEnabled(false);
                choicerView.respectPrivacyMode(false);
                choicerView.setVisibility(m_accountChoicerViewVisible ? View.VISIBLE : View.GONE);

                View customLayout = m_accountChooserAdapter.content();
                BaseUIUtil.visibleOrGone(BaseUIUtil.findTextView(customLayout, R.id.watermark_text), showWaterMark());
                FormattedTextView tvAccountName = (FormattedTextView) customLayout.findViewById(R.id.acc_label);
                // In label mode the subscription's account name is shown, or empty text if it has
                // no account; if the subscription is not a TaxOptimizerWebAppSubscription the
                // label text is left untouched.
                if(m_accountLabelVisible) {
                    BaseSubscription subscription = getSubscription();
                    if(subscription instanceof TaxOptimizerWebAppSubscription) {
                        TaxOptimizerWebAppSubscription taxlotSubscription = (TaxOptimizerWebAppSubscription) subscription;
                        Account account = taxlotSubscription.account();
                        tvAccountName.initPrivacyDisplayMode(PrivacyDisplayMode.NORMAL);
                        tvAccountName.setText(account != null ? account.displayName() : "");
                    }
                }
                BaseUIUtil.visibleOrGone(tvAccountName, m_accountLabelVisible);
                // The inner container is visible if either the dropdown or the label is; in HIDE
                // mode both flags are false, so it is gone.
                BaseUIUtil.visibleOrGone(customLayout.findViewById(R.id.account_chooser_container), m_accountChoicerViewVisible || m_accountLabelVisible);
                m_accountChooserAdapter.addIntoContainer(m_accountChooserContainer);
            }else
            {
                logger().err(".setAccountChooser account chooser can't be initialized");
            }
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The adapter is refreshed on resume only if setAccountChooser built it.
        if(m_accountChooserAdapter != null) {
            AccountChoicerView choicerView = getAccountChoicerView();
            if(choicerView != null) {
                choicerView.updateAdapter();
            }
        }

        TwsPrivacyModeSnackbar snackbar = new TwsPrivacyModeSnackbar();
        // The privacy snackbar is anchored to the web app container view.
        snackbar.showIfNeeded(this, contentView().findViewById(R.id.web_app_container));
    }

    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        // The processor receives the enabling runnable, which connects page loads to the chooser
        // state.
        return new WebProcessor(this, m_enableAccountChoicer);
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        if(m_accountChooserAdapter != null) {
            m_accountChooserAdapter.onPause();
        }
    }

    @Override
    public void showAccountChooserInGUI(boolean visible) {
        if(activity() != null) {
            // The container is shown only if the caller asks for it and
            // accountChoicerContainerVisible() agrees; with no activity, nothing changes and an
            // error is logged.
            BaseUIUtil.visibleOrGone(m_accountChooserContainer, visible &&
                    accountChoicerContainerVisible());
        }else
        {
            logger().err(".showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
        }
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        if(m_accountChooserAdapter != null ) {
            return m_accountChooserAdapter.accountChooser();
        }

        return null;
    }

    @Override
    public AccountChoicerMode accountChoicerMode() {
        RestWebAppDataHolder webAppInitData = WebHtmlUtil.webAppInitDataFromBundle(getArguments());
        // Example: with the chooser switch on, a trade execution id gives LABEL and no id gives
        // DROPDOWN; with the switch off the result is HIDE whatever the arguments hold.
        boolean tradeExecIdNotNull = (webAppInitData != null) && BaseUtils.isNotNull(webAppInitData.tradeExecId());

        if(Control.instance().showAccountChooser()) {
            return tradeExecIdNotNull ? AccountChoicerMode.LABEL : AccountChoicerMode.DROPDOWN;
        }
        return AccountChoicerMode.HIDE;
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        TaxOptimizerWebAppSubscription subscription = subscription();
        TaxOptimizerWebAppSubscription.CloseSessionDialogState state = subscription.closeSessionDialogState();
        // Resetting on any other state means the counter only tracks an unbroken run of REQUESTED
        // presses.
        if(state != TaxOptimizerWebAppSubscription.CloseSessionDialogState.REQUESTED) {
            m_suppressedBacksCount = 0;
        } //otherwise preserve initial value
        switch (state) {
            case INITIAL: {
                return BackPressAction.SEND_ACTION_TO_WEB_APP;
            }
            case REQUESTED: {
                m_suppressedBacksCount++;
                // Trace: presses one and two raise the count to 1 and 2; the third makes it 3,
                // which is above 2, so the state is logged and the count returns to 0. The press
                // is still suppressed, and the next dump comes on the sixth press.
                if(m_suppressedBacksCount > 2) {
                    subscription.dumpStateIntoLog();
                    m_suppressedBacksCount = 0;
                }

                return BackPressAction.SUPPRESS_BACK;
            }
            case EXIT_ALLOWED: {
                return BackPressAction.NATIVE_BACK;
            }
            // Any other state falls back to the native back behaviour.
            default: {
                return BackPressAction.NATIVE_BACK;
            }
        }
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.web_driven_layout_with_acc_chooser;
    }

    @Override
    public String loggerName() {
        return "TaxOptimizerWebAppFragment";
    }

    // Runs the given callback 1.5 sec after a page finished loading without error; each new load restarts the delay
    public static class WebProcessor extends Gen2BaseWebAppProcessor {
        public final Handler m_handler;
        public final Runnable m_onPageFinishCallback;

        public WebProcessor(IWebDrivenContextProvider provider, Runnable l) {
            super(provider);
            // Bound to the main looper, so the callback touches the views on the UI thread
            // whatever thread reports the load.
            m_handler = new Handler(Looper.getMainLooper());
            m_onPageFinishCallback = l;
        }

        @Override
        public String getUrlForLogging(String url) {
            // "undefined" is logged when there is no context provider or no subscription.
            String rv = "undefined";
            if(m_contextProvider != null) {
                WebDrivenSubscription subscription = m_contextProvider.subscription();
                if(subscription != null) {
                    rv = subscription.getUrlForLogging(url);
                }
            }
            return rv;
        }

        @Override
        public void onLoadingFinished(Integer errorCode) {
            m_handler.removeCallbacks(m_onPageFinishCallback);
            // When a load ends with an error code, any pending callback is cancelled and none is
            // scheduled, so the chooser stays as it was.
            if(errorCode == null) { //no error - schedule the callback
                m_handler.postDelayed(m_onPageFinishCallback, 1500);
            }
            // The callback is scheduled first, and then the base processor handles the result.
            super.onLoadingFinished(errorCode);
        }

        @Override
        public String loggerName() {
            return "TaxOptimizerWebAppFragment" + ".WebProcessor";
        }
    }
}
