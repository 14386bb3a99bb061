/*
 * Builds the screen from its layout and reuses a located subscription, or else creates a
 * standalone one from the subscription key and the conid-exchange intent extra. It then hands the
 * window's decor view, the inflater and that subscription to AlraFenActLogic, which does the table
 * work. Table binding, recentering and opening live orders are all forwarded to that logic object.
 * The standalone subscription calls back into the activity's bindTable and unbindTable during its
 * bind lifecycle, so m_logic has to be assigned before any bind happens. The search button unbinds
 * the subscription and opens an inline contract search that redirects to the book trader.
 */
package com.lannelor.activity.alrafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.alrafen.AlraFenActLogic;
import com.lannelor.shared.activity.alrafen.IAlraFenProvider;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.selectcontract.RedirectTarget;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.QueryContractStarter;

import contract.SecType;

import java.util.ArrayList;
import java.util.List;

import utils.TwsPrivacyModeSnackbar;

public class AlraFenActivity extends BaseActivity<AlraFenSubscription> implements IAlraFenProvider,
        IPageConfigurable
{
    /**
     * Stays null until onCreateGuarded has run, which is why the config-menu action checks it
     * before use.
     */
    private AlraFenActLogic m_logic;
    private AlraFenSubscription m_subscription;
    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_levels_new);

        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());
        TextView viewById = getTwsToolbar().getTitleView().findViewById(R.id.title);
        viewById.setText(getTitle());

        // A non-null located subscription is reused as is; only when none is found is a standalone
        // one created, keyed by createSubscriptionKey() and carrying the conid-exchange string
        // from the intent.
        AlraFenSubscription locatedSubscription = locateSubscription();
        m_subscription =
                locatedSubscription == null
                        ? new StandaloneAlraFenSubscription(
                        createSubscriptionKey(),
                        getIntent().getStringExtra("com.lannelor.activity.conidExchange"))
                        : locatedSubscription;

        // Created after m_subscription is set because the logic takes the subscription, and before
        // any bind so that bindTable and unbindTable have a target.
        m_logic = new AlraFenActLogic(this,
                getWindow().getDecorView(),
                this.getLayoutInflater(), m_subscription);
        BaseUIUtil.setWatermark(findViewById(R.id.watermark_text));

        new TwsPrivacyModeSnackbar().showIfNeeded(this,findViewById(R.id.panel_buttons));
    }

    @Override
    public View.OnClickListener getSearchClickListener()
    {
        return v -> inlineSearch();
    }

    private void inlineSearch()
    {
        // Unbinding first means a standalone subscription runs postUnbind, which calls
        // unbindTable, before the search activity takes over.
        m_subscription.doUnbind();

        // The six sec types in the array are passed as the first filter. The encoded
        // alraFenSearchableSecTypes list is passed separately, and the chosen contract redirects
        // to the BOOK_TRADER target.
        startActivity(QueryContractStarter.inlineSearchIntentWithRedirect(
                this,
                new String[]{SecType.IND.toString(), SecType.BAG.toString(), SecType.BOND.toString(),
                        SecType.BILL.toString(), SecType.FIXED.toString(), SecType.FUND.toString()},
                null,
                SecType.encodeFromList(SecType.alraFenSearchableSecTypes()),
                RedirectTarget.BOOK_TRADER));
    }

    public void bindTable()
    {
        m_logic.bindTable();
    }

    public void unbindTable()
    {
        m_logic.unbindTable();
    }

    @Override
    public void recenterTable(final int event)
    {
        m_logic.recenterTable(event);
    }

    @Override
    public void openLiveOrders()
    {
        m_logic.openLiveOrders();
    }

    @Override
    public boolean allowSmsToIbKeyAds()
    {
        return false;
    }

    @Override
    public void startActivityRWMode(Intent intent)
    {
        roRwSwitchLogic().startActivityRwMode(intent);
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_alrafen;
    }

    @Override
    public BaseSubscription getSubscription()
    {
        return m_subscription;
    }

    @Override
    public boolean supportsTheming()
    {
        return true;
    }

    @Override
    public List<PageConfigContext> configItemsList()
    {
        List<PageConfigContext> list = new ArrayList<>();
        // A missing symbol becomes an empty string so the label can always be formatted, and it is
        // forced left-to-right so the symbol keeps its order inside right-to-left text.
        String symbolString = BaseUIUtil.getSymbolString(getIntent());
        symbolString = symbolString == null ? "" : symbolString;
        symbolString = BaseUIUtil.forceLTRTextDirection(symbolString).toString();

        // The single ACTION entry opens live orders and closes the config dialog. If the logic has
        // not been created yet, tapping it does nothing.
        PageConfigContext transactions = new PageConfigContext(L.getString(R.string.SYMBOL_TRANSACTIONS, symbolString), PageConfigContext.PageConfigType.ACTION, () -> {
            if(m_logic != null)
            {
                m_logic.openLiveOrders();
                dismissPageConfigurationDialog();
            }
        }, null, "SymbolTransactions", R.drawable.tws_toolbar_orders);

        list.add(transactions);
        return list;
    }

    /**
     * Used when no existing subscription is located; it ties the subscription's bind and unbind
     * steps to the activity's table.
     */
    public static class StandaloneAlraFenSubscription extends AlraFenSubscription
    {
        public StandaloneAlraFenSubscription(
                BaseSubscription.SubscriptionKey key,
                String conidEx)
        {
            super(key, conidEx);
        }

        @Override
        public IAlraFenProvider provider()
        {
            // Assumes the attached activity implements IAlraFenProvider; AlraFenActivity
            // does.
            return (IAlraFenProvider) activity();
        }

        @Override
        public void preBind(Activity ac)
        {
            // The superclass runs first, then the table is bound; the cast expects the attached
            // activity to be an AlraFenActivity.
            super.preBind(ac);
            ((AlraFenActivity) ac).bindTable();
        }

        @Override
        public void postUnbind(Activity ac)
        {
            // The table is unbound only after the superclass has finished its unbind work.
            super.postUnbind(ac);
            ((AlraFenActivity) ac).unbindTable();
        }

        @Override
        public void cleanup(Activity ac)
        {
            super.cleanup(ac);
            // Model cleanup runs after the superclass cleanup.
            cleanupModel();
        }

        @Override
        public String loggerName()
        {
            return "StandaloneAlraFenSubscription";
        }
    }

}
