/*
 * Listener for a challenge model's three outcomes (generated passcode, seamless start and seamless
 * finish); each may be passed null when nothing is pending.
 */
package com.ib.ibkey.model.challenge;

import com.ib.ibkey.model.IbKeyBaseTransactionModel;

public interface IIbKeyChallengeCallback {

    void onChallengeResult(GeneratePasscodeAction.GeneratePasscodeActionResult result);

    void onStartSeamlessResult(IbKeyChallengeModel.StartSeamlessResult result);

    void onFinishSeamlessResult(IbKeyBaseTransactionModel.ActionResult result);
}
