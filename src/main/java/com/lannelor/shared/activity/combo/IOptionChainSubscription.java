/*
 * Market-data side of the option chain: mode switching, strike and leg-detail requests, the
 * selected-legs model, last error and fail action, and stored header and price-panel record
 * listeners.
 */
package com.lannelor.shared.activity.combo;

import com.lannelor.shared.md.RecordListener;

import combo.OptionChainLegData;
import combo.SelectedLegsModel;

import contract.Right;

import utils.ArrayList;

public interface IOptionChainSubscription {
    boolean changeMode(boolean isMarket);

    OptionChainRow getAddStockLegRow();

    String lastError();

    boolean isInFuturesMode();

    boolean isInComboBuilderMode();

    boolean isStkLegAllowed();

    boolean onLegClick(OptionChainLegData legData, Right rightClicked, String cellMode, boolean addStockLeg);

    /**
     * legsList uses the utils.ArrayList type imported here, not the java.util one.
     */
    void requestLegDetails(OptionChainPage pageToRequest, ArrayList legsList);

    void requestStrikes(OptionChainPage pageToRequest);

    SelectedLegsModel legsSelectionModel();

    OptionChainSubscriptionLogic.OnFailAction lastOnFailAction();

    void comboBuilderExpanded(boolean isExpanded);

    /**
     * ComboLegsSelectViewHolder reads this before calling the setter above.
     */
    boolean comboBuilderExpanded();

    boolean setSelectedExpiry(String expiry);

    RecordListener headerRecordListener();

    /**
     * HeaderAdapter sets this only when the getter returns null.
     */
    void headerRecordListener(RecordListener recordListener);

    void resubscribeMktDataIfNeeded(String message);

    RecordListener pricePanelRecordListener();

    void pricePanelRecordListener(RecordListener recordListener);

    OptionChainPageTracker pageTracker();
}
