/*
 * Fits the base recovery controller to normal recovery. Transaction ids use the normal-recovery
 * model's TYPE as prefix, and the model is looked up by transaction id. The start fragment shows a
 * message about local data being deleted. Leaving by back or dismiss records in Config that the
 * recovery dialog was declined. Restarting relaunches the recovery activity with the given
 * streamline flag.
 */
package com.lannelor.activity.ibkey.enableuser;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyFragmentController;
import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.Config;
import com.ib.ibkey.model.IbKeyNormalRecoveryModel;

public class IbKeyRecoveryController extends IbKeyBaseRecoveryController {

    @Override
    public String transactionIdPrefix() {
        return IbKeyNormalRecoveryModel.TYPE;
    }

    @Override
    public IbKeyNormalRecoveryModel getValidModel() {
        return getMainModel().geRecoveryModel(transactionId());
    }

    public IbKeyRecoveryController(Bundle savedInstanceState, IbKeyHostFragment model, int mainModelId, Bundle args) {
        super(savedInstanceState, model, mainModelId, args);
    }

    @Override
    public IbKeyStartRecoveryFragment createStartRecoveryFragment() {
        return IbKeyStartRecoveryFragment.createFragment(R.string.IBKEY_RECOVERY_LOCAL_DATA_DELETED);
    }

    @Override
    public void restartWorkflow(boolean streamline) {
        IbKeyRecoveryActivity.startIbKeyRecoveryActivity(getHostFragment().requireContext(), streamline);
    }

    @Override
    public IbKeyFragmentController.BackPressedResult onBackPressed() {
        IbKeyFragmentController.BackPressedResult result = super.onBackPressed();
        if(!result.m_handled) {
            Config.INSTANCE.ibKeyRecoveryDialogDeclined(true);
            result = IbKeyFragmentController.BackPressedResult.HANDLED_AND_BACK;
        }
        return result;
    }

    @Override
    public void onDismissClicked() {
        // The decline is recorded before the base dismiss logic runs.
        Config.INSTANCE.ibKeyRecoveryDialogDeclined(true);
        super.onDismissClicked();
    }
}
