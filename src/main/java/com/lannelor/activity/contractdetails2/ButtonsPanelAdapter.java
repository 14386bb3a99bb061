/*
 * Extends the base contract-details buttons panel with a chart button. initializeUi finds the
 * button, orderButtons puts it first in the panel, and buttons() appends it to the base list. When
 * the panel is shown, the chart button is hidden unless the provider supports an integrated chart
 * that is not already displayed and no combo is loaded. In that case it gets the shared click
 * listener. hideButtonsPanel hides the button when a chart is displayed or a combo is loaded, and
 * sizes the not-available-for-trading message to match.
 */
package com.lannelor.activity.contractdetails2;

import android.view.View;

import com.lannelor.activity.contractdetails.BaseButtonsPanelAdapter;
import com.lannelor.activity.contractdetails.BaseTradingRestrictedBottomSheetDialog;
import com.lannelor.activity.contractdetails.TradingRestrictedBottomSheetDialog;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

import java.util.List;

public class ButtonsPanelAdapter  extends BaseButtonsPanelAdapter {

    public View m_chartButton;
    public ButtonsPanelAdapter(IButtonsPanelAdapterProvider provider) {
        super(provider);
    }


    @Override
    public void initializeUi() {
        super.initializeUi();
        // Stays null if the panel has no full_chart view, which is why later calls check it before
        // use.
        m_chartButton = m_buttonsPanel.findViewById(R.id.full_chart);
    }

    @Override
    public void orderButtons() {
        super.orderButtons();
        // Index 0 places the chart button ahead of every button the base ordering added.
        m_buttonsPanel.addView(m_chartButton,0);
    }


    @Override
    public void showPanelUpdate(){
        super.showPanelUpdate();
        if(((IButtonsPanelAdapterProvider) m_provider).showButtonsPanel()){ //Check buttons again
            //Chart button is shown only when integrated chart is supported but neither displayed nor a combo is loaded
            if(m_chartButton != null) {
                if(((IButtonsPanelAdapterProvider) m_provider).supportsIntegratedChart()){
                    boolean showCharts = ((IButtonsPanelAdapterProvider) m_provider).showIntegratedChart();
                    boolean comboLoaded = ((IButtonsPanelAdapterProvider) m_provider).isComboLoaded();
                    if (showCharts || comboLoaded) {
                        m_chartButton.setVisibility(View.GONE);
                    } else {
                        // Only the click listener is attached here; visibility is left as earlier
                        // code set it, before permission-based visibility is applied below.
                        m_chartButton.setOnClickListener(m_onClickListener);
                    }
                }else{
                    m_chartButton.setVisibility(View.GONE);
                }
            }
            updateVisiblityBasesOnPermissions();
        }
    }


    @Override
    public void hideButtonsPanel(){
        final boolean showCharts = ((IButtonsPanelAdapterProvider) m_provider).showIntegratedChart();
        final boolean comboLoaded = ((IButtonsPanelAdapterProvider) m_provider).isComboLoaded();
        // A displayed chart or a loaded combo both hide the chart button; unlike showPanelUpdate,
        // this path does not check supportsIntegratedChart.
        if(showCharts || comboLoaded){
            if(m_chartButton != null) {
                m_chartButton.setVisibility(View.GONE);
            }
            // With the chart button hidden, the message gets the error height and up to three
            // lines; otherwise it takes the button height and two lines.
            m_notAvailableForTrading.getLayoutParams().height = L.getDimensionPixels(R.dimen.cd_error_height);
            m_notAvailableForTrading.setMaxLines(3);
        }else{
            if(m_chartButton != null) {
                m_chartButton.setOnClickListener(m_onClickListener);
            }
            m_notAvailableForTrading.getLayoutParams().height = L.getDimensionPixels(R.dimen.ct_new_button_height);
            m_notAvailableForTrading.setMaxLines(2);
        }
    }

    @Override
    public BaseTradingRestrictedBottomSheetDialog tradeRestrictionBottomDialog(CharSequence msg) {
        return TradingRestrictedBottomSheetDialog.newInstance(msg);
    }

    @Override
    public List buttons(){
        List buttons = super.buttons();
        // The chart button is appended last here even though orderButtons shows it first, and it
        // can be null if initializeUi found no view.
        buttons.add(m_chartButton);
        return buttons;
    }

    @Override
    public String loggerName() {
        return "ButtonsPanelAdapter";
    }
}
