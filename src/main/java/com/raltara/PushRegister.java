/*
 * Registers a device for push delivery through a two-call JSON exchange with a REST host, and
 * returns the endpoint and a shared key. register sends INIT_GEN with a SHA-256 hash of the uuid
 * and receives the hex values p, g, B and c. It draws a random 1024-bit exponent a and derives A =
 * g^a mod p, Bhat = B^a mod p, K = SHA-256(Bhat) and CR = SHA-256(c then K). It then posts A and
 * CR as COMPL_GEN to the URL and session the first call ended on, and wraps ENDPOINT,
 * ENDPOINT_URL, t and K in EndpointData. restRequestJSON performs each POST, follows 302 redirects
 * and takes the session id from a JSESSIONID cookie via getSessionID.
 */
package com.raltara;

import com.connection.auth2.Util;
import com.connection.util.BaseLog;
import com.connection.util.BaseUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and has only static members, so callers use it without creating an instance.
 */
public abstract class PushRegister {

    /**
     * Result of register, in one of two forms: a success carrying endpoint, URL, timestamp and key
     * K with a null error, or a failure that carries only error text.
     */
    public static class EndpointData {

        public EndpointData(String error) {
            // Failure form: endpoint, URL and K are null and the timestamp is 0.
            this(null, null, 0, null, error);
        }

        public EndpointData(String endpoint, String endPointUrl, long timestamp, BigInteger K) {
            // Success form: error stays null, which is what a caller can test through error().
            this(endpoint, endPointUrl, timestamp, K, null);
        }

        public EndpointData(String endpoint, String endPointUrl, long timestamp, BigInteger K, String error) {
            m_endpoint = endpoint;
            m_endPointUrl = endPointUrl;
            m_timestamp = timestamp;
            m_K = K;
            m_error = error;
        }

        public String error() {
            return m_error;
        }
        
        public String getEndPointUrl() {
            return m_endPointUrl;
        }
        
        public BigInteger getK() {
            return m_K;
        }

        public long getTimestamp() {
            return m_timestamp;
        }

        @Override
        public String toString() {
            // Shows only the first three hex digits of K. The timestamp is rendered as a Date
            // unless it is Long.MAX_VALUE, the value register keeps when t does not parse. Because
            // the string concatenation binds inside the conditional, the error text appears only
            // in that MAX_VALUE branch.
            return new StringBuilder()
                .append("K: ").append(m_K.toString(16).substring(0, 3)).append("... ; ")
                .append("Endpoint: ").append(m_endpoint).append(" ; ")
                .append("Timestamp: ").append(m_timestamp != Long.MAX_VALUE ? new Date(m_timestamp) : "--" + "; error=" + m_error)
                .toString();
        }

        /**
         * Milliseconds value from the server's t field, passed to new Date in toString, or
         * Long.MAX_VALUE when t is not a number.
         */
        public final long m_timestamp;
        public final String m_endpoint;
        public final String m_endPointUrl;
        /**
         * SHA-256 of Bhat, read as a non-negative number; the key this registration produces.
         */
        public final BigInteger m_K;
        public final String m_error;
    }

    /**
     * Outcome of one POST. On HTTP 200 it carries the body and the session id; otherwise response
     * and sessionID are null and error holds the status text. m_url is the URL that actually
     * answered, which after a redirect is the Location target.
     */
    public static class RestResponse {

        public RestResponse(String url, int responseCode, String response, String sessionID) {
            this(url, responseCode, response, sessionID, null);
        }

        public RestResponse(String url, int responseCode, String error) {
            this(url, responseCode, null, null, error);
        }

        public RestResponse(String url, int responseCode, String response, String sessionID, String error) {
            m_url = url;
            m_responseCode = responseCode;
            m_response = response;
            m_sessionID = sessionID;
            m_error = error;
        }

        public String error() {
            return m_error;
        }

        public String getResponse() {
            return m_response;
        }

        public String getSessionID() {
            return m_sessionID;
        }

        public String getURL() {
            return m_url;
        }

        @Override
        public String toString() {
            return m_response;
        }

        public final String m_url;
        public final int m_responseCode;
        public final String m_response;
        public final String m_sessionID;
        public final String m_error;
    }

    /**
     * Failures from the server, malformed JSON, a missing SHA-256 provider or unparsable numbers
     * come back as an EndpointData with error text; only IOException from the network is thrown.
     * uuid must not be null, because getSHA256Hash calls getBytes on it.
     */
    public static EndpointData register(PushRegistrationHost host, String uuid, String app, String deviceId) throws IOException {
        BaseLog.log(String.format("PushRegister.register:IB Push Endpoint Register Start @%s, uuid=%s, app=%s, deviceId=%s", host.host(), uuid, app, deviceId), true);

        try {
            // Initial REST server call to initialize parameters needed for calculations

            uuid = getSHA256Hash(uuid);
            // When BaseUtils.isNotNull rejects app, the fixed default value is sent in its place.
            app = BaseUtils.isNotNull(app) ? app : "IBKR";

            JSONObject postDataInit = new JSONObject();
            postDataInit.put("action", "INIT_GEN");
            postDataInit.put("huuid", uuid);
            postDataInit.put("version", "1");
            postDataInit.put("app", app);
            postDataInit.put("deviceId", deviceId);

            // No session id exists yet; the reply's cookie supplies one for the second call.
            RestResponse initResponse = restRequestJSON(host.host(), host.allowedSslHost(), postDataInit.toString(), null);

            String error = initResponse.error();
            if (BaseUtils.isNull(initResponse.getResponse()) || BaseUtils.isNotNull(error)) {
                BaseLog.err("PushRegister.register: Endpoint Register INIT failed");
                return new EndpointData(error);
            }
                            
            JSONObject jsonObject1 = new JSONObject(initResponse.getResponse());
            // A missing RESULT counts as failure. ERROR is checked first, so a reply with RESULT
            // true and ERROR set is still rejected.
            boolean result = jsonObject1.has("RESULT") ? jsonObject1.getBoolean("RESULT") : false;
            error = jsonObject1.has("ERROR") ? jsonObject1.getString("ERROR") : null;
            if (error != null) {
                BaseLog.err("PushRegister.register:INIT response contains ERROR: " + initResponse);
                return new EndpointData("response contains ERROR");
            }
            if (!result) {
                BaseLog.err("PushRegister.register:INIT failed: " + initResponse);
                return new EndpointData("INIT failed");
            }

            String p_string = jsonObject1.has("p") ? jsonObject1.getString("p") : null;
            String g_string = jsonObject1.has("g") ? jsonObject1.getString("g") : null;
            String B_string = jsonObject1.has("B") ? jsonObject1.getString("B") : null;
            String c_string = jsonObject1.has("c") ? jsonObject1.getString("c") : null;
            // All four values are hex strings; if any is missing, the method stops before any
            // arithmetic is done.
            if (p_string == null || g_string == null || B_string == null || c_string == null) {
                BaseLog.err("PushRegister.register:Incomplete INIT response");
                return new EndpointData("Incomplete INIT response");
            }

            // Calculations

            BigInteger p = new BigInteger(p_string, 16);
            BigInteger g = new BigInteger(g_string, 16);
            BigInteger B = new BigInteger(B_string, 16);
            BigInteger c = new BigInteger(c_string, 16);

            Random random = new SecureRandom();
            int biteLength = 1024;
            // a is drawn uniformly from 0 to 2^1024 - 1; its width is fixed and not derived from
            // the size of p.
            BigInteger a = new BigInteger(biteLength, random);
            // A goes to the server in COMPL_GEN; Bhat stays local, and only its hash K is kept.
            BigInteger A = g.modPow(a, p);
            BigInteger Bhat = B.modPow(a, p);

            // K = H(Bhat)

            MessageDigest sha256_K = MessageDigest.getInstance("SHA-256");
            // toByteArray gives big-endian two's complement bytes, which may start with an extra
            // sign byte; the bytes pass through Util.trim before they are hashed.
            byte[] KbyteArray = Bhat.toByteArray();
            KbyteArray = Util.trim(KbyteArray);
            sha256_K.update(KbyteArray);
            // Signum 1 reads the digest as positive, so K is never negative; a digest starting
            // with 0xF0 would otherwise give a negative number.
            BigInteger K = new BigInteger(1, sha256_K.digest()); // Note that leading zeroes need to be dropped

            // CR = H(c | K)

            sha256_K = MessageDigest.getInstance("SHA-256");
            // CR hashes c's bytes and then K's bytes into one digest; hashing them in the other
            // order gives a different CR.
            KbyteArray = c.toByteArray();
            KbyteArray = Util.trim(KbyteArray);
            sha256_K.update(KbyteArray);
            KbyteArray = K.toByteArray();
            KbyteArray = Util.trim(KbyteArray);
            sha256_K.update(KbyteArray);
            BigInteger CR = new BigInteger(1, sha256_K.digest()); // Note that leading zeroes need to be dropped

            // REST server call to complete registration

            JSONObject postDataComplete = new JSONObject();
            postDataComplete.put("action", "COMPL_GEN");
            // Both numbers go out as lowercase hex without leading zeros, the same base in which
            // the INIT values arrived.
            postDataComplete.put("A", A.toString(16));
            postDataComplete.put("CR", CR.toString(16));
            postDataComplete.put("deviceId", deviceId);

            // Posts to initResponse.getURL(), where any redirect of the first call ended, and
            // reuses its session id so that the second call goes out under the same session.
            RestResponse completeResponse = restRequestJSON(initResponse.getURL(), host.allowedSslHost(), postDataComplete.toString(), initResponse.getSessionID());
            // A transport error is not checked separately here: a non-200 reply has a null body
            // and ends up in this branch.
            if (BaseUtils.isNull(completeResponse.getResponse())) {
                BaseLog.err("PushRegister.register:Empty COMPLETE response");
                return new EndpointData("Empty COMPLETE response");
            }

            JSONObject jsonObject2 = new JSONObject(completeResponse.getResponse());

            // Same rule as for INIT: ERROR is checked before RESULT, and a missing RESULT counts
            // as failure.
            result = jsonObject2.has("RESULT") ? jsonObject2.getBoolean("RESULT") : false;
            error = jsonObject2.has("ERROR") ? jsonObject2.getString("ERROR") : null;
            if (error != null) {
                BaseLog.err("COMPLETE response contains ERROR: " + completeResponse);
                return new EndpointData("COMPLETE response contains ERROR");
            }
            if (!result) {
                BaseLog.err("PushRegister.register:COMPLETE failed: " + completeResponse);
                return new EndpointData("COMPLETE failed");
            }

            String t = jsonObject2.has("t") ? jsonObject2.getString("t") : null;
            String endpoint = jsonObject2.has("ENDPOINT") ? jsonObject2.getString("ENDPOINT") : null;
            String endPointUrl = jsonObject2.has("ENDPOINT_URL") ? jsonObject2.getString("ENDPOINT_URL") : null;
            if (t == null || endpoint == null || endPointUrl == null) {
                BaseLog.err(String.format("PushRegister.register:Incomplete COMPLETE response: time=\"%s\", endpoint=\"%s\", endpointURL=\"%s\"", t, endpoint, endPointUrl));
                return new EndpointData("Incomplete COMPLETE response");
            }
            
            // Create endpoint data object, consisting of the key and endpoint
            long timeStamp = Long.MAX_VALUE;
            try {
                timeStamp = Long.parseLong(t);
            } catch (Exception e) {
                BaseLog.err(e);
            }
        	EndpointData endpointData = new EndpointData(endpoint, endPointUrl, timeStamp, K);
            
            BaseLog.log("PushRegister.register completed:" + endpointData);
            return endpointData;

        } catch (JSONException | NoSuchAlgorithmException | NumberFormatException e) {
            e.printStackTrace();
            BaseLog.err(e);
            return new EndpointData("general error");
        }
    }

    /**
     * Sends postData as a UTF-8 JSON POST and returns the body together with the session id.
     * IOException from connecting, writing or reading propagates to the caller.
     */
    public static RestResponse restRequestJSON(String urlString, final String allowedSslHost, String postData, String sessionID) throws IOException {
        URL url = new URL(urlString);
        BaseLog.log(String.format("PushRegister.restRequestJSON->Sending 'POST' request to URL \"%s\", post data \"%s\" ", urlString, postData), true);
        
    	// Content-Length must be the UTF-8 byte count, not the character count; for example, 'é'
    	// is one char but two bytes.
    	byte[] urlParameters = postData.getBytes( StandardCharsets.UTF_8 );
    	int postDataLength = urlParameters.length;
    		
		// A session id is appended to the whole URL string as ;jsessionid=<id>, so it lands after
		// a query part if urlString has one.
		HttpURLConnection connection = (HttpURLConnection) (BaseUtils.isNull(sessionID) ? url : new URL(urlString + ";jsessionid=" + sessionID)).openConnection();
		// Only HTTPS connections with a configured extra host get the custom verifier; all other
		// connections keep the platform default.
		if (connection instanceof HttpsURLConnection && BaseUtils.isNotNull(allowedSslHost)) {
			HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) connection;
			final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			BaseLog.warning(String.format("PushRegister.restRequestJSON->injected SSL HostnameVerifier to accept \"%s\"", allowedSslHost));
		    httpsUrlConnection.setHostnameVerifier(
		    	new HostnameVerifier() {
		    		@Override
		    		public boolean verify(String s,	SSLSession sslSession) {
		    	        // The default verifier decides first. Failing that, the peer name must
		    	        // contain allowedSslHost as a substring, and the certificate must be valid
		    	        // for allowedSslHost itself. For example, 'a.example.com' passes if the
		    	        // certificate matches 'example.com'.
		    	        if (defaultVerifier.verify(s, sslSession)) {
		    	            return true;
		    	        }
		    	        return s.contains(allowedSslHost) && defaultVerifier.verify(allowedSslHost, sslSession);
		    			}
		    		});
		} 	

		DataOutputStream wr = null;
		BufferedReader in = null;
		InputStreamReader inputStreamReader = null;
		try {
	        connection.setDoInput(true);
	        // Redirects are not followed automatically, so that the branch below can repost the
	        // same body to the Location target.
	        connection.setInstanceFollowRedirects(false); 
	        connection.setRequestMethod("POST"); 
	        connection.setConnectTimeout(20000); // 20 sec
	        connection.setReadTimeout(30000); // 30 sec
	        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
	        connection.setRequestProperty( "Content-Type", "application/json"); 
	        connection.setRequestProperty( "Accept", "application/json"); 
	        connection.setRequestProperty("charset", "utf-8");
	        connection.setRequestProperty( "Accept-Language", "UTF-8");
	        connection.setRequestProperty( "Content-Length", Integer.toString( postDataLength )); 
	        connection.setUseCaches( false );
	        
	        // Opening the output stream commits the request, so every request property must be set
	        // before this line.
	        wr = new DataOutputStream(connection.getOutputStream());
	        wr.write( urlParameters );
	        wr.flush();
	
	        int responseCode = connection.getResponseCode();
	        BaseLog.debug("PushRegister.restRequestJSON->Response Code: " + responseCode);
	
	        // Only 302 is followed; 301, 303 and 307 fall into the non-200 branch. The redirected
	        // call keeps the same body and session id, and its RestResponse records the new URL.
	        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
	            /*
	             * This means it tried a request above and got redirected to this new URL below
	             */
	        	String newUrl = connection.getHeaderField("Location");
	            BaseLog.log("PushRegister.restRequestJSON->Redirection to " + newUrl);
	            return restRequestJSON(newUrl, allowedSslHost, postData, sessionID);
	        } 
	        else if (responseCode != HttpURLConnection.HTTP_OK) {
	            BaseLog.err("PushRegister.restRequestJSON->Response Code: \"" + responseCode + "\". Expected: " + HttpURLConnection.HTTP_OK + "; responseMessage: \"" + connection.getResponseMessage() + "\"");
	            // The body is not read on failure; the status code is kept, and error carries it
	            // as text.
	            return new RestResponse(urlString, responseCode, "Response Code: " + responseCode);
	        }
	        
	        inputStreamReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
	        in = new BufferedReader(inputStreamReader);
	        String inputLine;
	        StringBuilder response = new StringBuilder();
	
	        // readLine strips line breaks, so a multi-line body is joined without them; JSON
	        // parsing is unaffected, since newlines between tokens are only whitespace.
	        while ((inputLine = in.readLine()) != null) {
	            response.append(inputLine);
	        }
	
	        BaseLog.debug("PushRegister.restRequestJSON->response: " + response);
	        
	        // A session id passed in by the caller is returned unchanged. Only the first call of
	        // an exchange reads one from Set-Cookie, and it stays null if no cookie is found.
	        if (BaseUtils.isNull(sessionID)) {
	    		sessionID = getSessionID(connection);
	    		BaseLog.debug("PushRegister.restRequestJSON Get sessionId: " + sessionID);
	        }
	
	        return new RestResponse(urlString, responseCode, response.toString(), sessionID);
		} finally { 
			// Each close is guarded separately, so one failure does not skip the others, and
			// disconnect runs even when an early return or an exception leaves some streams null.
			if (wr != null) {
	            try {
	            	wr.close();
	            } catch (Exception ex) {
	                BaseLog.err(ex);
	            }
			}
			if (in != null) {
	            try {
	                in.close();
	            } catch (Exception ex) {
	                BaseLog.err(ex);
	            }
			}
			if (inputStreamReader != null) {
	            try {
	            	inputStreamReader.close();
	            } catch (Exception ex) {
	                BaseLog.err(ex);
	            }
			}
	    	connection.disconnect();
    	}
	}

    /**
     * Returns the SHA-256 of the string's bytes, in the platform default charset, as lowercase
     * hex. BigInteger drops leading zeros, so a digest whose first byte is 0x0A yields 63 digits
     * instead of 64. Returns "0" when SHA-256 is unavailable.
     */
    public static String getSHA256Hash(String data) {
        BigInteger hash;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(Util.trim(data.getBytes()));
            byte[] sha256hash = sha256.digest();
            if (sha256hash == null) {
                return "0";
            }

            hash = new BigInteger(1, sha256hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "0";
        }
        return hash.toString(16);
    }

    /**
     * Scans every Set-Cookie header. The name is matched without regard to case, but the value is
     * cut at a fixed offset after it. A later non-empty JSESSIONID overrides an earlier one; for
     * example, 'JSESSIONID=abc; Path=/' yields 'abc'.
     */
    public static String getSessionID(HttpURLConnection connection) {
        //grab the cookie headers from the response
        List<String> cookiesHeader = connection.getHeaderFields().get("Set-Cookie");
        String sessionID = null;
        if (cookiesHeader != null) {
            for (String cookie : cookiesHeader) {
                if (cookie.toUpperCase().startsWith("JSESSIONID")) {
                    String value = cookie.substring("JSESSIONID=".length());
                    int endIdx = value.indexOf(";");
                    if (endIdx > -1) {
                        value = value.substring(0, endIdx);
                    }
                    // An empty value, as in 'JSESSIONID=; Path=/', is ignored and keeps the
                    // previous result.
                    if (value.length() > 0) {
                        sessionID = value;
                    }
                }
            }
        }
        return sessionID;
    }
}
