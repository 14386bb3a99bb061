/*
 * Keeps a full-screen chart's state across activity rebinds. A shared logic object holds the
 * record listener and receives the subscribe and bind calls. The keyed createChildSubscription
 * builds the ChartSubscription stored in m_chartSubscription. When the key names a
 * contract-details screen, that child reuses the screen's orders model and shared bundle, and also
 * its chart model unless tradingView mode is requested. Otherwise it starts a fresh model in the
 * requested mode. preBind attaches an orders-table adapter, and postUnbind detaches it only if it
 * is still installed. A confirmation state asks before the tradingView chart is turned off and
 * routes the answer to the bound activity.
 */
package com.lannelor.chart;

import android.app.Activity;
import android.os.Bundle;

import com.lannelor.activity.contractdetails2.ContractDetailsSubscription2;
import com.lannelor.activity.contractdetails4.ContractDetailsActivity4;
import com.lannelor.activity.contractdetails4.section.chart.ContractDetails4ChartSectionFragment;
import com.lannelor.activity.contractdetails4.section.chart.ContractDetails4ChartSectionSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.chart.FullScreenChartSubscriptionLogic;
import com.lannelor.shared.chart.IFullScreenChartSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.md.RecordListener;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;

import control.Record;

import utils.S;

// --------------------------------------------------------------------------------------------------------------------------------------------------------
public class FullScreenChartSubscription extends ParentSubscription implements IFullScreenChartSubscription
{
//  ======================================================================================================================================================
    public final FullScreenChartSubscriptionLogic        m_logic;
    /**
     * Assigned only in the keyed createChildSubscription; the no-argument overload returns a new
     * child without storing it. preBind, postUnbind and chartSubscription() all read this field,
     * so the keyed path has to run first.
     */
    public ChartSubscription                             m_chartSubscription;
    /**
     * Copied from the key at construction and used only to pick the mode of the no-argument child
     * subscription.
     */
    public final boolean                                 m_tradingViewChart;
    /**
     * The adapter attached in the latest preBind; postUnbind compares the model's current adapter
     * against it so that it detaches only its own.
     */
    private BaseTableModelAdapter                        m_ordersAdapter;
    /**
     * Lives as long as the subscription; its callbacks look up whichever activity is bound when
     * the user answers.
     */
    public final ConfirmTvOffState                       m_confirmTvOffState                     = new ConfirmTvOffState();
//  ======================================================================================================================================================
    static public final class FullScreenChartSubscriptionKey extends BaseSubscription.SubscriptionKey
    {
        /**
         * Number of the contract-details screen to share the chart with; -1 means none, and a
         * fresh chart model is built.
         */
        public final int           m_contractDetailsSubscriptionKey;
        public final boolean       m_tradingViewChart;
        /**
         * Appended after '_' to the chart section fragment's class name to form that section's
         * subscription key.
         */
        public final String        m_conidExch;

        public FullScreenChartSubscriptionKey(SubscriptionKey templateKey, int contractDetailsSubscriptionKey, boolean tradingViewChart, String conidExch)
        {
            super(templateKey);
            m_contractDetailsSubscriptionKey    = contractDetailsSubscriptionKey;
            m_tradingViewChart                  = tradingViewChart;
            m_conidExch                         = conidExch;
        }
    }
//  ----------------------------------------------------------------------------------------------------------------------------------------------------
    public FullScreenChartSubscription(Record record, FullScreenChartSubscriptionKey key)
    {
        super(key);
        m_tradingViewChart  = key.m_tradingViewChart;
        // The logic object receives this subscription and the record; record listener access and
        // the subscribe and bind calls below are forwarded to it.
        m_logic             = new FullScreenChartSubscriptionLogic(this, record);
        SubscriptionMgr.setSubscription(this);
    }
//  ----------------------------------------------------------------------------------------------------------------------------------------------------
    @Override public RecordListener recordListener()
    {
        return m_logic.recordListener();
    }
    @Override public void recordListener(RecordListener recordLsnr)
    {
        m_logic.recordListener(recordLsnr);
    }
//  ----------------------------------------------------------------------------------------------------------------------------------------------------
    @Override public ChildSubscription createChildSubscription(SubscriptionKey fscChildKey)
    {
        final FullScreenChartSubscriptionKey fullScreenChartSubscriptionKey = (FullScreenChartSubscriptionKey) fscChildKey;
        ChartTraderModel        chartModel      = null;
        ContractLiveOrdersTableModel ordersModel = null;
        Bundle sharedBundle = null;
        
        if(fullScreenChartSubscriptionKey.m_contractDetailsSubscriptionKey != -1)
        {
            // The first lookup goes through ContractDetailsSubscription2; only if it finds nothing
            // is the ContractDetailsActivity4 chart section tried.
            ChartSubscription detailsChartSubscription = ContractDetailsSubscription2.locateChartSubscription(fullScreenChartSubscriptionKey.m_contractDetailsSubscriptionKey);
            if(detailsChartSubscription == null)
            {
                // Rebuilds the keys the details activity and its chart section are registered
                // under. The activity key comes from ContractDetailsActivity4's class name. The
                // section key is the fragment class name plus '_' plus m_conidExch, parented by
                // the activity key, and both carry the same details number.
                final BaseSubscription.SubscriptionKey fullChartKey     = new BaseSubscription.SubscriptionKey(ContractDetailsActivity4.class.getName(), fullScreenChartSubscriptionKey.m_contractDetailsSubscriptionKey);
                final SubscriptionKey                  chartKey         = new SubscriptionKey(ContractDetails4ChartSectionFragment.class.getName() + "_" + fullScreenChartSubscriptionKey.m_conidExch, fullChartKey,fullScreenChartSubscriptionKey.m_contractDetailsSubscriptionKey);
                // Whatever is registered under that key must be a
                // ContractDetails4ChartSectionSubscription or the cast throws; null just means the
                // section is not alive.
                ContractDetails4ChartSectionSubscription dtSectionChartSubscription = (ContractDetails4ChartSectionSubscription) SubscriptionMgr.getSubscriptionByKey(chartKey);
                 if (dtSectionChartSubscription != null)
                     detailsChartSubscription = dtSectionChartSubscription.chartSubscription();

            }

            if(detailsChartSubscription != null)
            {
                // For a tradingView chart the details chart model is not reused, so a new
                // tradingView model is built below; the orders model and shared bundle are taken
                // in both modes.
                if(fullScreenChartSubscriptionKey.m_tradingViewChart == false)
                {
                    chartModel = detailsChartSubscription.chartTraderModel();
                }
                ordersModel  = detailsChartSubscription.ordersModel();
                sharedBundle = detailsChartSubscription.sharedBundle();
            }
        }

        // Null here when there is no details key, no details chart was found, or tradingView mode
        // was asked for. For example, key -1 with m_tradingViewChart true yields a new
        // ChartTraderModel in ChartView.Mode.tradingView.
        if(chartModel == null)
        {
            chartModel = new ChartTraderModel(fullScreenChartSubscriptionKey.m_tradingViewChart ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader);
        }
        
        m_chartSubscription = new ChartSubscription(this, true, chartModel);
        
        // Orders model and bundle are set only when the details chart supplied them; otherwise the
        // new ChartSubscription keeps what its constructor gave it.
        if(ordersModel != null)
        {
            m_chartSubscription.setOrdersModel(ordersModel);
        }
        if(sharedBundle != null)
        {
            m_chartSubscription.sharedBundle(sharedBundle);
        }
        return m_chartSubscription;
    }

    @Override
    public ChildSubscription createChildSubscription()
    {
        // Unlike the keyed overload, builds the child from the mode alone and does not store it in
        // m_chartSubscription.
        return new ChartSubscription(this, true, m_tradingViewChart ? ChartView.Mode.tradingView : ChartView.Mode.chartTrader);
    }
    
    @Override public void postUnbind(Activity activity)
    {
        postUnbind((FullScreenChartActivity) activity);
    }
//  ----------------------------------------------------------------------------------------------------------------------------------------------------
    @Override public void preBind(Activity activity)
    {
        preBind((FullScreenChartActivity) activity);
    }
    public void preBind(FullScreenChartActivity parent)
    {
        // The order is base bind, then logic bind, then the orders adapter built from activity().
        // postUnbind undoes these in reverse, adapter first and base last.
        super.preBind((Activity) parent);
        m_logic.bind(parent);
        // Dereferences m_chartSubscription without a check, so the keyed createChildSubscription
        // must have run before the first bind. A chart without an orders model leaves
        // m_ordersAdapter unchanged.
        BaseTableModel tableModel = m_chartSubscription.ordersModel();
        if (tableModel != null)
        {
            // A new adapter for each bind, attached to the shared orders model and remembered for
            // the identity check in postUnbind.
            m_ordersAdapter = new BaseTableModelAdapter(activity(), null, -1);
            tableModel.adapter(m_ordersAdapter);
        }

    }
//  ----------------------------------------------------------------------------------------------------------------------------------------------------
    public void postUnbind(FullScreenChartActivity parent)
    {
        BaseTableModel tableModel = m_chartSubscription.ordersModel();
        // Only our own adapter is detached; a details screen resumed first has already bound its own.
        if (tableModel != null && tableModel.adapter() == m_ordersAdapter)
        {
            tableModel.adapter(null);
        }
        m_logic.unbind(parent);
        super.postUnbind((Activity) parent);
    }
//  ----------------------------------------------------------------------------------------------------------------------------------------------------
    @Override public void onSubscribe()
    {
        // Re-registration comes first, then the base subscribe, then the logic; onUnsubscribe
        // stops the logic before the base unsubscribe.
        SubscriptionMgr.setSubscription(this);
        super.onSubscribe();
        m_logic.subscribe();
    }
//  ----------------------------------------------------------------------------------------------------------------------------------------------------
    @Override public void onUnsubscribe()
    {
        m_logic.unsubscribe();
        super.onUnsubscribe();
    }
//  ----------------------------------------------------------------------------------------------------------------------------------------------------

    public void showConfirmTvOffConfirmation()
    {
        m_confirmTvOffState.showConfirmMessage();
    }

    /**
     * Inner rather than static so that each callback can reach the enclosing subscription's
     * activity(). The buttons are I_AM_SURE to confirm and GO_BACK to back out.
     */
    public final class ConfirmTvOffState extends StatefullSubscription.ConfirmationState
    {
        public ConfirmTvOffState()
        {
            super(R.string.I_AM_SURE, R.string.GO_BACK, Integer.MAX_VALUE);
        }

        public void showConfirmMessage()
        {
            showMessage(L.getString(R.string.TV_CHART_OFF_CONFIRM));
        }

        /**
         * Logs the answer, then forwards it if an activity is bound; with none bound, the answer
         * is only logged.
         */
        @Override public void onOk()
        {
            S.log("ConfirmTvOff confirmed");
            FullScreenChartActivity activity = (FullScreenChartActivity) FullScreenChartSubscription.this.activity();
            if(activity != null)
            {
                activity.onTvOffConfirmed();
            }
        }

        @Override public void onCancel()
        {
            S.log("ConfirmTvOff cancelled");
            FullScreenChartActivity activity = (FullScreenChartActivity) FullScreenChartSubscription.this.activity();
            if(activity != null)
            {
                activity.onTvOffCancelled();
            }
        }
        
        /**
         * Discarding the dialog is handled like cancelling: the activity gets onTvOffCancelled.
         */
        @Override public void onDiscard()
        {
            S.log("ConfirmTvOff discarded");
            FullScreenChartActivity activity = (FullScreenChartActivity) FullScreenChartSubscription.this.activity();
            if(activity != null)
            {
                activity.onTvOffCancelled();
            }
        }
    }

    @Override
    public ChartSubscription chartSubscription() {
        return m_chartSubscription;
    }

    @Override
    public ParentSubscription getBaseSubscription() {
        return this;
    }
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
}
// --------------------------------------------------------------------------------------------------------------------------------------------------------
