/*
 * Callback that receives the ActionResult of a PIN change.
 */
package com.ib.ibkey.model.changepin;

import com.ib.ibkey.model.IbKeyBaseTransactionModel;

public interface IIbKeyPinChangeCallback
{
    void onPinChangeResult( IbKeyBaseTransactionModel.ActionResult result );
}
