/*
 * Common base for outgoing PDF requests: each one gets a request id when built and reports the
 * shared PDF_COMMAND_TYPE as its type id.
 */
package pdf;

import command.INotTrackableCommand;
import command.ISingleTypeCommand;

import messages.BaseMessage;

public abstract class PdfBaseMessage extends BaseMessage implements ISingleTypeCommand,INotTrackableCommand{
    public static String PDF_COMMAND_TYPE = "PDF_COMMAND_TYPE";

    public PdfBaseMessage(String type) {
        super(type);
        addRequestId();
    }

    @Override
    public String typeId() {
        return PDF_COMMAND_TYPE;
    }
}
