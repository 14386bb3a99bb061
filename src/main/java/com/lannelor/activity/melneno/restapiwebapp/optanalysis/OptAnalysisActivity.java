/*
 * Hosts the option analysis web screen and keeps a quote header in its custom title bar in step
 * with market data. startOptAnalysis puts the contract id into the launch intent, and
 * createFragment passes those extras on to the fragment. onCreateGuarded builds the header holder
 * after the parent setup has run. Record updates arrive through updateFromRecord and are forwarded
 * to the header while it exists.
 */
package com.lannelor.activity.melneno.restapiwebapp.optanalysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;

import control.Record;

public class OptAnalysisActivity
    extends RestWebAppActivity<OptAnalysisFragment>
    implements IRecordListenable
{
    private QuoteDetailsHeaderHolder m_toolbarHeader;

    public static void startOptAnalysis(Context ctx, int conid)
    {
        Intent intent = new Intent(ctx, OptAnalysisActivity.class);
        // PostTradeWebAppFragment.createBundle uses the same extra key; here the data holder
        // carries only the conid.
        intent.putExtra("com.lannelor.activity.webapp.url.data",
                new RestWebAppDataHolder().conid(conid));

        ctx.startActivity(intent);
    }

    @NonNull
    @Override
    public OptAnalysisFragment createFragment()
    {
        return OptAnalysisFragment.getInstance(getIntent().getExtras());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);

        // Runs after super so that the window set up there is in place before title_container is
        // looked up.
        initToolbarHeader();
    }

    @Override
    public void onDestroyGuarded()
    {
        // Cleared before super, so any updateFromRecord call that arrives during or after teardown
        // finds null and does nothing.
        m_toolbarHeader = null;
        super.onDestroyGuarded();
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_option_analysis;
    }

    //---- begin::: IRecordListenable
    @Override
    public void updateFromRecord(@NonNull Record record)
    {
        // The header is null before onCreateGuarded builds it and after destroy.
        if (m_toolbarHeader != null)
        {
            m_toolbarHeader.updateFromRecord(record);
        }
    }
    //---- end::: IRecordListenable

    private void initToolbarHeader()
    {
        m_toolbarHeader = new QuoteDetailsHeaderHolder(
            BaseUIUtil.findViewOrThrowException(this, R.id.title_container));
    }
}
