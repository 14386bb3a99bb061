/*
 * A web-app fragment for the impact list that only sets its logger name and reports an empty
 * title; everything else comes from ImpLensWebAppFragment.
 */
package com.lannelor.impact.list;

import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppSubscription;

public final class ImpactListWebAppFragment extends ImpLensWebAppFragment<ImpLensWebAppSubscription> {

    @Override
    public String loggerName() {
        return "ImpactListWebAppFragment";
    }

    @Override
    public String getTitle() {
        return "";
    }

}
