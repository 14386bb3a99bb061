/*
 * Single-fragment activity showing an IAPartitionFragment for one partition. openIAPartition
 * starts it from the currently tracked activity, packing the partition id, the asset model id and,
 * when the repository has it, the partition data as a string. createFragment hands those intent
 * extras to the fragment as arguments. The screen uses the current theme, an empty toolbar title
 * and a back button that finishes it.
 */
package com.lannelor.impact.portfolio.ia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import common.AppLog;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.shared.activity.base.ActivityCallbacks;
import com.lannelor.shared.activity.partitions.data.PartitionModels;
import com.lannelor.shared.activity.partitions.data.PartitionModels.PartitionData;
import com.lannelor.shared.tracking.ActivityTracker;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.AppUtils;

public class IAPartitionActivity extends BaseSingleFragmentActivity<IAPartitionFragment> implements ActivityCallbacks {
  @Override
  protected int getThemeId () {
    return AppUtils.currentThemeId();
  }

  @Override
  protected boolean supportsTheming() {
    return true;
  }

  @Override
  protected boolean enableImpactTradeLaunchpad() {
    return false;
  }

  @Override
  protected IAPartitionFragment createFragment () {
    final IAPartitionFragment res = new IAPartitionFragment();
    // The intent extras become the fragment's arguments as they are; with no extras the arguments
    // are null.
    res.setArguments(getIntent().getExtras());
    return res;
  }

  @Override
  protected void onCreateGuarded(Bundle savedInstanceState) throws Throwable {
    super.onCreateGuarded(savedInstanceState);
    getTwsToolbar().setTitleText("");
    
    setNavigationType(TwsToolbar.NavigationType.BACK);
    setSearchVisibility(View.GONE);
  }
  
  @Override
  public void onNavMenuClick(View backButtonView)  {
    finish();
  }

  public static void openIAPartition(String partitionId, String assetModelId)  {
    final Activity hostActivity = ActivityTracker.currentActivity();
    // Nothing starts unless AppLog.isNotEmpty accepts the partition id and a current activity
    // exists.
    if (AppLog.isNotEmpty(partitionId) && hostActivity != null) {
      final Intent intent = new Intent(hostActivity, IAPartitionActivity.class);
      intent.putExtra("com.lannelor.pportfolio.partition.id", partitionId);
      intent.putExtra("impact.partition.ia.model.id", assetModelId);

      // The data extra is added only when the repository finds an entry for the asset model id.
      final PartitionData partitionData = PartitionModels.PartitionRepository.find(assetModelId);
      if (partitionData != null) {
        intent.putExtra("impact.partition.ia.data", partitionData.getData().toString());
      }

      hostActivity.startActivity(intent);
    }
  }

  @Override
  public boolean showFeedbackButton() {
    return false;
  }
}
