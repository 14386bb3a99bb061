/*
 * Callbacks the contract-search flow raises toward the user interface: contract and quick-add
 * selections, loaded type groups with their minimum tick, final choices as one or several
 * ContractSelectedParcelable objects, query failures, UI refreshes and plain messages.
 */
package com.lannelor.shared.activity.selectcontract;

import contract.ContractSelector;

import java.util.ArrayList;
import java.util.List;

public interface IQueryContractSubscription {
	void contractSelected(ContractSelector.QuickAddToWatchlist info);

	void quickAddToWatchlist(List infos, ContractSelector.QuickAddToWatchlist firstEnabled);

	void setupHourglass();

	void notifyUiChange();

	void onTypeGroupLoaded(String typeGroup, ArrayList arrayList, String minTick);

	void finalContractSelected(ContractSelectedParcelable parcelable);

	void finalContractSelected(ContractSelectedParcelable[] parcelable);

	void contractQueryFailed(String name, String error);

	void clearStateSync();

	void msg(String msg);
}
