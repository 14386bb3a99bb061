/*
 * Sends form or JSON POST requests to an authentication server and keeps one server session id
 * across calls. exchangeData clears the stored id when a request starts an INIT action or carries
 * "r&cr=". It then sends the stored id as a JSESSIONID cookie, reads the whole body, and replaces
 * the id with the one from the response cookie through getSessionId and filter. Any exception, and
 * an inactive platform before or after the exchange, yields a small JSON error string instead of a
 * throw. Static helpers map a ServerEnvironment to a management url, derive a qr-codes url from
 * it, and probe reachability with a bare HTTPS connect.
 */
package AlvoVik;

import com.ib.utils.IbCommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/*
 * Network layer of IBKey.
 */
public final class IBKeyNetwork {
    /**
     * Session id sent as a cookie on the next exchange; null means no cookie is sent. Being
     * volatile makes a write visible to other threads, but exchangeData reads and writes it in
     * separate steps.
     */
    public volatile String m_sessionId;
    /**
     * Form overload: with no JSON, requestData becomes the POST body and url is used unchanged.
     */
    public String exchangeData (boolean devLog, String url, String requestData, IPlatformAccessor platformAccessor) {
        return exchangeData(devLog, url, requestData, null, platformAccessor);
    }

    /**
     * Returns the raw response body or a JSON error string. The order matters: activity check,
     * session reset, timestamp, send, read, session update, then a second activity check.
     */
    public String exchangeData (boolean devLog, String url, String requestData, JSONObject requestJSON, IPlatformAccessor platformAccessor) {
        StringBuilder response = new StringBuilder();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;

        try {
            if (!platformAccessor.isActive()) {
                return "{\"ERROR\": \"APP_NOT_CURRENTLY_ACTIVE\"}";
            }

            if (devLog) {
                platformAccessor.onLog("IBKey Network", 2, "exchangeData " + url + "?" + requestData);
            }

            // An INIT action for either manager starts a fresh session, so the old cookie must not
            // be sent. For example, "ACTION=INIT&X=1" to an IBKeyMgr url clears it, but
            // "ACTION=INIT" at the very end does not, because the trailing "&" is required.
            if (url != null && (url.contains("IBKeyMgr") && requestData.contains("ACTION=INIT&"))) {
                m_sessionId = null;

                if (devLog) {
                    platformAccessor.onLog("IBKey Network", 2, "resetting m_sessionId");
                }
            }
            else if (url != null && (url.contains("AuthenticatorMgr") && requestData.contains("ACTION=INIT&"))) {
                m_sessionId = null;

                if (devLog) {
                    platformAccessor.onLog("IBKey Network", 2, "resetting m_sessionId");
                }
            }
            else if (url != null && requestData.contains("r&cr=")) {
                m_sessionId = null;
                if (devLog) {
                    platformAccessor.onLog("IBKey Network", 2, "resetting m_sessionId for seamless auth");
                }
            }

            // Read only after the reset above, so an INIT request goes out without a cookie.
            String session = sessionId();

            if (requestData != null) {
                // Appends a timestamp, so "a=1" becomes "a=1&ts=" plus the current milliseconds;
                // in JSON mode this lands in the query string.
                requestData += "&ts=" + String.valueOf(System.currentTimeMillis());
            }

            if (devLog) {
                platformAccessor.onLog("IBKey Network", 2, "exchangeData with sessionID: " + platformAccessor.obfuscateForLog(session));
            }

            String requestUrl = url;
            // In JSON mode the form data travels in the query and the JSON object fills the body.
            if (requestJSON != null) { // means request is JSON
                requestUrl += "?" + requestData;
            }

            URL urlConnection = new URL(requestUrl);
            HttpURLConnection conn = (HttpURLConnection)urlConnection.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Gives 20 seconds to connect and 30 to read; expiry raises SocketTimeoutException,
            // handled by the first catch.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);

            if (requestJSON != null) {// means POST request is JSON
                conn.setRequestProperty("Content-Type", "application/json; utf-8");
            }

            if (session != null) {
                conn.setRequestProperty("Cookie", "JSESSIONID=" + session);
            }

            OutputStream os = conn.getOutputStream();
            PrintWriter os_writer = new PrintWriter(os);

            if (requestJSON != null) { // means POST request is JSON
                os_writer.print(requestJSON.toString());
            } else {
                os_writer.print(requestData);
            }

            // Closing the writer flushes the body. This must happen before getInputStream, which
            // completes the request; an error status makes that call throw and ends in
            // HTTP_CONNECTION_FAILED.
            os_writer.close();
            inputStream = conn.getInputStream();
            inputStreamReader = new InputStreamReader(inputStream);
            char[] buffer = new char[1024];
            int read;

            StringBuilder sb = new StringBuilder();

            // Reads until read reports end of stream; characters are decoded with the platform
            // default charset.
            while ((read = inputStreamReader.read(buffer)) > 0) {
                sb.append(buffer, 0, read);
            }

            response.append(sb.toString());

            String retSess = getSessionId(devLog, conn, platformAccessor);

            // If the server sent no cookie, a session already held is kept. Otherwise the returned
            // value is stored, which replaces the old id or leaves null when there was none on
            // either side.
            if (retSess == null && session != null) {
                if (devLog) {
                    platformAccessor.onLog("IBKey Network", 1, "sessionIdInfo not reset. Current sessionID = " + platformAccessor.obfuscateForLog(m_sessionId));
                }
            }
            else {
                if (devLog) {
                    platformAccessor.onLog("IBKey Network", 2, "new sessionIdInfo = " + platformAccessor.obfuscateForLog(retSess));
                }

                sessionId(retSess);
            }

            // If the platform went inactive during the network call, the body is discarded.
            if (!platformAccessor.isActive()) {
                return "{\"ERROR\": \"APP_NOT_CURRENTLY_ACTIVE\"}";
            }

            return response.toString();
        }
        catch (ConnectException | SocketTimeoutException e) {
            platformAccessor.onLogError("IBKey Network", "exchangeData() ConnectException", e);
            platformAccessor.onLog("IBKey Network", 4, "exchangeData(): exchangeData " + url + "?" + requestData);

            // The exception message picks the error. "connect timed out" gives
            // CONNECTION_TIMED_OUT, while "Connection refused" or a read timeout's "Read timed
            // out" give HTTP_CONNECTION_FAILED.
            if (!e.getMessage().contains("Connection timed out") && !e.getMessage().contains("connect timed out")) {
                return "{\"ERROR\": \"HTTP_CONNECTION_FAILED\"}";
            }

            return "{\"ERROR\": \"CONNECTION_TIMED_OUT\"}";
        }
        catch (MalformedURLException e) {
            platformAccessor.onLogError("IBKey Network", "exchangeData() MalformedURLException", e);
            platformAccessor.onLog("IBKey Network", 4, "exchangeData(): exchangeData " + url + "?" + requestData);
            return "{\"ERROR\": \"HTTP_CONNECTION_FAILED\"}";
        }
        catch (Exception e) {
            platformAccessor.onLogError("IBKey Network", "exchangeData() error", e);
            platformAccessor.onLog("IBKey Network", 4, "exchangeData(): exchangeData " + url + "?" + requestData);
            return "{\"ERROR\": \"HTTP_CONNECTION_FAILED\"}";
        } finally {
            // Both the stream and its reader are closed; a close failure is only logged and never
            // changes the returned value.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    platformAccessor.onLogError("IBKey Network", "Stream Close", e);
                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                }
                catch (IOException e) {
                    platformAccessor.onLogError("IBKey Network", "Stream Close", e);
                }
            }
        }
    }

    /**
     * Takes the session cookie found on the finished connection and strips its value through
     * filter; returns null when there is no cookie.
     */
    public final String getSessionId(boolean devLog, HttpURLConnection rc, IPlatformAccessor platformAccessor) {
        HttpCookie sessionCookie = IbCommonUtils.findSessionIdCookie(rc);
        String ret = sessionCookie != null ? filter(sessionCookie.getValue()) : null;

        if (devLog) {
            platformAccessor.onLog("IBKey Network", 1, "temp log: cookie = " + (sessionCookie != null ? platformAccessor.obfuscateForLog(sessionCookie.toString()) : "null") + "; " + platformAccessor.obfuscateForLog(ret));
        }

        return ret;
    }

    /**
     * Keeps only ASCII letters, digits and dots, so "AB12.x-y;z" becomes "AB12.xyz", which leaves
     * a value safe to paste into the Cookie header.
     */
    public final String filter(String value) {
        if (value == null) return null;
        return value.replaceAll("[^a-zA-Z0-9.]", "");
    }

    /**
     * Only opens and closes a connection, sending no request body. Any failure returns false,
     * including an http url such as LOCAL_DEV's, whose connection cannot be cast to
     * HttpsURLConnection.
     */
    public static boolean pingHttpsConnection(String mgmtUrl, IPlatformAccessor platformAccessor) {
        boolean ping = true;

        try {
            URL Url = new URL(mgmtUrl);
            HttpsURLConnection conn = (HttpsURLConnection) Url.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.connect();
            conn.disconnect();
            platformAccessor.onLog("IBKey Network", 2, "SUCCESSFUL connection for url: " + mgmtUrl);
        }
        catch (Exception e) {
            platformAccessor.onLogError("IBKey Network","FAILED connection for url: " + mgmtUrl, e);
            ping = false;
        }

        return ping;
    }

    /**
     * Any environment not listed falls back to the primary url.
     */
    public static String mgmtUrl(ServerEnvironment env) {
        String baseUrl = "https://auth-primary.example/sso/AuthenticatorMgr";

        switch(env) {
            case QA:            baseUrl = "https://qa-gateway.example/sso/AuthenticatorMgr";                    break;
            case HK:            baseUrl = "https://hk-gateway.example/sso/AuthenticatorMgr";                    break;
            case CN:            baseUrl = "https://cn-gateway.example/sso/AuthenticatorMgr";                    break;
            case INTERNAL:      baseUrl = "https://main-gateway.example/sso/AuthenticatorMgr";                  break;
            case HANDYKEY:      baseUrl = "https://partner-gateway.example/sso/AuthenticatorMgr";               break;
            case HANDYKEY_HK:   baseUrl = "https://partner-hk-gateway.example/sso/AuthenticatorMgr";            break;
            case LOCAL_DEV:     baseUrl = "http://localhost:8080/sso/AuthenticatorMgr";                         break;
            default:                                                                                            break;
        }

        return baseUrl;
    }

    /**
     * Swaps the endpoint name, so the QA url ends in "/sso/qr-codes" instead of
     * "/sso/AuthenticatorMgr".
     */
    public static String qrcodesUrl(ServerEnvironment env) {
        String baseUrl = mgmtUrl(env);
        return baseUrl.replace("AuthenticatorMgr", "qr-codes");
    }

    /**
     * Unlike mgmtUrl, this distinguishes only QA; every other environment, HK included, maps to
     * the primary url.
     */
    public String getBaseUrl(ServerEnvironment serverEnvironment) {
        return serverEnvironment == ServerEnvironment.QA ? "https://qa-gateway.example/sso/AuthenticatorMgr" : "https://auth-primary.example/sso/AuthenticatorMgr";
    }

    public String sessionId() {
        return m_sessionId;
    }

    /**
     * Also called by exchangeData after each response, where null clears the session.
     */
    public void sessionId(String sessionId) {
        this.m_sessionId = sessionId;
    }
}
