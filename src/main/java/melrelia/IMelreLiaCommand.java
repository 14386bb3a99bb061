/*
 * Continuous command contract with a process method taking a MessageProxy.
 */
package melrelia;

import command.IContinuousCommand;

import messages.MessageProxy;

public interface IMelreLiaCommand extends IContinuousCommand {
	void process( MessageProxy message );
}
