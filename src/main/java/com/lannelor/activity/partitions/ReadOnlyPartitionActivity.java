/*
 * Shows one read-only partition on its own screen with a back toolbar, passing the launching
 * intent's extras to the ReadOnlyPartitionFragment as its arguments. The static helpers
 * openIAPartition and openROPartition both go through openPartition, which starts the screen from
 * the top-most activity. An IA model id adds that id and any cached IA partition JSON to the
 * intent, while openROPartition passes no model id.
 */
package com.lannelor.activity.partitions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.portfolio.ia.ImpactReadOnlyPartitionActivity;
import com.lannelor.shared.activity.partitions.ia.IAPartitionDataManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.ui.TwsToolbar;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

public class ReadOnlyPartitionActivity extends BaseSingleFragmentActivity<ReadOnlyPartitionFragment>
{
    @Override
    public boolean supportsTheming()
    {
        return true;
    }

    @Override
    public boolean enableImpactTradeLaunchpad()
    {
        return false;
    }

    @Override
    public ReadOnlyPartitionFragment createFragment()
    {
        ReadOnlyPartitionFragment ropFragment = new ReadOnlyPartitionFragment();
        // The intent extras set by openPartition (partition id, plus the optional IA model id and
        // data) become the fragment's arguments.
        Bundle extras = getIntent().getExtras();
        ropFragment.setArguments(extras);
        return ropFragment;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState)
    {
        super.onCreateGuarded(savedInstanceState);
        TwsToolbar toolbar = getTwsToolbar();
        toolbar.setTitleText(getTitleText());
        setNavigationType(TwsToolbar.NavDefaultDrawable.BACK);

        // The back navigation icon is set and search is hidden; tapping navigation finishes the
        // activity through onNavMenuClick.
        setSearchVisibility(View.GONE);
    }

    public String getTitleText()
    {
        return L.getString(R.string.PORTFOLIO);
    }

    @Override
    public void onNavMenuClick(View view)
    {
        finish();
    }

    public static void openIAPartition(String partitionId, String iaModelId)
    {
        openPartition(partitionId, iaModelId);
    }

    public static void openROPartition(String partitionId)
    {
        openPartition(partitionId, null);
    }

    private static void openPartition(String partitionId, String iaModelId)
    {
        Activity activity = SharedBaseActivityLogic.topMostActivity();
        // Nothing starts when there is no top-most activity or BaseUtils.isNotNull rejects the
        // partition id. Impact builds open ImpactReadOnlyPartitionActivity instead, with the same
        // extras.
        if (BaseUtils.isNotNull(partitionId) && activity != null)
        {
            Class<?> targetClass = ReadOnlyPartitionActivity.class;

            if (AllowedFeatures.impactBuild())
            {
                targetClass = ImpactReadOnlyPartitionActivity.class;
            }

            Intent intent = new Intent(activity, targetClass);
            intent.putExtra("com.lannelor.pportfolio.partition.id", partitionId);
            if (BaseUtils.isNotNull(iaModelId))
            {
                intent.putExtra("impact.partition.ia.model.id", iaModelId);
                IAPartitionDataManager dm = IAPartitionDataManager.INSTANCE;
                IAPartitionDataManager.IAPartitionData pd = dm.getCachedIAPartitionData(iaModelId);
                // The cached IA data is attached as JSON text only when the data manager has an
                // entry for this model id; otherwise only the id is sent.
                if (pd != null)
                {
                    intent.putExtra("impact.partition.ia.data", pd.getJson().toString());
                }
            }
            activity.startActivity(intent);
        }
    }

    @Override
    public int customTitleLayoutId()
    {
        return R.layout.window_title_privacy_back;
    }

    @Override
    public boolean showFeedbackButton()
    {
        return false;
    }
}
