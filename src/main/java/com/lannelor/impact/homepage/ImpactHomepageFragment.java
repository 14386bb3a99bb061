/*
 * The concrete homepage fragment: to the shared base it adds only the root-screen title layout and
 * a fixed logger name.
 */
package com.lannelor.impact.homepage;

import com.lannelor.handydsa.R;

public final class ImpactHomepageFragment extends BaseImpactHomepageFragment {

    @Override
    public int getTitleView() {
        return R.layout.root_screen_title;
    }

    @Override
    public String loggerName() {
        return "ImpactHomepageFragment";
    }
}
