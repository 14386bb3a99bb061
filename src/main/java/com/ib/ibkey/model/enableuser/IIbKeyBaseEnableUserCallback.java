/*
 * Callback reporting the ActionResult of activation and, separately, of login while enabling a
 * user.
 */
package com.ib.ibkey.model.enableuser;

import com.ib.ibkey.model.IbKeyBaseTransactionModel;

public interface IIbKeyBaseEnableUserCallback
{
    void onActivateResult( IbKeyBaseTransactionModel.ActionResult result );


    void onLogin( IbKeyBaseTransactionModel.ActionResult result );
}
