/*
 * Base for order-edit screens. Every activity it launches gets this activity's class name and
 * subscription counter id when one was passed in. It also resolves the order side and forwards
 * overnight-trading actions to the order fragment when one exists.
 */
package com.lannelor.activity.orders;

import android.content.Intent;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.orders.ICanEnableOvernightTrading;

import control.Side;

public abstract class BaseOrderEditActivity< SUBSCRIPTION extends BaseSubscription, FRAGMENT extends BaseOrderEditFragment>
        extends BaseWitchChildOrdersActivity<SUBSCRIPTION, FRAGMENT>
        implements ICanEnableOvernightTrading {
    @Override
    public void startActivity( Intent intent ) {
        // Both launch paths add the delegate extras before handing off to the platform.
        insertMineSubscriptionId( intent );

        super.startActivity( intent );
    }

    @Override
    public void startActivityForResult( Intent intent, int requestCode ) {
        insertMineSubscriptionId( intent );
        super.startActivityForResult( intent, requestCode );
    }

    public void insertMineSubscriptionId( Intent intent ) {
        Intent activityIntent = getIntent();
        // The value -1 marks an intent without a counter, and in that case the outgoing intent is
        // left unchanged.
        int mineSubscriptionID = activityIntent.getIntExtra( "com.lannelor.intent.counter", -1 );
        if ( mineSubscriptionID != -1 ) {
            // Stores the concrete subclass name together with the id under the delegate keys.
            intent.putExtra( "com.lannelor.intent.counter.class.name.delegate", this.getClass().getName() );
            intent.putExtra( "com.lannelor.intent.counter.delegate", mineSubscriptionID );
        }
    }

    @Override
    public void startSearch() {
        invokeFullSearch();
    }

    public void invokeFullSearch() {
        invokeFullSearch(null);
    }

    public abstract void invokeFullSearch( String text );

    public char getSide() {
        final BaseOrderEditFragment fragment = fragment();
        // With no fragment the side starts at 0, which is then treated like a missing side.
        char side = fragment == null? 0 : fragment.side();

        if (Side.get(side) == Side.NO_SIDE) {
            // Falls back to the intent's side extra, defaulting to 'B' when there is no intent or
            // no extra.
            side = getIntent() == null ? 'B' : getIntent().getCharExtra("com.lannelor.act.contractdetails.orderSide", 'B');
        }

        return side;
    }

    @Override
    public void switchToOvernightTrading() {
        final BaseOrderEditFragment fragment = fragment();
        // With no fragment attached the call does nothing.
        if(fragment != null) {
            fragment.switchToOvernightTrading();
        }
    }

    public void hideAndSuppressOvernightTradingAd() {
        final BaseOrderEditFragment fragment = fragment();
        if ( fragment != null ) {
            fragment.hideAndSuppressOvernightTradingAd();
        }
    }

    @Override
    public boolean allowSmsToIbKeyAds() { return false; }

    @Override
    public boolean supportsTheming() { return true; }
}
