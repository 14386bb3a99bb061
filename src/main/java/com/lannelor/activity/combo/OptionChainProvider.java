/*
 * Adapts an OptionChainActivity to the IOptionChainProvider interface so that shared option chain
 * code can drive it. Each method forwards to the activity with the same arguments and returns the
 * activity's result. A few calls are renamed on the way: the show and dismiss ...SelectDialog
 * methods map to the activity's ...Selection methods, and currentAdapterInitScrollAndSubscribe
 * goes through getCurrentAdapter. Apart from the activity reference it keeps no state, so the
 * order and thread of calls are governed by the activity.
 */
package com.lannelor.activity.combo;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.activity.combo.IOptionChainProvider;
import com.lannelor.shared.activity.combo.IOptionChainSubscription;
import com.lannelor.shared.activity.combo.OptionChainPage;
import com.lannelor.shared.activity.combo.OptionChainPageTracker;
import com.lannelor.shared.activity.combo.OptionChainRow;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.ui.ViewSwiper;

import combo.OptionChainLegData;

import contract.Right;

import java.util.List;

import utils.ArString;

public class OptionChainProvider implements IOptionChainProvider
{
    /**
     * The wrapped activity is set once in the constructor, and every call on this provider ends up
     * there.
     */
    public final OptionChainActivity m_activity;

    public OptionChainProvider(OptionChainActivity activity)
    {
        m_activity = activity;
    }

    @Override
    public Activity getActivity()
    {
        // The concrete OptionChainActivity is handed out as a plain Activity.
        return m_activity;
    }

    @Override
    public void subscribe()
    {
        m_activity.subscribe();
    }

    @Override
    public void onModeChanged(boolean isStockMode)
    {
        m_activity.onModeChanged(isStockMode);
    }

    @Override
    public void onFail()
    {
        m_activity.onFail();
    }

    @Override
    public boolean targetActivityIsDefined()
    {
        return m_activity.targetActivityIsDefined();
    }

    @Override
    public void dismissComboOptionsSelectDialog()
    {
        // The interface's names end in Dialog and the activity's in Selection. This method and the
        // next three pair them as show with show and dismiss with dismiss, though their order
        // differs between the two lists.
        m_activity.dismissComboOptionsSelection();
    }

    @Override
    public void showComboLegsSelectDialog()
    {
        m_activity.showComboLegsSelection();
    }

    @Override
    public void dismissComboLegsSelectDialog()
    {
        m_activity.dismissComboLegsSelection();
    }

    @Override
    public void showComboOptionsSelectDialog()
    {
        m_activity.showComboOptionsSelection();
    }

    @Override
    public void selectPage(String expiry)
    {
        m_activity.selectPage(expiry);
    }

    @Override
    public void onExpiriesLoaded(ArString calls, ArString puts, ArString exercises,
                                 ArString expiryWeeks)
    {
        m_activity.onExpiriesLoaded(calls, puts, exercises, expiryWeeks);
    }

    @Override
    public void onExchangeChoicesLoaded(ArString primaryExchanges)
    {
        m_activity.onExchangeChoicesLoaded(primaryExchanges);
    }

    @Override
    public boolean onExchangeChanged(String primaryExcg)
    {
        // The activity's boolean answer is passed back unchanged.
        return m_activity.onExchangeChanged(primaryExcg);
    }

    @Override
    public void onSettingsChanged()
    {
        m_activity.onSettingsChanged();
    }

    @Override
    public void currentAdapterInitScrollAndSubscribe()
    {
        // The adapter is looked up again on each call, so a page switch between calls changes
        // which adapter is initialised and subscribed.
        m_activity.getCurrentAdapter().initScrollAndSubscribe();
    }

    @Override
    public IRecordListenable headerListenable()
    {
        return m_activity.headerListenable();
    }

    @Override
    public IRecordListenable pricePanelListenable()
    {
        return m_activity.pricePanelListenable();
    }

    @Override
    public IOptionChainSubscription getSubscription()
    {
        return m_activity.getSubscription();
    }

    @Override
    public View findViewById(int id)
    {
        // This is Activity.findViewById, which searches the activity's current view hierarchy and
        // returns null when the id is not in it.
        return m_activity.findViewById(id);
    }

    @Override
    public void onComboBuilder()
    {
        m_activity.onComboBuilder();
    }

    @Override
    public void runOnUiThread(Runnable runnable)
    {
        // This is Activity.runOnUiThread, which runs the runnable at once when called on the UI
        // thread and otherwise posts it to the UI thread's queue.
        m_activity.runOnUiThread(runnable);
    }

    @Override
    public void requestLegDetails(OptionChainPage page, List expirePageRows)
    {
        // The rows arrive as a raw List and are passed on unchanged, with no element type checked
        // here.
        m_activity.requestLegDetails(page, expirePageRows);
    }

    @Override
    public boolean onLegClick(OptionChainLegData legData, Right right, String legName, boolean isEquity)
    {
        // Returns the activity's boolean answer to the leg click, with the leg data, right, name
        // and equity flag passed through as given.
        return m_activity.onLegClick(legData, right, legName, isEquity);
    }

    @Override
    public ViewSwiper swiper()
    {
        return m_activity.swiper();
    }

    @Override
    public OptionChainPageTracker pageTracker()
    {
        return m_activity.pageTracker();
    }

    @Override
    public OptionChainTableAdapter getCurrentAdapter()
    {
        // Narrows the interface's return type to the concrete OptionChainTableAdapter that the
        // activity supplies.
        return m_activity.getCurrentAdapter();
    }

    @Override
    public void swipeAnimationEnded()
    {
        m_activity.swipeAnimationEnded();
    }

    @Override
    public void refreshStockLegButton()
    {
        m_activity.refreshStockLegButton();
    }

    @Override
    public void openChainSettings(String optionChainPage)
    {
        // The page string is forwarded unchanged to the activity's settings screen.
        m_activity.openChainSettings(optionChainPage);
    }
}
