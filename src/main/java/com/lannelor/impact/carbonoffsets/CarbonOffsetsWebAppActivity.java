/*
 * Hosts the carbon offsets container fragment and hands it the launching intent's extras as its
 * arguments. The same extras decide, through the fragment's web-app-root check, whether the header
 * info button is shown.
 */
package com.lannelor.impact.carbonoffsets;

import android.os.Bundle;

import com.lannelor.impact.melneno.ImpactBaseWebAccountSelectorAwareActivity;

public final class CarbonOffsetsWebAppActivity extends ImpactBaseWebAccountSelectorAwareActivity<CarbonOffsetsContainerFragment> {

    @Override
    public CarbonOffsetsContainerFragment createFragment() {
        CarbonOffsetsContainerFragment result = new CarbonOffsetsContainerFragment();
        Bundle extras = getIntent().getExtras();
        result.setArguments(extras);
        return result;
    }


    @Override
    public boolean showHeaderFyiButton() {
        Bundle extras = getIntent().getExtras();
        return CarbonOffsetsContainerFragment.Companion.isWebAppRoot(extras);
    }

    @Override
    public String screenNameForFeedback() {
        return "Carbon Offsets";
    }

}
