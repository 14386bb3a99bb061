/*
 * Shows the option performance detail section inside the contract details screen. The section
 * inflates its own layout and hooks its info icon to an FAQ topic. On each record update it turns
 * the record's position string into an integer size and passes it to the inherited onSizeChanged.
 * Section data comes from a logic object built from the fragment arguments at attach time, so
 * sectionName and sectionData return null before attach.
 */
package com.lannelor.impact.contractdetails3.sections;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.handydsa.R;
import com.lannelor.impact.contractdetails3.IContractDetailsFragmentsContainer;
import com.lannelor.impact.contractdetails3.components.ContractDetails3SectionFragLogic;
import com.lannelor.impact.contractdetails3.config.ContractDetails3SectionData;
import com.lannelor.impact.options.details.ImpactOptPerfDetailFragment;
import com.lannelor.shared.util.FAQUtils;

import control.Record;

import portfolio.PositionUtils;

public class ContractDetailsOptPerfDetailFragment
        extends ImpactOptPerfDetailFragment
        implements IContractDetailsFragment {
    /**
     * Built in onAttachGuarded from the fragment arguments and null until then, which is why
     * sectionData and sectionName check it for null.
     */
    private ContractDetails3SectionFragLogic m_fragLogic;

    @Override
    public String loggerName() {
        return "ContractDetailsOptPerfDetailFragment";
    }

    @Override
    public String sectionName() {
        ContractDetails3SectionData sectionData = sectionData();
        return sectionData != null ? sectionData.sectionName() : null;
    }

    @Override
    public void onAttachGuarded(@NonNull Context context) {
        super.onAttachGuarded(context);
        m_fragLogic = new ContractDetails3SectionFragLogic(getArguments());
    }

    @Override
    public View onCreateViewGuarded(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contract_details_3_opt_perf_detail, container, false
        );

        // Links the info sign view to the FAQ entry keyed by this string, so tapping it shows help
        // for the performance graph.
        FAQUtils.setupViewForFAQ_WL(view.findViewById(R.id.perf_infoSign),
                "options_profit_probability_performance_graph");

        return view;
    }

    /**
     * The size defaults to 1 whenever there is no usable position. For example, "5" gives 5 and
     * "-3" gives -3, because Integer.parseInt keeps the sign. A null position, or one
     * PositionUtils.positionNotZero reports as zero, gives 1 with no log. "2.5" or "abc" gives 1
     * and logs an error.
     */
    @Override
    public void updateUiFromRecord(@NonNull Record record) {
        String pos = record.position();

        int size;
        if (pos != null && PositionUtils.positionNotZero(pos)) {
            try {
                size = Integer.parseInt(pos);
            } catch (NumberFormatException e) {
                size = 1;
                logger().err(
                        ".updateUiFromRecord. Can't parse position to integer. Position string: "
                                + pos);
            }
        } else {
            size = 1;
        }

        onSizeChanged(size);
    }

    /**
     * Left empty, because this section never uses the container.
     */
    @Override
    public void setContainer(IContractDetailsFragmentsContainer container) {
    }

    @Override
    public ContractDetails3SectionData sectionData() {
        return m_fragLogic != null ? m_fragLogic.sectionData() : null;
    }
}
