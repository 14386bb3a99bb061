/*
 * Builds the launch Intent for the tax-lot web app screen and hosts its fragment. getStartIntent
 * packs only the launch values that are present into a RestWebAppDataHolder stored under one extra
 * key. createFragment hands all of the intent extras to the fragment as its arguments, so the
 * fragment reads that same holder back. Back presses go to the fragment when one exists.
 */
package com.lannelor.activity.melneno.restapiwebapp.taxlot;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import utils.Optional;

/**
 * this screen is for tax lot interaction
 */
public class TaxOptimizerWebAppActivity extends RestWebAppActivity<TaxOptimizerWebAppFragment> {

    /**
     * conid is boxed so callers can pass null; null values and values that fail
     * BaseUtils.isNotNull are left unset in the holder rather than stored as empty values.
     */
    public static Intent getStartIntent( Context context, Integer conid, String title, String companyName, String tradeExecId, String accountAllocId) {
        Intent intent = new Intent(context, TaxOptimizerWebAppActivity.class);
        RestWebAppDataHolder webAppDataHolder = new RestWebAppDataHolder();
        if(conid != null) {
            webAppDataHolder.conid(conid);
        }
        if(BaseUtils.isNotNull(title)) {
            webAppDataHolder.title(title);
        }
        if(BaseUtils.isNotNull( companyName)) {
            webAppDataHolder.companyName(companyName);
        }
        if(BaseUtils.isNotNull(tradeExecId)) {
            webAppDataHolder.tradeExecId(tradeExecId);
        }
        if(BaseUtils.isNotNull(accountAllocId)) {
            webAppDataHolder.accountAllocationId(accountAllocId);
        }
        intent.putExtra("com.lannelor.activity.webapp.url.data", webAppDataHolder);
        return intent;
    }

    @Override
    public TaxOptimizerWebAppFragment createFragment() {
        TaxOptimizerWebAppFragment fragment = new TaxOptimizerWebAppFragment();
        // The fragment's arguments are the whole extras bundle, which is how it later recovers the
        // holder built in getStartIntent.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void setupTitle() {
        ((TextView) getTwsToolbar().getTitleView()).setText(L.getString(R.string.TAX_OPTIMIZER));
    }

    @Override
    public Optional backPressAction() {
        // fragment() can be null, for example before the fragment is created; the empty Optional
        // is returned then instead of throwing.
        WebDrivenFragment fragment = fragment();
        if (fragment != null) {
            return fragment.backPressAction();
        }
        return Optional.empty();
    }

}
