/*
 * Collects options for the orders/trades screen through chained setters and turns them into Bundle
 * extras, writing only options that are set, or into an Intent aimed at the activity class the
 * class provider returns. buildForNavMenu opens the screen with no destination tab, in root mode
 * when the bottom navigation holds transactions.
 */
package com.lannelor.shared.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import utils.S;

public class OrdersTradesIntentBuilder
{

    public final Class m_activityClassToStart;
    public final OrdersTradesPageType m_destinationScreen;
    public ContractSelectedParcelable m_contractDetails;
    public boolean m_openInRoot;
    public String m_secType;
    public String m_symbol;
    public String m_conIdEx;
    public boolean m_transparent;
    public long m_orderId;

    public OrdersTradesIntentBuilder(OrdersTradesPageType ottab)
    {
        // The target activity class is looked up once, at construction.
        m_activityClassToStart = SharedFactory.getClassProvider().getOrdersTradesActivity();
        m_destinationScreen = ottab;
    }

    /**
     * Fills the given bundle, or a new one when params is null, and returns it; a caller's bundle
     * is changed in place. Booleans are written only when true, strings only when
     * BaseUtils.isNotNull accepts them.
     */
    public Bundle build(Bundle params)
    {
        if (params == null)
        {
            params = new Bundle();
        }

        if (m_destinationScreen != null)
        {
            // Stored as the tab's code name, and omitted for a null destination.
            params.putString("com.lannelor.activity.orderstrades.destination.tab", m_destinationScreen.codeName());
        }
        if (m_openInRoot)
        {
            params.putBoolean("open_in_root", true);
        }
        if (BaseUtils.isNotNull(m_conIdEx))
        {
            params.putString("com.lannelor.activity.conidExchange", m_conIdEx);
        }
        if (m_contractDetails != null)
        {
            params.putParcelable("com.lannelor.contractdetails.data", m_contractDetails);
        }
        if (BaseUtils.isNotNull(m_symbol))
        {
            params.putString("com.lannelor.activity.symbol", m_symbol);
        }
        if (BaseUtils.isNotNull(m_secType))
        {
            params.putString("com.lannelor.activity.secType", m_secType);
        }
        // Written only when S.isNull does not flag m_orderId, which stays 0 if orderId is never
        // called.
        if (!S.isNull(m_orderId))
        {
            params.putLong("com.lannelor.act.order.orderId", m_orderId);
        }
        if (m_transparent)
        {
            params.putBoolean("com.lannelor.activity.transparent", true);
        }
        return params;
    }

    public Intent build(Context ctx)
    {
        Intent intent = new Intent();

        intent.setClass(ctx, m_activityClassToStart);
        // The cast selects build(Bundle); a bare null would match both build overloads and not
        // compile.
        intent.putExtras(build((Bundle) null));
        return intent;
    }

    public static Intent buildForNavMenu(Context ctx)
    {
        IUserPersistentStorage persStorage = UserPersistentStorage.instance();
        // Without persistent storage the screen opens outside root mode.
        boolean openInRootFlag = persStorage != null ? persStorage.bottomNavMenuHasTransactions()
                : false;
        return new OrdersTradesIntentBuilder(null)
                .openInRoot(openInRootFlag)
                .build(ctx);
    }

    /**
     * Each setter stores its value and returns this so calls can be chained before build.
     */
    public OrdersTradesIntentBuilder conIdEx(String conIdEx)
    {
        m_conIdEx = conIdEx;
        return this;
    }

    public OrdersTradesIntentBuilder contractDetails(ContractSelectedParcelable contractDetails)
    {
        m_contractDetails = contractDetails;
        return this;
    }

    public OrdersTradesIntentBuilder openInRoot(boolean openInRoot)
    {
        this.m_openInRoot = openInRoot;
        return this;
    }

    public OrdersTradesIntentBuilder orderId(long orderId)
    {
        this.m_orderId = orderId;
        return this;
    }

    public OrdersTradesIntentBuilder secType(String secType)
    {
        m_secType = secType;
        return this;
    }

    public OrdersTradesIntentBuilder symbol(String symbol)
    {
        m_symbol = symbol;
        return this;
    }

    public OrdersTradesIntentBuilder transparent(boolean transparent)
    {
        this.m_transparent = transparent;
        return this;
    }

}
