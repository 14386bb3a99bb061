/*
 * Feeds hand-built frames into one shared Data buffer and calls processMsg to check how the
 * Dispatcher consumes them. Each call takes one whole frame, and nothing happens while a frame is
 * incomplete. A frame goes to the command registered for its request id, and auth frames are
 * passed on as raw bytes. Two further cases check tag lookup in MessageProxy and group splitting
 * in FixParsingHelper.
 */
package connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionParams;
import com.connection.connect.Data;
import com.connection.fix.FixUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import messages.FixParsingHelper;
import messages.MessageProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the dispatcher cuts frames out of the received bytes and hands each to the command of its request id. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {
    private static final String SOH = "\001";

    private final Data m_data = new Data(new byte[64], 0);
    private final Dispatcher m_dispatcher = new Dispatcher("test", m_data, ConnectionParams.LOCALHOST);
    private final List<MessageProxy> m_received = new ArrayList<>();

    /**
     * Encodes a message of type n with the request id, a fixed 7000 field and the text in tag 58;
     * ISO-8859-1 turns each character into one byte.
     */
    private static byte[] frame(final String requestId, final String text) {
        return new FixUtils() {
            @Override public void encodeBody(StringBuffer message) {
                addField(message, 320, requestId);
                addField(message, 7000, "1");
                addField(message, 58, text);
            }
            @Override public void notifyFixError() { }
        }.encodeMessage("n").getBytes(StandardCharsets.ISO_8859_1);
    }

    private void receive(byte[] bytes) {
        m_data.putBytes(bytes, bytes.length);
    }

    @Test
    public void aWholeFrameReachesTheCommandOfItsRequestIdOnce() {
        m_dispatcher.addCommand("41", m_received::add);
        receive(frame("41", "first"));

        // processMsg answers true when it has consumed a whole frame from the buffer.
        assertTrue(m_dispatcher.processMsg(m_data));
        assertEquals(1, m_received.size());
        MessageProxy mp = m_received.get(0);
        assertEquals("n", mp.tagValue(35));
        assertEquals("41", mp.tagValue(320));
        assertEquals("first", mp.tagValue(58));
        assertEquals(0, m_data.length());

        // a plain command is dropped after its reply
        receive(frame("41", "again"));
        // processMsg still answers true, so the frame is consumed even though it reaches no
        // command.
        assertTrue(m_dispatcher.processMsg(m_data));
        assertEquals(1, m_received.size());
    }

    @Test
    public void aPartFrameWaitsForTheRestAndFramesInARowComeOneByOne() {
        m_dispatcher.addCommand("1", m_received::add);
        m_dispatcher.addCommand("2", m_received::add);
        byte[] first = frame("1", "a");
        // All but the last 5 bytes of the frame, so the dispatcher must wait rather than deliver
        // or drop them.
        byte[] part = new byte[first.length - 5];
        System.arraycopy(first, 0, part, 0, part.length);
        receive(part);
        assertFalse(m_dispatcher.processMsg(m_data));
        assertTrue(m_received.isEmpty());

        byte[] rest = new byte[5];
        System.arraycopy(first, part.length, rest, 0, 5);
        receive(rest);
        receive(frame("2", "b"));
        assertTrue(m_dispatcher.processMsg(m_data));
        assertTrue(m_dispatcher.processMsg(m_data));
        // Each call takes one frame; the third finds the buffer empty and answers false.
        assertFalse(m_dispatcher.processMsg(m_data));
        assertEquals(2, m_received.size());
        assertEquals("a", m_received.get(0).tagValue(58));
        assertEquals("b", m_received.get(1).tagValue(58));
    }

    @Test
    public void aTagFirstSeenInsideALongerTagGivesItsOwnValue() {
        // The text 58= first occurs inside 158=a, so a plain substring search would answer a; the
        // expected b shows the match starts at a tag boundary.
        assertEquals("b", MessageProxy.tagValue("35=n" + SOH + "158=a" + SOH + "58=b" + SOH, 58));
    }

    @Test
    public void twoEqualGroupsAreBothKept() {
        assertEquals(2, FixParsingHelper.splitByMarkersMap(11, "11=a" + SOH + "11=a" + SOH).size());
    }

    @Test
    public void anAuthFrameHandsOnExactlyItsBytes() {
        final List<byte[]> auth = new ArrayList<>();
        Dispatcher dispatcher = new Dispatcher("test", m_data, ConnectionParams.LOCALHOST) {
            @Override public void onAuthMessage(byte[] message, MobileAuthParams.XYZAuthMessageType type) {
                auth.add(message);
            }
        };
        byte[] xdr = {0, 0, 3, 8};
        // Body length 9 is the 5 bytes of 35=X with its separator plus the 4 bytes that follow, so
        // the frame ends exactly after them.
        receive(("8=1" + SOH + "9=0009" + SOH + "35=X" + SOH).getBytes(StandardCharsets.ISO_8859_1));
        receive(xdr);

        assertTrue(dispatcher.processMsg(m_data));
        assertEquals(1, auth.size());
        assertArrayEquals(xdr, auth.get(0));
        assertEquals(0, m_data.length());
    }
}
