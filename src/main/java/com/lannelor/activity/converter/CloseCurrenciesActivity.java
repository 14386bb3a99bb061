/*
 * Screen that hosts the close-currencies list fragment. startActivity builds an intent carrying
 * the order-origin extra and launches it through the RW-mode switch with the converter request
 * code. createFragment then hands those same intent extras to the fragment as its arguments.
 */
package com.lannelor.activity.converter;

import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.util.ActivityRequestCodes;

/**
 * Hosts CloseCurrenciesFragment; the activity is started in RW mode.
 */
public class CloseCurrenciesActivity extends BaseCloseCurrenciesActivity<CloseCurrenciesFragment>
{
    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        // Set before super.onCreateGuarded so the base setup runs with the coordinator-layout
        // root.
        setRootContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT);
        super.onCreateGuarded( savedInstanceState );
    }

    @Override
    public CloseCurrenciesFragment createFragment()
    {
        CloseCurrenciesFragment f = new CloseCurrenciesFragment();
        // The fragment later reads the order-origin string from these arguments under the key
        // written in startActivity.
        f.setArguments( getIntent().getExtras() );
        return f;
    }

    /**
     * Starts the activity unless the same activity is already shown by the host.
     * @param host            Activity to start from
     * @param orderSource     Order origin analytic
     */
    public static void startActivity( final BaseActivity host, final String orderSource )
    {
        // Does nothing when ActivityStackCollapser reports the host as this same activity class.
        if (ActivityStackCollapser.isSameActivity(host, CloseCurrenciesActivity.class )) return;

        Intent intent = new Intent( host, CloseCurrenciesActivity.class );
        intent.putExtra( "com.lannelor.act.contractdetails.orderOrigin", orderSource );

        RoRwSwitchLogic.startActivityRwMode(host, intent, ActivityRequestCodes.CONVERTER_REQUEST_CODE);
    }

    @Override
    public boolean isTransparent()
    {
        return false;
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_close_currencies;
    }
}
