/*
 * Shows account data as swipeable pages, one per account data type, with tab titles, an account
 * chooser, a sub-allocation chooser and a config menu. On view creation it replaces any earlier
 * page adapter, links the tabs, restores the last tab from Config and tracks page changes. It then
 * creates the choosers, listens on the shared table model and finally obtains the subscription.
 * createSubscription reads the page adapter's table model, so the page adapter must exist before
 * the subscription is created. adapter() and most helpers resolve to the AccountAdapter of the
 * page currently shown. The config menu list is built lazily on first request and cached.
 */
package com.lannelor.activity.account;

import account.Account;
import account.AllocationDataHolder;
import account.IAccountListener;

import amc.datamodel.account.AccountDataLogic;
import amc.datamodel.account.AccountDataType;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.account.AccountAdapter;
import com.lannelor.shared.activity.account.AccountTableModel;
import com.lannelor.shared.activity.account.PendingAccountAdapter;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigDialog;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.component.AccountChoicerView;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.ui.component.SubAllocationChooserView;
import com.lannelor.shared.ui.component.ToggleButtonGroupAdapter;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.IBaseTableModelAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.ui.table.TableListFragment;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import ssoserver.SsoAction;

import utils.ArString;
import utils.TwsLocalBroadcastObserver;

public class AccountFragment extends TableListFragment<AccountSubscription> implements ToggleButtonGroupAdapter.Callback<String>, RootContainerActivity.IRootContainerFragment {

    private AccountChooserAdapter m_subAllocationChooser;
    private Dialog m_switchToDialog;
    private AccountPageAdapter m_pageAdapter;
    private ViewPager2 m_viewPager;
    private List<PageConfigContext> m_pageConfigContexts;
    private AccountChooserAdapter m_accountChooser;
    private long m_lastTimeOpenBrowser;


    /**
     * Refreshes the pending-account disclaimer whenever the data mix changes; the update touches
     * views, so it is posted to the UI thread.
     */
    private final AccountDataLogic.IAccountDataTypeChangeListener m_accountDataTypeChangeListener = new AccountDataLogic.IAccountDataTypeChangeListener() {
        @Override
        public void onAccountDataChanged(boolean isMixed) {
            PendingAccountAdapter pAccountAdapter = accountAdapter().pendingAccountAdapter();

            if (pAccountAdapter != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pAccountAdapter.updateAccountDisclaimerText(getSubscription().model().currentType(), isMixed);
                    }
                });
            }
        }

        @Override
        public void onAccountDataTypeChanged(AccountDataType newType) {

        }
    };

    public AccountFragment() {
    }

    @Override
    public AccountSubscription createSubscription(BaseSubscription.SubscriptionKey params, Object... userParams) {
        // Needs m_pageAdapter to be set; onViewCreatedGuarded builds it before calling
        // getOrCreateSubscription, so the subscription shares the pages' table model.
        return new AccountSubscription(params, m_pageAdapter.getTableModel());
    }

    @Override
    public BaseTableModelAdapter adapter() {
        return accountAdapter();
    }

    private AccountAdapter accountAdapter() {
        // The result changes as the user swipes, since it follows the ViewPager2's current item.
        return m_pageAdapter.getItem(m_viewPager.getCurrentItem());
    }

    @Override
    public boolean supportsWideScreen() {
        return false;
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An existing root view is returned as is instead of being inflated again.
        View view = rootView();

        if (view == null)
            return inflater.inflate(R.layout.account_fl, container, false);

        return view;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
        // A surviving subscription supplies its model so the new pages keep using it; with none,
        // the page adapter takes its model from its first AccountAdapter.
        AccountSubscription sub = locateSubscription();

        AccountTableModel model = (sub != null ? sub.model() : null);
        m_viewPager = (ViewPager2) view.findViewById(R.id.viewPager);
        // The old adapter's listener is removed and its adapters destroyed before replacement, so
        // the old pages stop reacting to the shared model.
        if (m_pageAdapter != null) {
            m_pageAdapter.getTableModel().removeAccountDataTypeListener(m_accountDataTypeChangeListener);
            m_pageAdapter.destroy();
        }
        m_pageAdapter = new AccountPageAdapter(this, view, model);
        m_pageAdapter.setupWithViewPager(m_viewPager);
        TabLayout tabLayout = rootView().findViewById(R.id.tabLayout);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, m_viewPager,
                (tab, position) -> tab.setText(m_pageAdapter.getPageTitle(position))
        );

        tabLayoutMediator.attach();

        // This runs before the fragment's page callback below is registered, so restoring the tab
        // does not write the tab name back to Config; the page adapter's own callback from
        // setupWithViewPager does see it.
        setCurrentPage();
        AccountTableModel tableModel = m_pageAdapter.getTableModel();

        m_viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Saves the type() of the selected page, the same value getPosition matches when
                // setCurrentPage reopens it.
                Config.INSTANCE.accountTabName(m_pageAdapter.byPosition(position).type());
                super.onPageSelected(position);
            }
        });

        // The last argument is the negation of displayAccLabelForSingleUser().
        m_accountChooser = AccountChooserAdapter.createGeneralAccountChooserAdapter(getContext(), true, !displayAccLabelForSingleUser());
        ViewGroup container = (ViewGroup) rootView().findViewById(R.id.account_selector_container);
        m_accountChooser.addIntoContainer(container);

        m_subAllocationChooser = AccountChooserAdapter.createCustomAccountChooserAdapter(getContext(), R.layout.suballocation_selector, false, true, null, true);
        ViewGroup subAccContainer = (ViewGroup) rootView().findViewById(R.id.subAllocation_selector_container);
        m_subAllocationChooser.addIntoContainer(subAccContainer);

        // Added to the shared model here and removed in onDestroy or when the view is recreated.
        tableModel.addAccountDataTypeListener(m_accountDataTypeChangeListener);
        getOrCreateSubscription();

        Lifecycle lifecycle = getViewLifecycleOwner().getLifecycle();
        // The observer is tied to the view lifecycle; on the scroll-up broadcast it scrolls the
        // list found by listId(), doing nothing if that list is absent.
        lifecycle.addObserver(new TwsLocalBroadcastObserver(Collections.singletonList("com.lannelor.SCROLL_UP_ACTION"), (Function2<Context, Intent, Unit>) (context, intent) -> {
            ListView list = (ListView) view.findViewById(listId());

            if (list != null) {
                list.smoothScrollToPosition(-10);
            }
            return Unit.INSTANCE;
        }));
    }

    /**
     * True only when account-on-demand is allowed, the setup is single-account, and that account
     * has sub-models, carries the sub-allocation marker without sub-accounts, or has sub-accounts.
     */
    private static boolean displayAccLabelForSingleUser() {
        AllocationDataHolder adh = Control.instance().allocatDataHolder();
        return Control.instance().allowedFeatures().allowAccountOnDemand() && adh.singleAccountSetup() &&
                (adh.singleAccountHasSubModels() || adh.singleAccountWithoutSubAccWithSubAllocMarker() || adh.hasSubAccounts(Control.instance().account()));
    }

    @Override
    public int listId() {
        return R.id.account_list;
    }

    @Override
    public void onResumeGuarded() {
        // The choosers exist only after onViewCreatedGuarded, so both are null-checked.
        if (m_accountChooser != null) {
            m_accountChooser.onResume();
        }
        if (m_subAllocationChooser != null) {
            m_subAllocationChooser.onResume();
        }

        super.onResumeGuarded();
    }

    @Override
    public void onPauseGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.onPause();
        }
        if (m_subAllocationChooser != null) {
            m_subAllocationChooser.onPause();
        }

        super.onPauseGuarded();
    }

    @Override
    public void onDestroy() {
        // Any open Switch To dialog is dismissed, and the model listener is removed so it no
        // longer refers to this fragment.
        super.onDestroy();
        if (m_switchToDialog != null) {
            m_switchToDialog.dismiss();
            m_switchToDialog = null;
        }
        if (m_pageAdapter != null) {
            m_pageAdapter.getTableModel().removeAccountDataTypeListener(m_accountDataTypeChangeListener);
            m_pageAdapter.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // 82 is the page config dialog
        if (id == 82) {
            // Each pair holds an item label and a flag. Manage's flag is isPaidUser(). Switch To's
            // flag is true only when the current page has more than one column name: two names
            // give true, one gives false. Returning true marks the dialog as handled.
            IPageConfigDialog pageConfigDialog = (IPageConfigDialog) dialog;
            ArrayList<Pair<String, Boolean>> itemsList = new ArrayList<>();
            itemsList.add(new Pair<>(L.getString(R.string.MANAGE), Client.instance().isPaidUser()));
            itemsList.add(new Pair<>(L.getString(R.string.SWITCH_TO), accountAdapter().accountModel().columnNames().size() > 1));
            pageConfigDialog.showConfigItems(itemsList);

            return true;
        }
        return false;
    }

    @Override
    public void bindTable(ListView list, IBaseTableModelAdapter adapter) {
        // Only the adapter's model is bound; the list argument is not used.
        adapter.bindModel();
    }

    /**
     * Linear search on name() (getPosition matches type() instead); returns null when nothing
     * matches, and onToggle passes that result on to switchTo.
     */
    private static AccountDataType findById(String name) {
        for (AccountDataType type : AccountDataType.ACCOUNT_DATA_TYPES)
            if (type.name().equals(name))
                return type;
        return null;
    }

    @Override
    public void bindTable() {
        bindTable(getList(), adapter());
    }

    /**
     * Order matters: the selected column is updated first, then its title is saved in the
     * subscription, then observers are notified so views redraw with the new column.
     */
    public void notifyColumnChange() {
        AccountAdapter adapter = accountAdapter();
        adapter.updateSelectedColumn();
        getSubscription().setSavedTitle(adapter.currentColumnTitle());
        adapter.notifyChange();
    }

    public void addSubAllocationListener(IAccountListener l, Account selAccount) {
        AccountChoicerView c = m_subAllocationChooser.accountChooser();
        c.addAccounListener(l);
        c.selectedAccount(selAccount);
        c.updateAdapterSelection();
    }

    /**
     * Both updates are posted to the UI thread; the account label is shown only when the
     * single-user label rule holds.
     */
    public void updateSubAllocationChooser() {
        if (displayAccLabelForSingleUser()) {
            BaseTwsPlatform.invokeInUIThread(() -> {
                if (m_accountChooser != null)
                    m_accountChooser.displayAccountLabel();
            });
        }

        if (m_subAllocationChooser != null) {
            final SubAllocationChooserView c = (SubAllocationChooserView) m_subAllocationChooser.accountChooser();
            BaseTwsPlatform.invokeInUIThread(new Runnable() {
                @Override
                public void run() {
                    c.updateAdapter();
                }
            });
        }
    }

    @Override
    public Context context() {
        return getContext();
    }

    @Override
    public void onToggle(String dataTypeName) {
        // The disclaimer is refreshed with isMixed false before the subscription switches to the
        // new type.
        AccountDataType dataType = findById(dataTypeName);
        m_accountDataTypeChangeListener.onAccountDataChanged(false);
        getSubscription().switchTo(dataType);
    }

    // --- config menu callbacks ---

    @Override
    public List<PageConfigContext> configItemsList() {
        // Built only on the first call and returned from the cache afterwards; when the activity
        // is not a BaseActivity, the empty list is cached as well.
        if (m_pageConfigContexts == null) {
            m_pageConfigContexts = new ArrayList<>();


            FragmentActivity activity = getActivity();
            if (!(activity instanceof BaseActivity))
                return m_pageConfigContexts;
            BaseActivity baseActivity = (BaseActivity) activity;

            if (!AllowedFeatures.cnBuild()) {
                Runnable runnable = () -> {
                    // Throttles repeated taps to one browser launch per 3000 ms. If the last
                    // launch was at 10000, a tap at 12000 fails the check (10000 < 9000 is false),
                    // while a tap at 13500 opens it (10000 < 10500).
                    long currentTime = System.currentTimeMillis();
                    if (m_lastTimeOpenBrowser < (currentTime - 3000)) {
                        m_lastTimeOpenBrowser = currentTime;
                        AssoAuthenticator.openBrowser(baseActivity, SsoAction.ACCOUNT_SETTINGS);
                    }
                };
                PageConfigContext manageLink = new PageConfigContext(L.getString(R.string.MANAGE),
                        PageConfigContext.PageConfigType.ACTION, runnable, null, "Manage");
                m_pageConfigContexts.add(manageLink);
            }

            // The Switch To action opens a single-choice dialog preselecting currentColumnMode().
            // The chosen name is upper-cased and passed to swtichToTitle, and notifyColumnChange
            // saves and redraws. The dialog reference is then cleared so onDestroy does not
            // dismiss it again.
            Runnable runnable = () -> {
                AlertDialog.Builder dialogBuilder = BaseUIUtil.createDialogBuilder(getContext());
                dialogBuilder.setCancelable(true).setTitle(L.getString(R.string.SWITCH_TO));
                ArString columns = accountAdapter().accountModel().columnNames();
                dialogBuilder.setSingleChoiceItems(columns.toStrArray(), accountAdapter().currentColumnMode(), (dialog, which) -> {
                    String text = columns.getString(which);
                    accountAdapter().swtichToTitle(text.toUpperCase());
                    notifyColumnChange();
                    m_switchToDialog.dismiss();
                    m_switchToDialog = null;
                });
                m_switchToDialog = dialogBuilder.create();
                m_switchToDialog.setCanceledOnTouchOutside(true);
                m_switchToDialog.show();
            };

            PageConfigContext switchToContext = new PageConfigContext(L.getString(R.string.SWITCH_TO),
                    PageConfigContext.PageConfigType.ACTION, runnable, null, "SwitchTo");
            m_pageConfigContexts.add(switchToContext);

            // The remaining items are appended in this order, with a separator placed just before
            // the privacy-mode item.
            UIUtil.setupConvertCurrencyConfigItem(baseActivity, m_pageConfigContexts);
            UIUtil.setupCloseCashPositionsConfigItem(baseActivity, m_pageConfigContexts, "clsacsh");
            UIUtil.setupMelreLiaEllipsisMenuItem(baseActivity, m_pageConfigContexts, false);
            m_pageConfigContexts.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
            UIUtil.setupPrivacyModeMenuItem(baseActivity, m_pageConfigContexts);
        }
        return m_pageConfigContexts;
    }

    @Override
    public String getTitle() {
        return L.getString(R.string.ACCOUNT);
    }

    private void setCurrentPage() {
        // The tab name is ignored when nothing was saved or when no data type matches it, since
        // getPosition then returns -1.
        String lastPage = Config.INSTANCE.accountTabName();
        if (BaseUtils.isNotNull(lastPage)) {
            int position = m_pageAdapter.getPosition(lastPage);

            if (position != -1) {
                m_viewPager.setCurrentItem(position, false);
            }
        }
    }
}
