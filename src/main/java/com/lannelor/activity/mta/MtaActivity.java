/*
 * Hosts a single MtaFragment and sends every way of leaving through the fragment's navigateAway:
 * opening search, pressing back, and the nav menu button when the screen is not a navigation root.
 * The fragment gets the launching intent's extras, and it also supplies the subscription the
 * activity reports. The remaining overrides set theming, the header button and the title layout
 * for the base activity.
 */
package com.lannelor.activity.mta;

import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.main.IAwayNavigationActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.QueryContractStarter;

public class MtaActivity extends BaseSingleFragmentActivity<MtaFragment> implements IAwayNavigationActivity, IConditionalNavigationRootActivity {

    @Override
    public MtaFragment createFragment() {
        MtaFragment result = new MtaFragment();
        // The fragment gets the launching intent's extras as its arguments, so whatever the caller
        // put in the intent reaches it.
        result.setArguments(getIntent().getExtras());
        return result;
    }

    @Override
    public View.OnClickListener getSearchClickListener() {
        return view -> navigateAway(() -> startActivity(QueryContractStarter.simpleQueryContractIntent(MtaActivity.this)));
    }

    @Override
    public void navigateAway(Runnable action) {
        mtaFragment().navigateAway(action);
    }

    private MtaFragment mtaFragment() {
        return fragment();
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public BaseSubscription getSubscription() {
        return fragment().getSubscription();
    }

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public void onNavMenuClick(View v) {
        // Off the root, the menu button acts like back, so it also goes through the fragment's
        // navigateAway.
        if (openInRoot()) {
            super.onNavMenuClick(v);
        } else {
            onBackPressed();
        }
    }
        
    @Override
    public void onBackPressed() {
        // super.onBackPressed runs only when the fragment runs the callback, so the fragment
        // decides whether and when back really leaves.
        fragment().navigateAway(() -> super.onBackPressed());
    }

    @Override
    public boolean showHeaderFyiButton() {
        return false;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_nofyi_back;
    }

}
