/*
 * Contract details section wrapping the options performance detail view. It inflates its own fixed
 * layout with an info sign. On each record it converts the record's position string into an
 * integer passed to onSizeChanged. It reads its SectionDescriptor from the fragment arguments and
 * ignores the container.
 */
package com.lannelor.impact.contractdetails3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.handydsa.R;
import com.lannelor.impact.options.details.ImpactOptPerfDetailFragment;

import core.MarketDataRecord;

import logging.AppLogger;

import parsing.TextUtils;

import views.ViewUtils;

public class ContractDetailsOptPerfDetailFragment extends ImpactOptPerfDetailFragment implements SectionHost{
    private SectionDescriptor m_sectionDescriptor;

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Uses a fixed layout rather than the descriptor's, and inflates it on every call without
        // caching.
        View view = inflater.inflate(R.layout.contract_details_3_opt_perf_detail, parent, false);
        ViewUtils.setInfoSign(view.findViewById(R.id.perf_infoSign), "options_profit_probability_performance_graph");
        return view;
    }

    @Override
    public void updateUiFromRecord(MarketDataRecord record) {

        String positionStr = record.getPosition();
        // Position defaults to 1 and stays 1 when the string fails TextUtils.isInteger or
        // Integer.parseInt (the latter is logged); for example "5" gives 5, while "abc" keeps 1.
        int position = 1;
        if (TextUtils.isInteger(positionStr)) {
            try {
                position = Integer.parseInt(positionStr);
            } catch (NumberFormatException e) {
                AppLogger.error("ContractDetailsOptPerfDetailFragment.updateUiFromRecord. Can't parse position to integer. Position string: " + positionStr);
            }
        }
        onSizeChanged(position);

    }

    @Override
    public void setContainer(ContractContainer container) {
        //do nothing
    }

    @Override
    public SectionDescriptor sectionDescriptor() {
        // Reads the descriptor lazily and caches it like the other sections; it stays null when
        // there are no arguments.
        if (m_sectionDescriptor == null) {
            Bundle args = getArguments();
            if (args != null) {
                m_sectionDescriptor = (SectionDescriptor) args.getSerializable("impact.contractdetails.sectionDescriptor");
            }
        }
        return m_sectionDescriptor;
    }
}
