/*
 * Binds the column chooser web app to a WebAppColumnsChooserSubscription and feeds it the layout
 * it edits. createSubscription and onNewIntent both go through initializeSubscription. It reads
 * the layout id, layout type and secType from a bundle and stores them on the subscription for its
 * handshake. At creation that bundle is the fragment arguments; later it is the new intent's
 * extras.
 */
package com.lannelor.activity.columnchooser;

import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;

import melneno.WebAppType;

public class WebAppColumnsChooserFragment extends WebDrivenFragment<WebAppColumnsChooserSubscription>
    implements IPageConfigurable {

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public boolean configItemsPresent() {
        // The config menu is offered only when allowFeedback is true.
        return allowFeedback();
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String subscriptionName, BaseSubscription.SubscriptionKey internal, int applicationAreaId) {
        // The application area id is ignored; the key is built from the name and the internal key
        // only.
        return new BaseSubscription.SubscriptionKey( subscriptionName, internal);
    }

    @Override
    public WebAppColumnsChooserSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... params) {

        WebAppColumnsChooserSubscription webAppColumnsChooserSubscription = new WebAppColumnsChooserSubscription(subscriptionKey);

        initializeSubscription(webAppColumnsChooserSubscription, getArguments());

        return webAppColumnsChooserSubscription;
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent( newIntent);
        final WebAppColumnsChooserSubscription subscription = getSubscription();
        // Only a subscription that is already subscribed is refreshed here: it takes the new
        // intent's layout values and then resubscribes.
        if( subscription != null && subscription.subscribed()) {
            initializeSubscription( subscription, newIntent.getExtras());
            subscription.resubscribe();
        }
    }

    private void initializeSubscription(WebAppColumnsChooserSubscription webAppColumnsChooserSubscription, Bundle params) {
        String layoutId = null;
        String layoutType = null;
        String secType = null;
        // A null bundle leaves all three values null, and the subscription is still updated, so
        // any values it held before are cleared.
        if (params != null) {
            layoutId = params.getString( "com.lannelor.layout_id");
            layoutType = params.getString( "com.lannelor.layout_type");
            secType = params.getString("com.lannelor.activity.secType");
        }

        logger().log( String.format( ".initializeSubscription: layoutId=%s, layoutType=%s)",
                                     layoutId, layoutType),
                      true);

        webAppColumnsChooserSubscription.layoutData( layoutId, layoutType);
        webAppColumnsChooserSubscription.secType( secType);
    }

    @Override
    public String loggerName() {
        return "WebAppColumnsChooserFragment";
    }
}
