/*
 * Shows a web-app home page with a native account chooser above it, and builds that page's
 * three-dot configuration menu. The subscription's configureMenuModel holds the in-page configure
 * menu state, which drives the toolbar title and icon, whether the account chooser shows, and how
 * back and navigation presses are handled. While the fragment is resumed it listens for feature
 * and web-app descriptor changes. If the home page stops being allowed, it swaps itself for the
 * portfolio screen. Listeners and the account chooser adapter are resumed in onResumeGuarded and
 * released in onPauseGuarded, so callbacks only arrive while the page is visible.
 */
package com.lannelor.activity.homepage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.ITwsToolbarAccessor;
import com.lannelor.activity.changelog.ChangelogActivity;
import com.lannelor.activity.crypto.IHomePageNavigationActivity;
import com.lannelor.activity.melneno.IAccountChooserContextProvider;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.WebappConfigureMenuState;
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.root.IRootContainer;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.ui.tooltip.TooltipFactory;
import com.lannelor.shared.ui.tooltip.TooltipType;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;
import control.IFeaturesListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import utils.SharedNavigationUtilsKt;

import melneno.RestWebAppDescriptor;
import melneno.WebAppType;

public class HomepageFragment<SubsT extends WebDrivenSubscription> extends WebDrivenFragment<SubsT> implements IAccountChooserContextProvider {

    /**
     * Passed as true in the processor's params map in createWebDrivenWebAppProcessor.
     */
    private static String SUPPORTS_SHORTCUTS_OPTION = "supportsHomeShortcutsConfig";

    private ViewGroup m_accountChooserContainer;
    private AccountChooserAdapter m_accountChooserAdapter;
    private Tooltip m_whatsNewTooltip;

    /**
     * Waits for featuresLoaded so a partial feature set cannot cause a redirect.
     */
    private final IFeaturesListener m_featureListener = (features, featuresLoaded) -> {
        if (featuresLoaded && !isHomePageAllowed())
            finishAndOpenPortfolio();
    };

    /**
     * Unlike the feature listener, any descriptor change rechecks the permission at once.
     */
    private final Runnable m_webAppDescriptorListener = () -> {
        if (!isHomePageAllowed())
            finishAndOpenPortfolio();
    };

    /**
     * sendBackMsg tracks the configure menu's open state at each press, while
     * processNativeBackPress is fixed at true.
     */
    private final BackPressAction m_backPressAction = new BackPressAction() {
        @Override
        public boolean sendBackMsg() {
            return subscription().configureMenuModel().isOpen();
        }

        @Override
        public boolean processNativeBackPress() {
            return true;
        }
    };

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer_AccountSupport_SSO_JSI;
    }

    public static boolean isHomePageAllowed() {
        return Client.instance().isHomePageAllowed();
    }

    @Override
    public boolean onBackPressed() {
        // While the configure menu is open, back only closes it and consumes the press. The
        // default back behaviour runs only once the menu is closed.
        if (subscription().configureMenuModel().isOpen()) {
            subscription().configureMenuModel().tryClose();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public Boolean onNavMenuClick(View anchor) {
        // While the menu is open the toolbar shows the CLOSE icon (see onConfigureMenu), so this
        // press closes the menu instead of running the usual navigation action.
        if (subscription().configureMenuModel().isOpen()) {
            subscription().configureMenuModel().tryClose();
            return true;
        } else {
            return super.onNavMenuClick(anchor);
        }
    }

    @Override
    public SubsT createSubscription(BaseSubscription.SubscriptionKey subsKey, Object... params) {
        // The subscription is always a HomepageSubscription, and the casts in getTitle,
        // getTitleView and scrollToSection rely on that.
        return (SubsT) new HomepageSubscription(subsKey);
    }

    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(SUPPORTS_SHORTCUTS_OPTION, true);

        return Gen2BaseWebAppProcessor.createProcessor(this, params, null);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // A retained instance keeps the adapter, tooltip and listener fields across activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateViewGuarded(inflater, container, savedInstanceState);

        // Runs after super so the web view can exist, because setupAccountChooser does nothing
        // while webView() is null.
        setupAccountChooser(rootView);

        IUserPersistentStorage pers = UserPersistentStorage.instance();
        if (pers != null) {
            // Records that the home page has been shown. The step is skipped when no user storage
            // is available.
            pers.setHomepageShown(true);
        }

        return rootView;
    }

    @Override
    public void onConfigureMenu(WebappConfigureMenuState configState) {
        // The open state is read once here and used for the navigation icon and the chooser
        // visibility, so both agree.
        boolean menuOpen = subscription().configureMenuModel().isOpen();

        ITwsToolbarAccessor twsToolbarAccessor = twsToolbarAccessor();
        if (twsToolbarAccessor != null) {
            twsToolbarAccessor.setTitle(getTitle(), getTitleView());
            twsToolbarAccessor.setNavigationType(menuOpen ? TwsToolbar.NavDefaultDrawable.CLOSE : TwsToolbar.defaultMenuOpener());
            twsToolbarAccessor.refreshToolbar();
        }

        // The account chooser is hidden while the configure menu is open and shown again when it
        // closes.
        showAccountChooserInGUI(!menuOpen);

        Activity activity = activity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setupPrivacyMode(isPrivacyModeToggleEnabled());
        }
    }

    private void setupAccountChooser(View rootView) {
        if (accountChoicerContainerVisible() && webView() != null) {
            // The old adapter is paused and dropped before a new one is built, so after a rebuild
            // (for example on a theme change) only one adapter stays resumed.
            if (m_accountChooserAdapter != null) {
                m_accountChooserAdapter.onPause();
                m_accountChooserAdapter = null;
            }

            setAccountChooser(rootView);
            // A freshly built adapter is resumed at once, since onResumeGuarded may already have
            // run.
            resumeAccChooserAdapter();
        }
    }

    @Override
    public void onThemeChange() {
        super.onThemeChange();
        // Rebuilding the chooser lets its views pick up the new theme.
        setupAccountChooser(rootView());
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Returning from either of these two screens sends a refresh action to the web app. This
        // happens before the default result handling.
        if (requestCode == ActivityRequestCodes.LENS_SETTING || requestCode == ActivityRequestCodes.ORDERS_TRADES_LEAF) {
            String action = "{\"action\":\"refresh\"}";
            sendToWebApp(action);
        }

        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    public void setAccountChooser(View rootView) {
        m_accountChooserContainer = rootView.findViewById(R.id.account_selector_container);
        // Old chooser views are cleared so that repeated calls do not stack several choosers in
        // the container.
        m_accountChooserContainer.removeAllViews();

        m_accountChooserAdapter = AccountChooserAdapter.createGeneralAccountChooserAdapter(getContext());
        m_accountChooserAdapter.addIntoContainer(m_accountChooserContainer);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        resumeAccChooserAdapter();

        // Both listeners are removed in onPauseGuarded, so a redirect to the portfolio can only
        // happen while the page is resumed.
        Control.instance().allowedFeatures().addListener(m_featureListener);
        RestWebAppDescriptor.addListener(m_webAppDescriptorListener);

        RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(requireContext());
        tryShowWhatsNewTooltip();
    }

    private void tryShowWhatsNewTooltip() {
        // The tooltip is anchored to the toolbar's vertical ellipsis icon. It is shown only when
        // both the icon and the tooltip exist, but the field is still kept so that pause can
        // cancel it.
        if (TooltipType.HOME_WHAT_IS_NEW.shouldBeShown()) {
            BaseActivity baseActivity = getBaseActivity();
            if (baseActivity != null) {
                View ellipsis = baseActivity.findViewById(R.id.vertical_ellipsis_icon_id);
                m_whatsNewTooltip = TooltipFactory.instance().getTooltipByType(baseActivity, TooltipType.HOME_WHAT_IS_NEW, Gravity.TOP | Gravity.END);
                if (ellipsis != null && m_whatsNewTooltip != null) {
                    baseActivity.showTooltip(m_whatsNewTooltip, ellipsis);
                }
            }
        }
    }

    @Override
    public void beforeThreeDotMenuAction() {
        // The tooltip is only dismissed while the fragment is resumed. At other times it is
        // handled by the cancel in onPauseGuarded.
        if (m_whatsNewTooltip != null && getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            m_whatsNewTooltip.dismiss();
        }
    }

    private void resumeAccChooserAdapter() {
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.onResume();
        }
    }

    @Override
    public void onPauseGuarded() {
        // Listeners are removed before super so that no redirect can start while pausing.
        Control.instance().allowedFeatures().removeListener(m_featureListener);
        RestWebAppDescriptor.removeListener(m_webAppDescriptorListener);

        super.onPauseGuarded();

        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.onPause();
        }

        if (m_whatsNewTooltip != null) {
            m_whatsNewTooltip.cancel();
        }
    }

    @Override
    public void showAccountChooserInGUI(boolean show) {
        Activity activity = activity();
        // The visibility change runs via runOnUiThread. The container shows only when the caller
        // asks for it and accountChoicerContainerVisible() also holds. Without an activity the
        // change is only logged.
        if (activity != null)
            activity.runOnUiThread(() -> BaseUIUtil.visibleOrGone(m_accountChooserContainer, show && accountChoicerContainerVisible()));
        else
            logger().err("HomepageFragment.showAccountChooserInGUI can't hide/show account chooser. Activity destroyed");
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // Items are added in this order: Customize Home, privacy mode, separator, What's New. Each
        // one depends on its own feature checks.
        List<PageConfigContext> configItemsList = new ArrayList<>();

        boolean impactBuild = AllowedFeatures.impactBuild();

        boolean showDrivenByServerOptions = Control.instance().allowedFeatures().allowHomepageConfigScreen();
        boolean showWhatsNew = SharedNavigationUtilsKt.allowWhatsNew();
        boolean showFeedback = allowFeedback();

        if (showDrivenByServerOptions) {
            SubsT subsT = subscription();
            // The Customize entry is offered only when the server allows the config screen and the
            // configure menu is not already open.
            if (!subsT.configureMenuModel().isOpen()) {
                PageConfigContext customizeContext = new PageConfigContext(R.string.CUSTOMIZE_HOME, PageConfigContext.PageConfigType.ACTION, () -> {
                    // The menu is opened only once the web view exists and the page has loaded,
                    // but the dialog is dismissed in every case.
                    if (webView() != null && pageLoaded()) {
                        subsT.configureMenuModel().tryOpen(WebappConfigureMenuState.HOME_GENERAL);
                    }

                    dismissPageConfigurationDialog();
                }, null, "HomepageSettings", Integer.valueOf(R.drawable.ic_settings));

                configItemsList.add(customizeContext);
            }
        }

        if (!impactBuild) {
            UIUtil.setupPrivacyModeMenuItem((BaseActivity) getActivity(), configItemsList);
        }


        // The separator needs something below it (What's New or feedback) and possibly something
        // above it. For example, with an impact build and the config screen disallowed there is
        // nothing above, so no separator is added even when What's New shows.
        if ((showWhatsNew || showFeedback) && (showDrivenByServerOptions || !impactBuild)) {
            configItemsList.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        }

        if (showWhatsNew) {
            PageConfigContext whatIsNewContext = new PageConfigContext(R.layout.home_config_what_is_new, (item, userActionContext) -> {
                View item_root = item.findViewById(R.id.root);
                TextView tvDesc = item_root.findViewById(R.id.tvDesc);
                // The description uses the white-labeled string, with the placeholder filled from
                // the white-label settings.
                tvDesc.setText(L.getWhiteLabeledString(R.string.WHAT_IS_NEW_DESC_V2, "${mobileTws}"));
                item_root.setOnClickListener(v -> {
                    Intent intent = new Intent(requireActivity(), ChangelogActivity.class);
                    requireActivity().startActivity(intent);

                    userActionContext.dismissPageConfigurationDialog();
                });
            }, "HomepageConfigWhatIsNext");
            configItemsList.add(whatIsNewContext);
        }

        return configItemsList;
    }

    private void finishAndOpenPortfolio() {
        // If no activity is returned, nothing happens.
        Activity activity = getActivityIfSafe();
        if (activity != null) {
            Class<?> cls = SharedFactory.getClassProvider().getPortfolioActivity();
            Intent intent = new Intent(activity, cls);
            // The extras carry open_in_root=true, so the portfolio screen treats itself as a
            // navigation root.
            intent.putExtra("open_in_root", true);

            // A root container swaps the portfolio fragment in place using these extras. Otherwise
            // the current activity finishes and the portfolio activity starts.
            if (activity instanceof IRootContainer) {
                ((IRootContainer) activity).switchPage(SharedFactory.getClassProvider().getPortfolioContainerFragment(), intent.getExtras());
            } else {
                activity.finish();
                startActivity(intent);
            }
        }
    }

    @Override
    public String getTitle() {
        // Title precedence: white-labeled builds always get HOMEPAGE. Otherwise HOME_GENERAL shows
        // CUSTOMIZE_HOME, and HOME_SHORTCUTS shows the native header title when it is not null.
        // Any other case gets an empty title.
        if (Control.whiteLabeled())
            return L.getString(R.string.HOMEPAGE);

        HomepageSubscription subscription = (HomepageSubscription) subscription();
        if (subscription.configureMenuModel().currentConfigureMenuState() == WebappConfigureMenuState.HOME_GENERAL)
            return L.getString(R.string.CUSTOMIZE_HOME);

        if (subscription.configureMenuModel().currentConfigureMenuState() == WebappConfigureMenuState.HOME_SHORTCUTS) {
            String nativeHeaderTitle = subscription.nativeHeaderTitle();
            if (BaseUtils.isNotNull(nativeHeaderTitle))
                return nativeHeaderTitle;
        }

        return "";
    }

    @Override
    public AccountChoicerView getAccountChoicerView() {
        return m_accountChooserAdapter != null
                ? m_accountChooserAdapter.accountChooser()
                : null;
    }

    @Override
    public int getTitleView() {
        HomepageSubscription subscription = (HomepageSubscription) subscription();
        return super.getTitleView();
    }

    public void onNewIntent() {
        // HomepageActivity sets the new intent's extras as arguments before calling this, so the
        // resubscribe runs with them.
        subscription().resubscribe();
    }

    public void scrollToSection(IHomePageNavigationActivity.HomepageSection section) {
        HomepageSubscription subscription = (HomepageSubscription) subscription();
        logger().log("HomepageFragment.scrollToSection: " + section);
        // Scrolling is carried out by the subscription; the fragment only logs and forwards the
        // section.
        subscription.scrollToSection(section);
    }

    @Override
    public BackPressAction backPressActionForLoadedWebApp() {
        return m_backPressAction;
    }

    @Override
    public int getWebDrivenLayout() {
        // This layout must contain account_selector_container, which setAccountChooser looks up.
        return R.layout.web_driven_layout_with_acc_chooser;
    }

    @Override
    public String loggerName() {
        return "HomepageFragment";
    }

    @Override
    public boolean subscribeOnActivityResume() {
        return false;
    }

    @Override
    public boolean privacyModeSupport() {
        return true;
    }

    @Override
    public boolean webAppHasConfigPage() {
        return true;
    }

}
