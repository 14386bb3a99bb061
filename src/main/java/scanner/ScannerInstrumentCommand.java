/*
 * Handles the reply to an instrument request by building a ScannerInstrumentResponseMessage and
 * passing it on; a failure forwards only the error text.
 */
package scanner;

import command.BaseOkFailCommand;

import messages.MessageProxy;

public class ScannerInstrumentCommand extends BaseOkFailCommand {

    public final IScannerInstrumentProcessor m_processor;

    public ScannerInstrumentCommand(IScannerInstrumentProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void fail(String errMsg) {
        m_processor.fail(errMsg);
    }

    @Override
    public void ok(MessageProxy msg) {
        final ScannerInstrumentResponseMessage resp = new ScannerInstrumentResponseMessage(msg);
        m_processor.onScannerInstrument(resp);
    }
}
