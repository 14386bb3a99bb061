/*
 * Hosts the web-driven settings fragment and offers static entry points that build its launch
 * intent. getStartingIntent turns an optional contract id-exchange string and a parent-preset flag
 * into intent extras. createFragment hands all extras to the fragment as arguments, and the
 * fragment's subscription reads them from there. An optional title extra overrides the activity
 * title. Settings launches go through startActivity, which starts the activity in RW mode;
 * openDeliveryPage reuses that helper to launch DeliveryIntentActivity instead.
 */
package com.lannelor.activity.trades;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.futuredelivery.DeliveryIntentActivity;
import com.lannelor.activity.melneno.WebDrivenFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

/**
 * This Activity shows Trading Settings page or one of the Presets pages via {@link #openMainScreen(BaseActivity, String titleFromCaller)} or
 * {@link #openMainScreen(BaseActivity, int requestCode, String title)} or
 * {@link #openSpecificTickerPreset(BaseActivity, String conidEx, boolean openParentPresetIfSpecificIsMissing, int requestCode)} or
 * {@link #openSpecificTickerPreset(BaseActivity, String conidEx, boolean openParentPresetIfSpecificIsMissing, int requestCode, String title)}.
 */
public class TradingSettingsActivity extends WebDrivenFragmentActivity<TradingSettingsFragment> {
    /**
     * Passed in place of a contract id-exchange by openDecisionMaker.
     */
    private static final String DECISION_MAKER_CONID = "DECISION_MAKER";

    @Override public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The title extra takes precedence; otherwise the activity's existing title is re-applied.
        if (getIntent().hasExtra("com.lannelor.activity.title"))
            setTitle(getIntent().getStringExtra("com.lannelor.activity.title"));
        else setTitle(getTitle());
    }

    @Override public TradingSettingsFragment createFragment() {
        TradingSettingsFragment fragment = new TradingSettingsFragment();
        // Passes every intent extra, including the contract and flag keys that
        // TradingSettingsFragment.createSubscription reads.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override public boolean isNavigationRoot() {return false;}

    @Override public int customTitleLayoutId() {return R.layout.window_title_nofeedback_back_multiline;}

    /**
     * Main Settings screen
     */
    public static void openMainScreen(BaseActivity caller, String title) {
        // A request code of 0 means no request code; startActivity turns 0 into null.
        openMainScreen(caller, 0, title);
    }

    /**
     * Main Settings screen
     */
    public static void openMainScreen(BaseActivity caller, int requestCode, String title) {
        // A null contract and a false flag give an intent with no extras, which is the main
        // screen.
        Intent intent = getStartingIntent(caller, null, false);
        if (intent != null) {
            intent.putExtra("com.lannelor.activity.title", title);
        }
        startActivity(caller, intent, requestCode);
    }

    public static void openDeliveryPage(BaseActivity activity) {
        Intent deliveryRootIntent = BaseUIUtil.createIntent(activity, DeliveryIntentActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing delivery activity in the task has the
        // activities above it closed and receives this intent instead of a new instance being
        // created.
        deliveryRootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        deliveryRootIntent.putExtra("open_in_root", false);
        // Passed as the string "true", not a boolean, so the receiver must read it as a string.
        deliveryRootIntent.putExtra("no_collapse", "true");
        startActivity(activity, deliveryRootIntent, 0);
    }

    public static void openSpecificTickerPreset(BaseActivity caller, String conidEx, boolean openParentPresetIfSpecificIsMissing, int requestCode){
        Intent intent = getStartingIntent(caller, conidEx, openParentPresetIfSpecificIsMissing);
        startActivity(caller, intent, requestCode);
    }

    public static void openSpecificTickerPreset(BaseActivity caller, String conidEx, boolean openParentPresetIfSpecificIsMissing, int requestCode, String title){
        Intent intent = getStartingIntent(caller, conidEx, openParentPresetIfSpecificIsMissing);
        if (intent != null) {
            intent.putExtra("com.lannelor.activity.title", title);
        }
        startActivity(caller, intent, requestCode);
    }

    public static void openDecisionMaker(BaseActivity caller, int requestCode) {
        Intent intent = getStartingIntent(caller, DECISION_MAKER_CONID, false);
        startActivity(caller, intent, requestCode);
    }

    public static Intent getStartingIntent(Activity caller, Uri uri){
        // Reads the same CEX and OPIM keys the handshake payload sends. A missing OPIM parses as
        // false, and only "true" in any letter case parses as true.
        String conidEx = uri != null? uri.getQueryParameter("CEX") : null;
        boolean openParentPresetIfSpecificIsMissing = uri != null && Boolean.parseBoolean(uri.getQueryParameter("OPIM"));
        return getStartingIntent(caller, conidEx, openParentPresetIfSpecificIsMissing);
    }

    public static Intent getStartingIntent(Activity caller, String conidEx, boolean openParentPresetIfSpecificIsMissing){
        // A null caller yields a null intent.
        if (caller == null) return null;
        Intent intent = new Intent(caller, TradingSettingsActivity.class);
        Bundle extras = null;
        // The Bundle is created only when needed, so the intent carries no extras when neither
        // value is set; an empty contract with the flag on gives a bundle holding only the flag.
        if (BaseUtils.isNotNull(conidEx)){
            extras = new Bundle();
            extras.putString("com.lannelor.activity.conidExchange", conidEx);
        }
        if (openParentPresetIfSpecificIsMissing){
            if (extras == null) extras = new Bundle();
            extras.putBoolean("com.lannelor.activity.trading.settings.oppisim", true);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    private static void startActivity(BaseActivity caller, Intent intent, int requestCode) {
        // A request code of 0 is passed on as null.
        RoRwSwitchLogic.startActivityRwMode(caller, intent, requestCode != 0 ? requestCode : null);
    }
}
