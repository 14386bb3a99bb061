/*
 * Web-driven fragment for the physical delivery web app. Its subscription is created with a
 * conidEx taken from the arguments, either from the conidExchange extra or parsed from a URI query
 * starting with "conid". A new intent replaces the arguments and resubscribes with the conidEx
 * read from them. Back press is handled natively once the web app is loaded, the fragment closes
 * on a navigation menu click, and after the view is created a privacy-mode snackbar may be shown
 * over the web view.
 */
package com.lannelor.activity.futuredelivery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.connection.util.BaseUtils;

import org.json.JSONException;

import utils.S;
import utils.TwsPrivacyModeSnackbar;

import melneno.WebAppType;

public class DeliveryIntentFragment extends WebDrivenFragment< DeliveryIntentSubscription > {
    /**
     * Prefix a URI query must start with to be parsed for a conidEx.
     */
    private static final String CONID_TAG = "conid";
    
    public DeliveryIntentFragment() {}
    
    public static DeliveryIntentFragment createFragmentInstance( Bundle args ) {
        DeliveryIntentFragment fragment = new DeliveryIntentFragment();
        fragment.setArguments( args );
        return fragment;
    }
    
    @Override public WebAppType webappType() {
        return WebAppType.IServer_AccountSupport_SSO;
    }
    
    @Override public BackPressAction backPressActionForLoadedWebApp() {
        return BackPressAction.NATIVE_BACK;
    }
    
    @Override public boolean closeOnNavMenuClick() { return true; }
    
    @Override public String loggerName() { return "DeliveryIntentFragment"; }
    
    @Override public DeliveryIntentSubscription createSubscription(
        BaseSubscription.SubscriptionKey key, Object... params
    ) {
        DeliveryIntentSubscription subscription = new DeliveryIntentSubscription( key );
        subscription.conidEx( conidExFromArguments() );
        return subscription;
    }

    /**
     * Requires non-null arguments. The explicit extra wins; otherwise a query such as "conid=ABC"
     * yields "ABC", everything after the first '='. A query with another prefix, or no query,
     * leaves the result null.
     */
    private String conidExFromArguments() {
        String conidEx = getArguments().getString( "com.lannelor.activity.conidExchange" );
    
        if( BaseUtils.isNull( conidEx ) ) {
            String query = getArguments().getString( "com.lannelor.uri.query" );
        
            if( query != null ) {
                if( query.startsWith( CONID_TAG ) ) {
                    conidEx = query.substring( query.indexOf( 0x3d /* = */ ) + 1 );
                }
            }
        }
        
        return conidEx;
    }
    
    /**
     * Process new intent.<br>
     * Updates the arguments from the new intent and resubscribes with the new conidEx.
     *
     * @param intent New intent to process
     */
    @Override public void onNewIntent( @NonNull Intent intent ) {
        // Arguments are replaced first so conidExFromArguments reads the new intent's extras.
        this.setArguments( intent.getExtras() );
        
        DeliveryIntentSubscription subscription = subscription();
        
        if( subscription != null ) {
            subscription.conidEx( conidExFromArguments() );
            subscription.resubscribe();
        } else {
            // Without a subscription the new intent is only logged and the displayed contract
            // stays as it was.
            S.err(
                "DeliveryIntentFragment.onNewIntent " +
                    "can't process onNewIntent event properly. Subscription was not found"
            );
        }
    }
    
    @Override public void onViewCreatedGuarded( View view, Bundle savedInstanceState )
    throws JSONException {
        super.onViewCreatedGuarded( view, savedInstanceState );
        // The content view must contain the tws_web_view view the snackbar is anchored to.
        new TwsPrivacyModeSnackbar().showIfNeeded( this, contentView().findViewById( R.id.tws_web_view ) );
    }
}
