/*
 * Receives prompt messages that arrive asynchronously.
 */
package notify;

import contract.PromptMessage;

public interface IAsyncPromptListener
{
	public void asyncPromptNotify( PromptMessage msg );
}
