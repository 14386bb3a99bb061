/*
 * Bond description section: the base wrapper's toggled bond-data section, fed with the description
 * field lists. Both lists are requested with a null argument, the short one shown by default and
 * the extended one after show more.
 */
package com.lannelor.activity.contractdetails2;

import android.view.ViewGroup;

import com.lannelor.activity.contractdetails.BondDataField;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

import contract.ContractInfo;

import java.util.List;

public class BondDescriptionSectionWrapper extends BondBaseDataSectionWrapper {

    public BondDescriptionSectionWrapper(ViewGroup containerView, ICdSectionHelper helper, ContractInfo ci) {
        super("bond_description", containerView, helper, ci, L.getString(R.string.BOND_DESCRIPTION));
    }

    @Override
    public List reducedDataFields() {
        return BondDataField.descriptionSectionReducedList(null);
    }

    @Override
    public List dataFields() {
        return BondDataField.descriptionSectionExtendedList(null);
    }
}
