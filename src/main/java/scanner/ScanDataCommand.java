/*
 * Handles the reply to a scan data request. On success it turns each recognised FIX tag of the
 * message into a field of a ScanDataResponseMessage. On failure it passes reason strings to the
 * IScanDataProcessor.
 */
package scanner;

import command.BaseOkFailCommand;

import java.util.ArrayList;
import java.util.List;

import messages.FixToken;
import messages.FixTokenizer;
import messages.MessageProxy;
import messages.tags.FixTags;

public class ScanDataCommand extends BaseOkFailCommand {

    public final IScanDataProcessor m_processor;

    public ScanDataCommand(IScanDataProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void fail(String errMsg) {
        // A plain error is wrapped as a one-element array to match the processor's array form.
        m_processor.fail(new String[] { errMsg });
    }

    @Override
    public void fail(String errMsg, MessageProxy msg) {
        // Collects the value of every TEXT tag in order. A reply with two TEXT tags yields two
        // reasons; one with none yields an empty array.
        List<String> names = new ArrayList<String>();
        FixTokenizer st = new FixTokenizer(msg.message());
        while(st.hasNext()) {
            FixToken next = st.next();
            // skip the message type tag
            if(next.tag() == 35) continue;
            FixTags.FixTagDescription desc = FixTags.findTag(next.tag());
            // findTag may return null for an unknown tag; such tags are skipped, as in ok().
            if(desc != null && desc.equals(FixTags.TEXT)) {
                names.add(next.getString());
            }
        }
        m_processor.fail(names.toArray(new String[names.size()]));
    }

    @Override
    public void ok(MessageProxy msg) {
        final ScanDataResponseMessage response = new ScanDataResponseMessage();
        FixTokenizer st = new FixTokenizer(msg.message());
        while(st.hasNext()) {
            FixToken next = st.next();
            // skip the message type tag
            if(next.tag() == 35) continue;
            FixTags.FixTagDescription desc = FixTags.findTag(next.tag());
            if(desc != null) {
                // Each known tag is converted through its description before being added; the
                // message type tag and unknown tags never reach the response.
                response.add(desc.fromString(next.getString()));
            }

        }

        m_processor.onScanData(response);
    }
}
