/*
 * Passes command callbacks on to a PdfManager. Successful replies go to onPdfMessage, and both
 * fail variants go to the manager's fail, with the message type and proxy when a message exists.
 */
package pdf;

import command.BaseOkFailCommand;
import command.IContinuousCommand;

import messages.MessageProxy;

public class PdfCommand extends BaseOkFailCommand implements IContinuousCommand {
    public final PdfManager m_processor;

    public PdfCommand(PdfManager processor) {
        super();
        this.m_processor = processor;
    }


    @Override
    public void ok(MessageProxy msg) {
        m_processor.onPdfMessage(msg);
    }


    @Override
    public void fail(String txtError, MessageProxy msg) {
        // tag 35 is the FIX message type
        m_processor.fail(txtError, msg.tagValue(35), msg);
    }


    /**
     * With no message available, null is passed for both the type and the proxy.
     */
    @Override
    public void fail(String error) {
        m_processor.fail(error, null, null);
    }

    public static boolean isProblabMessage(String msgType) {
        return PdfManager.isProblabMessage(msgType);
    }
    
}
