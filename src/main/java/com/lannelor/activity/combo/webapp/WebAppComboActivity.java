/*
 * Hosts the web-driven combo builder fragment, builds the intents that start it, and fills a
 * header with the symbol and exchange taken from intent extras. Every public intent factory calls
 * the private getStartActivityIntent, which packs the arguments through
 * WebAppComboFragment.prepareStartArgs and can send a telemetry event. On creation the activity
 * locks portrait on phones, sets up the header, and shows TrySpreadsBottomSheet while the
 * first-time flag is set. openOptionsChainScreen forwards the same extras to the option chain
 * activity and finishes this one.
 */
package com.lannelor.activity.combo.webapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.combo.OptionChainActivity;
import com.lannelor.activity.melneno.WebDrivenFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.combo.OptionChainComboUtils;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import contract.OptionsWizardMode;

import control.Control;

import java.util.ArrayList;

public class WebAppComboActivity extends WebDrivenFragmentActivity<WebAppComboFragment> {
    
    public static Intent getStartActivityIntent(Context context, String conIdExchange, String symbol, String underlyingSecType, boolean targetSelectContractActivity) {
        // secType, rollSecType and positions are passed as null, and telemetry is always sent.
        return getStartActivityIntent(context, conIdExchange, symbol, underlyingSecType, null, null, null, targetSelectContractActivity, true);
    }
    
    public static Intent getStartActivityIntent(Context context, String conIdExchange, String symbol, String underlyingSecType, String secType, boolean targetSelectContractActivity) {
        return getStartActivityIntent(context, conIdExchange, symbol, underlyingSecType, secType, null, null, targetSelectContractActivity, true);
    }
    
    public static Intent getStartActivityIntent(Context context, String conIdExchange, String symbol, String underlyingSecType, String secType, boolean targetSelectContractActivity, boolean sendTelemetry) {
        return getStartActivityIntent(context, conIdExchange, symbol, underlyingSecType, secType, null, null, targetSelectContractActivity, sendTelemetry);
    }
    
    public static Intent getOptionRollStartActivityIntent(Context context, String conIdExchange, String symbol,
                                                          String underlyingSecType, String rollSecType, ArrayList<ConidexPosition> positions) {
        // Of the public factories, only this one passes a roll security type and positions;
        // secType is null, the target-select-contract flag is false and telemetry is sent.
        return getStartActivityIntent(context, conIdExchange, symbol, underlyingSecType, null, rollSecType, positions, false, true);
    }
    
    private static Intent getStartActivityIntent(Context context, String conIdExchange, String symbol, String underlyingSecType, 
                                                 String secType, String rollSecType, ArrayList<ConidexPosition> positions, boolean targetSelectContractActivity, boolean sendTelemetry) {
        Bundle args = WebAppComboFragment.prepareStartArgs(new Bundle(), conIdExchange, symbol, underlyingSecType, secType, rollSecType, positions);
        
        Intent intent = new Intent();
        // openOptionsChainScreen reads this flag back, with false as the default, and forwards it
        // to the option chain activity.
        intent.putExtra("com.lannelor.selectcontract.target.activity", targetSelectContractActivity);
        // The fragment arguments become the intent extras, so createFragment can give
        // getIntent().getExtras() straight to the fragment, and setupHeader can read the symbol
        // and exchange from them.
        intent.putExtras(args);
        intent.setClass(context, WebAppComboActivity.class);
        if (sendTelemetry) {
            // The event is sent when the intent is built, whether or not the activity is later
            // started.
            Control.instance().getTelemetryManager().sendComboBuilderEvent("ComboUI", conIdExchange);
        }
        return intent;
    }
    
    // @formatter:off
    @Override public boolean isNavigationRoot() { return false; }
    // @formatter:on
    @Override
    public void startSearch() {
        Intent intent = OptionChainComboUtils.createInlineSearchIntentForOptCombo(this);
        // Search started from this screen carries the DO_NOT_ADD wizard mode as its id extra.
        intent.putExtra("com.lannelor.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.getId());
        startActivity(intent);
    }

    // @formatter:off
    @Override public String screenNameForFeedback() { return "Option chain"; }
    @Override public int customTitleLayoutId() { return R.layout.window_title_combo_builder_in_web_app; }
    // @formatter:on
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        // Phones are locked to sensor portrait, and tablets keep free rotation.
        if (!BaseUIUtil.isTablet(this)) {
            UIUtil.lockOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        
        // The header views are looked up inside header_label. When header_label is absent, both
        // fields stay null and setupHeader logs errors instead of setting text.
        View headerLabel = findViewById(R.id.header_label);
        if (headerLabel != null) {
            m_headerExchange = headerLabel.findViewById(R.id.exchange);
            m_headerSymbol = headerLabel.findViewById(R.id.symbol);
        }
        
        Bundle arguments = null;
        Intent intent = getIntent();
        if (intent != null) {
            arguments = intent.getExtras();
        }
        if (arguments != null) {
            setupHeader(arguments);
        } else {
            logger().err("." + "onCreateGuarded" + " header doesn't setup. Intent extras absent");
        }

        // The hint sheet is shown only while the first-time flag is set, and is skipped while
        // states() reports a saved instance state or the activity is finishing; the fragment tag
        // is empty.
        if (Config.INSTANCE.legacyOptionChainsFirstTime() && !states().saveInstanceState() && !isFinishing()) {
            new TrySpreadsBottomSheet().show(getSupportFragmentManager(), "");
        }
    }
    
    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        
        // When order entry opened with the close-original request code returns OK, this screen
        // finishes too; the result is passed to the superclass in every case.
        if (resultCode == RESULT_OK) {
            if (requestCode == ActivityRequestCodes.OPEN_ORDER_ENTRY_CLOSE_ORIGINAL_ON_ORDER_SUBMIT) {
                finish();
            }
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }
    
    @Override
    public void onNewIntentGuarded(Intent intent) {
        Bundle arguments = null;
        if (intent != null) {
            arguments = intent.getExtras();
        }
        // A new intent runs setupHeader again, so the header shows the latest symbol and exchange
        // before the superclass handles the intent.
        if (arguments != null) {
            setupHeader(arguments);
        } else {
            logger().err("." + "onNewIntentGuarded" + " header doesn't setup. Intent extras absent");
        }
        super.onNewIntentGuarded(intent);
    }
    
    private TextView m_headerExchange;
    private TextView m_headerSymbol;

    private void setupHeader(Bundle bundle) {
        String symbol = bundle.getString("com.lannelor.activity.symbol");
        String exchange = bundle.getString("com.lannelor.activity.exchange");

        if (m_headerSymbol != null) {
            // When BaseUtils.isNotNull rejects the symbol, the view is set to GONE so it takes no
            // space in the header.
            if (BaseUtils.isNotNull(symbol)) {
                m_headerSymbol.setVisibility(View.VISIBLE);
                BaseUIUtil.accessabilityDescription(m_headerSymbol, symbol, "SYMBOL");
                m_headerSymbol.setText(BaseUIUtil.forceLTRTextDirection(symbol));
            } else {
                m_headerSymbol.setVisibility(View.GONE);
            }
        } else {
            logger().err(". " + "setupHeader" + " symbol was not setup. Text view was not found");
        }

        if (m_headerExchange != null) {
            // The exchange view follows the same rule as the symbol, but its text is set without a
            // direction wrapper.
            if (BaseUtils.isNotNull(exchange)) {
                m_headerExchange.setVisibility(View.VISIBLE);
                BaseUIUtil.accessabilityDescription(m_headerExchange, exchange, "EXCHANGE");
                m_headerExchange.setText(exchange);
            } else {
                m_headerExchange.setVisibility(View.GONE);
            }
        } else {
            logger().err(". " + "setupHeader" + " exchange was not setup. Text view was not found");
        }
    }

    @Override
    public WebAppComboFragment createFragment() {
        WebAppComboFragment fragment = new WebAppComboFragment();
        // The fragment receives the same extras that the intent factory packed.
        fragment.setArguments(getIntent().getExtras());
        
        return fragment;
    }
    
    public void openOptionsChainScreen() {
        // The show-legacy flag is set before the option chain opens.
        Config.INSTANCE.showLegacyOptionChains(Boolean.TRUE);
        Intent intent = getIntent();
        // The conidExchange, symbol, security types and target flag are read from this activity's
        // own intent and passed to the option chain activity.
        startActivityForResult(OptionChainActivity.getStartActivityIntent(getContext(),
                intent.getStringExtra("com.lannelor.activity.conidExchange"),
                intent.getStringExtra("com.lannelor.activity.symbol"),
                intent.getStringExtra("com.lannelor.activity.underlying.secType"),
                intent.getStringExtra("com.lannelor.activity.secType"),
                intent.getBooleanExtra("com.lannelor.selectcontract.target.activity", false),
                Integer.MIN_VALUE, false), ActivityRequestCodes.REDIRECT_TO_TARGET_ACTIVITY);

        Control.instance().getTelemetryManager().sendComboBuilderEvent("LegacyToolOption", intent.getStringExtra("com.lannelor.activity.conidExchange"));
        // This screen closes right after launching the option chain and sending the
        // LegacyToolOption event, so the option chain takes its place.
        finish();
    }
}
