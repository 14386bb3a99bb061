package account;

/**
 * basic listener for account switching functions
 * there are subclasses too.
 */
public interface IAccountListener {
	
	/**
	 * Fired when an account is chosen.
	 */
	void accountSelected(Account account );
}
