/*
 * Hosts the trade-worldwide web app fragment. getStartIntent builds a launch intent carrying the
 * string extra "no_collapse", and createFragment passes the whole extras bundle to the new
 * fragment as its arguments, so every launch extra reaches the fragment.
 */
package com.lannelor.activity.melneno.restapiwebapp.tradeworldwide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.shared.ui.TwsToolbar;

import telemetry.TelemetryAppComponent;

public class TradeWorldwideActivity extends RestWebAppActivity<TradeWorldwideFragment> {

    public static Intent getStartIntent(Context ctx) {
        Intent intent = new Intent(ctx, TradeWorldwideActivity.class);
        intent.putExtra("no_collapse", "true");
        return intent;
    }

    @Override
    public TradeWorldwideFragment createFragment() {
        TradeWorldwideFragment fragment = new TradeWorldwideFragment();
        // Extras are forwarded unchanged; if the intent carries no extras, the fragment gets null
        // arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);
    }

    @Override
    public TelemetryAppComponent getTelemetryAppComponent() {
        return TelemetryAppComponent.TradeWorldwide;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }
}
