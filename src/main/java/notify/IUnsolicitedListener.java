/*
 * Receives unsolicited messages delivered without a prior request.
 */
package notify;

public interface IUnsolicitedListener {

	public void unsolicitedNotify(UnsolicitedMessage msg);

}
