package command;

/**
 * Command which is run on each new message for the same "request". 
 * Useful when we have subscriptions by other ID
 *
 */
public interface IContinuousCommand {
	/**
	 * Continuous command which have some final state
	 */
	interface IFinalableContinuousCommand extends IContinuousCommand {
		/**
		 * Reports when this command has reached its final state.
		 */
		boolean finished();
	}
	
}
