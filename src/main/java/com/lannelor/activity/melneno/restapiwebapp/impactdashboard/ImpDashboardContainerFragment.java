/*
 * Hosts the impact dashboard web app in a child fragment. It shows either that fragment's holder
 * or a no-web-app stub, depending on whether the child reports it is ready. Two account listeners
 * share the child fragment reference. One is kept for the whole view lifetime and unsubscribes the
 * child when an account is picked while this fragment is not resumed. The other is kept only
 * between resume and pause; it refreshes visibility and resubscribes the child.
 * onViewCreatedGuarded finds or creates the child before onResumeGuarded can use it, and the menu
 * items join a show-tabs toggle with whatever items the child supplies.
 */
package com.lannelor.activity.melneno.restapiwebapp.impactdashboard;

import account.Account;
import account.AccountChangeListener;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.portfolio.TabsHost;
import com.lannelor.handydsa.AppConfig;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.ActivityDescriptor;
import com.lannelor.shared.activity.config.ConfigItem;
import com.lannelor.shared.activity.config.ConfigItemsProvider;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.resources.ResourceUtils;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import core.AccountManager;

import org.json.JSONException;

public class ImpDashboardContainerFragment extends BaseFragment implements ConfigItemsProvider {

    /**
     * Tag under which the child fragment is added, so a restored child fragment manager can hand
     * back the existing instance instead of a second one being added.
     */
    private static final String WEBAPP_FRAGMENT_TAG = "imp_dash_fragment";
    private ViewGroup m_stubGroup;
    private ViewGroup m_impDashboardFragGroup;
    private AccountChooserAdapter m_accountChooserAdapter;
    private ImpDashboardWebAppFragment m_impDashboardFragment;

    /**
     * Registered in onViewCreatedGuarded and removed only in onDestroyGuarded, so it still hears
     * selections while paused; it acts only when not resumed, leaving resumed-time selections to
     * m_accountListener.
     */
    private final AccountChangeListener m_unsubscribeWebAppAccountListener = new AccountChangeListener() {
        @Override
        public void accountSelected(Account account) {
            if (m_impDashboardFragment != null && !states().isResumed()) {
                m_impDashboardFragment.unsubscribe();
            }
        }
    };
    /**
     * Registered on every resume and removed on every pause, so it reacts only while the fragment
     * is in the foreground.
     */
    private final AccountChangeListener m_accountListener = new AccountChangeListener() {
        @Override
        public void accountSelected(Account account) {
            updateUI();
            if (isReadyToLoadWebApp()) { // resubscribe only if the webapp is ready
                if (m_impDashboardFragment != null) {
                    m_impDashboardFragment.resubscribe();
                }
            }
        }
    };

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses a root view the base class already holds and inflates only when there is none;
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View v = rootView();
        if (v == null) {
            v = inflater.inflate(R.layout.imp_dashboard, container, false);
        }

        return v;
    }

    @Override
    protected void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);

        AccountManager.instance().addListener(m_unsubscribeWebAppAccountListener);
        // Subclasses may return false to skip the chooser, which leaves m_accountChooserAdapter
        // null for initAccountChooser and onPause.
        if (setupExpandableAllocationChooserDialog()) {
            setupAccountChooser(v);
        }
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(WEBAPP_FRAGMENT_TAG);
        // After recreation the child manager restores the fragment under the tag; reusing it keeps
        // a single dashboard fragment in the holder.
        if (fragment instanceof ImpDashboardWebAppFragment) {
            m_impDashboardFragment = (ImpDashboardWebAppFragment) fragment;
        } else {
            m_impDashboardFragment = createDashboardWebAppFragment();
            getChildFragmentManager()
                    .beginTransaction()
                    .add(fragmentHolderId(), m_impDashboardFragment, WEBAPP_FRAGMENT_TAG)
                    .commit();
        }

        // updateUI toggles these two groups in opposite directions.
        m_stubGroup = (ViewGroup) v.findViewById(R.id.no_webapp_stub);
        m_impDashboardFragGroup = v.findViewById(fragmentHolderId());
    }

    protected ImpDashboardWebAppFragment createDashboardWebAppFragment() {
        return new ImpDashboardWebAppFragment();
    }

    protected boolean setupExpandableAllocationChooserDialog() {
        return true;
    }

    private void setupAccountChooser(View v) {
        FrameLayout holder = (FrameLayout) v.findViewById(R.id.acc_chooser_panel);
        m_accountChooserAdapter = AccountChooserAdapter.create(getContext());
        m_accountChooserAdapter.chooser().showAllocations(130L);
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        holder.addView(m_accountChooserAdapter.view(), p);
    }

    private void initAccountChooser() {
        AccountManager.instance().addListener(m_accountListener);
        Account a = systemAccount();
        // Without a chooser, updateUI is not called here, so visibility then changes only when
        // m_accountListener fires.
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.chooser().selectedAccount(a);
            m_accountChooserAdapter.refresh();
            updateUI();
        }
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {

    }

    private boolean isReadyToLoadWebApp() {
        // With no child fragment this is false, so the stub is what shows.
        return m_impDashboardFragment != null ? m_impDashboardFragment.isReadyToShowWebapp() : false;
    }

    private void updateUI() {
        boolean isReady = isReadyToLoadWebApp();
        // Exactly one group is shown: for example, isReady false makes the stub visible and hides
        // the fragment holder.
        AppUtils.setVisible(m_stubGroup, !isReady);
        AppUtils.setVisible(m_impDashboardFragGroup, isReady);
    }

    private Account systemAccount() {
        Account a = AccountManager.instance().currentAccount();
        // Falls back to Account.DEFAULT when there is no current account or the current one cannot
        // be selected in the chooser.
        if (a == null || !a.isSelectable()) {
            a = Account.DEFAULT;
        }
        return a;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The child is set in onViewCreatedGuarded, so this gates listener registration and
        // chooser setup on the view having been set up.
        if (m_impDashboardFragment != null) {
            initAccountChooser();
        }
    }

    @Override
    public void onPause() {
        if (m_accountChooserAdapter != null) {
            m_accountChooserAdapter.pause();
        }
        // Dropping this listener on pause leaves account changes during pause to
        // m_unsubscribeWebAppAccountListener alone.
        AccountManager.instance().removeListener(m_accountListener);
        super.onPause();
    }

    @Override
    protected void onDestroyGuarded() {
        AccountManager.instance().removeListener(m_unsubscribeWebAppAccountListener);
        super.onDestroyGuarded();
    }

    protected int fragmentHolderId() {
        return R.id.fragment_holder;
    }

    @Override
    protected ActivityDescriptor createSubscription(ActivityDescriptor.Key type, Object... connectionParams) {
        // The container opens no subscription of its own; data comes through the child web app
        // fragment.
        return ActivityDescriptor.EMPTY;
    }

    public void refreshImpactDashboard(){
        if (m_impDashboardFragment != null) {
            m_impDashboardFragment.refreshImpactDashboard();
        }
    }

    @Override
    public List<ConfigItem<?>> configItemsList() {
        List<ConfigItem<?>> list = new ArrayList<ConfigItem<?>>();
        if (!AppConfig.instance().hideTabsOption()) {
            list.add(new ConfigItem(ResourceUtils.getString(R.string.SHOW_TABS),
                    ConfigItem.Type.CHECK_BOX_DISMISS,
                    () -> toggleShowTabs(),
                    Config.INSTANCE.showTabs(),
                    "ShowImpactDashboard"));
        }

        // Child items are appended after the show-tabs item, so that item comes first whenever it
        // is present.
        List<ConfigItem<?>> webAppList = m_impDashboardFragment != null ? m_impDashboardFragment.configItemsList() : null;
        if (webAppList != null) {
            list.addAll(webAppList);
        }
        return list;
    }

    private void toggleShowTabs() {
        // Flips the stored flag, then asks the nearest TabsHost to rebuild its tabs, preferring
        // the parent fragment over the activity; if neither is a TabsHost, only the flag changes.
        Config.INSTANCE.setShowTabs(!Config.INSTANCE.showTabs());
        Fragment parent = getParentFragment();
        if (parent instanceof TabsHost) {
            ((TabsHost) parent).refreshTabs();
        } else {
            FragmentActivity activity = getActivity();
            if (activity instanceof TabsHost) {
                ((TabsHost) activity).refreshTabs();
            }
        }
    }
}
