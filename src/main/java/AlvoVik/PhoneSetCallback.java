package AlvoVik;

/**
 * When phoneSet completes successfully, this callback is fired to the accessor.
 */
public interface PhoneSetCallback extends IBaseCallback {
	/**
	 * encryptedData is passed on as a string.
	 */
	public void success(boolean phoneInfoCheck, boolean pinChange, String encryptedData);
}
