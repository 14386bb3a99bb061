/*
 * Transaction model for enabling a user: subclasses implement activation with a code and device
 * nickname, login, and the enable-user callback. The constructor only forwards to the base model.
 */
package com.ib.ibkey.model;

import com.ib.ibkey.model.enableuser.IIbKeyBaseEnableUserCallback;

public abstract class IbKeyBaseEnableUserModel extends IbKeyBaseTransactionModel  {
    public abstract void activate(String activationCode, String deviceNickname);
    public abstract void loginUser(String username, String password);
    public abstract void setEnableUserListener(IIbKeyBaseEnableUserCallback enableUserListener);

    public IbKeyBaseEnableUserModel(IbKeyMainModel mainModel, String transactionId) {
        super(mainModel, transactionId);
    }
}
