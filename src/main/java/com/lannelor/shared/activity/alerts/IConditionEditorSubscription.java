/*
 * Condition editor subscription calls covering a default percent, a selected contract, the
 * contract id with exchange and details, and user messages.
 */
package com.lannelor.shared.activity.alerts;

import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;

public interface IConditionEditorSubscription {

	void setPercentIfNull(int value);

	void selectedContract(ContractSelectedParcelable parcelable);

	void showMessage(String string);

	String conidExch();

	String contractDetails();

	void setConidExchIfNull(String conid, String exch, String localSymbol);

}
