package utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** A file archived from a stream that gives its bytes in short reads is stored whole, padded only at its end. */
public class TarArchiveTest {

    @Test
    public void shortReadsKeepTheFileWhole() throws Exception {
        byte[] first = "first part of the log\n".getBytes(StandardCharsets.US_ASCII);
        byte[] second = "second part of the log\n".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TarArchive tar = new TarArchive(out);
        // each read returns the rest of one part only
        tar.addToArchive(new SequenceInputStream(new ByteArrayInputStream(first), new ByteArrayInputStream(second)),
                first.length + second.length, "trader.log");
        tar.closeArchive();
        byte[] archive = out.toByteArray();
        assertEquals("first part of the log\nsecond part of the log\n",
                new String(Arrays.copyOfRange(archive, 512, 512 + first.length + second.length), StandardCharsets.US_ASCII));
        assertEquals(512 + 512 + 2 * 512, archive.length);
    }
}
