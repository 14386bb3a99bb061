/*
 * Base for compressors, with a process-wide instance set by initInstance and a pump that copies an
 * input stream into a compressing stream while reporting percentage progress. Subclasses supply
 * the wrapping streams and call pump from compress.
 */
package com.ib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public abstract class BaseCompressor {
    // abstracts
    public abstract void compress(InputStream in, OutputStream out, IProgressListener pl);

    public abstract OutputStream mkCompressedStream(OutputStream out) throws IOException;

    public abstract InputStream mkUncompressedStream(InputStream ins);


    // internals
    public void pump(InputStream in, OutputStream resOut, IProgressListener pl) throws IOException {
        int rol_len = 0;
        Thread currThread = Thread.currentThread();
        int total = 0;
        long lastTimeMills = 0;
        int percent = 0;

        // total length of the input, used for progress reporting
        int m_total = in.available();
        boolean isProgressNeeded = (pl != null && m_total > 0);

        byte[] buf = new byte[256];
        while (!currThread.isInterrupted() && (rol_len = in.read(buf)) > 0) {
            resOut.write(buf, 0, rol_len);
            if (isProgressNeeded) {
                total += rol_len;
                // E.g. 300 of 1200 bytes gives 25; if more bytes arrive than available()
                // estimated, the value goes above 100.
                int newPercent = (int) (((double) total / m_total) * 100);
                if (newPercent != percent) {
                    long currMills = System.currentTimeMillis();
                    // A change less than 500 ms after the last report is skipped while percent
                    // still advances, so that value is never sent later; the first change always
                    // passes because lastTimeMills starts at 0.
                    if (currMills - lastTimeMills > 500) {
                        pl.progress(newPercent);
                        lastTimeMills = currMills;
                    }
                }
                percent = newPercent;
            }

        }
        // 100 is sent even when the loop stopped because of an interrupt.
        if (pl != null) {
            pl.progress(100);
        }
        if (currThread.isInterrupted()) {
            throw new InterruptedIOException("Compression interrupted");
        }
    }


    // static
    public static BaseCompressor s_instance;

    public static void initInstance(BaseCompressor instance) {
        s_instance = instance;
    }

    public static BaseCompressor instance() {
        return s_instance;
    }
}
