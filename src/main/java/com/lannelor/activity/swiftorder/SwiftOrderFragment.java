/*
 * Drives the swift order entry web app, which is served as an IServer web app type. It builds its
 * subscription from the conid-exchange argument that the host activity copies from its intent.
 * Live order counts from the web app go to a LiveOrderTextListener set through swiftOrderProvider,
 * and that listener is cleared on detach. The fragment also opens the snapshot dialog, used for
 * the consolidated view as well, and offers an order preset item for the settings menu.
 */
package com.lannelor.activity.swiftorder;

import ui.BackPressAction;

import android.app.Activity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.trades.TradingSettingsActivity;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.handydsa.R;

import resources.ResourceStrings;

import java.util.ArrayList;
import java.util.List;

import subscription.Subscription;

import app.AppRegistry;

import config.ConfigItem;

import webapps.WebAppType;

import dialogs.OrderDialogs;

import orderview.OrderViewHost;
import orderview.SwiftOrderSubscription;

public class SwiftOrderFragment extends WebDrivenFragment<SwiftOrderSubscription> implements OrderViewHost {

    public LiveOrderTextListener m_provider;

    public interface LiveOrderTextListener {
        void updateLiveOrderText( final String str );
    }

    @Override
    public String loggerName() {
        return "SwiftOrderFragment";
    }

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override
    public void updateLiveOrders( String str ) {
        // Reading the field once into a local means a detach that nulls m_provider between the
        // check and the call cannot cause a null dereference.
        LiveOrderTextListener provider = m_provider;
        if( provider != null ) {
            provider.updateLiveOrderText( str );
        }
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public int privacyModeWarningDialogId() {
        return 171;
    }

    @Override
    public String privacyModeWarningText() {
        return ResourceStrings.getString(R.string.PRIVACY_MODE_GENERAL_WARNING, ResourceStrings.getString(R.string.ORDER_ENTRY_WHEEL));
    }

    @Override
    public SwiftOrderSubscription createSubscription(Subscription.SubscriptionKey key, Object... args ) {
        // This argument is the conid-exchange extra that SwiftOrderActivity.createFragment copies
        // into the fragment's arguments.
        String arg = getArguments().getString( "com.lannelor.activity.conidExchange" ) ;
        return new SwiftOrderSubscription(key, arg);
    }

    @Override
    public void showSnapshotDialog() {
        Activity activity = getActivity();
        // Skipped when detached. Otherwise the dialog is posted to the UI thread with the
        // conid-exchange and bbo exchange arguments.
        if( activity != null )
            activity.runOnUiThread( ()-> OrderDialogs.showSnapshot(activity, getArguments().getString( "com.lannelor.activity.conidExchange" ), getArguments().getString("com.lannelor.activity.bbo_exchange") ) );
    }

    @Override
    public void showConsolidatedDialog() {
        showSnapshotDialog();
    }

    public void swiftOrderProvider( LiveOrderTextListener provider ) {
        m_provider = provider;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops live order updates from reaching an activity the fragment
        // has left.
        m_provider = null;
    }

    @Override
    public List<ConfigItem<?>> configItemsList() {
        List<ConfigItem<?>> list = new ArrayList<>();

        // The preset editing item is added only when settings allow it, so the list can be empty.
        if(AppRegistry.getInstance().getSettings().isPresetEditingAllowed()) {
            final Runnable editPreset = () -> {
                BaseActivity activity = (BaseActivity)getActivity();
                TradingSettingsActivity.openSpecificTickerPreset(activity, getArguments().getString("com.lannelor.activity.conidExchange"), true, 0 );
            };

            String text = ResourceStrings.getString(R.string.EDIT_ORDER_PRESETS);
            list.add(new ConfigItem<>(text, ConfigItem.ItemType.ACTION, editPreset, null, "EditPreset"));
        }
        return list;
    }

    @Override
    public BackPressAction.Option backPressActionForLoadedWebApp() {
        // Back presses go to native navigation even after the web app has loaded.
        return BackPressAction.Option.NATIVE_BACK;
    }

}
