/*
 * Read-only partition screen with the Impact title layout and empty title text, hosting an
 * ImpactReadOnlyPartitionFragment.
 */
package com.lannelor.impact.portfolio.ia;

import com.lannelor.activity.partitions.ReadOnlyPartitionActivity;
import com.lannelor.activity.partitions.ReadOnlyPartitionFragment;
import com.lannelor.handydsa.R;

public class ImpactReadOnlyPartitionActivity extends ReadOnlyPartitionActivity {

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_root_container;
    }

    @Override
    public String getTitleText() {
        return "";
    }

    @Override
    public ReadOnlyPartitionFragment createFragment() {
        ImpactReadOnlyPartitionFragment fragment = new ImpactReadOnlyPartitionFragment();
        // The launching intent's extras become the fragment's arguments, so the fragment receives
        // the same parameters.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
