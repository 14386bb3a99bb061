/*
 * Market data section that shows option greeks. It requests the greek view's market data flags,
 * finds the greek view and info sign after view creation, and hands each rendered record to that
 * view. isSectionHidden returns false, so the base class shows the section whenever it renders.
 */
package com.lannelor.impact.contractdetails3;

import android.os.Bundle;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.ImpactOptionGreekView;

import views.ViewUtils;

import core.MarketDataRecord;

import mktdata.MarketDataFlags;

import org.json.JSONException;

public class ContractDetailsGreeksFragment extends BaseMarketDataFragment {

    private ImpactOptionGreekView m_greekView;

    @Override
    public MarketDataFlags mktDataFlags() {
        return ImpactOptionGreekView.MKT_DATA_FLAGS;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws IllegalAccessException, InstantiationException, JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_greekView =  view.findViewById(R.id.greek_section);
        ViewUtils.setInfoSign(view.findViewById(R.id.infoSign), "options_greeks");
    }

    @Override
    public void updateUiFromRecordImpl(MarketDataRecord data) {
        // m_greekView is set in onViewCreatedGuarded, and this runs only while the fragment is
        // resumed.
        m_greekView.updateFromRecord(data);
    }

    @Override
    public boolean isSectionHidden() {
        return false;
    }
}
