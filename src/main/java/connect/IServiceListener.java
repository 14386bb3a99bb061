package connect;

/**
 * Listener on full-services response
 */
public interface IServiceListener {
	/**
	 * Called once a full-services response has arrived; it carries no data, so listeners read what
	 * they need themselves.
	 */
	void onServices();
}
