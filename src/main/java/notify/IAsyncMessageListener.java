/*
 * Receives asynchronous notification messages once they have been decoded.
 */
package notify;

public interface IAsyncMessageListener
{
	public void asyncNotify( AsyncNotifyMessage msg );
}
