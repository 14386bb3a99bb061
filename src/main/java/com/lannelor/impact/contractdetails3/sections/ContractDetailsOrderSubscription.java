/*
 * Keeps a live-orders table model for one contract alive across fragment binds. The constructor
 * builds the model with a fixed list of market data fields, sets a specific order status filter on
 * its logic, and registers the subscription with SubscriptionMgr. onSubscribe and onUnsubscribe
 * start and stop order data and the recurring investment listener as a pair. preBind and
 * postUnbind attach and detach the table on an orders fragment that already has an adapter.
 * cleanup destroys the model, after which it must not be used.
 */
package com.lannelor.impact.contractdetails3.sections;

import amc.datamodel.orders.ContractLiveOrdersLogic;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails.ContractDetailsLiveOrdersLogic;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.recurringinvestment.IRecurringInvestmentListener;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;

import contract.ConidEx;

import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mktdata.MktDataField;

import orders.OrdersStatusFilter;

public class ContractDetailsOrderSubscription extends StatefullSubscription {

    /**
     * These are the market data fields requested for each order row. The list is fixed-size, so
     * the constructor copies it into a new ArrayList before handing it to the model.
     */
    public final static List ORDERS_MD_FLAGS = Arrays.asList(
            MktDataField.SYMBOL,
            MktDataField.SEC_TYPE,
            MktDataField.CONTRACT_DESCRIPTION_1,
            MktDataField.CONTRACT_DESCRIPTION_2,
            MktDataField.LISTING_EXCHANGE,
            MktDataField.WIDE_PRICE_ATTRIBUTES,
            MktDataField.CONTRACT_DESCRIPTION_4,
            MktDataField.IS_EVENT_TRADING);

    public final ContractLiveOrdersTableModel m_model;

    /**
     * Refreshes the model's fake rows and fires a table change, all on the UI thread, whenever
     * recurring investment data changes. It is registered only between onSubscribe and
     * onUnsubscribe.
     */
    public final IRecurringInvestmentListener m_recInvListener =
            new IRecurringInvestmentListener() {
                @Override
                public void onRecurringInvestmentDataUpdated() {
                    m_model.runInUIThread(() -> {
                        ((ContractLiveOrdersLogic) m_model.helper()).updateFakeRows(m_model.rows());
                        m_model.fireTableChanged();
                    });
                }
            };

    public ContractDetailsOrderSubscription(BaseSubscription.SubscriptionKey key,
                                            Record record,
                                            ContractDetailsData contractDetailsData) {
        super(key);
        m_model = createTableModel(record,
                new ArrayList<>(ORDERS_MD_FLAGS),
                contractDetailsData);

        ((ContractLiveOrdersLogic) m_model.helper()).ordersStatusFilter(OrdersStatusFilter
                .buildSpecificFilter());

        // Registers the subscription once the model is ready, so SubscriptionMgr never holds an
        // instance with a null model.
        SubscriptionMgr.setSubscription(this);
    }

    public ContractLiveOrdersTableModel createTableModel(@NonNull Record record,
                                                         @NonNull List mktDataFlags,
                                                         ContractDetailsData contractDetailsData) {
        // The anonymous model subclass customises order flags, the empty-table text, the logic
        // class, the logger name and the server id prefix. The returned logic captures
        // contractDetailsData from this method's parameter.
        return new ContractLiveOrdersTableModel(record.conidExchObj(), mktDataFlags) {
            @Override
            public long ordersFlags() {
                // Adds extra bits to whatever flags the base model requests; it never removes any.
                return super.ordersFlags() | 0x1800000L;
            }

            @Override
            public String noDataString() {
                return L.getString(R.string.NO_ORDERS);
            }

            @Override
            public ContractLiveOrdersLogic createLogicInstance(ConidEx conidEx, List flags,
                                                               int mdRequestFlags) {
                // Passes the model twice, as the first two arguments. The flags come from the
                // overridden ordersFlags, so the logic sees the extra bits added above.
                return new ContractDetailsLiveOrdersLogic(
                        this, this, conidEx, this.ordersFlags(), flags,
                        mdRequestFlags, requestType(), serverIdPrefix(), contractDetailsData
                );
            }

            @Override
            public String loggerName() {
                return "ContractDetailsOrderSubscription.ContractLiveOrdersTableModel";
            }

            @Override
            public String serverIdPrefix() {
                return "cd";
            }
        };
    }

    @Override
    public void preBind(@NonNull IBaseFragment fragment) {
        super.preBind(fragment);
        Fragment ordersFrag = fragment.getFragment();
        // Binds only BaseContractDetailsOrdersFragment instances, and only once their adapter
        // exists. Any other fragment type is left untouched.
        if (ordersFrag instanceof BaseContractDetailsOrdersFragment) {
            BaseContractDetailsOrdersFragment orderFrag =
                    (BaseContractDetailsOrdersFragment) ordersFrag;

            if (orderFrag.adapter() != null) {
                orderFrag.bindTable();
            }
        }
    }

    @Override
    public void onSubscribe() {
        // The guard stops a repeated onSubscribe from subscribing order data twice; onUnsubscribe
        // uses the mirror check.
        if (!m_model.isOrdersSubscribed()) {
            m_model.subscribeData();
        }

        // Adding here and removing in onUnsubscribe keeps the listener registered only while the
        // subscription is active.
        RecurringInvestmentManager.instance().addRecurringInvestmentsDataListener(m_recInvListener);
    }

    @Override
    public void onUnsubscribe() {
        if (m_model.isOrdersSubscribed()) {
            m_model.unsubscribeData();
        }

        RecurringInvestmentManager.instance()
                .removeRecurringInvestmentsDataListener(m_recInvListener);
    }

    @Override
    public void postUnbind(@NonNull IBaseFragment fragment) {
        // Runs in reverse order to preBind: the table is unbound first, then super.postUnbind runs
        // last.
        Fragment ordersFrag = fragment.getFragment();
        if (ordersFrag instanceof BaseContractDetailsOrdersFragment) {
            BaseContractDetailsOrdersFragment orderFrag =
                    (BaseContractDetailsOrdersFragment) ordersFrag;

            if (orderFrag.adapter() != null) {
                orderFrag.unbindTable();
            }
        }

        super.postUnbind(fragment);
    }

    @Override
    public void cleanup(@NonNull IBaseFragment fragment) {
        // The model is destroyed before the base cleanup runs.
        m_model.destroy();
        super.cleanup(fragment);
    }

    public ContractLiveOrdersTableModel getModel() {
        return m_model;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsOrderSubscription";
    }
}
