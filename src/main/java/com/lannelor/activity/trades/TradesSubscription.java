/*
 * Binds a trades data model to the subscription lifecycle. Subscribing starts the model's feed
 * with the current filter, unsubscribing stops it, and table changes are forwarded to the attached
 * TradesFragment if one is showing. The anonymous model shows messages in an alert dialog, runs
 * repaint work on the UI thread, and reads market data flags that setFlags can swap out. A
 * LiveData boolean tracks local search mode for lifecycle-bound observers. setFilter stores a new
 * filter or a day-based default, optionally resubscribes or starts the subscription, and clears
 * stale rows.
 */
package com.lannelor.activity.trades;

import amc.datamodel.orders.SymbolFilter;
import amc.datamodel.trades.TradesDataModel;
import amc.datamodel.trades.TradesFilter;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.liveorders.OrdersTradesBaseSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.util.IBaseCallBack;
import com.connection.util.BaseUtils;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

public class TradesSubscription extends OrdersTradesBaseSubscription {
    /**
     * Replaced wholesale by setFlags; the model reads it through flags() on each call, so a new
     * holder takes effect without rebuilding the model.
     */
    public FlagsHolder m_mktDataFlags = new FlagsHolder();
    /**
     * Starts false, so observers see a defined value before anything is set.
     */
    public final MutableLiveData m_localSearchModeEnabledState = new MutableLiveData<>(false);

    @Override
    public TradesFilter filter() {
        // Narrowing cast that assumes the stored filter is a TradesFilter, which holds for every
        // filter setFilter stores.
        return (TradesFilter) super.filter();
    }

    /**
     * Field initializers run before the constructor body, so the model already exists when the
     * constructor attaches the change listener.
     */
    public TradesDataModel m_dataModel = new TradesDataModel() {
        @Override
        public void showMsg(final String text) {
            // With no fragment or no activity attached, no dialog is shown and the message is
            // dropped.
            Activity activity = fragment()==null ? null : fragment().getFragment().getActivity();
            if (activity != null) {
                new AlertDialog.Builder(activity)
                        .setMessage( text )
                        .setPositiveButton(R.string.CLOSE, (arg0, arg1) -> {
                        })
                        .create()
                        .show();
            }
        }

        @Override
        public void runInEventThread(final Runnable repaint) {
            Activity activity = fragment()==null ? null : fragment().getFragment().getActivity();
            // Without an activity, falls back to platform-level UI dispatch so the repaint still
            // runs.
            if (activity == null) {
                BaseTwsPlatform.invokeInUIThread( repaint);
            } else {
                activity.runOnUiThread(repaint);
            }
        }

        @Override
        public FlagsHolder flags() {
            return m_mktDataFlags;
        }
    };
    /**
     * Day index that setFilter uses as a bit position when no explicit filter is given.
     */
    public int m_tradesDaySelected;

    public Boolean getCurrentLocalSearchModeEnabledState(){
        // Returns false rather than null when the LiveData value is null.
        return Boolean.TRUE.equals(m_localSearchModeEnabledState.getValue());
    }

    public void setLocalSearchModeEnabledState(boolean newState){
        // LiveData.setValue must be called on the main thread.
        m_localSearchModeEnabledState.setValue( newState  );
    }

    public final void addLocalSearchModeEnabledStateObserver(LifecycleOwner owner, Observer observer) {
        // Observers tied to the owner are removed automatically when that owner is destroyed.
        m_localSearchModeEnabledState.observe(owner, observer);
    }

    public final void removeLocalSearchModeEnabledStateObserver(Observer observer) {
        m_localSearchModeEnabledState.removeObserver(observer);
    }

    public TradesSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);

        IBaseCallBack tableChangedListener = change -> {
            logger().log("TradesDataModel.TableChanged");
            final IBaseFragment fragment = fragment();
            Fragment fragmentAsTradesFragment = fragment == null ? null : fragment.getFragment();
            // instanceof is also false for null, so this covers both "no fragment" and "another
            // fragment type".
            if (fragmentAsTradesFragment instanceof TradesFragment) {
                TradesFragment tradesFragment = (TradesFragment) fragmentAsTradesFragment;
                tradesFragment.dataChanged((TradesDataModel.TradesUpdateEvents) change);
            }
        };
        m_dataModel.changeListener(tableChangedListener);
    }

    public boolean setFlags(FlagsHolder fh) {
        FlagsHolder prev = m_mktDataFlags;
        m_mktDataFlags = fh;
        // Reports whether the market data fields differ between the old and new holder, so the
        // caller can tell whether the swap matters.
        return MktDataField.isChanged(prev, fh);
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // Starts the model's feed only after the base subscribe, using whatever filter is current
        // at that moment.
        m_dataModel.subscribeData(filter());

    }

    @Override
    public void resubscribe() {
        logger().log(" resubscribe");
        super.resubscribe();
        final IBaseFragment fragment = fragment();
        Fragment fragmentAsTradesFragment = fragment == null ? null : fragment.getFragment();
        if (fragmentAsTradesFragment instanceof TradesFragment) {
            TradesFragment tradesFragment = (TradesFragment) fragmentAsTradesFragment;
            tradesFragment.resubscribed();
        }
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        // Stops the model's feed after the base unsubscribe has run.
        m_dataModel.unsubscribeData();
    }

    @Override
    public boolean setFilter(SymbolFilter filter, boolean resubscribeIfNeeded) {
        logger().log("setFilter " + filter + " resubscribeIfNeeded = " + resubscribeIfNeeded);
        TradesFilter tradesFilter = (TradesFilter) filter;
        // With no filter given, compares against the filter for the selected day bit; for example
        // day 2 gives 1 << 2 = 4. The stored filter is this effective filter.
        TradesFilter effectiveFilter = (tradesFilter != null) ? tradesFilter : TradesFilter.getFilterByDays(1 << m_tradesDaySelected);
        // Nothing changes when the effective filter equals the stored one: the method returns
        // false and keeps the existing data.
        if (!BaseUtils.equals(filter(), effectiveFilter)) {
            filter(effectiveFilter);
            if (resubscribeIfNeeded) {
                // An active subscription is resubscribed so the new filter applies; an inactive
                // one is switched on instead.
                if (subscribed()) {
                    resubscribe();
                } else {
                    setSubscribed(true);
                }
            }

            // Clears rows from the old filter, even when resubscribeIfNeeded is false.
            m_dataModel.clearData();

            return true;
        }
        return false;
    }

    public TradesDataModel dataModel() {
        return m_dataModel;
    }

    public int tradesDaySelected() {
        return m_tradesDaySelected;
    }

    public void tradesDaySelected(int tradesDaySelected) {
        m_tradesDaySelected = tradesDaySelected;
    }
}
