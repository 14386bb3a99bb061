/*
 * Runs HTTP requests on an executor supplied by the caller and reports each outcome to a
 * BaseHttpCallback. sendRequest wraps its arguments in an HTTPRequestTask, whose run opens a
 * connection, writes any body and branches on the response code. A 200 hands the payload to done,
 * 301/302 and 408 rerun the same task on the same thread, a 401 goes through a per-URL attempt
 * counter, and every other code fails. The counter map belongs to the outer instance, so all tasks
 * sent through one requester read and reset the same counts.
 */
package cqe;

import com.connection.util.BaseUtils;
import com.ib.utils.BaseHttpConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import utils.S;

public class ExecutedHTTPRequester {

    /**
     * Maps a URL to the Integer count of consecutive 401 responses for it. It is concurrent
     * because tasks on different executor threads update it, and each success or error
     * notification resets the count to 0.
     */
    public Map m_authReqAttempts = new ConcurrentHashMap<>();

    /**
     * 15 seconds as milliseconds (15000), passed to both connection factories.
     */
    public static final int CONNECT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15L);

    /**
     * Encodes the request body and decodes the fallback response read.
     */
    public static final String CHARSET = StandardCharsets.UTF_8.name();

    public static final ExecutedHTTPRequester s_instance = new ExecutedHTTPRequester();

    /**
     * Non-static so it can reach m_authReqAttempts on the enclosing instance. Its fields carry
     * state across recursive run calls: m_url changes on redirect, and the two counters bound the
     * retries.
     */
    public class HTTPRequestTask implements Runnable {
        public String m_serviceId;
        public String m_url;
        public String m_requestBody;
        public String m_requestType;
        public Map m_headers;
        public BaseHttpCallback m_callback;

        /**
         * Number of 408 retries made so far, which also sets the backoff delay.
         */
        public int m_requestAttempt = 0;
        public int m_redirectCount = 0;

        public HTTPRequestTask(String a_serviceId, String a_url, String a_requestBody, Map a_headers, BaseHttpCallback a_callback) {
            m_serviceId = a_serviceId;
            m_url = a_url;
            m_requestBody = a_requestBody;
            // POST whenever BaseUtils.isNotNull accepts the body, otherwise GET; the same check
            // later decides whether a body is written.
            m_requestType = BaseUtils.isNotNull(m_requestBody) ? "POST" : "GET";
            m_headers = a_headers;
            m_callback = a_callback;
        }

        @Override
        public void run() {
            DataOutputStream output = null;
            InputStream input = null;

            boolean isRedirect = false;
            boolean isMoved = false;

            try {
                BaseHttpConnection connection = null;

                // Downloads and other requests get their connections from different factories; the
                // flag also keeps download payloads out of the extended log.
                if(m_callback.isDownloadRequest()) {
                    connection = BaseHttpConnection.doDownloadInstance(m_url, m_requestType, m_headers, CONNECT_TIMEOUT);
                } else {
                    connection = BaseHttpConnection.doUploadInstance(m_url, m_requestType, m_headers, CONNECT_TIMEOUT);
                }

                // Try-with-resources closes the connection on every path, exceptions included,
                // while the streams are closed in the finally block below.
                try (BaseHttpConnection connectionAsResource = connection;) {
                    if (BaseUtils.isNotNull(m_requestBody)) {
                        output = new DataOutputStream(connection.getOutputStream());
                        output.write(m_requestBody.getBytes(CHARSET));
                        output.flush();
                        // Closed here so the whole body is sent before getResponseCode; the
                        // finally block closes it again if set.
                        output.close();
                    }

                    int responseCode = connection.getResponseCode();

                    String responsePayload = null;
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            input = connection.getInputStream();

                            responsePayload = readInputStream(input);

                            // A 200 with an empty body is reported as an error, not a success.
                            if (responsePayload.length() > 0) {

                                if(S.extLogEnabled() && !m_callback.isDownloadRequest()) {
                                    S.log("HTTP response for URL = " + m_url + "\nresponse=" + responsePayload);
                                }

                                notifySuccess(m_serviceId, responsePayload);
                            } else {
                                notifyError("No content in HTTP response");
                            }
                            break;
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                            m_redirectCount++;
                            // The body and method stay the same for the rerun, so a POST is
                            // re-sent to the new location.
                            m_url = connection.getHeaderField("Location"); // m_url points directly to the new url
                            isMoved = true;

                            if(S.extLogEnabled()) {
                                S.log("HTTP engine. Redirect required. New URL: " + m_url + " Redirect count: " + m_redirectCount);
                            }

                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            // Only flags a retry; the sleep and rerun happen after all resources
                            // are closed.
                            isRedirect = true;
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // Nothing reruns the task here; after tryToAuthorize the task ends.
                            tryToAuthorize(connection);
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                        case 422: // unprocessable entity
                            // The body of the error reply is read best-effort, and any exception
                            // is dropped so the failure is still reported with the code alone.
                            try {
                                input = connection.getInputStream();
                                responsePayload = readInputStream(input);
                            } catch (Exception ignore) {
                                // the body of an error response is optional
                            }

                            notifyError("Wrong HTTP response code=\"" + responseCode + "\"" + (BaseUtils.isNotNull(responsePayload) ? " and body=\"" + responsePayload + "\"" : ""));
                            S.err("HTTPRequestTask - wrong response code : " + responseCode +
                                    "; Connection: " + connection + "; RequestBody=" + m_requestBody);
                            break;
                        // Codes such as 404 or 503 fail at once, with no retry.
                        default:
                            notifyError("Unknown HTTP response code: " + responseCode);
                            S.err("HTTPRequestTask - unknown response code : " + responseCode +
                                    "; Connection: " + connection + "; RequestBody=" + m_requestBody);
                    }
                }

            } catch (MalformedURLException je) {
                // MalformedURLException is a subclass of IOException, so it must be caught first
                // to get its own log message.
                notifyError(je.getMessage());
                S.err("HTTPRequester.DownloadTask.run URL error: " + je.getMessage());
            } catch (IOException ioe) {
                notifyError(ioe.getMessage());
                S.err("HTTPRequester.DownloadTask.run I/O error: " + ioe.getMessage());
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException iioe) {
                        S.err("HTTPRequester.DownloadTask.run can't close output stream: " + iioe.getMessage());
                    }
                }

                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException iioe) {
                        S.err("HTTPRequester.DownloadTask.run can't close input stream: " + iioe.getMessage());
                    }
                }
            }

            // Runs only after the connection and streams are closed. Redirect counts 1 to 4 rerun,
            // and a fifth redirect falls through to the failure below.
            if(isMoved && (m_redirectCount > 0) && (m_redirectCount < 5)) {
                run();
            } else if(isRedirect && (m_requestAttempt < 5)) {
                // Linear backoff: attempt 1 waits 3 s and attempt 5 waits 15 s, 45 s in all; a
                // further 408 after the fifth retry reports failure.
                long timeout = TimeUnit.SECONDS.toMillis(++m_requestAttempt * 3);

                try {
                    Thread.sleep(timeout);

                    run();
                } catch(InterruptedException ie) {
                    notifyError("Thread interrupted while sleeping. Request attempt: " + m_requestAttempt + " Last timeout: " + timeout);
                }
            } else {
                // Also reached for finished requests where neither flag is set; their notification
                // was already sent, so nothing more happens.
                if(isMoved && (m_redirectCount >= 5)) {
                    notifyError("Maximum (5) redirects reached");
                } else if(isRedirect && (m_requestAttempt >= 5)) {
                    notifyError("Maximum (5) reconnect attempts reached");
                }
            }
        }

        /**
         * The callback gets the first chance to consume the stream; only a null return falls back
         * to reading text.
         */
        public final String readInputStream(InputStream input) throws IOException {
            String data = m_callback.readInputStream(input);

            if(data != null) {
                return data;
            } else {
                try(BufferedReader in = new BufferedReader(new InputStreamReader(input, CHARSET))) {
                    StringBuilder stringBuffer = new StringBuilder();
                    String inputLine;

                    while ((inputLine = in.readLine()) != null) {
                        // Lines are joined without separators, so "a\nb" yields "ab".
                        stringBuffer.append(inputLine);
                    }

                    return stringBuffer.toString();
                }
            }
        }

        public final void notifyError(String a_message) {
            // The counter is reset before the callback runs, so a new request to this URL starts
            // from zero.
            m_authReqAttempts.put(m_url, 0);

            m_callback.fail(a_message);
        }

        public final void notifySuccess(String serviceId, String message) {
            m_authReqAttempts.put(m_url, 0);

            m_callback.done(new BaseHttpCallbackResult(serviceId, message));
        }

        public final void tryToAuthorize(final BaseHttpConnection a_connection) {
            Integer attemptsQty = (Integer)m_authReqAttempts.get(m_url);
            // The first 401 for a URL stores 0, and later ones store 1, 2, 3 and so on.
            attemptsQty = attemptsQty != null ? attemptsQty + 1 : 0;
            m_authReqAttempts.put(m_url, attemptsQty);

            // Counts 0 to 3 each call onAuthRequired, four calls in all; the fifth consecutive 401
            // fails and resets the count.
            if (attemptsQty <= 3) {
                // A false return is only logged and does not fail the callback.
                if(!m_callback.onAuthRequired(m_url)) {
                    S.err("HTTPRequestTask - response code is UNAUTHORIZED = " + HttpURLConnection.HTTP_UNAUTHORIZED +
                            "; Connection: " + a_connection + "; RequestBody=" + m_requestBody);
                }
            } else {
                m_authReqAttempts.put(m_url, 0);

                m_callback.fail("Authentication failed for URL " + m_url + " failed");

                S.err("HTTPRequestTask - response code is UNAUTHORIZED = " + HttpURLConnection.HTTP_UNAUTHORIZED +
                        " for " + attemptsQty + " time -> fail; Connection: " + a_connection + "; RequestBody=" + m_requestBody +
                        "; RedirectCount=" + m_redirectCount + "; RedirectCount=" + m_redirectCount);
            }
        }
    }

    public static ExecutedHTTPRequester getInstance() {
        return s_instance;
    }

    /**
     * A null URL fails at once on the caller's thread; otherwise the task runs later on the
     * executor, and the caller gets no handle to it.
     */
    public void sendRequest(String a_serviceId, String a_url, Map a_headers, String a_post, BaseHttpCallback a_returnCall, ExecutorService executor) {
        if (BaseUtils.isNull(a_url)) {
            a_returnCall.fail("Empty URL for request");
            return;
        }

        executor.execute(new HTTPRequestTask(a_serviceId, a_url, a_post, a_headers, a_returnCall));
    }
}
