package command;

/**
 * Command which shoudn't be tracked by Control and its failOnTimeout() won't be called in case request times out.
 * For example, a subscription request will keep the connection open until it's explicitly removed.
 * 
 *
 */
public interface INotTrackableCommand {

}
