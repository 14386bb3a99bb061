package command;

import messages.MessageProxy;
import messages.tags.FixTags;

public abstract class BaseOkFailCommand implements ICommand {

	@Override
	public void process(MessageProxy proxy) {
		FixTags.BooleanTagDescription isOkTag = FixTags.IS_OK;
		// A missing IS_OK tag counts as success; only an explicit false, or any error code, sends
		// the message to fail.
		boolean isFail = isOkTag.isSet(proxy.idMap()) && !isOkTag.isTrue(proxy.idMap());
		boolean hasErrorCode = FixTags.ERROR_CODE.fromStream(proxy.idMap()) != null;
		if (!isFail && !hasErrorCode) {
			ok(proxy);
		} else {
			String failText = FixTags.TEXT.get(proxy.idMap());
            fail(failText, proxy);
		}
	}

	public abstract void ok(MessageProxy proxy);

	/** override this method in its simple form to not use MessageProxy */
	public void fail(String failText, MessageProxy proxy) {
		fail(failText);
	}
	public abstract void fail(String failText);

	/**
	 * Override if you want to handle a request timeout.
	 */
	public void failOnTimeout() {}
}
