/*
 * Contract-details fragment that hides its footer by setting the view passed to initFooter to
 * GONE.
 */
package com.lannelor.global.contractdetails3;

import android.view.View;

import com.lannelor.impact.contractdetails3.ContractDetailsFragment;

public class GTContractDetailsFragment extends ContractDetailsFragment
{

    @Override
    public void initFooter(View parent)
    {
        parent.setVisibility(View.GONE);
    }
}
