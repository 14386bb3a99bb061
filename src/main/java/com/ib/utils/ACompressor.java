/*
 * Gzip implementation of the compressor singleton: initInstance registers it, compress wraps the
 * output in a gzip stream and copies the input through the shared pump, and mkUncompressedStream
 * wraps input for gzip reading. I/O failures surface as unchecked throws of the original
 * exception.
 */
package com.ib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ACompressor extends BaseCompressor {
    // static
    public static void initInstance() {
        BaseCompressor.initInstance(new ACompressor());
    }

    // overrides
    @Override
    public void compress(InputStream in, OutputStream out, IProgressListener pl) {
        // Closing the gzip stream when the try ends writes the gzip trailer and also closes out.
        try (OutputStream resOut = mkCompressedStream(out)) {
            pump(in, resOut, pl);
            resOut.flush();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public OutputStream mkCompressedStream(OutputStream out) throws IOException {
        return mkGzipStream(out);
    }

    @Override
    public InputStream mkUncompressedStream(InputStream ins) {
        try {
            // The GZIPInputStream constructor reads the gzip header at once, so input that is not
            // gzip fails on this call rather than on the first read.
            return new GZIPInputStream(ins);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final OutputStream mkGzipStream(OutputStream out) throws IOException {
        return new GZIPOutputStream(out);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
