/*
 * Pull-to-refresh adapter for the portfolio list that shows a one-time confirmation banner.
 * onPulledDown records the pull. onSnapshot enables pulling and closes the refresh indicator. If
 * the banner is allowed and a pull was pending, it shows the refreshed text for 2000 ms, then
 * turns the banner off in Config and restores the default text.
 */
package com.lannelor.activity.portfolio;

import android.app.Activity;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.OneWayScrollPaceableRecyclerView;
import com.lannelor.ui.table.PullDownAdapter;

import utils.Timer;

public abstract class BasePortfolioPullDownAdapter extends PullDownAdapter {
    public boolean m_pulledDown;
    /**
     * The banner stays hidden until the first snapshot arrives, even if Config allows it.
     */
    public boolean m_gotSnapshot;
    public String m_bannerMessage = L.getString(R.string.PULL_DOWN_TO_REFRESH_SORT);

    public BasePortfolioPullDownAdapter(OneWayScrollPaceableRecyclerView recyclerView, SwipeRefreshLayout swipeRefreshLayout) {
        super(recyclerView, swipeRefreshLayout);
    }

    public void onSnapshot() {
        m_gotSnapshot = true;
        setEnabled(true);

        if (showBannerContainer() && m_pulledDown) {
            m_bannerMessage = L.getString(R.string.SORT_REFRESHED);
            notifyHeaderChange();

            // The activity is checked before posting and again on the UI thread, since it can go
            // away during the delay.
            Timer.runLater("hide banner", 2000L, () -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread( () -> {
                        if (getActivity() != null) {
                            onCloseHeaderBanner();
                            m_bannerMessage = L.getString(R.string.PULL_DOWN_TO_REFRESH_SORT);
                        }
                    });
                }
            });
        }

        // Closes the indicator and clears the pull, so a later snapshot without a pull does not
        // show the banner.
        close();
        m_pulledDown = false;
    }

    public void onCloseHeaderBanner() {
        // Persists the choice, so showBannerContainer stays false from now on.
        Config.INSTANCE.showPortfolioPullDownBanner(false);
        notifyHeaderChange();
    }

    abstract public Activity getActivity();

    public boolean showBannerContainer() {
        return m_gotSnapshot && Config.INSTANCE.showPortfolioPullDownBanner();
    }

    public String getBannerText() {
        return m_bannerMessage;
    }

    @Override
    public void onPulledDown() {
        m_pulledDown = true;
    }
}
