package command;

/**
 * Command which shoudn't be sent to next IServer in case it's been disconnected.
 * 
 *
 */
public interface INotTransferableCommand {

}
