/*
 * Receives toast messages once they have been decoded.
 */
package notify;

public interface IAsyncToastListener
{
	public void asyncToastNotify( AsyncToastMessage msg );
}
