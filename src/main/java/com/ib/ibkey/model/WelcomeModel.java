/*
 * Transaction model whose only behavior is registering type "WLCM" and using it as its log prefix.
 */
package com.ib.ibkey.model;

public class WelcomeModel extends IbKeyBaseTransactionModel {
    public static String TYPE = registerType("WLCM");

    public WelcomeModel(IbKeyMainModel mainModel, String transactionId) {
        super(mainModel, transactionId);
    }

    @Override public String logPrefix() {
        return TYPE;
    }
}
