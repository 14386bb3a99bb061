/*
 * Routes a bulk sign reply to an ISignResponseProcessor: success is parsed into SignResponse
 * objects and passed on, while failure forwards the error text unchanged.
 */
package storage;

import command.BaseOkFailCommand;

import messages.MessageProxy;

public class FixSignCommand extends BaseOkFailCommand {
	public final ISignResponseProcessor m_processor;

	public FixSignCommand(final ISignResponseProcessor module) {
		m_processor = module;
	}

	@Override
	public void ok(final MessageProxy response) {
		m_processor.onResponse(FixSignMessage.parseBulkResponse(response));
	}

	@Override
	public void fail(final String error) {
		m_processor.fail(error);
	}
}
