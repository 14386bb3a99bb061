package com.connection.fix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FIX-like frame of the server link: header, body length, checksum, fields and raw data. */
@RunWith(RobolectricTestRunner.class)
public class FixUtilsTest {
    private static final String SOH = "\001";

    /** a message of type "u" with a request id and a sub type */
    private static String heartbeatFrame() {
        return new FixUtils() {
            @Override public void encodeBody(StringBuffer message) {
                addField(message, 320, "5");
                addField(message, 58, null);
                addField(message, 6040, "H");
            }
            @Override public void notifyFixError() { }
        }.encodeMessage("u");
    }

    @Test
    public void frameHasHeaderFourDigitBodyLengthAndChecksumTrailer() {
        String frame = heartbeatFrame();
        String body = "35=u" + SOH + "320=5" + SOH + "6040=H" + SOH;
        String header = "8=FIX.4.1" + SOH + "9=" + String.format("%04d", body.length()) + SOH;
        int sum = 0;
        for (char c : (header + body).toCharArray()) {
            sum += c;
        }
        assertEquals(header + body + "10=" + String.format("%03d", sum % 256) + SOH, frame);
        assertEquals(17, header.length());
    }

    @Test
    public void parsingSplitsFieldsAndKeepsRawDataWithSeparatorsOutOfTheMap() {
        final Map<Integer, String> fields = new LinkedHashMap<>();
        String raw = "ab" + SOH + "c";
        // the length in 95 counts the raw data's bytes but not the separators inside it
        FixUtils.parseData("35=n" + SOH + "95=3" + SOH + "96=" + raw + SOH + "320=7" + SOH, fields::put);
        assertEquals("n", fields.get(35));
        assertEquals("3", fields.get(95));
        assertFalse(fields.containsKey(96));
        assertEquals("7", fields.get(320));
        assertEquals(3, fields.size());
    }

    @Test
    public void compressedBodyIsTheRawDataOfTag96() throws ParseException {
        byte[] body = FixUtils.extractCompressedBody("8=FIXCOMP" + SOH + "95=3" + SOH + "96=" + "x" + SOH + "y" + SOH + "10=000" + SOH);
        assertArrayEquals(("x" + SOH + "y").getBytes(StandardCharsets.ISO_8859_1), body);
        try {
            FixUtils.extractCompressedBody("8=FIXCOMP" + SOH + "96=xyz" + SOH);
            fail("tag 95 is required");
        } catch (ParseException expected) {
            assertTrue(expected.getMessage().contains("95"));
        }
    }

    @Test
    public void valuesAreAsciiEachRunOfOtherCharsBecomesOneQuestionMark() {
        assertEquals("a?b?", FixUtils.normalizeString("a\u00e9\u00e8b\u0002"));
        assertEquals("tab\tok", FixUtils.normalizeString("tab\tok"));
        assertEquals("abc", FixUtils.normalizeString("abcdef", 3));
        assertEquals("def", FixUtils.normalizeString("abcdef", -3));
        assertTrue(FixUtils.isServiceFixTag(10));
        assertFalse(FixUtils.isServiceFixTag(35));
    }
}
