/*
 * Hosts the swift order web app fragment and adds title bar buttons for open orders, settings and
 * help. onCreateGuarded reads the symbol and conid-exchange from the intent extras, which
 * createFragment also hands to the fragment as arguments. registerFragment makes this activity the
 * fragment's live order listener, so order counts reported by the web app reach the orders button
 * text. The configuration menu items are taken from the fragment.
 */
package com.lannelor.activity.swiftorder;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.melneno.WebDrivenFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.UserPersistentStorage;

import java.util.ArrayList;
import java.util.List;

import contract.ContractDetailsData;

import resources.ResourceStrings;

import views.SectionHost;

import conid.ConidExchange;

import config.ConfigItem;
import config.ConfigItemsProvider;

import display.ViewUtils;

import orderstrades.OrdersTradesTab;

import preferences.SwiftOrderPreferences;

public class SwiftOrderActivity extends WebDrivenFragmentActivity<SwiftOrderFragment> implements ConfigItemsProvider, SwiftOrderFragment.LiveOrderTextListener {

    public static final String FORCE_LANDSCAPE = "force_landscape";
    private static final String ORDERS_BTN_TEXT = ResourceStrings.getString(R.string.OPEN_ORDERS);
    private static final String HELP_JSON = "{ \"action\": \"help\" }";

    private String m_symbol;
    private ConidExchange m_conidex;
    private View m_ordersBtn;
    private TextView m_ordersText;
    private View m_settingsBtn;


    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_swift;
    }

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public boolean allowSmsToIbKeyAds() {
        return false;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Landscape is forced only when the misc extra holds exactly "force_landscape", the same
        // text as FORCE_LANDSCAPE.
        boolean fl = "force_landscape".equals(getIntent().getExtras().getString("com.lannelor.contractdetails.misc"));
        if (fl) {
            ViewUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        m_symbol = getIntent().getExtras().getString("com.lannelor.activity.symbol");
        String s = getIntent().getExtras().getString("com.lannelor.activity.conidExchange");
        m_conidex = new ConidExchange( s, false);

        m_ordersBtn = findViewById(R.ViewIds.orders_btn);
        m_ordersBtn.setOnClickListener(view -> openLiveOrders());

        m_ordersText = m_ordersBtn.findViewById(R.ViewIds.orders_btn_text);
        // Starts with the plain label. updateLiveOrderText adds a count later.
        m_ordersText.setText(ORDERS_BTN_TEXT);

        m_settingsBtn = findViewById(R.ViewIds.configure);
        m_settingsBtn.setOnClickListener(view -> openSettingsPage());

        // The help button sends a JSON help action to the web app instead of opening a native
        // screen.
        findViewById(R.ViewIds.help).setOnClickListener(view -> fragment().sendToWebApp(HELP_JSON));

        final SwiftOrderPreferences prefs = UserPersistentStorage.o3();
        // o3() can return null, in which case there are no pending preferences to apply.
        if (prefs != null) {
            prefs.applyPending();
        }
    }

    private void openSettingsPage() {

    }

    private void openLiveOrders() {
        // Opens the orders tab for this contract. The contract data comes from the intent, and
        // getParcelableExtra yields null if that extra is absent.
        startActivity(new SectionHost(OrdersTradesTab.ORDERS)
                .setContractData( (ContractDetailsData)getIntent().getParcelableExtra("com.lannelor.contractdetails.data") )
                .setSymbol(m_symbol)
                .setConid(m_conidex.getConid())
                .setSingleMode(false)
                .build(this));
    }


    @Override
    public List<ConfigItem<?>> configItemsList() {
        SwiftOrderFragment fragment = fragment();
        // Returns an empty list until the fragment exists.
        return fragment != null ? fragment.configItemsList() : new ArrayList<>();
    }

    @Override
    public void updateLiveOrderText( String str) {
        // Updates may come from a non-UI thread, so the text change is posted to the UI thread.
        // For "3" the button reads ORDERS_BTN_TEXT + " (3)". Null or "0" shows the label alone.
        runOnUiThread(()->{
            if (str != null && !str.equals("0")) {
                m_ordersText.setText(ORDERS_BTN_TEXT + " (" + str + ")");
            } else {
                m_ordersText.setText(ORDERS_BTN_TEXT);
            }
        });
    }

    @Override
    public void registerFragment(Fragment fragment) {
        super.registerFragment( fragment );
        // The listener is attached only once a fragment is available.
        if( fragment() != null )
            fragment().swiftOrderProvider( this );
    }


    @Override
    public SwiftOrderFragment createFragment() {
        SwiftOrderFragment fragment = new SwiftOrderFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
