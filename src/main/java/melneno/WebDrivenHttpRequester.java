/*
 * The background step opens the connection with the requester's method, timeout, user agent and
 * referer, and reads the whole body into text. Status, text and a failure flag are kept in fields,
 * and the UI-thread steps hand them to the requester. HTTP error statuses are reported as
 * completed with the error body; only an exception counts as a failure.
 */
package melneno;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP request on behalf of a web app and reports the answer to its HttpRequester.
 */
public class WebDrivenHttpRequester extends AsyncTask<WebDrivenHttpRequester.HttpRequester, Void, Void> {

    /** The request to send and the listener of its outcome. */
    public interface HttpRequester {
        void requestCompleted(int status, String responseText, String requestId);

        void requestFailed(int responseCode, String message, String requestId);

        void requestCancelled();

        String method();

        String referer();

        String requestId();

        int timeout();

        String url();

        String userAgent();
    }

    public HttpRequester m_requester;
    public int m_status;
    public String m_text;
    public boolean m_failed;

    /** Runs off the UI thread; the outcome is delivered on the UI thread (onPostExecute/onCancelled). */
    @Override
    protected Void doInBackground(HttpRequester... requesters) {
        m_requester = requesters[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(m_requester.url()).openConnection();
            connection.setRequestMethod(m_requester.method());
            connection.setConnectTimeout(m_requester.timeout());
            // The one timeout value serves both connecting and reading, in milliseconds.
            connection.setReadTimeout(m_requester.timeout());
            if (m_requester.userAgent() != null) {
                connection.setRequestProperty("User-Agent", m_requester.userAgent());
            }
            if (m_requester.referer() != null) {
                connection.setRequestProperty("Referer", m_requester.referer());
            }
            m_status = connection.getResponseCode();
            // Statuses of 400 or more are read from the error stream, which may be null; the text
            // is then empty.
            final InputStream in = m_status < 400 ? connection.getInputStream() : connection.getErrorStream();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                final byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            // Decoded as UTF-8 whatever charset the response declares.
            m_text = out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            // m_status keeps its value, so it is 0 when the exception came before a response code.
            m_failed = true;
            m_text = e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (m_failed) {
            // Example: a 404 arrives through requestCompleted; requestFailed only follows an
            // exception.
            m_requester.requestFailed(m_status, m_text, m_requester.requestId());
        } else {
            m_requester.requestCompleted(m_status, m_text, m_requester.requestId());
        }
    }

    @Override
    protected void onCancelled() {
        // Null when the task was cancelled before the background step started.
        if (m_requester != null) {
            m_requester.requestCancelled();
        }
    }
}
