/*
 * Routes a response to the processor either as parsed data or as a failure text. process treats a
 * response as successful when its IS_OK tag is absent or reads true; otherwise the TEXT tag goes
 * to onFail. ok rebuilds the payload tag by tag into an AlraFenResponseMessage, then calls onData
 * once.
 */
package alrafen;

import command.BaseOkFailCommand;
import command.IContinuousCommand;

import messages.AbstractMapIntToString;
import messages.FixToken;
import messages.FixTokenizer;
import messages.MessageProxy;
import messages.tags.FixTags;

public class AlraFenCommand
		extends BaseOkFailCommand
		implements IContinuousCommand {
	
	public IAlraFenProcessor m_processor;


	public AlraFenCommand(IAlraFenProcessor processor) {
		m_processor = processor;
	}

	@Override
	public void process(MessageProxy messageProxy) {
		if (success(messageProxy)) {
			ok(messageProxy);
		} else {
			fail(messageProxy.tagValue(FixTags.TEXT.fixId()));
		}
	}
	
	public static boolean success(MessageProxy message) {
		final String isOk = message.tagValue(FixTags.IS_OK.fixId());
		// A missing flag counts as success, so a response without IS_OK is parsed as data.
		return null == isOk || AbstractMapIntToString.getBool(isOk);
	}	
	
	@Override
	public void fail(String errorMessage) {
		m_processor.onFail(errorMessage);
	}

	@Override
	public void ok(MessageProxy message) {
		final AlraFenResponseMessage data = new AlraFenResponseMessage();
		final FixTokenizer tokenizer = new FixTokenizer(message.message());
		while (tokenizer.hasNext()) {
			final FixToken token = tokenizer.next();
			// skip the message type tag
			if (token.tag() == 35) {
				continue;
			}
			// Tags that FixTags cannot find are left out of the result.
			final FixTags.FixTagDescription tag = FixTags.findTag(token.tag());
			if (tag != null) {
				data.add(tag.fromString(token.getString()));
			}
		}
		m_processor.onData(data);
	}
}
