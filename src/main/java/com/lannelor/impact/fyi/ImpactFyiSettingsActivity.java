/*
 * Hosts the FYI settings fragment and restarts itself in read-write mode whenever the client
 * reports a read-only paid user, checking on create and again on every resume. The remaining
 * overrides fix a back-arrow title layout without FYI, and turn off the options menu, the header
 * FYI button and the trade launchpad.
 */
package com.lannelor.impact.fyi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.NonNull;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.interfaces.SharedFactory;

public class ImpactFyiSettingsActivity extends BaseSingleFragmentActivity {

    @NonNull
    @Override
    public IBaseFragment createFragment() {
        return new ImpactFyiSettingsFragment();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The same check runs in onResumeGuarded, so a user who became read-only while this screen
        // was paused is also redirected.
        if (SharedFactory.getClient().isReadOnlyPaidUser()) {
            finish();
            // finish() is called before the restart so this instance leaves the back stack. The
            // new intent uses getClass(), so a subclass restarts as itself.
            roRwSwitchLogic().startActivityRwMode(new Intent(this, getClass()));
        }
        // The toolbar navigation icon acts as the back button.
        getTwsToolbar().getNavigationView().setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onResumeGuarded() {
        if (SharedFactory.getClient().isReadOnlyPaidUser()) {
            finish();
            roRwSwitchLogic().startActivityRwMode(new Intent(this, getClass()));
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }
}
