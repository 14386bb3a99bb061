/*
 * Runs one HTTP request on the calling thread and reports the outcome to an HTTPRequester through
 * notifySuccess, notifyError and notifyTaskFinished. run first calls init, which adds the
 * mandatory headers and marks the task ready. It then appends m_urlParams to m_url, opens a
 * connection, writes any body and acts on the status code. A redirect or a 408 sets a retry flag,
 * and after the connection closes run calls itself again on the same thread, bounded by the
 * redirect and reconnect limits. A 401 goes to tryToAuthorize, which counts attempts in the
 * requester and asks the onAuthRequired hook to recover.
 */
package http;

import android.net.Uri;

import com.connection.util.BaseUtils;
import com.connection.util.ILog;
import com.ib.utils.BaseHttpConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import utils.ObfuscatedNamedLogger;
import utils.S;

import static java.net.HttpURLConnection.HTTP_CLIENT_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_MOVED_PERM;
import static java.net.HttpURLConnection.HTTP_MOVED_TEMP;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

/**
 * Base task to execute HTTP requests.
 *
 * <p></p>
 * Designed to be extended. Derived classes can override the hooks
 * like {@link #onAuthRequired()}, {@link #mandatoryHeaders()} or {@link #contentType()}.
 */
public class BaseHTTPRequestTask implements Runnable {
    /**
     * Never changes after construction, unlike m_url, so key() and error messages keep naming the
     * URL the caller asked for even after redirects.
     */
    public final String m_initialUrl;
    public final HTTPRequester m_requester;
    /**
     * Current request url. Can be changed several times until the final one is rendered.
     */
    public String m_url;
    public final String m_requestBody;
    public final String m_requestType;
    /**
     * Milliseconds, read through connectTimeOut() each time a connection is opened.
     */
    public int m_connectTimeout    = 15_000; /* 15s */
    /** client sending the request can modify all headers if necessary. */
    public final Map<String, String> m_headers;
    public final Map<String, String> m_urlParams;
    public final ILog m_logger;
    /**
     * run checks this right after init; while it is false, run logs and returns without opening a
     * connection.
     */
    public boolean m_readyForExecute;
    public String m_charSet        = StandardCharsets.UTF_8.name();
    public int m_maxAuthAttempts   = 3;
    public int m_maxRedirects      = 5;
    /**
     * Counts redirects across all recursive run calls on this task and is never reset, so the
     * limit applies to the whole redirect chain.
     */
    public int m_redirectCount     = 0;
    /** Specifies how many times the task is going to reconnect after some common errors like 408. */
    public int m_maxReconnects         = 2;
    /** Contains current attempt number to execute/process connection */
    public int m_reconnects            = 0;
    /** True once m_urlParams are appended to the current m_url. */
    private boolean m_urlParamsAppended = false;

    /**
     * Chooses the method from the body: a body that passes BaseUtils.isNotNull makes it POST,
     * otherwise GET.
     */
    public BaseHTTPRequestTask(HTTPRequester httpCommunication,
                                  String url,
                                  String requestBody,
                                  Map<String, String> addedHeaders,
                                  Map<String, String> addedUrlParams) {
        this(httpCommunication,
                url,
                requestBody,
                BaseUtils.isNotNull(requestBody) ? "POST" : "GET",
                addedHeaders,
                addedUrlParams);
    }

    public BaseHTTPRequestTask(HTTPRequester httpCommunication,
                                  String url,
                                  String requestBody,
                                  String requestType,
                                  Map<String, String> addedHeaders,
                                  Map<String, String> addedUrlParams) {
        m_requester  = httpCommunication;
        m_url        = m_initialUrl = url;
        m_requestBody = requestBody;
        m_requestType = requestType;
        // Both maps are fresh copies, so changes made later by init, subclasses or callers of this
        // task do not reach the maps passed in; a null map leaves the copy empty.
        m_headers    = new HashMap<>(); if (addedHeaders != null) m_headers.putAll(addedHeaders);
        m_urlParams  = new HashMap<>(); if (addedUrlParams != null) m_urlParams.putAll(addedUrlParams);
        // hashCode() in the logger name tells apart tasks that share the same initial URL.
        m_logger     = new ObfuscatedNamedLogger(loggerName() + "@" + hashCode() + " for initial URL: " + m_initialUrl);
    }

    /**
     * HTTPRequester uses this key for its callback lists and auth attempt counters, so tasks of
     * the same class for the same initial URL share them; redirects do not change it because
     * m_initialUrl is fixed.
     */
    public String key() { return getClass().getName() + "_" + m_initialUrl; }

    /**
     * Mandatory headers replace any caller headers of the same name. init runs on every run call,
     * including retries, which only re-put the same values.
     */
    public void init() {
        m_headers.putAll(mandatoryHeaders());
        m_readyForExecute = true;
    }

    @Override
    public void run() {
        init();

        if (!m_readyForExecute) { m_logger.log(".run execution finished due task is not ready"); return; }
        else m_logger.log(".run execution continues. Task is ready");

        // Query parameters are appended to the current m_url once and the result is stored back,
        // so a retry of the same URL does not add them again.
        if (!m_urlParamsAppended) {
            Uri.Builder builder = Uri.parse(m_url).buildUpon();
            for (String key : m_urlParams.keySet()) {
                builder.appendQueryParameter(key, m_urlParams.get(key));
            }
            m_url = builder.build().toString();
            m_urlParamsAppended = true;
        }

        if (m_logger.extLogEnabled()) {
            m_logger.log(String.format(".run %s URL %s will be requested with\n Headers:\n", m_requestType, m_url));
            if (m_headers.size() > 0) for (String key : m_headers.keySet()) m_logger.log(key + " -> " + m_headers.get(key));
            else m_logger.log(".run No headers");
            if (BaseUtils.isNotNull(m_requestBody)) m_logger.log(".run Body:\n" + m_requestBody);
        }

        DataOutputStream outputStream       = null;
        InputStream inputStream             = null;
        String errorBody                    = null;
        /* set when the request has to be repeated after a redirect or a client timeout */
        boolean retry                       = false;
        boolean redirected                  = false;
        // GET uses a download-only connection and any other method one that can also send a body;
        // try-with-resources closes it before the retry logic below runs.
        try (BaseHttpConnection connection = "GET".equalsIgnoreCase(m_requestType)
                ? BaseHttpConnection.doDownloadInstance(m_url, m_requestType, m_headers, connectTimeOut())
                : BaseHttpConnection.doDownLoadAndUploadInstance(m_url, m_requestType, m_headers, connectTimeOut())) {
            if (BaseUtils.isNotNull(m_requestBody)) {
                outputStream            = new DataOutputStream(connection.getOutputStream());
                // The body is encoded with charSet(), the same charset that mandatoryHeaders
                // advertises in Content-Type.
                outputStream.write(m_requestBody.getBytes(charSet()));
                outputStream.flush();
                outputStream.close();
            }

            int responseCode = connection.getResponseCode();
            // Only codes accepted by isResponseOK count as success (200 by default), so other 2xx
            // codes fall into the final error branch.
            if (isResponseOK(responseCode)) {
                inputStream = connection.getInputStream();
                byte[] bytes = readInputStream(inputStream);
                // An empty or absent body is reported as an error, not as a success with zero
                // bytes.
                if (bytes.length > 0) {
                    if (S.extLogEnabled()) m_logger.log("run. Got HTTP response for URL = " + m_url + " with size " + bytes.length);
                    m_requester.notifySuccess(this, bytes);
                } else {
                    m_requester.notifyError(this, "No content in HTTP response");
                }
            } else if (responseCode == HTTP_MOVED_TEMP || responseCode == HTTP_MOVED_PERM) {
                retry = true;
                redirected = true;
                ++m_redirectCount;
                // The new URL comes from the Location header; a redirect without it is reported as
                // an error.
                String location = connection.getHeaderField("Location");
                if (location == null) {
                    m_requester.notifyError(this, "Redirect without Location header, response code: " + responseCode);
                    return;
                }
                m_url = location;
                // Clearing the flag makes the rerun append m_urlParams to the new location as
                // well.
                m_urlParamsAppended = false;
                if (S.extLogEnabled()) m_logger.log("run. Redirect required. New URL: " + m_url
                        + " Redirect count: " + m_redirectCount);
            } else if (responseCode == HTTP_CLIENT_TIMEOUT) {
                // A 408 is retried after a delay and uses up one reconnect attempt.
                retry = true;
            } else if (responseCode == HTTP_UNAUTHORIZED) {
                // No retry flag is set here; whether the request is repeated is left to
                // onAuthRequired.
                tryToAuthorize(connection);
                return;
            } else {
                try {
                    inputStream = connection.getErrorStream();
                    // Any exception while reading the error stream is swallowed, leaving errorBody
                    // null so the message carries only the code.
                    errorBody = readInputStreamAsString(inputStream);
                } catch (Exception ignored) {}
                m_requester.notifyError(this, "Wrong HTTP response code: " + responseCode + (BaseUtils.isNotNull(errorBody) ? " and body " + errorBody : ""));
                m_logger.err(".run - wrong response code : " + responseCode + "; Connection: " + connection + "; RequestBody=" + m_requestBody);
                return;
            }
        } catch (MalformedURLException e) {
            m_requester.notifyError(this, e.getMessage());
            m_logger.err(".run URL error: " + e.getMessage());
        } catch (IOException e) {
            m_requester.notifyError(this, e.getMessage());
            m_logger.err(".run I/O error: " + e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    S.err("HTTPRequester.DownloadTask.run can't close output stream: " + e.getMessage());
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    S.err("HTTPRequester.DownloadTask.run can't close input stream: " + e.getMessage());
                }
            }
            // The finally block runs on every exit, including the early returns above, so the
            // requester hears that this execution finished before any retry below starts.
            m_requester.notifyTaskFinished(this);
        }

        if (retry) {
            int redirectCount = m_redirectCount;
            // Redirects are retried at once and use no reconnect attempts. Example with the
            // defaults: after the fifth redirect m_redirectCount is 5, which is not below 5, so
            // the reconnect branch is tried next.
            if (redirected && redirectCount < maxRedirects()) {
                run();
            } else if (m_reconnects < maxReconnects()) {
                m_reconnects++;
                // Computed after m_reconnects++, so with the 3-second step the first reconnect
                // waits 3000 ms and the second 6000 ms.
                long reconnectTimeOut = reconnectTimeOut();
                try {
                    Thread.sleep(reconnectTimeOut);
                    // The rerun goes through run() on this same thread, not through the
                    // requester's executor.
                    run();
                } catch (InterruptedException e) {
                    m_requester.notifyError(this, "Thread interrupted while sleeping. Request attempt: " + m_reconnects
                            + " Last timeout: " + reconnectTimeOut);
                }
            } else if (m_redirectCount >= maxRedirects()) {
                m_requester.notifyError(this, "Maximum " + maxRedirects() + " redirects reached");
            } else if (m_reconnects >= maxReconnects()) {
                m_requester.notifyError(this, "Maximum " + maxReconnects() + " reconnect attempts reached");
            }
        }
    }

    /**
     * Tries to extend user's authorization if necessary (HTTP code = 401)
     *
     * @param connection connection with authorization information
     */
    public final void tryToAuthorize(BaseHttpConnection connection) {
        // The requester keeps this counter under key() and resets it to 0 on any notifySuccess or
        // notifyError for that key, so with the default limit of 3 the fourth 401 in a row fails.
        int authAttempt = m_requester.increaseAuthAttempt(this);
        if (authAttempt <= maxAuthAttempts()) {
            // A false result means nothing will repeat the request, so the error is logged and
            // notified.
            if (onAuthRequired() == false) {
                m_requester.notifyError(this, "Authorization required for URL " + m_initialUrl);
                m_logger.err("tryToAuthorize. Response code is UNAUTHORIZED = " + HTTP_UNAUTHORIZED +
                        "; Connection: " + connection + "; RequestBody=" + m_requestBody
                );
            }
        } else {
            m_requester.notifyError(this, "Authentication failed for URL " + m_initialUrl + " failed");
            m_logger.err("tryToAuthorize. HTTPRequestTask - response code is UNAUTHORIZED = " + HTTP_UNAUTHORIZED +
                    " for " + authAttempt + " time -> fail; Connection: " + connection + "; RequestBody=" + m_requestBody +
                    "; RedirectCount=" + m_redirectCount +
                    "; RedirectCount=" + m_redirectCount
            );
        }
    }

    /**
     * Reads response from the input stream and returns it as byte array.
     *
     * @param inputStream input stream to read
     * @return byte array with response
     * @throws IOException
     */
    public final byte[] readInputStream(InputStream inputStream) throws IOException {
        // A null stream gives an empty array, which run reports as no content.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            if (inputStream != null) {
                byte[] buffer = new byte[8192];
                for (int read; (read = inputStream.read(buffer)) != -1;) {
                    out.write(buffer, 0, read);
                }
            }
            return out.toByteArray();
        }
    }

    /**
     * Reads response from the input stream and returns it as string.
     *
     * @param inputStream input stream to read
     * @return string with response
     * @throws IOException
     */
    public final String readInputStreamAsString(InputStream inputStream) throws IOException {
        // readLine drops line terminators, so a multi-line body comes back joined without
        // separators.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, charSet()))) {
            StringBuilder resp = new StringBuilder();
            String read;
            while ((read = bufferedReader.readLine()) != null) {
                resp.append(read);
            }
            return resp.toString();
        }
    }

    public Map<String, String> mandatoryHeaders() {
        Map<String, String> res = new HashMap<>();
        // With the defaults this yields application/json;charset=UTF-8.
        res.put("Content-Type", contentType() + ";charset=" + charSet());
        return res;
    }

    public String charSet() {
        return m_charSet;
    }

    public String contentType() { return "application/json"; }

    public boolean isResponseOK(int responseCode) {
        return responseCode == HTTP_OK;
    }

    public String loggerName() { return "BaseHTTPRequestTask"; }

    public int maxAuthAttempts() {
        return m_maxAuthAttempts;
    }

    public int maxReconnects() {
        return m_maxReconnects;
    }

    public int maxRedirects() {
        return m_maxRedirects;
    }

    /**
     * Callback that should be called when 401-UNAUTHORIZED response is got.
     * @return true if processing is correctly handled, false otherwise.
     */
    public boolean onAuthRequired() {
        // The base class cannot recover from a 401, so tryToAuthorize reports an error.
        return false;
    }

    public long reconnectTimeOut() {
        return TimeUnit.SECONDS.toMillis(m_reconnects * 3L);
    }

    public int connectTimeOut() {
        return m_connectTimeout;
    }
}
