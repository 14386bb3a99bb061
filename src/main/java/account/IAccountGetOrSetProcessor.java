/*
 * Callback for GetOrSetAccountCommand: onOk gets the successful reply, fail gets the server's
 * text.
 */
package account;

import messages.MessageProxy;

public interface IAccountGetOrSetProcessor {
    void onOk(MessageProxy proxy);
	void fail( String details );
}
