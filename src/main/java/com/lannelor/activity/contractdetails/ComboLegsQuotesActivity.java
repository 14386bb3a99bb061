/*
 * Quotes screen for the legs of a combo contract. createStartIntent packs the leg conid-exchange
 * strings and the parent's conidExch into intent extras, and createFragment hands those extras to
 * ComboLegsQuotesFragment as its arguments. Menu, tooltips and search are turned off, and the
 * navigation button acts as back.
 */
package com.lannelor.activity.contractdetails;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.lannelor.activity.quotes.BaseRegularQuotesFragment;
import com.lannelor.activity.quotes.QuotesActivity;
import com.lannelor.handydsa.R;

import contract.ConidEx;

import control.AbstractRecord;

import java.util.ArrayList;

public class ComboLegsQuotesActivity extends QuotesActivity {

    /**
     * Walks the combo record's legs in order, collecting each leg's conIdExchange. The extra keys
     * must match the ones the fragment reads, and the position extra is set to a null String.
     */
    public static Intent createStartIntent(Context context, ContractDetailsData data) {
        Intent startIntent = new Intent(context, ComboLegsQuotesActivity.class);
        AbstractRecord record = data.record();
        ArrayList legs = new ArrayList();
        for (ConidEx.ComboLeg l : record.conidExchObj().legs()) {
            legs.add(l.legConidEx().conIdExchange());
        }
        startIntent.putExtra("com.lannelor.combo.contractdetails.legs.conids", legs);
        startIntent.putExtra("com.lannelor.activity.conidExchange", record.conidExch());
        startIntent.putExtra("com.lannelor.activity.legs.position", (String)null);
        return startIntent;
    }

    @Override
    public boolean supportsTooltips() {
        return false;
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }
    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public void onNavMenuClick(View v) {
        onBackPressed();
    }

    @Override
    public BaseRegularQuotesFragment createFragment() {
        ComboLegsQuotesFragment f = new ComboLegsQuotesFragment();
        f.setArguments(getIntent().getExtras());
        return f;

    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return null;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_back;
    }
}
