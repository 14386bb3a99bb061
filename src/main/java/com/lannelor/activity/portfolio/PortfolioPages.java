/*
 * Defines the tabs of the portfolio screen as an enum. Each constant supplies its title, its
 * accessibility text, whether the system allows it, which fragment to build with which arguments,
 * and an optional list of configuration-menu items. Static helpers merge the user's stored tab
 * order, kept as symbol and visibility pairs, with the enum's declaration order. They then filter
 * by system availability and by the user's visibility flag to yield the tabs actually shown.
 * POSITIONS builds the largest menu, whose switch items flip a stored setting and then call back
 * into IPortfolioPositionsActions to resubscribe portfolio data.
 */
package com.lannelor.activity.portfolio;

import account.Account;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.SharedBaseFragment;
import com.lannelor.activity.columnchooser.WebAppColumnsChooserActivity;
import com.lannelor.activity.exercise.OptionExerciseListFragment;
import com.lannelor.activity.partitions.PartitionedPortfolioFragment;
import com.lannelor.activity.melneno.restapiwebapp.balances.BalancesWebAppFragment;
import com.lannelor.activity.melneno.restapiwebapp.lens.fin.FinLensContainerFragment;
import com.lannelor.activity.melneno.restapiwebapp.lens.fin.FinLensWebAppFragment;
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensContainerFragment;
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.impact.portfolio.ImpactPartitionedPortfolioFragment;
import com.lannelor.impact.portfolio.ImpactPortfolioFragment;
import com.lannelor.shared.activity.config.StatusMessageProcessor;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.configmenu.PageConfigContext.PageConfigType;
import com.lannelor.shared.activity.partitions.PartitionAllocationHelper;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.uar.UARDataManager;
import com.lannelor.shared.uar.UserAccessRight;
import com.lannelor.shared.ui.table.Layout;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import beltevia.AvailableCurrenciesDataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import notify.ClientSettings;
import notify.StatusMessage;

import portfolio.TradeLaunchpadDataManager;

import ssoserver.SsoAction;

import zalbevio.ZalbeVioType;

import utils.S;

/**
 * Each constant takes its symbol from a PortfolioPageNames value; that symbol is the key stored
 * with the user's tab order and matched by bySymbol.
 */
public enum PortfolioPages {
    /**
     * Positions is always system-enabled and cannot be hidden or moved; in impact builds its tab
     * is titled as performance.
     */
    POSITIONS(PortfolioPageNames.POSITIONS) {
        @Override
        public String title() {
            return !AllowedFeatures.impactBuild() ? L.getString(R.string.POSITIONS)
                : L.getString(R.string.PERFORMANCE);
        }

        @Override
        public String contentDescription() {
            return L.getString(R.string.PORTFOLIO);
        }

        @Override
        public boolean systemEnabled() {
            return true;
        }

        @Override
        public boolean visibilityCanBeChanged() {
            return false;
        }

        @Override
        public boolean positionCanBeChanged() {
            return false;
        }

        @Override
        public SharedBaseFragment<?> createFragmentInstance() {
            // The fragment depends on two checks: ATWS with partitioning gives
            // PartitionedPortfolioFragment, ATWS without it gives PortfolioFragment, and any other
            // app type gives the Impact variants the same way.
            AppType appType = AppType.currentApp();
            boolean partitionPortfolioEnabled = Control.instance().allowedFeatures().allowPartitionPortfolio();
            if(appType == AppType.ATWS) {
                return partitionPortfolioEnabled ? new PartitionedPortfolioFragment() : new PortfolioFragment();
            } else {
                return partitionPortfolioEnabled ? new ImpactPartitionedPortfolioFragment() : new ImpactPortfolioFragment();
            }
        }

        @Override
        public Bundle fragmentArguments() {
            return null;
        }

        @Override
        public List<PageConfigContext> configItemsList(BaseActivity activity, IPortfolioPageActions _callbacks) {
            // Starts from the base empty list; items are added only when the callbacks implement
            // IPortfolioPositionsActions, so other callbacks get an empty menu.
            List<PageConfigContext> list = super.configItemsList(activity, _callbacks);

            if(_callbacks instanceof IPortfolioPositionsActions) {
                IPortfolioPositionsActions callbacks = (IPortfolioPositionsActions)_callbacks;

                list.add(new PageConfigContext(R.layout.portfolio_analyst_config_item,
                    (buttonView, pageConfigurable) -> {
                        // Availability is computed each time the item's view is bound, and the
                        // click listener captures that value; the button is hidden when
                        // unavailable, and the listener's toast branch covers that case.
                        final boolean available = AllowedFeatures.canRequestSSO() && UARDataManager.INSTANCE.checkPermission(UserAccessRight.PORTFOLIOANALYST);
                        final OnClickListener clickListener = view -> {
                            if (available) {
                                AssoAuthenticator.openBrowser(buttonView.getContext(), SsoAction.PORTFOLIO_ANALYST);
                            } else {
                                Toast.makeText(buttonView.getContext(), L.getString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, L.getString(R.string.PORTFOLIO_ANALYST)), Toast.LENGTH_LONG)
                                    .show();
                            }
                            // The dialog is dismissed after a click whichever branch ran.
                            pageConfigurable.dismissPageConfigurationDialog();
                        };
                        final View analystButton = buttonView.findViewById(R.id.portfolioAnalystButton);
                        analystButton.setOnClickListener(clickListener);
                        BaseUIUtil.visibleOrGone(analystButton, available);
                    },
                    "PortfolioAnalyst"
                ));

                list.add(new PageConfigContext(
                    L.getString(R.string.MANAGE_COLUMNS),
                    PageConfigType.ACTION,
                    () -> callbacks.showColumnsChooser(activity),
                    null,
                    "EditColumns",
                    R.drawable.ic_manage_columns
                ));

                // The privacy-mode item is appended to this same list, so it lands between the
                // manage-columns action and the first separator.
                UIUtil.setupPrivacyModeMenuItem(activity, list);

                {
                    PageConfigContext separator = new PageConfigContext(PageConfigType.SEPARATOR);
                    separator.addSeparatorMarginTop(true);
                    separator.addSeparatorMarginBottom(true);
                    list.add(separator);
                }

                Account account = Control.instance().account();
                // The FX portfolio switch is offered only when an account exists and supports it;
                // cn builds use the virtual-portfolio title instead.
                if (account != null && account.supportsVirtFXPortfolio()) {
                    String title = AllowedFeatures.cnBuild() ? L.getString(R.string.VIRTUAL_PORTFOLIO) : L.getString(R.string.VIRTUAL_FX_PORTFOLIO);
                    PageConfigContext fxPortfolio = new PageConfigContext(title, PageConfigType.SWITCH, callbacks::fxPortfolioSwitch, Config.INSTANCE.fxPortfolioEnabled(),
                        "EnableFxPortfolio");
                    list.add(fxPortfolio);
                }

                // The order of these calls fixes the order of the switches in the menu, between
                // the two separators.
                setupComboPositionsConfigItem(list, callbacks, activity);
                setupCashRowsConfigItem(list, callbacks);
                setupShowZeroPositionConfigItem(list, callbacks);
                setupShowPositionValuesInBaseCurrency(list, callbacks, activity);

                {
                    PageConfigContext separator = new PageConfigContext(PageConfigType.SEPARATOR);
                    separator.addSeparatorMarginTop(true);
                    separator.addSeparatorMarginBottom(true);
                    list.add(separator);
                }
            }
            return list;
        }

        // Adds the combo-legs grouping switch only when partition allocation allows combo
        // positions.
        private void setupComboPositionsConfigItem(List<PageConfigContext> list, IPortfolioPositionsActions callbacks, Activity activity) {
            if (PartitionAllocationHelper.allowComboPositions()) {
                // Flips the stored flag, reports the new value to the server under key "c", then
                // resubscribes the portfolio with false, so totals data is not resubscribed.
                Runnable action = () -> {
                    // toggle the option
                    Config.INSTANCE.comboPositionsEnabled(!Config.INSTANCE.comboPositionsEnabled());
                    // send notification message
                    ClientSettings clientSettings = new ClientSettings();
                    clientSettings.setBoolean("c", Config.INSTANCE.comboPositionsEnabled());
                    // The processor's GUI hook is empty; the portfolio resubscribe comes from the
                    // action itself, right after the message is sent.
                    StatusMessage.createAndSendStatusMessage(clientSettings, new StatusMessageProcessor(clientSettings, "setupComboPosEnable") {
                        @Override
                        public Activity activity() { return activity; }

                        @Override
                        public void updateGUIifNeeded() {
                        }
                    });
                    callbacks.resubscribePortfolioAndSendNotification(false);
                };
                String title = L.getString(R.string.GROUP_COMBO_LEGS);
                PageConfigContext positionsGrouping = new PageConfigContext(title, PageConfigType.SWITCH, action, Config.INSTANCE.comboPositionsEnabled(),
                    "DisplayComboPositions");
                list.add(positionsGrouping);
            }
        }

        // Cash balance rows are offered only to paid users and are stored per user, so a missing
        // user storage means no switch, only an error log.
        private void setupCashRowsConfigItem(List<PageConfigContext> list, IPortfolioPositionsActions callbacks) {
            if(SharedFactory.getClient().isPaidUser()) {
                IUserPersistentStorage storage = UserPersistentStorage.instance();
                if(storage != null) {
                    // The lambda captures the storage instance found here, so later toggles write
                    // to that same object.
                    Runnable action = () -> {
                        // toggle the option
                        storage.displayCashRows(!storage.displayCashRows());
                        callbacks.resubscribePortfolioAndSendNotification(true);
                    };
                    String title = L.getString(R.string.CASH_BALANCES);
                    PageConfigContext cashRowsSwitch = new PageConfigContext(title, PageConfigType.SWITCH, action, storage.displayCashRows(),
                        "DisplayCashRows");
                    list.add(cashRowsSwitch);
                } else {
                    S.err("UserPersistentStorage is null even though paid user is logged in, cannot create 'Show Cash Balance' config item.");
                }
            }
        }

        // Unlike the other switches, the zero-positions switch has no feature check and is always
        // added.
        private void setupShowZeroPositionConfigItem(List<PageConfigContext> list, IPortfolioPositionsActions callbacks) {
            Runnable action = () -> {
                // toggle the option
                Config.INSTANCE.showZeroPositions(!Config.INSTANCE.showZeroPositions());
                callbacks.resubscribePortfolioAndSendNotification(true);
            };
            String title = L.getString(R.string.ZERO_POSITIONS);
            PageConfigContext showZeroPositionsSwitch = new PageConfigContext(title, PageConfigType.SWITCH, action, Config.INSTANCE.showZeroPositions(),
                "ShowZeroPositions");
            list.add(showZeroPositionsSwitch);
        }

        // Adds the base-currency display switch only when the feature is allowed.
        private void setupShowPositionValuesInBaseCurrency(List<PageConfigContext> list, IPortfolioPositionsActions callbacks, Activity activity) {
            if (Control.instance().allowedFeatures().allowShowPositionValuesInBaseCurrency()) {
                Runnable action = () -> {
                    // toggle the option
                    boolean baseSelected = !Config.INSTANCE.showPositionValuesInBaseCurrency();

                    ClientSettings clientSettings = new ClientSettings();
                    clientSettings.set(
                        "ipv",
                        baseSelected? "b": "c");

                    // Here the refresh runs from the processor's GUI hook rather than inline: it
                    // resubscribes portfolio and totals, then clears market data and requests it
                    // again.
                    StatusMessage.createAndSendStatusMessage(clientSettings, new StatusMessageProcessor(clientSettings, "setupShowPositionValuesInBaseCurrency") {
                        @Override
                        public Activity activity() { return activity; }

                        @Override
                        public void updateGUIifNeeded() {
                            callbacks.resubscribePortfolioAndSendNotification(true);
                            Control.instance().cleanMktData(false);
                            Control.instance().requestMktData();
                        }
                    });
                };
                // The help-text runnable is passed to the switch item and shows an info dialog on
                // the given activity.
                final Runnable helpText = () -> BaseUIUtil.createMessageDialog(activity, R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_INFO_, null).show();

                AvailableCurrenciesDataManager availableCurrenciesDataManager = AvailableCurrenciesDataManager.INSTANCE;
                // The title names the base currency when one is known, for example "USD";
                // otherwise it uses the generic base-currency wording.
                String title = availableCurrenciesDataManager.hasBaseCurrency() ?
                    L.getString(R.string.DISPLAY_POSITIONS_IN_CURRENCY, availableCurrenciesDataManager.baseCurrency()) :
                    L.getString(R.string.DISPLAY_POSITIONS_IN_BASE_CURRENCY);

                PageConfigContext showPositionsValueInBaseCurrencySwitch = new PageConfigContext(title,
                    PageConfigType.SWITCH, action, Config.INSTANCE.showPositionValuesInBaseCurrency(), "ShowPositionValuesInBaseCurrency", helpText);
                list.add(showPositionsValueInBaseCurrencySwitch);
            }
        }
    },
    /**
     * Options is shown, and listed in manage tabs, only when the options-as-portfolio-tab feature
     * is allowed; its visibility cannot be toggled.
     */
    OPTIONS(PortfolioPageNames.OPTIONS) {
        @Override
        public String title() {
            return L.getString(R.string.OPTIONS);
        }

        @Override
        public String contentDescription() {
            return L.getString(R.string.OPTIONS);
        }

        @Override
        public boolean systemEnabled() {
            return Control.instance().allowedFeatures().allowOptionsAsPortfolioTab();
        }

        @Override
        public boolean shouldShowInManageTabs() {
            return Control.instance().allowedFeatures().allowOptionsAsPortfolioTab();
        }

        @Override
        public SharedBaseFragment<?> createFragmentInstance() {
            return new OptionExerciseListFragment();
        }

        @Override
        public Bundle fragmentArguments() {
            return null;
        }

        @Override
        public boolean visibilityCanBeChanged() {
            return false;
        }
    },
    /**
     * Balances exists only in the ATWS app and uses a web-app fragment; its visibility cannot be
     * toggled.
     */
    BALANCES(PortfolioPageNames.BALANCES) {
        @Override
        public String title() {
            return L.getString(R.string.BALANCES_TAB_TITLE);
        }

        @Override
        public String contentDescription() {
            return L.getString(R.string.BALANCES_TAB_DESCRIPTION);
        }

        @Override
        public boolean systemEnabled() {
          // Only the ATWS app type enables this tab.
          return AppType.currentApp() == AppType.ATWS;
        }

        @Override
        public SharedBaseFragment<?> createFragmentInstance() {
            return new BalancesWebAppFragment();
        }

        @Override
        public Bundle fragmentArguments() {
            return null;
        }

        @Override
        public boolean visibilityCanBeChanged() {
            return false;
        }
    },
    /**
     * Orders, like Balances, exists only in the ATWS app and cannot be hidden.
     */
    ORDERS(PortfolioPageNames.ORDERS) {
        @Override
        public String title() {
            return L.getString(R.string.ORDERS);
        }

        @Override
        public String contentDescription() {
            return L.getString(R.string.ORDERS);
        }

        @Override
        public boolean systemEnabled() {
            return AppType.currentApp() == AppType.ATWS;
        }

        @Override
        public SharedBaseFragment<?> createFragmentInstance() {
            return new PortfolioOrdersFragment();
        }

        @Override
        public Bundle fragmentArguments() {
            return null;
        }

        @Override
        public boolean visibilityCanBeChanged() {
            return false;
        }
    },
    IMPACT_LENS(PortfolioPageNames.IMPACT_LENS) {
        @Override
        public String title() {
          return L.getString(R.string.IMPACT_LENS);
        }

        @Override
        public String contentDescription() {
            return L.getString(R.string.IMPACT_LENS);
        }

        @Override
        public boolean systemEnabled() {
          AllowedFeatures allowedFeatures = Control.instance().allowedFeatures();
          // Outside impact builds, Impact Lens gives way to Fin Lens when both are allowed. FIN_LENS is
          // never enabled in impact builds, so the two lens tabs never appear together.
          return allowedFeatures.allowImpactLens() && (AllowedFeatures.impactBuild() || !allowedFeatures.allowFinLens());
        }

        @Override
        public SharedBaseFragment<?> createFragmentInstance() {
            // ATWS hosts the lens inside a container fragment; other app types show the web-app
            // fragment directly.
            if (AppType.currentApp() == AppType.ATWS) {
                return new ImpLensContainerFragment();
            } else {
                return new ImpLensWebAppFragment<>();
            }
        }

        @Override
        public Bundle fragmentArguments() {
            // Each call builds a new bundle that turns off the account chooser inside the lens
            // page.
            final Bundle bundle = new Bundle();
            bundle.putBoolean("com.lannelor.account.chooser_enabled", false);
            return bundle;
        }
    },
    FIN_LENS(PortfolioPageNames.FIN_LENS) {
        @Override
        public String title() {
          return L.getString(R.string.FIN_LENS);
        }

        @Override
        public String contentDescription() {
            return L.getString(R.string.FIN_LENS);
        }

        @Override
        public boolean systemEnabled() {
          // Example: a non-impact build with both lenses allowed enables this tab, while
          // IMPACT_LENS returns false for the same inputs.
          return !AllowedFeatures.impactBuild() && Control.instance().allowedFeatures().allowFinLens();
        }

        @Override
        public SharedBaseFragment<?> createFragmentInstance() {
            if (AppType.currentApp() == AppType.ATWS) {
                return new FinLensContainerFragment();
            } else {
                return new FinLensWebAppFragment();
            }
        }

        @Override
        public Bundle fragmentArguments() {
            final Bundle bundle = new Bundle();
            // Same argument as the Impact Lens page: the account chooser is turned off.
            bundle.putBoolean("com.lannelor.account.chooser_enabled", false);
            return bundle;
        }
    };


    /**
     * The symbol is what gets persisted and compared when stored page entries are resolved back to
     * constants.
     */
    private final String m_symbol;
    public String symbol() { return m_symbol; }

    /**
     * A mutable per-constant value, null until set; since enum constants are process-wide
     * singletons, any caller setting it changes it for every user of that page.
     */
    private String m_count = null;
    public String count() { return m_count; }
    public void count(String count) { m_count = count; }

    /**
     * Enum hashCode is the identity hash, so this id is stable within one process run but not
     * across runs and must not be persisted.
     */
    public long itemId() {
      return this.hashCode();
    }

    /**
     * No constant here overrides this, so hasNewBadge is false and markNewBadgeAsShown does
     * nothing for every current page.
     */
    public String newIntroDescriptor() {
        return null;
    }

    public abstract String title();

    public abstract String contentDescription();

    public abstract boolean systemEnabled();

    /**
     * Defaults to systemEnabled; OPTIONS overrides it with the same feature check.
     */
    public boolean shouldShowInManageTabs() {
      return this.systemEnabled();
    }

    /**
     * Rebuilds the full user-ordered list from storage on each call, then looks for this constant
     * by identity.
     */
    public boolean userEnabled() {
      return userOrderedSystemEnabledPages().anyMatch(p -> p == this);
    }

    public boolean visibilityCanBeChanged() {
      return true;
    }

    public boolean positionCanBeChanged() {
      return true;
    }

    public final boolean hasNewBadge(){
        String introID = this.newIntroDescriptor();
        // The badge shows only when a descriptor exists and the intro manager still allows that
        // intro.
        return introID != null && BaseClient.instance().newIntroManager().canBeShown(introID);
    }

    public final void markNewBadgeAsShown(){
        String introID = this.newIntroDescriptor();
        if(introID != null){
            // Marking the intro done should make later canBeShown checks for the same id fail,
            // clearing the badge.
            BaseClient.instance().newIntroManager().markIntroAsDone(introID);
        }
    }

    public abstract SharedBaseFragment<?> createFragmentInstance();

    public abstract Bundle fragmentArguments();

    public List<PageConfigContext> configItemsList(BaseActivity activity, IPortfolioPageActions callbacks) {
        return new ArrayList<>();
    }

    /**
     * Only the symbol is kept from the page name; lookups back to a constant go through that
     * string.
     */
    PortfolioPages(PortfolioPageNames name) {
        m_symbol = name.symbol();
    }

    /**
     * Keeps declaration order and ignores the user's stored order and visibility flags.
     */
    public static Stream<PortfolioPages> systemEnabledPages() {
        return Arrays.stream(PortfolioPages.values()).filter(PortfolioPages::systemEnabled);
    }

    /**
     * Resolves stored symbols to constants, dropping unknown ones, and keeps each stored
     * visibility flag; pages absent from storage are inserted as visible. Example: stored [ORDERS,
     * POSITIONS] gives [ORDERS, OPTIONS, BALANCES, IMPACT_LENS, FIN_LENS, POSITIONS]. Without
     * storage, or with nothing stored, every page is returned visible in enum order.
     */
    public static Stream<Pair<PortfolioPages, Boolean>> userOrderedPages() {
        final IUserPersistentStorage storage = UserPersistentStorage.storageInstance();
        // The storage stream is requested twice because a Java stream can be consumed only once,
        // and findAny uses up the first.
        if (storage != null && storage.userOrderedPortfolioPages().findAny().isPresent()) {
            final List<Pair<PortfolioPages, Boolean>> items = storage.userOrderedPortfolioPages()
                .map(p -> new Pair<>(PortfolioPages.bySymbol(p.first), p.second))
                .filter(p -> p.first != null).collect(Collectors.toList());
            final List<PortfolioPages> pages = items.stream().map(p -> p.first).collect(Collectors.toList());
            // Pages missing from the stored list are collected in enum order, each marked visible.
            final List<Pair<PortfolioPages, Boolean>> others = Arrays.stream(PortfolioPages.values())
                    .filter(p -> !pages.contains(p))
                    .map(p -> new Pair<>(p, true))
                    .collect(Collectors.toList());
            // Inserting at index min(1, size) places new pages after the first stored page, or at
            // index 0 when no stored symbol matched anything.
            if (!others.isEmpty()) {
                // Add only new pages whether they are system enabled or not
                items.addAll(Math.min(1, items.size()), others);
            }
            return items.stream();
        }
        return Arrays.stream(PortfolioPages.values()).map(p -> new Pair<>(p, true));
    }

    /**
     * A page is shown only if the system enables it and the user's flag is true; order follows
     * userOrderedPages.
     */
    public static Stream<PortfolioPages> userOrderedSystemEnabledPages() {
      return userOrderedPages()
          .filter(p -> p.first.systemEnabled())
          .filter(p -> p.second)
          .map(p -> p.first);
    }

    /**
     * Keeps pages the user hid (flag false) so they can be turned back on, but drops pages whose
     * shouldShowInManageTabs is false.
     */
    public static Stream<Pair<PortfolioPages, Boolean>> itemsForManageTabs() {
        return PortfolioPages.userOrderedPages().filter(p -> p.first.shouldShowInManageTabs());
    }

    public static PortfolioPages byPageName(PortfolioPageNames page) {
      return bySymbol(page.symbol());
    }

    /**
     * Returns null when no constant has the given symbol; userOrderedPages relies on that to drop
     * stale stored entries.
     */
    public static PortfolioPages bySymbol(String symbol) {
        return Arrays.stream(PortfolioPages.values()).filter(p -> BaseUtils.equals(p.m_symbol, symbol)).findFirst().orElse(null);
    }

    /**
     * Same test as userEnabled, taking the page as an argument.
     */
    public static boolean pageEnabled(PortfolioPages page) {
      return userOrderedSystemEnabledPages().anyMatch(p -> p == page);
    }

    public static boolean showPortfolioWidget() {
      AllowedFeatures af = Control.instance().allowedFeatures();
      // The widget needs the IMPACT app type and at least one lens feature.
      return AppType.currentApp() == AppType.IMPACT &&
          (af.allowImpactLens() || af.allowFinLens());
    }

    /**
     * Marker type for the callbacks passed to configItemsList; only the positions sub-interface
     * gets menu items.
     */
    public interface IPortfolioPageActions {}

    public interface IPortfolioPositionsActions extends IPortfolioPageActions  {
        void changePortfolioType(ZalbeVioType portfolioType);

        void resubscribePortfolio();

        /**
         * When resubscribeData is true the totals data is resubscribed first, then the portfolio
         * itself is always resubscribed.
         */
        default void resubscribePortfolioAndSendNotification(boolean resubscribeData) {
            if (resubscribeData) {
                PortfolioTotalsManager.INSTANCE.resubscribeDataIfNeeded();
            }

            resubscribePortfolio();
        }

        /**
         * Flips the FX flag first, then resubscribes totals, switches to the regular portfolio
         * type, and resubscribes launchpad data only if it was already subscribed.
         */
        default void fxPortfolioSwitch() {
            boolean enable = !Config.INSTANCE.fxPortfolioEnabled();
            Config.INSTANCE.fxPortfolioEnabled(enable);
            PortfolioTotalsManager.INSTANCE.resubscribeDataIfNeeded();
            ZalbeVioType type = BaseClient.regularPortfolioType();
            changePortfolioType(type);
            TradeLaunchpadDataManager.instance().reSubscribeIfAlreadySubscribed();
        }
        default void showColumnsChooser(Activity activity){
            // The columns chooser is opened for a result with the implementer's table layout.
            WebAppColumnsChooserActivity.startActivityForResult(activity, getLayout());
        }

        Layout getLayout();
    }
}
