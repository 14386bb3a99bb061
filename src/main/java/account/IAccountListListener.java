package account;

/**
 * listener for full account list avaliable for user
 * @see AllocationDataHolder 
 */
public interface IAccountListListener {

	/**
	 * Fired when the whole account list changes.
	 */
	void onAccountListChanged();
}
