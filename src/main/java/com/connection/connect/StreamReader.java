/*
 * Reader thread that copies bytes from a connection's input stream into the connection's shared
 * Data buffer while the thread is both alive and active. The first successful read triggers the
 * callback's dataReceived once. At end of stream, if logout was sent it stops quietly. Otherwise
 * it marks the buffer and waits on it while buffered bytes remain or dispatch is running, then
 * reports a disconnect with reason "EOF". An IO or other exception is reported through
 * onDisconnect with the error details, but only while the reader is still alive and active. A
 * static stuck flag makes every reader drop the bytes it reads.
 */
package com.connection.connect;

import com.connection.dumper.FinalazableThread;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.io.IOException;
import java.io.InputStream;

public class StreamReader extends FinalazableThread {

    /**
     * One flag is shared by all readers: stuck() sets it, and each constructor clears it.
     */
    public static boolean s_stuck = false;
    /**
     * Set after the first dataReceived call and never cleared in this class, so the callback fires
     * at most once per reader.
     */
    public volatile boolean m_dataReceiveNotified;
    public final Connection m_connection;
    public final InputStream m_stream;
    public Connection.IStreamReaderCallback m_callback;
    /**
     * Caps a single read at 16384 bytes.
     */
    public final byte[] m_buffer = new byte[16384];
    public final ILog m_logger;

    public static boolean isStuck() {
        return s_stuck;
    }

    public static void stuck() {
        StreamReader.s_stuck = true;
    }

    public StreamReader(String name, Connection connection, InputStream stream, Connection.IStreamReaderCallback callback, ILog logger) {
        super(name);
        m_logger = logger;
        m_connection = connection;
        m_stream = stream;
        m_callback = callback;
        // Building a new reader clears the stuck state for every reader, not only this one.
        StreamReader.s_stuck = false;
    }

    @Override
    public void runGuardedInt() {
        m_logger.log("StreamReader.started", true);
        long startTs = System.currentTimeMillis();
        try {
            final Data data = m_connection.data();
            while (isAlive() && active()) {
                int available = m_stream.available();
                final int toRead;
                // When bytes are announced, read up to the buffer size; for example, 20000
                // available gives a read of 16384.
                if (available > 0) {
                    toRead = Math.min(available, m_buffer.length);
                } else {
                    // With nothing announced, the one-byte read below blocks until a byte or end
                    // of stream arrives.
                    Thread.yield();
                    // nothing announced: block on a single byte
                    toRead = 1;
                }

                System.currentTimeMillis();
                final int read = m_stream.read(m_buffer, 0, toRead);
                System.currentTimeMillis();

                // While stuck, any non-negative read result is discarded; -1 still falls through
                // to the end-of-stream handling.
                if (StreamReader.isStuck() && read >= 0) {
                    continue;
                }
                if (read > 0) {
                    if (!m_dataReceiveNotified && isAlive() && active()) {
                        if (m_logger.extLogEnabled()) {
                            m_logger.log("StreamReader: readed = " + Integer.toString(read) +"; available = " + Integer.toString(available) + "; notifying callback");
                        }
                        m_callback.dataReceived(); // regardless there is more data or not
                        m_dataReceiveNotified = true;
                    }

                    // If more bytes follow, the single byte goes through putByte, which does not
                    // call notifyAll, so threads waiting on data are not woken for a partial
                    // burst. Otherwise putBytes appends it and wakes them.
                    if (toRead == 1) {
                        if (m_stream.available() > 0) {
                            data.putByte(m_buffer);
                        } else {
                            data.putBytes(m_buffer, read);
                            Thread.yield();
                        }
                    } else {
                        // putBytes calls notifyAll on data, waking any thread waiting on the
                        // buffer after each chunk.
                        data.putBytes(m_buffer, read);

                        Thread.yield();
                    }

                } else if (read < 0 && (isAlive() && active())) {
                    // After logout, end of stream is expected, so the loop ends without calling
                    // onDisconnect.
                    if (m_connection.logoutSent()) {
                        m_logger.log("StreamReader got EOF after logout", true);
                        break; // done
                    }

                    // data.wait() requires holding data's monitor, otherwise it throws
                    // IllegalMonitorStateException; wait releases the monitor while blocked.
                    synchronized (data) {
                        int len = data.length();
                        boolean isDispatching = data.isDispatching();
                        m_logger.warning("    isDispatching=" + isDispatching + "; data.length=" + len);
                        // The wait happens only when bytes remain or dispatch is under way. It is
                        // a single wait with no loop, so any notify on data ends it. An
                        // InterruptedException falls to the generic catch and becomes an
                        // onDisconnect with the error details.
                        if (len > 0 || isDispatching) {
                            data.notifyWhenAllDispatched(true);
                            m_logger.warning("     waiting till all data dispatched...");
                            data.wait();
                            m_logger.warning("     waiting till all data dispatched done");
                        }
                    }

                    // Reached after pending data has been handed off, or straight away when the
                    // buffer was already empty and idle.
                    m_connection.onDisconnect("EOF");
                    break;
                }
            }
        } catch (IOException ioException) {
            // A failure seen after the reader stopped being alive or active, such as a stream
            // closed during shutdown, produces no onDisconnect.
            if (isAlive() && active()) {
                final String msg = BaseLog.errorDetails(ioException);
                m_logger.err("StreamReader.read error: " + msg);

                // Time since run began, e.g. a reader that started 90500 ms ago logs 90500ms.
                long uptime = System.currentTimeMillis() - startTs;
                m_logger.log("StreamReader  uptime was: " + Long.toString(uptime) + "ms = " + BaseUtils.msToStr(uptime), true);

                m_connection.onDisconnect(msg);
            }
        } catch (Exception e) {
            if (isAlive() && active()) {
                final String msg = BaseLog.errorDetails(e);
                m_logger.err("StreamReader.error: " + msg);
                m_connection.onDisconnect(msg);
            }

        }
        // Logged on every exit path, since neither catch block rethrows.
        m_logger.log("StreamReader.finished", true);
    }

}
