/*
 * Extends the shared price panel with a label showing the market data mode, plus an optional
 * second label used for bonds. setMarketDataShowMode(Record) computes the label text and stores
 * the wanted visibility in m_mktDataModeVisibility. setBondMktDataVisibility later applies that
 * visibility to one of the two labels and hides the other, so it must be called after the record
 * update to reflect the current mode.
 */
package com.lannelor.activity.orders;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lannelor.activity.contractdetails.PricePanelViewModel;
import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;

import contract.ContractInfo;

import control.Record;

public class OrderEditPricePanelViewModel extends PricePanelViewModel {
    public final TextView m_mktDataModeText;
    @Nullable
    public final TextView m_bondsMktDataModeText;

    /**
     * Starts as GONE, so the label stays hidden until a record has been applied outside snapshot
     * mode.
     */
    public int m_mktDataModeVisibility = View.GONE;

    public OrderEditPricePanelViewModel(Activity activity,
                                 View layout,
                                 ContractInfo ci,
                                 boolean smartRouted) {
        super(activity, layout, ci, smartRouted);

        m_mktDataModeText = layout.findViewById(R.id.priceTypeS);
        BaseUIUtil.accessabilityDescription(m_mktDataModeText, null, "PRICE_TYPE_S");

        // The layout may not contain this view, which is why every use below checks it for null.
        m_bondsMktDataModeText = layout.findViewById(R.id.priceTypeForBondS);
        if (m_bondsMktDataModeText != null) {
            BaseUIUtil.accessabilityDescription(m_bondsMktDataModeText, null, "PRICE_TYPE_S");
        }
    }

    public void indicateSnapshotLoading() {
        if (m_snapshotMode) {
            m_snapshotAnimation.restartAnimation(0, m_snapshotAnimationFinishCallback);
        }

        // Clears the label while a snapshot loads so a mode from earlier data is not left on
        // screen.
        m_mktDataModeText.setText("");
    }

    @Override
    public void setMarketDataShowMode(Record record) {
        super.setMarketDataShowMode(record);
        if (!m_snapshotMode) {
            int md;
            // The mode is derived from the record and its exchange or listing exchange. The same
            // text goes to both labels so either one can be shown later.
            String mdText = BaseUIUtil.getMktDataShowModeDescription(md = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false), false);
            m_mktDataModeVisibility = BaseUIUtil.getDisplayMktDataShowMode(md) ? View.VISIBLE : View.GONE;
            m_mktDataModeText.setText(mdText);
            if (m_bondsMktDataModeText != null) {
                m_bondsMktDataModeText.setText(mdText);
            }
        } else {
            // In snapshot mode the label text is left as it was, but the stored visibility will
            // hide the label.
            m_mktDataModeVisibility = View.GONE;
        }
    }

    @Override
    public void setMarketDataShowMode(boolean force) {
        super.setMarketDataShowMode(force);
        // Only a forced mode makes the label clickable; otherwise any earlier click listener is
        // removed.
        m_mktDataModeText.setOnClickListener(force ? m_infoClickListener : null);
    }

    @Override
    public void setBondMktDataVisibility(boolean isBond) {
        // Bonds use the second label only if the layout has it; otherwise the regular label shows
        // the mode and the bond label stays hidden.
        if (isBond && (m_bondsMktDataModeText != null)) {
            m_bondsMktDataModeText.setVisibility(m_mktDataModeVisibility);
            m_mktDataModeText.setVisibility(View.GONE);
        } else {
            m_mktDataModeText.setVisibility(m_mktDataModeVisibility);
            if (m_bondsMktDataModeText != null) {
                m_bondsMktDataModeText.setVisibility(View.GONE);
            }
        }
    }

}
