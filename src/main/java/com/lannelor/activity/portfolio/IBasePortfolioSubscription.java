/*
 * What a portfolio subscription offers its adapter: the loading state, a way to clear it, and the
 * subscription for expanded rows.
 */
package com.lannelor.activity.portfolio;

import com.lannelor.shared.activity.base.IExpandedRowSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;

public interface IBasePortfolioSubscription {
    StatefullSubscription.HourglassState loadingState();

    IExpandedRowSubscription expandedRowSubscription();

    void clearLoadingState();
}
