/*
 * Listener callback with no arguments; implementations must obtain any updated data elsewhere.
 */
package account;

public interface IAccountRecInvDataUpdateListener {

	void onRecurringInvAccountDataUpdated();

}
