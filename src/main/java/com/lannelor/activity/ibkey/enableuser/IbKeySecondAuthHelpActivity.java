/*
 * Hosts one static help screen. Its host fragment builds a single-fragment controller that binds
 * to no model. Binding and unbinding do nothing, getValidModel returns null, and createFragment
 * supplies the help fragment. The transaction prefix is registered once, when the class is loaded.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyActivity;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.activity.ibkey.IbKeySingleFragmentController;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;

public class IbKeySecondAuthHelpActivity extends IbKeyActivity<IbKeySecondAuthHelpActivity.IbKeySecondAuthHelpHostFragment> {

    /**
     * registerType runs during static initialisation, and its return value is the prefix that the
     * controller reports.
     */
    private static final String TRANSACTION_PREFIX = IbKeyBaseTransactionModel.registerType("SAHLP");

    @Override
    public IbKeySecondAuthHelpHostFragment createHostFragment() {
        return new IbKeySecondAuthHelpHostFragment();
    }

    @Override
    public boolean allowedToShow() {
        return true;
    }


    public static class IbKeySecondAuthHelpHostFragment extends IbKeyHostFragment<IbKeySingleFragmentController, IbKeyBaseTransactionModel> {

        /**
         * Android fragments need a public no-argument constructor, so the framework can recreate
         * this one after a configuration change.
         */
        public IbKeySecondAuthHelpHostFragment() {
        }

        @Override
        public IbKeySingleFragmentController createController(Bundle savedInstanceState, int mainModelId) {
            return new IbKeySingleFragmentController(savedInstanceState, this, mainModelId) {
                @Override
                public String transactionIdPrefix() {
                    return TRANSACTION_PREFIX;
                }

                @Override
                public void bindToModel() {}

                @Override
                public void unbindFromModel() {}

                @Override
                public IbKeyBaseTransactionModel getValidModel() {
                    return null;
                }

                @Override
                public IbKeySecondAuthHelpFragment createFragment() {
                    return new IbKeySecondAuthHelpFragment();
                }
            };
        }
    }
}
