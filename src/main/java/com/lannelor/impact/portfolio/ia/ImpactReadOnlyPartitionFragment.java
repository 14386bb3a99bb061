/*
 * Impact version of the read-only partition list, with its own subsection row layout and no
 * divider decoration. Clicking a cash position opens the conversion options sheet for its symbol
 * when that feature is allowed. Clicking any other cash position does nothing, while non-cash
 * positions keep the default action.
 */
package com.lannelor.impact.portfolio.ia;

import com.lannelor.activity.partitions.ReadOnlyPartitionFragment;
import com.lannelor.handydsa.R;
import com.lannelor.impact.converter.ImpactConversionOptionsBottomSheetDialog;

import control.Control;

import portfolio.Position;

public class ImpactReadOnlyPartitionFragment extends ReadOnlyPartitionFragment {

    @Override
    public int subsectionRowLayout() {
        return R.layout.impact_partition_portfolio_ia_partition_row;
    }

    @Override
    public void onPositionClickAction(Position position) {
        // Cash positions never reach the default handler. When the feature is off, a cash click is
        // ignored.
        if (Control.instance().allowedFeatures().allowBelteVia() && position.isCash()) {
            ImpactConversionOptionsBottomSheetDialog.newInstance(position.symbol())
                    .show(getChildFragmentManager(), "");
        } else if (!position.isCash()) {
            super.onPositionClickAction(position);
        }
    }

    @Override
    public boolean addDividerItemDecoration() {
        return false;
    }
}
