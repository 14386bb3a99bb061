/*
 * Adds a second callback, accountUpdated, which receives the changed Account.
 */
package account;

public interface IAccountUpdateListener extends IAccountListener {
	void accountUpdated(Account account);
}
