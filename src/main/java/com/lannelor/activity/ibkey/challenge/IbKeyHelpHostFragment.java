/*
 * Hosts the help screen through a single-fragment controller that creates IbKeyHelpFragment. The
 * controller has no model: binding and unbinding do nothing and getValidModel returns null. The
 * "HLP" prefix is registered with IbKeyBaseTransactionModel once, when this class is loaded, and
 * is returned as the transaction id prefix.
 */
package com.lannelor.activity.ibkey.challenge;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.IbKeySingleFragmentController;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

public class IbKeyHelpHostFragment extends IbKeyHostFragment<IbKeyFragmentController, IbKeyBaseTransactionModel> {

    private final static String TRANSACTION_PREFIX = IbKeyBaseTransactionModel.registerType("HLP");

    @Override public IbKeyFragmentController createController(Bundle savedInstanceState, int ibKeyLoginRequest) {
        return new IbKeySingleFragmentController(savedInstanceState, this, ibKeyLoginRequest) {
            @Override public IbKeyHelpFragment createFragment() {
                return new IbKeyHelpFragment();
            }

            @Override public String transactionIdPrefix() {
                return TRANSACTION_PREFIX;
            }

            @Override public void bindToModel() {
            }

            @Override public IbKeyBaseTransactionModel getValidModel() {
                return null;
            }

            @Override public void unbindFromModel() {
            }
        };
    }

}
