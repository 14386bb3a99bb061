/*
 * Provides the Android shell for the watchlist sync screen, while a WatchlistSyncActLogic instance
 * does the work. The activity inflates the layout, builds the logic object, and forwards each
 * lifecycle callback and each IWatchlistSyncProvider method to it. The logic is created in
 * onCreateGuarded, so every other callback depends on that having run first. The anonymous
 * subclass adds the one app-specific hook: reloading the quote pages after watchlists change.
 */
package com.lannelor.activity.storage;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.quotes.QuotesSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.quotes.IQuotesSubscription;
import com.lannelor.shared.activity.storage.IWatchlistSyncProvider;
import com.lannelor.shared.activity.storage.WatchlistSyncActLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.QuotePagePersistentItem;

import java.util.Vector;

import utils.S;

public class WatchlistSyncActivity extends BaseActivity implements IWatchlistSyncProvider {
    /**
     * Assigned only in onCreateGuarded; the forwarding methods use it without a null check, so it
     * must exist before any of them runs.
     */
    private WatchlistSyncActLogic m_logic;

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setContentView(R.layout.watchlist_sync);
        getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        m_logic = new WatchlistSyncActLogic() {
            @Override
            public void refreshWatchlistView() {
                // The quotes subscription is reached through the subscription manager and its
                // pages are reloaded; when there is none, nothing is refreshed and only the log
                // line records the call.
                IQuotesSubscription qSubscription = SharedFactory.getSubscriptionMgr().quotesSubscription();
                S.log("refreshWatchlistView()  qSubscription=" + qSubscription);
                if (qSubscription != null) {
                    ((QuotesSubscription) qSubscription).reLoadPages();
                }
            }
        };
        // The window's decor view is passed as the root, so the logic looks up its widgets in the
        // layout set above; setContentView has to come first.
        m_logic.onCreateGuarded(this, getWindow().getDecorView(), savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        m_logic.onPause();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        m_logic.onResumeGuarded();
    }

    @Override
    public void onSaveInstanceStateGuarded(Bundle outState) {
        super.onSaveInstanceStateGuarded(outState);

        m_logic.onSaveInstanceStateGuarded(outState);
    }

    @Override
    public void onRestoreInstanceStateGuarded(Bundle savedInstanceState) {
        super.onRestoreInstanceStateGuarded(savedInstanceState);

        // Restored state goes to loadInstanceState, which pairs with onSaveInstanceStateGuarded
        // writing into the same bundle.
        m_logic.loadInstanceState(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // The logic gets the first chance at each dialog id; a null result hands the id to the
        // base activity.
        final Dialog dlg = m_logic.onCreateDialog(id);
        return dlg != null ? dlg : super.onCreateDialog(id);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        m_logic.onPostCreate(savedInstanceState);
    }

    @Override
    public void checkMergeStartButtonEnabled() {
        m_logic.checkMergeStartButtonEnabled();
    }

    @Override
    public boolean numWatchlistsExceeded() {
        return m_logic.numWatchlistsExceeded();
    }

    @Override
    public void setDownloadProgress(int progress) {
        m_logic.setDownloadProgress(progress);
    }

    @Override
    public void dismissDownloadProgressDialog(boolean showWarning) {
        m_logic.dismissDownloadProgressDialog(showWarning);
    }

    @Override
    public void showNotFoundInfo() {
        m_logic.showNotFoundInfo();
    }

    @Override
    public void handleRebuildWatchlists(Vector unsupported, boolean wlChanged) {
        m_logic.handleRebuildWatchlists(unsupported, wlChanged);
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }
}
