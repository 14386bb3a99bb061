package command;

/**
 * Command which is the only one for its type
 * 
 *
 */
public interface ISingleTypeCommand {

	/** Unique type ID for this command */
	public String typeId();
}
