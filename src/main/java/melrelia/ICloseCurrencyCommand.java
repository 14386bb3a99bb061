/*
 * Continuous command that additionally processes a MessageProxy message.
 */
package melrelia;

import command.IContinuousCommand;

import messages.MessageProxy;

public interface ICloseCurrencyCommand extends IContinuousCommand {
	void process(MessageProxy message);
}
