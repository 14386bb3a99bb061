/*
 * Push-notification variant of the base card model; it adds only its own registered type code,
 * which also serves as its log prefix.
 */
package com.lannelor.ibkey.model.debitcard;

import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyMainModel;

public class IbKeyCardPushModel extends IbKeyBaseCardModel {
	public static final String TYPE = IbKeyBaseTransactionModel.registerType("CP");

	public IbKeyCardPushModel(IbKeyMainModel model, String transId) {
		super(model,transId);
	}

	@Override
	public String logPrefix() {
		return TYPE;
	}
}
