/*
 * Order-edit logic that keeps the order data, a preset size and a flag recording whether order
 * rules have been applied. It routes order-rules and algo callbacks to baseProvider() only while
 * the owning subscription still has an activity or a fragment.
 */
package com.lannelor.shared.activity.orders;

import orders.AbstractOrderData;
import orders.OrderRulesResponse;

public abstract class BaseOrderEditSubscriptionLogic extends BaseOrderSubscriptionLogic {

    public final BaseOrderSubscription m_baseOrderSubscription;
    public AbstractOrderData m_orderData;
    public Double m_predefinedSize;
    public boolean m_updatedFromOrderRules;

    public BaseOrderEditSubscriptionLogic(OrderSubscribeHolder orderSubscribeHolder) {
        super(orderSubscribeHolder);

        // Takes the edit subscription from the holder once, and later checks it to decide whether
        // callbacks are applied.
        m_baseOrderSubscription = orderSubscribeHolder.orderEditSubscription();
    }

    /**
     * The flag is set only after the provider has processed the rules, so it stays false if the
     * activity was gone.
     */
    @Override
    public void onProcessOrderRules(OrderRulesResponse response, char assetClass) {
        if (m_baseOrderSubscription.activity() != null) {
            baseProvider().processOrderRules(response, assetClass);
            m_updatedFromOrderRules=true;
         }
    }

    @Override
    public void onProcessIbalgoConfig() {
        if (m_baseOrderSubscription.fragment() != null) {
            baseProvider().processIbalgoConfig();
        }
    }

    @Override
    public void onProcessIbalgoParameters() {
        if (m_baseOrderSubscription.fragment() != null) {
            baseProvider().processIbalgoParameters();
        }
    }

    public AbstractOrderData orderData() {
        return m_orderData;
    }
    public void orderData(AbstractOrderData orderData) {
        m_orderData = orderData;
    }


    public void predefinedSize(Double predefinedSize) {
        m_predefinedSize = predefinedSize;
    }

    public boolean updatedFromOrderRules() {
        return m_updatedFromOrderRules;
    }
}
