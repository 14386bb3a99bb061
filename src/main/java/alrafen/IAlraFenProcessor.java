package alrafen;

public interface IAlraFenProcessor
{

	//==================================================================================================================
	// PUBLIC METHODS DEFINITIONS
	//==================================================================================================================

	/**
	 * Called for data when it is available
	 *
	 * @param response response
	 */
	public void onData(AlraFenResponseMessage response);

	/**
	 * Called when fail occurs
	 *
	 * @param failMessage fail message
	 */
	public void onFail(String failMessage);
}
