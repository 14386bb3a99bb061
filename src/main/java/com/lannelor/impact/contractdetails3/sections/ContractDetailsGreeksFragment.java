/*
 * Options greeks section: it requests ImpactOptionGreekView.GREEK_FLAGS as its market data, hands
 * each record update straight to the greek view, and ties its info icon to the options_greeks FAQ
 * entry. The section is never hidden.
 */
package com.lannelor.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.ImpactOptionGreekView;
import com.lannelor.shared.util.FAQUtils;

import control.Record;

import mktdata.FlagsHolder;

import org.json.JSONException;

public class ContractDetailsGreeksFragment extends BaseMarketDataFragment {
    private ImpactOptionGreekView m_greekView;

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        m_greekView = view.findViewById(R.id.greek_section);
        FAQUtils.setupViewForFAQ_WL(view.findViewById(R.id.infoSign), "options_greeks");
    }

    @Override
    public FlagsHolder mktDataFlags() {
        return ImpactOptionGreekView.GREEK_FLAGS;
    }

    @Override
    public void updateUiFromRecordImpl(final Record record) {
        // m_greekView is set in onViewCreatedGuarded; updates arrive here only through the base
        // class while the fragment is resumed.
        m_greekView.updateUiFromRecord(record);
    }

    @Override
    public boolean isSectionHidden() {
        // Always false, so the base class never collapses this section.
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetailsGreeksFragment";
    }
}
