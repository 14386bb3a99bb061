/*
 * Base fragment that hosts a single web-driven child fragment next to an account selector and
 * forwards most host callbacks to that child. On view creation it reuses the child found under
 * WEBAPP_FRAGMENT_TAG or creates and commits a new one, then writes the initial allocation id and
 * the in-app change flag into the child's arguments. A ContainerSubscription holds the selected
 * account and a LiveData visibility flag that drives showOrHideAccountSelector. The account
 * listener updates both the subscription and the child. While no child exists, menu, dialog,
 * back-press and privacy queries fall back to superclass or interface defaults.
 */
package com.lannelor.activity.melneno.restapiwebapp.common;

import account.Account;
import account.IAccountListener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.WebHtmlUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;

import control.Control;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import utils.Optional;
import utils.S;

public abstract class BaseContainerForWebAppWithAccountSelector<ChildFragmentType extends WebDrivenFragment>
        extends BaseFragment<BaseContainerForWebAppWithAccountSelector.ContainerSubscription>
        implements IPageConfigurable, RootContainerActivity.IRootContainerFragment {

    /**
     * Tag under which the child is added; onViewCreatedGuarded looks it up first, so a recreated
     * view reuses the existing child instead of adding a second one.
     */
    public static final String             WEBAPP_FRAGMENT_TAG = "childWebappFragment";
    /**
     * for subclasses to access
     */
    protected ChildFragmentType             m_childFragment;

    /**
     * Runs when an account is picked: the choice is filtered by supportedAllocation, stored in the
     * subscription when one exists, passed to the child when present, and reported last through
     * onAccountUpdated, which therefore sees the account already stored.
     */
    private final IAccountListener          m_accountListener = selected -> {
        Account account = supportedAllocation(selected);
        ContainerSubscription containerSubscription = getSubscription();
        if (containerSubscription != null) {
            containerSubscription.selectedAccount(account);
        } else {
            S.err("BaseContainerForWebAppWithAccountSelector.m_accountListener can't set new account due subscription is null");
        }
        if (m_childFragment != null) {
            m_childFragment.accountSelected(account);
        }
        onAccountUpdated(account);
    };

    /**
     * Chooses the account handed to a new child, comparing by reference. Example: with
     * changeAccountInApp true, control account A and stored account B, A wins because they differ;
     * if both are A, A comes back either way. With changeAccountInApp false, a stored account is
     * preferred, and the control account is used only when none is stored.
     */
    public Account initialAccountValue() {
        ContainerSubscription containerSubscription = getSubscription();
        Account subscriptionAccount = containerSubscription != null ? containerSubscription.selectedAccount() : null;
        Account controlAccount = Control.instance().account();

        if (changeAccountInApp() && controlAccount != subscriptionAccount)
            return controlAccount;
        else if (subscriptionAccount != null)
            return subscriptionAccount;

        return controlAccount;
    }

    @Override
    public boolean supportsBottomSheetConfigMenu() {
        // Reports false until a child exists.
        return m_childFragment != null && m_childFragment.supportsBottomSheetConfigMenu();
    }


    @Override
    public void beforeThreeDotMenuAction() {
        if (m_childFragment != null)
            m_childFragment.beforeThreeDotMenuAction();
    }

    /**
     * Display rules come from the child when it is a RestWebAppFragment. For any other child type
     * they are read from the init data in this container's arguments. The result is null when
     * there is no child or no init data.
     */
    public List<String> displayRules(){
        if(m_childFragment instanceof RestWebAppFragment<?>){
            return ((RestWebAppFragment<?>) m_childFragment).displayRules();
        } else {
            if(m_childFragment != null){
                RestWebAppDataHolder initData = WebHtmlUtil.webAppInitDataFromBundle(getArguments());
                if(initData != null){
                    return initData.displayRules();
                }
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        // The subscription is created up front; onViewCreatedGuarded asks for it again with
        // getOrCreateSubscription.
        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup cont, Bundle savedInstanceState) {
        // A root view that already exists is reused; the layout is inflated only when rootView()
        // returns null.
        View root = rootView();

        if (root == null) {
            root = inflater.inflate(layout(), cont, false);
        }

        return root;
    }

    /**
     * Subclasses may supply another layout, but it must contain the view with fragmentHolderId,
     * because the child is added there.
     */
    public int layout() {
        return R.layout.imp_dashboard;
    }

    @Override
    public void onViewCreatedGuarded(View root, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(root, savedInstanceState);

        // Looking up by tag first avoids a duplicate child after the child fragment manager
        // restores its fragments.
        Fragment f = getChildFragmentManager().findFragmentByTag(WEBAPP_FRAGMENT_TAG);
        if (f != null) {
            m_childFragment = (ChildFragmentType) f;
        } else {
            m_childFragment = createChildWebAppFragment();
            m_childFragment.creatorActivity(getActivity());

            // commitNowAllowingStateLoss runs synchronously, so the child is attached before its
            // arguments are updated below, and it does not throw if state was already saved.
            getChildFragmentManager()
                    .beginTransaction()
                    .add(fragmentHolderId(), m_childFragment, WEBAPP_FRAGMENT_TAG)
                    .commitNowAllowingStateLoss();
        }

        // The child's existing arguments are reused, or a new bundle is created, so keys set by
        // the factory survive while the account keys are added or overwritten.
        Bundle args = m_childFragment.getArguments();

        if (args == null)
            args = new Bundle();

        Account account = initialAccountValue();
        // A null account stores a null allocation id under this key.
        args.putString("account.selected.allocation", account != null ? account.allocationId() : null);
        args.putBoolean("account.app.change", changeAccountInApp());

        m_childFragment.setArguments(args);

        ContainerSubscription containerSubscription = getOrCreateSubscription();
        // Observing with the view lifecycle owner ends updates when the view is destroyed, so a
        // recreated view registers a fresh observer without stacking old ones.
        containerSubscription.addAccountSelectorVisibilityObserver(getViewLifecycleOwner(), this::showOrHideAccountSelector);

        // Subclass hook, called last, after the child and the visibility observer are in place.
        postOnViewCreatedGuarded(root, savedInstanceState);
    }

    public void postOnViewCreatedGuarded(View root, Bundle savedInstanceState) {

    }

// ----------------------------------------------------------------
// @subscription
// ----------------------------------------------------------------
    @Override
    public ContainerSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return new ContainerSubscription(key);
    }

    /**
     * Per-container state held by the subscription rather than the view: the selected account and
     * the selector-visibility LiveData, which starts false only in a single-account setup.
     */
    public static class ContainerSubscription extends BaseSubscription {
        public final MutableLiveData<Boolean>  m_isAccountSelectorVisible;
        public Account                         m_selectedAccount;

        public ContainerSubscription(SubscriptionKey key) {
            super(key, true);
            m_isAccountSelectorVisible = new MutableLiveData<>(!Control.instance().allocatDataHolder().singleAccountSetup());
        }

        public final void addAccountSelectorVisibilityObserver(LifecycleOwner lifecycleOwner, Observer<Boolean> observer) {
            m_isAccountSelectorVisible.observe(lifecycleOwner, observer);
        }

        /**
         * The early return skips the write when the comparison with the current value already
         * matches the request. Otherwise the stored value is isVisible and not single-account, so
         * in a single-account setup a request to show still stores false.
         */
        public void setAccountSelectorVisibility(boolean isVisible) {
            if (S.safeUnbox(m_isAccountSelectorVisible.getValue(), isVisible) == isVisible)
                return;
            m_isAccountSelectorVisible.setValue(isVisible && !Control.instance().allocatDataHolder().singleAccountSetup());
        }

        public Account selectedAccount() {
            return m_selectedAccount;
        }

        public void selectedAccount(Account portfolio) {
            m_selectedAccount = portfolio;
        }

        /**
         * bind, unbind, onSubscribe and onUnsubscribe do nothing for this subscription.
         */
        @Override
        public void bind(Activity activity) {

        }

        @Override
        public void unbind(Activity activity) {

        }

        @Override
        public void onSubscribe() {

        }

        @Override
        public void onUnsubscribe() {

        }
    }

    /**
     * called by the account listener after the new account was stored
     * ************************************************/
    public void onAccountUpdated(Account account) {}

    // when true, the account selected app-wide takes precedence over the one stored in the subscription
    public boolean changeAccountInApp() {
        return true;
    }

    /**
     * shows or hides the account selector
     * ************************************************/
    public abstract void showOrHideAccountSelector(boolean isVisible);

    /**
     * check if account supported by ChildFragmentType rest web app,
     * by default any account is accepted
     * ************************************************/
    public Account supportedAllocation(Account selected) {
        // Whatever account is returned here replaces the selection everywhere the listener passes
        // it: subscription, child and onAccountUpdated.
        return selected;
    }
// ----------------------------------------------------------------
// @helpers
// ----------------------------------------------------------------
    /**
     * @return layout root container view id for fragments switch
     * methods invoked on  onViewCreated(View root, Bundle savedInstanceState)
     * ************************************************/
    public int fragmentHolderId() {
        return R.id.web_app_fragment_holder;
    }

    /**
     * Create child fragment
     * methods invoked on  onViewCreated(View root, Bundle savedInstanceState)
     * ************************************************/
    public abstract ChildFragmentType createChildWebAppFragment();

    /**
     * Returns the same listener instance on every call, so registering and unregistering it refer
     * to one object.
     */
    public final IAccountListener accountListener() {
        return m_accountListener;
    }

    public ChildFragmentType childWebAppFragment() {
        return m_childFragment;
    }

// ----------------------------------------------------------------
// @nested helpers overrides
// ----------------------------------------------------------------
    @Override
    public void onActivityResultGuarded (int requestCode, int resultCode, Intent data) {
        // Results go to the container's own handling first and then to the child, if one exists.
        super.onActivityResultGuarded(requestCode, resultCode, data);

        if(m_childFragment != null) {
            m_childFragment.onActivityResultGuarded(requestCode, resultCode, data);
        }
    }

    /**
     * These toolbar overrides defer to the child when present and otherwise to the superclass
     * default.
     */
    @Override
    public boolean allowThreeDotMenu() {
        return m_childFragment != null? m_childFragment.allowThreeDotMenu(): super.allowThreeDotMenu();
    }

    @Override
    public boolean allowGlobalSearch() {
        return m_childFragment != null? m_childFragment.allowGlobalSearch(): super.allowGlobalSearch();
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        return m_childFragment != null? m_childFragment.allowNotificationsOnToolbar(): super.allowNotificationsOnToolbar();
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar tb) {
        return m_childFragment != null? m_childFragment.navigationType(tb): super.navigationType(tb);
    }

// ----------------------------------------------------------------
// @nested helpers
// ----------------------------------------------------------------
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle arguments) {
        // When a child exists it handles dialog ids entirely; the container's own handling is used
        // only without a child.
        return m_childFragment != null ? m_childFragment.onPrepareDialog(id, dialog, arguments) : super.onPrepareDialog(id, dialog, arguments);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle params, Activity context) {
        return m_childFragment != null ? m_childFragment.onCreateDialog(id, params, context) : super.onCreateDialog(id, params, context);
    }

    /**
     * New intents are dropped while no child exists.
     */
    public void onNewIntent(Intent intent) {
        if (m_childFragment != null)
            m_childFragment.onNewIntent(intent);
    }

// ----------------------------------------------------------------
// @layout helpers
// ----------------------------------------------------------------
    public void onLayoutChanged(View view, int left2, int top2, int right2, int bottom2, int left1, int top1, int right1, int bottom1) {
        // All nine arguments are passed to the child unchanged and in the same order.
        if (m_childFragment != null)
            m_childFragment.onLayoutChanged(view, left2, top2, right2, bottom2, left1, top1, right1, bottom1);
    }

// ----------------------------------------------------------------
// @activity result helpers
// ----------------------------------------------------------------
    @Override
    public boolean reconfigureIfNeeded(FragmentActivity activity, Bundle savedInstanceState) {
        // The child decides on reconfiguration once it exists.
        return m_childFragment != null ? m_childFragment.reconfigureIfNeeded(activity, savedInstanceState) : super.reconfigureIfNeeded(activity, savedInstanceState);
    }

// ----------------------------------------------------------------
// @privacy mode
// ----------------------------------------------------------------
    @Override
    public boolean isPrivacyModeToggleEnabled() {
        // Without a child, the interface default is used explicitly rather than the BaseFragment
        // superclass.
        return m_childFragment != null
                ? m_childFragment.isPrivacyModeToggleEnabled()
                : RootContainerActivity.IRootContainerFragment.super.isPrivacyModeToggleEnabled();
    }

    @Override
    public boolean accountChooserRespectPrivacyMode() {
        return m_childFragment != null
                ? m_childFragment.accountChooserRespectPrivacyMode()
                : super.accountChooserRespectPrivacyMode();
    }

// ----------------------------------------------------------------
// @storage permission helpers
// ----------------------------------------------------------------
    @Override
    public void storagePermissionsChanged(boolean hasPermission) {
        // Either the child or the superclass handles the permission change, never both.
        if (m_childFragment != null)
            m_childFragment.storagePermissionsChanged(hasPermission);
        else
            super.storagePermissionsChanged(hasPermission);
    }

// ----------------------------------------------------------------
// @base overrides
// ----------------------------------------------------------------
    /*
     * search has to be implemented in hosted fragment, so search on container -> search on child fragment
     * ************************************************/
    @Override
    public View findViewById(int id) {
        // The container's own views are searched first and the child only when nothing matches, so
        // a container view with the same id shadows the child's.
        View v = super.findViewById(id);

        if (v == null && m_childFragment != null) {
            v = m_childFragment.findViewById(id);
        }

        return v;
    }

    @Override
    public void creatorActivity(Activity activity) {
        // Keeps the child's creator activity in step with the container's when the activity
        // changes after the child exists.
        super.creatorActivity(activity);
        if (m_childFragment != null) {
            m_childFragment.creatorActivity(activity);
        }
    }

// ----------------------------------------------------------------
//  IRootContainerFragment implementation
// ----------------------------------------------------------------
    /**
     * title of the hosted child fragment, empty without one
     * ************************************************/
    @Override
    public String getTitle() {
        return  m_childFragment != null ? m_childFragment.getTitle() : "";
    }

    @Override
    public Boolean onNavMenuClick(View view) {
        return m_childFragment != null ? m_childFragment.onNavMenuClick(view) : RootContainerActivity.IRootContainerFragment.super.onNavMenuClick(view);
    }

    @Override
    public boolean onBackPressed() {
        // The child's result is returned as is.
        return m_childFragment != null ? m_childFragment.onBackPressed() : RootContainerActivity.IRootContainerFragment.super.onBackPressed();
    }

    public Optional getChildBackPressAction() {
        // Returns an empty Optional when there is no child.
        return m_childFragment != null ? m_childFragment.backPressAction() : Optional.empty();
    }

    @Override
    public boolean isNavigationRoot() {
        return m_childFragment != null ? m_childFragment.isNavigationRoot() : RootContainerActivity.IRootContainerFragment.super.isNavigationRoot();
    }

    @Override
    public boolean configItemsPresent() {
        // Without a child, no config items are reported, whatever the superclass would say.
        return m_childFragment != null && m_childFragment.configItemsPresent();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        // A new list is returned on every call, empty when there is no child or the child returns
        // null, so callers can change it without touching the child's list.
        List<PageConfigContext> list = new ArrayList<>();
        List<PageConfigContext> childItems = m_childFragment != null ? m_childFragment.configItemsList() : null;
        if (childItems != null) {
            list.addAll(childItems);
        }
        return list;
    }
}
