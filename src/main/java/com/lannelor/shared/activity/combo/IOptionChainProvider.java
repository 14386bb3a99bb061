/*
 * Host of an option chain screen: it shows and dismisses the combo dialogs, takes loaded expiries,
 * exchanges, mode, settings and failure events, and exposes the activity, swiper, current table
 * adapter, subscription and page tracker.
 */
package com.lannelor.shared.activity.combo;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.ui.ViewSwiper;

import combo.OptionChainLegData;

import contract.Right;

import java.util.List;

import utils.ArString;

public interface IOptionChainProvider {
    void showComboOptionsSelectDialog();
    void showComboLegsSelectDialog();
    void onExpiriesLoaded(ArString expiry1List, ArString expiry2List, ArString expiry3List, ArString expiry4List);
    void onModeChanged(boolean isComboFactory);
    Activity getActivity();
    boolean targetActivityIsDefined();
    void currentAdapterInitScrollAndSubscribe();
    ViewSwiper swiper();
    boolean onExchangeChanged(String exchange);
    /**
     * Takes the same parameters as the subscription's onLegClick.
     */
    boolean onLegClick(OptionChainLegData legData, Right rightClicked, String cellMode, boolean addStockLeg);
    void onExchangeChoicesLoaded(ArString allExchanges);
    IOptionChainSubscription getSubscription();
    View findViewById(int id);
    void requestLegDetails(OptionChainPage pageToRequest, List legs);
    void swipeAnimationEnded();
    IOptionChainTableAdapter getCurrentAdapter();
    void openChainSettings(String s);
    void onFail();
    void selectPage(String tittle);
    void onSettingsChanged();

    IRecordListenable pricePanelListenable();
    IRecordListenable headerListenable();
    void subscribe();
    void dismissComboOptionsSelectDialog();
    void dismissComboLegsSelectDialog();
    void onComboBuilder();
    /**
     * HeaderAdapter posts its record-driven text updates through this.
     */
    void runOnUiThread(Runnable runnable);
    OptionChainPageTracker pageTracker();
    void refreshStockLegButton();

}
