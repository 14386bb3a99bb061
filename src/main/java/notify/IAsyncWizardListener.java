/*
 * Receives wizard trigger messages once they have been decoded.
 */
package notify;

public interface IAsyncWizardListener
{
	public void asyncWizardNotify( AsyncWizardMessage msg );
}
