package command;

import messages.MessageProxy;

/**
 * Command interface
 * 
 *
 */
public interface ICommand {

	/** Processing message */
	public void process(MessageProxy proxy);
}
