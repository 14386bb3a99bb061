/*
 * Runs the impact dashboard settings web app in its own activity and hands the start intent's
 * extras to the fragment as its arguments. When closing, it first flushes pending changes behind a
 * progress dialog and finishes whether the flush succeeds or fails. The navigation button goes to
 * the fragment's handler unless this activity is the navigation root.
 */
package com.lannelor.activity.melneno.restapiwebapp.impactdashboard;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.changes.PendingChanges;
import com.lannelor.shared.ui.ProgressDialogFragment;

public class ImpDashboardSettingsWebAppActivity extends RestWebAppActivity<ImpDashboardSettingsWebAppFragment> {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, ImpDashboardSettingsWebAppActivity.class);
    }

    @Override
    protected ImpDashboardSettingsWebAppFragment createFragment() {
        ImpDashboardSettingsWebAppFragment frag = new ImpDashboardSettingsWebAppFragment();
        frag.setArguments(getIntent().getExtras());
        return frag;
    }

    @Override
    protected void setupNavMenuClickListener() {
        if (isNavigationRoot()) {
            super.setupNavMenuClickListener();
        } else {
            // Routed to the fragment so its onNavMenuClick can mark the subscription for
            // invalidation on restart before the default handling.
            getTwsToolbar().getNavigationView().setOnClickListener((View v) -> fragment().onNavMenuClick(v));
        }
    }

    @Override
    public void finishWebAppActivity() {
        // Both callbacks dismiss the dialog and finish, so a failed flush does not keep the
        // activity open; the dialog is shown through the fragment's child fragment manager.
        if (PendingChanges.hasPending) {
            ProgressDialogFragment progress = new ProgressDialogFragment();
            progress.init(false,null);
            progress.show(fragment().getFragment().getChildFragmentManager(), "PROGRESS");
            PendingChanges.flush(new PendingChanges.FlushCallback() {
                @Override
                public void onFlushed() {
                    progress.dismiss();
                    ImpDashboardSettingsWebAppActivity.super.finishWebAppActivity();
                }

                @Override
                public void onFailed() {
                    progress.dismiss();
                    ImpDashboardSettingsWebAppActivity.super.finishWebAppActivity();
                }
            });
        } else {
            super.finishWebAppActivity();
        }
    }

    @Override
    protected boolean allowFeatureIntro() {
        return false;
    }

    @Override
    protected boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    protected int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

}
