/*
 * Lens settings screens are hosted in a web app activity, and finishing one can first apply the
 * default impact regions. The activity holds back CQE toasts for first-time users and turns off
 * the feature intro and the impact trade launchpad. When IMPORT_IMPACT_WATCHLIST is set,
 * finishWebAppActivity shows a progress dialog and waits for WatchlistToCcpStorageMgr to report
 * back before it finishes.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.settings;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.ui.ProgressDialogFragment;

import cqe.CQEToastMessage;

import notify.AsyncToastMessage;

public abstract class BaseLensSettingsWebAppActivity<Frag extends BaseLensSettingsWebAppFragment> 
        extends RestWebAppActivity<Frag>{

    // CQE toasts are suppressed for first-time users
    @Override
    public boolean allowToShowBottomSheet(AsyncToastMessage toast) {
        // The first-time flag is read from the launching intent and defaults to false when the
        // extra is absent.
        boolean firstTime = getIntent().getBooleanExtra("com.lannelor.activity.melneno.restapiwebapp.impactdashboard.firsttimeuser", false);
        // A non-CQE toast is allowed in every case. A CQE toast is allowed only when firstTime is
        // false, so a first-time launch returns false for it.
        return toast instanceof CQEToastMessage ? !firstTime : true;
    }

    @Override
    public boolean allowFeatureIntro() {
        return false;
    }

    @Override
    public void finishWebAppActivity() {
        // Both a saved instance state and an activity already finishing end the call here, so the
        // progress dialog is never shown in either case.
        if (states().saveInstanceState() || isFinishing())
            return;

        if (WatchlistToCcpStorageMgr.IMPORT_IMPACT_WATCHLIST) {

            final ProgressDialogFragment progress = new ProgressDialogFragment();
            progress.init(false, null);

            // show
            progress.show(((BaseLensSettingsWebAppFragment) fragment()).getFragment().getChildFragmentManager(), "PROGRESS");

            // start work (maybe)
            WatchlistToCcpStorageMgr.applyImpactRegionDefaultsIfNeeded(new WatchlistToCcpStorageMgr.IChangedListener() {
                @Override
                public void changedList() {
                    // The listener may be called after the activity has saved its state or started
                    // finishing, so the same guard runs again. In that case the dialog is not
                    // dismissed and the activity does not finish.
                    if (states().saveInstanceState() || isFinishing())
                        return;

                    progress.dismiss();
                    // The qualified super call is needed inside the anonymous listener. A plain
                    // finishWebAppActivity() would re-enter this override and start the import and
                    // dialog again.
                    BaseLensSettingsWebAppActivity.super.finishWebAppActivity();
                }

                @Override
                public void unchangedList() {
                    if (states().saveInstanceState() || isFinishing())
                        return;
                    progress.dismiss();
                    BaseLensSettingsWebAppActivity.super.finishWebAppActivity();
                }
            });
        }
        else {
            super.finishWebAppActivity();
        }
    }


    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public abstract Frag createFragment();
}
