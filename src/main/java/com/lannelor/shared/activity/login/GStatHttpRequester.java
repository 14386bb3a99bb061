/*
 * Sends GStat requests on one low-priority background thread and hands the outcome to a
 * GStatCallback. sendRequest picks the URL and body from the two testing flags, then queues an
 * HTTPRequestTask on the shared single-thread executor, so requests run one at a time in the order
 * they were queued. The task POSTs the body when there is one and GETs otherwise. It maps the
 * result to one callback call: done for a non-empty 200, onNoContent for 204, and fail for any
 * other code or an I/O error.
 */
package com.lannelor.shared.activity.login;

import com.lannelor.shared.persistent.MiscUrlStorage;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.dumper.ThreadDumpable;
import com.connection.util.BaseUtils;
import com.ib.utils.BaseHttpConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.S;

/**
 * HTTP request helper for GStat API.
 */
public class GStatHttpRequester {

    /**
     * Single worker thread at the lowest priority, so queued tasks never overlap. The thread is
     * wrapped in ThreadDumpable under a fixed name.
     */
    public final ExecutorService m_executorService = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new ThreadDumpable(runnable, "GStat Http Requester");
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    public static final GStatHttpRequester INSTANCE = new GStatHttpRequester();

    /**
     * Charset name used both to encode the request body and to decode the response lines.
     */
    public static final String CHARSET = StandardCharsets.UTF_8.name();

    /*
    * Testing modes: s_testingMultipleMessages returns prepared test data instead of actual GStat data,
    * s_testingEnabled queries the test bulletins URL without a request body.
    * s_testingMultipleMessages is checked first.
    */
    public static boolean s_testingEnabled = false;
    /**
     * Both flags are plain static fields read on each sendRequest call, so changing them affects
     * only later requests.
     */
    public static boolean s_testingMultipleMessages = false;


    /**
     * Sends HTTP request to URL. Response is delivered to callback in background thread.
     *
     * @param requestBody a data (sent as POST) will be sent in case 'requestBody' is not empty. Otherwise
     *        GET method will be used and no data will be passed.
     */
    public void sendRequest(final String requestBody, final GStatCallback callback) {
        // In this mode the canned JSON array goes to done synchronously on the caller's thread,
        // and no executor task or network request is made.
        if (s_testingMultipleMessages) {
            callback.done("[{\"id\":\"GSTAT-10\",\"title\":\"TEST2: Scheduled Maintenance for TEST #1\",\"type\":\"maintenance\",\"message\":\"<p><b>IMPORTANT:</b> Test system will be unavailable on <b>Week day, Month Day</b> from approximately <b>HOUR TimeZone</b> to <b>HOUR TimeZone</b>** due to scheduled maintenance. There are system availability issues, please review the <a href=\\\"https://www.status-portal.example/en/index.php?f=2225&amp;nhf=T\\\" class=\\\"external-link\\\" rel=\\\"nofollow\\\">System Status Page</a> for more information.</p>\",\"updated\":\"2020-09-18T17:00:20.000-0400\"},{\"id\": \"GSTAT-10\",\"title\": \"TEST2: Scheduled Maintenance for TEST #1\",\"type\": \"maintenance\",\"message\": \"<p><b>IMPORTANT:</b> Test system will be unavailable on <b>Week day, Month Day</b> from approximately <b>HOUR TimeZone</b> to <b>HOUR TimeZone</b>** due to scheduled maintenance. There are system availability issues, please review the <a href=\\\"https://www.status-portal.example/en/index.php?f=2225&amp;nhf=T\\\" class=\\\"external-link\\\" rel=\\\"nofollow\\\">System Status Page</a> for more information.</p>\",\"updated\": \"2020-09-18T17:00:20.000-0400\"}]");

        } else {
            // A fresh header map is built for each request, and the task keeps this reference.
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // In test mode the body is replaced by null, which makes the task use GET against the
            // fixed test URL; otherwise the caller's body is sent to the URL from MiscUrlStorage.
            m_executorService.execute(new HTTPRequestTask(s_testingEnabled ? "https://api.status-service.example/v1/gstat/bulletins?p=test2&format=json" : MiscUrlStorage.gStatMaintenanceUrl(), s_testingEnabled ? null : requestBody, headers, callback));
        }
    }

    public static GStatHttpRequester getInstance() {
        return INSTANCE;
    }

    /**
     * Task that performs the HTTP request and delivers the result to the callback. Should be called not from main UI thread.
     */
    public static class HTTPRequestTask implements Runnable {

        /**
         * All four fields are set once in the constructor; m_requestBody may be null, which
         * selects GET.
         */
        public final String m_url;
        public final String m_requestBody;
        public final Map<String, String> m_headers;
        public final GStatCallback m_callback;

        public HTTPRequestTask(String url, String requestBody, Map<String, String> headers, GStatCallback callback) {
            m_url = url;
            m_requestBody = requestBody;
            m_headers = headers;
            m_callback = callback;
        }

        @Override
        public void run() {

            DataOutputStream writer = null;
            InputStream is = null;

            try {
                // The same isNotNull test decides the method here and whether a body is written
                // below, so a GET never opens the output stream.
                String method = BaseUtils.isNotNull(m_requestBody) ? "POST" : "GET";
                // Try-with-resources closes the connection before the finally block below closes
                // the streams.
                try (BaseHttpConnection connection = BaseHttpConnection.doUploadInstance(m_url, method, m_headers)) {
                    if (BaseUtils.isNotNull(m_requestBody)) {
                        // writer lives in the outer variable so the finally block can still close
                        // it if the write throws.
                        writer = new DataOutputStream(connection.getOutputStream());
                        writer.write(m_requestBody.getBytes(CHARSET));
                        writer.flush();
                        writer.close();
                    }

                    if (S.extLogEnabled()) {
                        S.log("GStat request url: " + m_url + ", request body: " + BaseUIUtil.obfuscateUserMentionsForLog(m_requestBody));
                    }

                    // Only 200 and 204 count as success; any other code, including other 2xx
                    // codes, goes to fail with the code in the message.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        is = connection.getInputStream();
                        String response = readInputStream(is);
                        // A 200 whose body reads as empty is reported through fail, not
                        // onNoContent.
                        if (response.length() > 0) {
                            if (S.extLogEnabled()) {
                                S.log("GStat response: " + response, true);
                            }
                            m_callback.done(response);
                        } else {
                            notifyError("No content in HTTP response");
                        }
                    } else if (responseCode == 204) {
                        if (S.extLogEnabled()) {
                            S.log("GStat response has not content.", true);
                        }
                        m_callback.onNoContent();
                    } else {
                        notifyError("Wrong HTTP response code: " + responseCode);
                    }
                }
            } catch (MalformedURLException e) {
                // MalformedURLException extends IOException, so it must be caught first to get its
                // own log text.
                notifyError(e.getMessage());
                S.err("HTTPRequester.DownloadTask.run URL error: " + e.getMessage());
            } catch (IOException e) {
                notifyError(e.getMessage());
                S.err("HTTPRequester.DownloadTask.run I/O error: " + e.getMessage());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        S.err("HTTPRequester.DownloadTask.run can't close output stream: " + e.getMessage());
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        S.err("HTTPRequester.DownloadTask.run can't close input stream: " + e.getMessage());
                    }
                }
            }
        }

        /**
         * readLine strips line endings and the lines are appended with nothing between them, so
         * lines "a" and "b" come back as "ab", and a body of only blank lines gives an empty
         * string. Closing the reader also closes the given stream.
         */
        public final String readInputStream(final InputStream is) throws IOException {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, CHARSET))) {
                String rl;
                StringBuilder sb = new StringBuilder();
                while ((rl = reader.readLine()) != null) {
                    sb.append(rl);
                }
                return sb.toString();
            }
        }

        /**
         * Logs the reason, then passes the same message to the callback's fail.
         */
        public final void notifyError(String message) {
            S.err("GStat maintenance request failed, reason: " + message);
            m_callback.fail(message);
        }
    }
}
