// Stand-in for the firm's trading server, which can't be had here: the wire framing it shares with
// the app (com.connection.fix.FixUtils, BaseDispatcher.processMsg, XYZauthMessage).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Fix {
    static final char SOH = 1;

    private Fix() {
    }

    /** One message: its type (tag 35) and its other fields in wire order; tags may repeat. */
    static final class Msg {
        final String type;
        final List<Integer> tags = new ArrayList<>();
        final List<String> values = new ArrayList<>();
        /** The XDR body of a raw auth frame ("8=1"), else null. */
        byte[] raw;

        Msg(String type) {
            this.type = type;
        }

        Msg add(int tag, Object value) {
            if (value != null) {
                tags.add(tag);
                values.add(String.valueOf(value));
            }
            return this;
        }

        String get(int tag) {
            int i = tags.indexOf(tag);
            return i < 0 ? null : values.get(i);
        }

        int count(int tag) {
            int n = 0;
            for (int t : tags) {
                if (t == tag) {
                    n++;
                }
            }
            return n;
        }

        double num(int tag, double otherwise) {
            String v = get(tag);
            try {
                return v == null ? otherwise : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }

        /** A FIX.4.1 frame: 4-digit body length after the header, checksum trailer (FixUtils.encodeMessage). */
        byte[] encode() {
            StringBuilder body = new StringBuilder("35=").append(type).append(SOH);
            for (int i = 0; i < tags.size(); i++) {
                body.append(tags.get(i)).append('=').append(values.get(i)).append(SOH);
            }
            String s = "8=FIX.4.1" + SOH + "9=" + String.format("%04d", body.length()) + SOH + body;
            return (s + "10=" + String.format("%03d", checksum(s)) + SOH).getBytes(StandardCharsets.ISO_8859_1);
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder(type);
            for (int i = 0; i < tags.size(); i++) {
                b.append(' ').append(tags.get(i)).append('=').append(values.get(i));
            }
            return b.toString();
        }
    }

    static int checksum(String s) {
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            sum += s.charAt(i);
        }
        return sum % 256;
    }

    /** A raw auth frame "8=1|9=NNNN|35=X|" + XDR bytes, where NNNN counts "35=X|" and the bytes. */
    static byte[] authFrame(byte[] xdr) {
        String head = "8=1" + SOH + "9=" + String.format("%04d", xdr.length + 5) + SOH + "35=X" + SOH;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(xdr);
        return out.toByteArray();
    }

    /** Reads the next frame; null at the end of the stream. */
    static Msg read(InputStream in) throws IOException {
        String h8 = field(in);
        String h9 = h8 == null ? null : field(in);
        if (h9 == null) {
            return null;
        }
        if (!h9.startsWith("9=")) {
            throw new IOException("not a FIX header: " + h8 + " " + h9);
        }
        int len = Integer.parseInt(h9.substring(2));
        byte[] body = in.readNBytes(len);
        if (body.length < len) {
            return null;
        }
        if (h8.equals("8=1")) {
            Msg m = new Msg("X");
            m.raw = Arrays.copyOfRange(body, 5, len);
            return m;
        }
        if (!h8.equals("8=FIX.4.1")) {
            throw new IOException("unknown frame type " + h8);
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String trailer = new String(in.readNBytes(7), StandardCharsets.ISO_8859_1);
        int sum = checksum(h8 + SOH + h9 + SOH + text);
        if (!trailer.equals("10=" + String.format("%03d", sum) + SOH)) {
            throw new IOException("bad checksum " + trailer.trim() + ", expected " + sum);
        }
        Msg m = null;
        for (String f : text.split(String.valueOf(SOH))) {
            int eq = f.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            int tag = Integer.parseInt(f.substring(0, eq));
            if (m == null) {
                m = new Msg(tag == 35 ? f.substring(eq + 1) : "");
                if (tag == 35) {
                    continue;
                }
            }
            m.add(tag, f.substring(eq + 1));
        }
        return m == null ? new Msg("") : m;
    }

    private static String field(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != SOH; c = in.read()) {
            if (c < 0) {
                return null;
            }
            b.append((char) c);
        }
        return b.toString();
    }
}
