/*
 * Runs the modify-order screen for an existing order. AlraFenModifyOrderLogic is built from the
 * intent first, because a newly created subscription is seeded with that logic's order rules. The
 * toolbar and status bar are then tinted by order side, and only after that is the subscription
 * handed to the logic. Transmits arrive through the base class's locked doTransmit and end in
 * m_logic.onModifyOrder(). Dialog creation and instance-state saving are passed on to the logic as
 * well.
 */
package com.lannelor.activity.alrafen;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.alrafen.AlraFenModifyOrderLogic;
import com.lannelor.shared.activity.alrafen.IAlraFenModifyOrderProvider;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.util.BaseUIUtil;

import utils.TwsPrivacyModeSnackbar;

public class AlraFenModifyOrderActivity extends BaseAlraFenActivity<AlraFenModifyOrderSubscription>
    implements IAlraFenModifyOrderProvider, IPageConfigurable
{
    private AlraFenModifyOrderSubscription m_subscription;
    private AlraFenModifyOrderLogic m_logic;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey()
    {
        return SubscriptionMgr.BOOK_MODIFY_ORDER;
    }

    @Override
    public void transmitImpl(int event)
    {
        // The event argument is ignored. The base class calls this only when the transmit lock was
        // clear, and it sets the lock first.
        m_logic.onModifyOrder();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        setRootContainerType(ContainerType.COORDINATOR_LAYOUT);
        setContentView(R.layout.alrafen_modify_order);

        new TwsPrivacyModeSnackbar().showIfNeeded(this,findViewById(R.id.container));

        getTwsToolbar().getNavigationView().setOnClickListener(v -> onBackPressed());

        // Must come before the subscription step, since a new AlraFenModifyOrderSubscription needs
        // m_logic.orderRules().
        m_logic = new AlraFenModifyOrderLogic(this,
                getWindow().getDecorView(),
                getIntent());

        m_subscription = locateSubscription();
        m_subscription = (m_subscription == null)
                ? new AlraFenModifyOrderSubscription(createSubscriptionKey(), m_logic.orderRules())
                : locateSubscription();

        // Side 'B' picks the blue shades and any other side picks red. The 10 shade colors the
        // toolbar, and the 60 shade is kept for the status bar and returned by statusBarColor().
        m_bgColor = BaseUIUtil.getColorFromTheme(this, m_logic.side() == 'B' ? R.attr.buy_blue_10 : R.attr.common_red_10);
        m_statusBarColor = BaseUIUtil.getColorFromTheme(this, m_logic.side() == 'B' ? R.attr.buy_blue_60 : R.attr.common_red_60);
        getTwsToolbar().setBackgroundColor(m_bgColor);
        tintStatusBar(m_statusBarColor, false);

        // The logic receives the subscription last, once it is known to be non-null and the colors
        // are applied.
        m_logic.initSubscription(m_subscription);
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState)
    {
        super.onSaveInstanceStateGuarded(outState);
        m_logic.onSaveInstanceStateGuarded(outState);
    }


    @Override
    public Dialog onCreateDialog(int id)
    {
        // The logic gets the first chance to build the dialog, and a null result falls back to the
        // superclass.
        Dialog logicDialog = this.m_logic.onCreateDialog(id);
        if(logicDialog != null)
        {
            return logicDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public View contentView()
    {
        return getWindow().getDecorView();
    }

    private int m_bgColor;
    private int m_statusBarColor;

    @Override
    public BaseSubscription getSubscription()
    {
        return m_subscription;
    }

    @Override
    public int statusBarColor()
    {
        // Holds the value computed in onCreateGuarded, and 0 before that runs.
        return m_statusBarColor;
    }

    @Override
    public boolean isTransparent()
    {
        return true;
    }

    @Override
    public boolean supportsTheming()
    {
        return true;
    }

}
