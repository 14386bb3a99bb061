/*
 * Extends the base buttons panel adapter with two image buttons, add-to-watchlist and
 * create-alert. It looks them up inside the panel, adds them to the panel ahead of the base
 * buttons and appends them to the button list. On each panel update it wires them to the shared
 * click listener. The create-alert button is shown only when the provider's record allows
 * conditional orders, and hiding the panel is turned into a no-op.
 */
package com.lannelor.activity.contractdetails4;

import android.widget.ImageView;

import com.lannelor.activity.contractdetails.BaseButtonsPanelAdapter;
import com.lannelor.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import com.lannelor.activity.contractdetails.TradingRestrictedBottomSheetDialog;
import com.lannelor.activity.contractdetails2.IButtonsPanelAdapterProvider;
import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;

import control.Record;

import java.util.List;

public class ButtonsPanelAdapter4 extends BaseButtonsPanelAdapter {

    public ImageView m_addToWatchlistButton;
    public ImageView m_createAlertButton;

    public ButtonsPanelAdapter4(IButtonsPanelAdapterProvider a_provider) {
        super(a_provider);
    }

    /**
     * Left empty, so this call never hides the panel; visibility is decided in showPanelUpdate
     * instead.
     */
    @Override
    public void hideButtonsPanel() {
        // do nothing
    }

    public void showPanelUpdate() {
        super.showPanelUpdate();
        m_addToWatchlistButton.setOnClickListener(m_onClickListener);
        m_createAlertButton.setOnClickListener(m_onClickListener);

        // The cast assumes the provider given to the constructor is an
        // IButtonsPanelAdapterProvider. Visibility is recomputed only when the provider asks for
        // the panel, and then the whole panel is gone if hideAllButtons is true.
        IButtonsPanelAdapterProvider provider = (IButtonsPanelAdapterProvider) m_provider;
        if (provider.showButtonsPanel()) {
            updateVisiblityBasesOnPermissions();
            BaseUIUtil.visibleOrGone(m_buttonsPanel, !provider.hideAllButtons());
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog tradeRestrictionBottomDialog(CharSequence tradeRestriction) {
        return TradingRestrictedBottomSheetDialog.newInstance(tradeRestriction);
    }

    /**
     * Must run before showPanelUpdate, addBaseButtons and buttons, which all dereference the two
     * fields found here.
     */
    public void initializeNonTradingControls() {
        super.initializeNonTradingControls();
        m_addToWatchlistButton = m_buttonsPanel.findViewById(R.id.add_to_watchlist);
        m_createAlertButton = m_buttonsPanel.findViewById(R.id.create_alert);
    }

    /**
     * The two buttons are added before super runs, so they precede the base buttons in the panel's
     * child order.
     */
    public void addBaseButtons() {
        m_buttonsPanel.addView(m_addToWatchlistButton);
        m_buttonsPanel.addView(m_createAlertButton);
        super.addBaseButtons();
    }

    /**
     * @return a modifiable list of the panel's buttons.
     */
    public List buttons() {
        // The two extra buttons are appended after the base buttons, the reverse of the order used
        // in addBaseButtons.
        List list = super.buttons();
        list.add(m_addToWatchlistButton);
        list.add(m_createAlertButton);
        return list;
    }

    @Override
    public void updateVisiblityBasesOnPermissions() {
        super.updateVisiblityBasesOnPermissions();

        // Applied after the base visibility update; the watchlist button gets no extra rule here.
        Record record = ((IButtonsPanelAdapterProvider) m_provider).record();
        boolean allowInConditionalOrders = record.allowInConditionalOrders();
        BaseUIUtil.visibleOrGone(m_createAlertButton, allowInConditionalOrders);
    }

    @Override
    public String loggerName() {
        return "ButtonsPanelAdapter4";
    }
}
