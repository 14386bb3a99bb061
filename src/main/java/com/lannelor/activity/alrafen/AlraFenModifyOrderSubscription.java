/*
 * Subscription for the modify-order screen that passes its order operations through to an
 * AlraFenModifyOrderSubscriptionLogic. That logic is created in the constructor with this
 * subscription and the given order rules, so transmitting a modification, reading the rules and
 * getting or setting the selected price all go to the same logic instance.
 */
package com.lannelor.activity.alrafen;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.alrafen.AlraFenModifyOrderSubscriptionLogic;
import com.lannelor.shared.activity.alrafen.IAlraFenModifyOrderSubscription;

import orders.OrderRulesResponse;

public class AlraFenModifyOrderSubscription extends BaseAlraFenSubscription
        implements IAlraFenModifyOrderSubscription
{
    public final AlraFenModifyOrderSubscriptionLogic m_logic;

    public AlraFenModifyOrderSubscription(BaseSubscription.SubscriptionKey subscriptionKey,
                                             OrderRulesResponse orderRules)
    {
        super(subscriptionKey);
        // Created once and final, so every call on this subscription reaches the same logic and
        // the same order rules.
        m_logic = new AlraFenModifyOrderSubscriptionLogic(this, orderRules);
    }

    @Override
    public void transmitOrderModification(Long orderId, double transmitPrice)
    {
        m_logic.transmitOrderModification(orderId, transmitPrice);
    }

    @Override
    public OrderRulesResponse orderRules()
    {
        return m_logic.orderRules();
    }

    @Override
    public void selectedPrice(double val)
    {
        m_logic.selectedPrice(val);
    }

    @Override
    public double selectedPrice()
    {
        return m_logic.selectedPrice();
    }
}
