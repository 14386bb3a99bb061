/*
 * Tab fragment variant that inflates the match-parent tab layout and turns off the dividers
 * between sections; everything else comes from the base tab fragment.
 */
package com.lannelor.activity.contractdetails4;

import com.lannelor.handydsa.R;

public final class ContractDetails4TabFixedHeightFragment extends ContractDetails4TabFragment {

    @Override
    public int getLayout() {
        return R.layout.contract_details_4_tab_match_parent;
    }

    @Override
    public boolean showDividers() {
        return false;
    }

    @Override
    public String loggerName() {
        return "ContractDetails4TabFixedHeightFragment";
    }
}
