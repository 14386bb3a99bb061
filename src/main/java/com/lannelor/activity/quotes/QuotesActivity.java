/*
 * Root-capable activity that hosts one QuotesFragment and forwards its quotes queries
 * (subscription, page tracker, adapter, config items, search) to it. Whether it acts as navigation
 * root comes from openInRoot. That decides the toolbar menu image and whether the nav button opens
 * the menu or goes back. Activity results reach the fragment only under narrow conditions. The
 * fragment's import dialog takes priority over the paper-account disclaimer and answers the
 * post-migration check.
 */
package com.lannelor.activity.quotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.ActivityLogic;
import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.BaseActivityLogic;
import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.base.IRootActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.quotes.IQuotesAdapter;
import com.lannelor.shared.activity.quotes.IQuotesProvider;
import com.lannelor.shared.activity.quotes.IQuotesSubscription;
import com.lannelor.shared.activity.quotes.QuotesPageTracker;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.RootActivityDescription;

import control.Control;

import java.util.List;

import utils.S;

public class QuotesActivity extends BaseSingleFragmentActivity<BaseRegularQuotesFragment>
        implements IRootActivity, IQuotesProvider, IConditionalNavigationRootActivity {

    @Override
    public boolean isNavigationRoot() {
        return openInRoot();
    }

    @Override
    public IQuotesSubscription quotesSubscription() {
        return fragment().quotesSubscription();
    }

    @Override
    public QuotesPageTracker pageTracker() {
        return fragment().pageTracker();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // The menu image follows isNavigationRoot, matching how onNavMenuClick behaves.
        BaseUIUtil.setTWSToolbarMenuImage(getTwsToolbar(), isNavigationRoot());
    }

    @Override
    public BaseRegularQuotesFragment createFragment() {
        QuotesFragment quotesFragment = new QuotesFragment();
        // The fragment receives the launching intent's extras as its arguments.
        quotesFragment.setArguments(getIntent().getExtras());
        return quotesFragment;
    }

    @Override
    public void onNavMenuClick(View view) {
        // As a non-root page the nav button acts like back instead of opening the menu.
        if (isNavigationRoot()) {
            super.onNavMenuClick(view);
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // The title is refreshed from the fragment on every resume.
        setTitle(fragment().getTitle());
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        if (Control.logAll()) {
            S.debug(
                    "QuotesActivity.onActivityResult() requestCode=" + requestCode + "; resultCode="
                            + resultCode + "; data=" + data);
        }
        // Results are forwarded only with data present and RESULT_OK, while
        // super.onActivityResultGuarded still runs in every case.
        if (data != null && resultCode == Activity.RESULT_OK) {
            // only request codes without the upper 16 bits set
            if ((requestCode >> 16) == 0 &&
                    !ActivityStackCollapser.instance().isCollapsing()) {
                // For example 42 >> 16 is 0, so that result is forwarded. 0x10005 >> 16 is 1 and
                // any negative code gives -1, so both are skipped. Results arriving while
                // ActivityStackCollapser is collapsing are skipped too.
                fragment().setActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void startSearch() {
        fragment().startSearch(this);
    }

    @Override public BaseActivityLogic createBaseActivityLogic(BaseActivityLogic.IBaseActivity iActivity) {
        return new ActivityLogic(iActivity) {
            // The post-migration step check is answered by whether the fragment shows its import
            // dialog.
            @Override public boolean checkAfterFenleMexMigrateSteps() {
                return QuotesActivity.this.fragment().displayImportDialogIfNeeded();
            }
        };
    }

    @Override
    public IQuotesAdapter getIQuotesAdapter() {
        return fragment().getIQuotesAdapter();
    }

    @Override
    public RootActivityDescription description() {
        return new RootActivityDescription(QuotesActivity.class);
    }

    @Override public List<PageConfigContext> configItemsList() {
        return fragment().configItemsList();
    }

    @Override public void onNoPaperAccountDisclaimerDialogNeeded(BaseActivityLogic logic) {
        S.log("onNoPaperAccountDisclaimerDialogNeeded()");
        // When the fragment shows its import dialog, the superclass disclaimer flow is skipped.
        if (!fragment().displayImportDialogIfNeeded()) {
            super.onNoPaperAccountDisclaimerDialogNeeded(logic);
        }
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_3dot;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsWideScreen() {
        return true;
    }
}
