/*
 * Keeps a container of combo leg rows in step with the selected-legs model reached through the
 * subscription, and shows the estimated combo premium with a credit or debit label. The
 * constructor registers a listener on the model, and each selection change runs
 * onSelectedLegsUpdated. That call sets the add-stock-leg button, diffs the rows against the map
 * of leg to row view holder, enables the watchlist and order buttons, and refreshes the premium.
 * The edit-mode flag is kept so rows created later get it, and destroy tears the rows down and
 * detaches the listener.
 */
package com.lannelor.shared.activity.combo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

import combo.OptionChainSelectedLeg;
import combo.SelectedLegsModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.NumberUtils;
import utils.S;

public class ComboLegsSelectViewHolder implements IComboLegsSelectViewHolder  {
    public final Context m_context;
    public final ViewGroup m_comboLegsContainer;
    public final TextView m_comboPremiumTextView;
    public final Button m_addStockLegButton;
    public final View m_comboPremiumHolder;
    public final View m_addLegsToWatchlistButton;
    public final View m_orderLegsButton;
    public final Map<OptionChainSelectedLeg, ComboLegsListViewHolderNew> m_comboLegsViewHolders = new HashMap<>();
    public boolean m_editMode = false;
    public final View m_container;
    public final View m_creditLabel;
    public final View m_debitLabel;
    public IOptionChainSubscription m_subscription;

    /**
     * The container must hold every view id looked up here, and the subscription is used at once
     * for the button text and the model, so it has to be set. The closing
     * onSelectedLegsUpdated(false) renders any legs already selected without expanding the combo
     * builder.
     */
    public ComboLegsSelectViewHolder(View container, View addLegsToWatchlistButton, View orderLegsButton, IOptionChainSubscription subscription) {
        m_context = container.getContext();
        m_subscription = subscription;
        m_container = container;
        m_comboLegsContainer = (ViewGroup) container.findViewById(R.id.combo_legs_list);
        m_comboPremiumTextView = (TextView) container.findViewById(R.id.combo_est_premium_value);
        m_creditLabel = container.findViewById(R.id.strategy_builder_credit_label);
        m_debitLabel = container.findViewById(R.id.strategy_builder_debit_label);
        m_addStockLegButton = (Button) container.findViewById(R.id.add_stock_leg_button);
        m_comboPremiumHolder = container.findViewById(R.id.combo_premium_holder);
        m_addLegsToWatchlistButton = addLegsToWatchlistButton;
        m_orderLegsButton = orderLegsButton;
        m_addStockLegButton.setText(m_subscription.isInFuturesMode() ? R.string.ADD_FRONT_LEG_FUT: R.string.ADD_STOCK_LEG);
        m_addStockLegButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stock leg is sent as the non-call (false) leg data of the subscription's
                // add-stock-leg row, with no right or cell mode.
                OptionChainRow row = m_subscription.getAddStockLegRow();
                m_subscription.onLegClick(row.getLegData(false), null, null, false);
            }
        });
        SelectedLegsModel model = legsSelectionModel();
        if (model != null) {
            model.dialogListener(m_legsSelectionListener);
        }
        onSelectedLegsUpdated(false);
    }

    public final SelectedLegsModel legsSelectionModel() {
        return m_subscription != null ? m_subscription.legsSelectionModel() : null;
    }

    /**
     * A true newLegAdded only ever expands a collapsed combo builder and never collapses it. The
     * watchlist and order buttons need at least two legs: one leg leaves them disabled, two enable
     * them.
     */
    public void onSelectedLegsUpdated(boolean newLegAdded) {
        SelectedLegsModel model = legsSelectionModel();
        List<OptionChainSelectedLeg> legs = model != null ? model.legs() : null;
        showAddStockButton(legs);
        // Without a model only the add-stock button is refreshed; rows, buttons and premium keep
        // their last state.
        if (legs == null)
            return;
        updateLegsList(legs);
        m_subscription.legsSelectionModel().onLegListChanged(legs.size());
        if (newLegAdded && m_subscription != null) {
            if (!m_subscription.comboBuilderExpanded()) {
                m_subscription.comboBuilderExpanded(newLegAdded);
            }
        }
        m_addLegsToWatchlistButton.setEnabled(legs.size() > 1);
        m_orderLegsButton.setEnabled(legs.size() > 1);
        updateComboPremium();
    }


    /**
     * With no leg list the button depends only on combo-builder mode and stock-leg permission.
     */
    public final void showAddStockButton(List<OptionChainSelectedLeg> legs) {
        if (legs != null) {
            // a stock leg can be added only while fewer than six legs are selected and none of them is a stock leg
            boolean show = m_subscription.isInComboBuilderMode() && m_subscription.isStkLegAllowed() && legs.size() < 6;
            if (show) {
                for (OptionChainSelectedLeg leg : legs) {
                    if (leg.legData().isStockLeg()) {
                        show = false;
                    }
                }
            }
            BaseUIUtil.visibleOrGone(m_addStockLegButton, show);
        } else {
            BaseUIUtil.visibleOrGone(m_addStockLegButton, m_subscription.isInComboBuilderMode() && m_subscription.isStkLegAllowed());
        }
        m_addStockLegButton.requestLayout();

    }

    public final void updateLegsList(List<OptionChainSelectedLeg> legs) {
        showAddStockButton(legs);
        // Removed legs are gathered first and taken out of the map afterwards, because removing
        // entries while iterating its key set would throw ConcurrentModificationException. Both
        // contains and the map lookups rely on OptionChainSelectedLeg's equals and hashCode.
        List<OptionChainSelectedLeg> removedLegs = new ArrayList<OptionChainSelectedLeg>();
        for (OptionChainSelectedLeg leg : m_comboLegsViewHolders.keySet()) {
            if (!legs.contains(leg)) removedLegs.add(leg);
        }
        for (OptionChainSelectedLeg leg : removedLegs)  {
            ComboLegsListViewHolderNew removedLegVH = m_comboLegsViewHolders.remove(leg);
            removedLegVH.destroy();
            m_comboLegsContainer.removeView(removedLegVH.rowContainer());
        }
        // Existing rows keep their place, and a new leg's row is appended at the end of the
        // container, so view order follows the order in which legs were first seen.
        for (OptionChainSelectedLeg leg : legs) {
            ComboLegsListViewHolderNew legVH = m_comboLegsViewHolders.get(leg);
            if (legVH == null) {
                View rowContainer = LayoutInflater.from(m_context).inflate(R.layout.combo_legs_row_new, m_comboLegsContainer, false);
                legVH = new ComboLegsListViewHolderNew(rowContainer, this, leg);
                m_comboLegsViewHolders.put(leg, legVH);
                m_comboLegsContainer.addView(rowContainer);
            }
            legVH.update();
            legVH.toggleEditMode(m_editMode);
        }
        BaseUIUtil.visibleOrGone(m_comboPremiumHolder, !legs.isEmpty());
        m_container.getParent().requestLayout();
    }



    /**
     * The premium shows with two decimals, or "-" when S.isNull flags it, and the credit or debit
     * label is set from the same number; nothing changes without a model.
     */
    @Override
    public void updateComboPremium() {
        SelectedLegsModel model = legsSelectionModel();
        if (model != null) {
            double comboPremium = model.comboPremium();
            m_comboPremiumTextView.setText(!S.isNull(comboPremium) ? NumberUtils.toString(comboPremium, 2) : "-");
            checkCreditDebitLabel(comboPremium);
        }
    }

    public final void checkCreditDebitLabel(Double comboPremium) {
        // The tip is computed for the 'B' side; the credit label shows only for CREDIT and the
        // debit label only for DEBIT, so any other tip leaves neither shown.
        BaseUIUtil.DebitCreditTip tip = BaseUIUtil.getDebitOrCreditTip('B', comboPremium);
        boolean isCredit = tip == BaseUIUtil.DebitCreditTip.CREDIT;
        BaseUIUtil.visibleOrGone(m_creditLabel, isCredit);
        BaseUIUtil.visibleOrGone(m_debitLabel, tip == BaseUIUtil.DebitCreditTip.DEBIT);
    }

    /**
     * m_prevLegsQty holds the count from the previous change, so a rise counts as an added leg:
     * going from 2 to 3 legs passes true, and 3 to 2 passes false. Because it starts at 0, the
     * first non-empty selection counts as an addition.
     */
    public final SelectedLegsModel.IDialogListener m_legsSelectionListener = new SelectedLegsModel.IDialogListener() {

        public int m_prevLegsQty = 0;

        @Override
        public void onSelectionChanged() {
            SelectedLegsModel model = legsSelectionModel();
            int curLegsCount = model != null ? model.legs().size() : 0;
            onSelectedLegsUpdated(curLegsCount > m_prevLegsQty);
            m_prevLegsQty = curLegsCount;
            m_addLegsToWatchlistButton.setEnabled(curLegsCount > 1);
            m_orderLegsButton.setEnabled(curLegsCount > 1);
        }
    };

    /**
     * Stored so that rows built later by updateLegsList start in the same mode.
     */
    public void toggleEditMode(boolean editMode) {
        m_editMode = editMode;
        for (OptionChainSelectedLeg leg : m_comboLegsViewHolders.keySet()) {
            m_comboLegsViewHolders.get(leg).toggleEditMode(editMode);
        }
    }

    /**
     * Also reports a dialog height of 0 to the combo dialog listener and clears the model's dialog
     * listener, so later selection changes no longer reach this holder.
     */
    public void destroy() {
        m_comboLegsContainer.removeAllViewsInLayout();
        for (ComboLegsListViewHolderNew legVH : m_comboLegsViewHolders.values()) {
            legVH.destroy();
        }
        m_comboLegsViewHolders.clear();
        SelectedLegsModel model = legsSelectionModel();
        if (model != null) {
            SelectedLegsModel.IComboDialogListener dialogListener = model.comboDialogListener();
            if (dialogListener != null) {
                dialogListener.onDialogHeightChanged(0);
            }
            model.dialogListener(null);
        }
    }
}
