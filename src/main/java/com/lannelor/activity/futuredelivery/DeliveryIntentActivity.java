/*
 * Hosts DeliveryIntentContainerFragment with the launch extras as its arguments, inside a
 * coordinator-layout root and a title bar with a back button. Intents delivered to the running
 * activity go to the fragment's onNewIntent, which switches it to the new contract.
 */
package com.lannelor.activity.futuredelivery;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.melneno.restapiwebapp.BaseLeafWebActivityAccountSelectorAware;
import com.lannelor.handydsa.R;

public class DeliveryIntentActivity
extends BaseLeafWebActivityAccountSelectorAware< DeliveryIntentContainerFragment > {
    
    @Override public DeliveryIntentContainerFragment createFragment() {
        DeliveryIntentContainerFragment fragment = new DeliveryIntentContainerFragment();
        fragment.setArguments( getIntent().getExtras() );
        return fragment;
    }
    
    @Override public void onCreateGuarded( @Nullable Bundle savedInstanceState ) {
        // Set before calling super.onCreateGuarded, so the container type is in place when the
        // base class builds the activity.
        setRootContainerType( BaseActivity.ContainerType.COORDINATOR_LAYOUT );
        super.onCreateGuarded( savedInstanceState );
    }
    
    @Override public void onNewIntentGuarded( @NonNull Intent intent ) {
        // Relies on the fragment already being created when a new intent arrives.
        fragment().onNewIntent( intent );
    }
    
    @Override public int customTitleLayoutId() { return R.layout.window_title_default_back; }
}
