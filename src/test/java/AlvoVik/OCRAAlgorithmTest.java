/*
 * Runs OCRAAlgorithm.generateOCRA over five OCRA suites with the keys, counters, questions, PIN
 * hash and time value of the RFC's one-way tables, and expects the published responses. Three
 * tables have ten rows and two have five, so one loop covers them all, with an index check for the
 * shorter ones.
 */
package AlvoVik;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;

import org.junit.Test;

/** OCRAAlgorithm against the test vectors of RFC 6287, Appendix C. */
public class OCRAAlgorithmTest {
    /**
     * Hex keys of 20, 32 and 64 bytes, one per HMAC size (SHA-1, SHA-256, SHA-512), all built from
     * the same 20-byte prefix.
     */
    private static final String KEY20 = "3132333435363738393031323334353637383930";
    private static final String KEY32 = KEY20 + "313233343536373839303132";
    private static final String KEY64 = KEY20 + KEY20 + KEY20 + "31323334";
    /** SHA-1 of the PIN "1234". */
    private static final String PIN_1234 = "7110eda4d09e062aa5e4a390b0a572ac0d2c0220";
    private static final String[] QUESTIONS = {"00000000", "11111111", "22222222", "33333333", "44444444",
            "55555555", "66666666", "77777777", "88888888", "99999999"};

    /** A numeric question goes in as its value in hex, as the RFC's reference code passes it. */
    private static String hex(String decimal) {
        // For example, "11111111" becomes "A98AC7" and "00000000" becomes "0".
        return new BigInteger(decimal, 10).toString(16).toUpperCase();
    }

    @Test
    public void reproducesTheRfc6287Vectors() {
        String[] questionOnly = {"237653", "243178", "653583", "740991", "608993", "388898", "816933", "224598", "750600", "294470"};
        String[] counterQuestionPin = {"65347737", "86775851", "78192410", "71565254", "10104329", "65983500", "70069104", "91771096", "75011558", "08522129"};
        String[] questionPin = {"83238735", "01501458", "17957585", "86776967", "86807031"};
        String[] counterQuestion512 = {"07016083", "63947962", "70123924", "25341727", "33203315", "34205738", "44343969", "51946085", "20403879", "31409299"};
        String[] questionTime = {"95209754", "55907591", "22048402", "24218844", "36209546"};
        for (int i = 0; i < 10; i++) {
            String q = hex(QUESTIONS[i]);
            // The counter is the row index as decimal text; the C-QN08-PSHA1 suite asks the
            // question 12345678 in every row while only the counter changes.
            String c = Integer.toString(i);
            assertEquals(questionOnly[i], OCRAAlgorithm.generateOCRA("OCRA-1:HOTP-SHA1-6:QN08", KEY20, null, q, null, null, null));
            assertEquals(counterQuestionPin[i], OCRAAlgorithm.generateOCRA("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1", KEY32, c, hex("12345678"), PIN_1234, null, null));
            assertEquals(counterQuestion512[i], OCRAAlgorithm.generateOCRA("OCRA-1:HOTP-SHA512-8:C-QN08", KEY64, c, q, null, null, null));
            if (i < 5) {
                assertEquals(questionPin[i], OCRAAlgorithm.generateOCRA("OCRA-1:HOTP-SHA256-8:QN08-PSHA1", KEY32, null, q, PIN_1234, null, null));
                // The time is passed as a ready hex value, the same in each row, so only the
                // question varies.
                assertEquals(questionTime[i], OCRAAlgorithm.generateOCRA("OCRA-1:HOTP-SHA512-8:QN08-T1M", KEY64, null, q, null, null, "132d0b6"));
            }
        }
    }
}
