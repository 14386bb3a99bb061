/*
 * Bond general section: the base toggled bond-data section fed with the fixed GENERAL_REDUCED list
 * by default and GENERAL_EXTENDED after show more. The same list objects are returned on every
 * call.
 */
package com.lannelor.activity.contractdetails2;

import android.view.ViewGroup;

import com.lannelor.activity.contractdetails.BondDataField;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

import contract.ContractInfo;

import java.util.List;

public class BondGeneralSectionWrapper extends BondBaseDataSectionWrapper {

    public BondGeneralSectionWrapper(ViewGroup containerView, ICdSectionHelper helper, ContractInfo ci) {
        super("bond_general", containerView, helper, ci, L.getString(R.string.BOND_GENERAL));
    }

    @Override
    public List reducedDataFields() {
        return BondDataField.GENERAL_REDUCED;
    }

    @Override
    public List dataFields() {
        return BondDataField.GENERAL_EXTENDED;
    }
}
