/*
 * Tab fragment variant that inflates the gfis tab layout and applies the bottom sheet margin to
 * the sections_wrapper view rather than the sections container.
 */
package com.lannelor.activity.contractdetails4;

import com.lannelor.handydsa.R;

public class ContractDetails4GfisTabFragment extends ContractDetails4TabFragment {

    @Override
    public int allSectionsContainerId() {
        return R.id.sections_wrapper;
    }

    @Override
    public int getLayout() {
        return R.layout.contract_details_4_tab_gfis;
    }

    @Override
    public String loggerName() {
        return "ContractDetails4GfisTabFragment";
    }

}
