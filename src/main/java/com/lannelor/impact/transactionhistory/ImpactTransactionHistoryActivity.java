/*
 * Hosts the transaction-history fragment in a single-fragment activity and passes the launching
 * intent's extras to it as arguments. Every toolbar's navigation icon goes back, and each
 * title_text present is set to the transaction-history label. The nav menu and trade launchpad are
 * off; theming and wide screen are on.
 */
package com.lannelor.impact.transactionhistory;

import android.os.Bundle;
import android.widget.TextView;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsToolbar;

import java.util.List;

public class ImpactTransactionHistoryActivity extends BaseSingleFragmentActivity<ImpactTransactionHistoryFragment> {
    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        List<TwsToolbar> twsToolbars = getTwsToolbars();
        for(TwsToolbar toolbar: twsToolbars) {
            toolbar.getNavigationView().setOnClickListener((v) -> onBackPressed());
            // Toolbars without a title_text view keep their existing title, but their navigation
            // still goes back.
            TextView title = (TextView) toolbar.findViewById(R.id.title_text);
            if(title != null) {
                title.setText(R.string.NAVMENU_TRANSACTION_HISTORY);
            }
        }
    }

    @Override
    public ImpactTransactionHistoryFragment createFragment() {
        ImpactTransactionHistoryFragment f = new ImpactTransactionHistoryFragment();
        f.setArguments(getIntent().getExtras());
        return f;
    }

    @Override
    public boolean allowShowNavMenu() { return false; }

    @Override
    public int customTitleLayoutId() {
        return R.layout.impact_window_title_account_chooser;
    }

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
