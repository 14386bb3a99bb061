package command;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import messages.FixParsingHelper;
import messages.MessageProxy;

/**
 * Command which requires its message to be split by given tags
 * 
 *
 */
public abstract class GroupedOkFailCommand extends BaseOkFailCommand {

	
	public static final Set EMPTY_TAGS = Collections.emptySet();
	
	
	/**
	 * Skips the IS_OK/error check of the base class and always hands the split groups to ok.
	 */
	@Override
	public void process(MessageProxy proxy) {
		ok(getGroups(proxy, requiredTags(), startTags()), proxy);
	}
	
	/** Override this method to get sub messages for this command */
	public abstract void ok(Map subMessages, MessageProxy proxy);
	
	/**
	 * Override this to require some tags to be present in each group. 
	 */
	public abstract Collection requiredTags();
	
	/**
	 * Override this to split message by some tags
	 */
	public abstract Collection startTags();

	/**
	 * Not needed here. Subclasses should define their own logic
	 */
	@Override
    public void fail(String failText) {
		// process() never reaches fail, so a call here is reported as an illegal state.
		throw new IllegalStateException("LinksRequestCommand.fail(String) - this should not be called");
	}
	
	/** Delegates to the grouped ok() */
	@Override
    public final void ok(MessageProxy proxy) {
		ok(getGroups(proxy, requiredTags(), startTags()), proxy);
	}
	
	/**
	 * Splits the message into groups that begin at a start tag; each group must contain the
	 * required tags.
	 */
	public Map getGroups(MessageProxy proxy, Collection requiredTags, Collection startTags) {
		return FixParsingHelper.splitToGroupsByStartTags(proxy.message(), requiredTags, startTags);
	}
}
