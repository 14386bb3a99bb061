/*
 * Runs a three-step login over a REST service that ends in a Diffie-Hellman shared key:
 * requestAuthorization posts to the authorizations path and reports the returned URL and id
 * through onAuthorizationStarted. After the browser step the caller passes the code to
 * requestDhUserInfo, whose reply supplies DH parameters that feed the sessions request. The
 * sessions reply triggers success with the encrypted K and user name. The three response handlers
 * share the provider, dhResponse and telemetryHolder fields, so requestAuthorization must run
 * first for telemetry to be reported and for the server's provider name to be used.
 */
package com.lannelor.shared.auth.token

import AlvoVik.ProtocolUtilWeb
import android.os.Build
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.persistent.MiscUrlStorage
import com.lannelor.shared.util.BaseUIUtil
import com.connection.auth2.AuthenticationHandler
import com.connection.auth2.Util
import com.connection.auth2.XYZSessionToken
import com.connection.util.BaseUtils
import com.connection.util.BigInteger
import com.ib.utils.IbCommonUtils
import control.LoginTelemetryDataHolder
import http.BaseHTTPRequestTask
import http.HTTPRequester
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import login.UserCredentials
import org.json.JSONObject
import utils.BaseDeviceInfo
import utils.CoreSettings
import utils.ICallback
import utils.NamedLogger
import utils.S
import utils.SimulationValueHolder
import utils.StringUtils

/**
 * webLogin selects both the default provider name and whether a redirectUri is sent; callback
 * receives progress, the authorization URL, success and failure for every step.
 */
internal class OauthDhRestAPI(val webLogin: Boolean, val callback: DhRestApiCallback) {
    private var dhResponse: SsoDhResponse? = null
    private var provider: String? = null
    private var telemetryHolder: LoginTelemetryDataHolder? = null

    /**
     * Returns the name stored from the authorization response when BaseUtils.isNotNull accepts it;
     * otherwise picks a default from environment and login kind, e.g. production with webLogin
     * gives the "-prod-sso" name.
     */
    private fun provider(): String? {// real one is provided back by auth+ web/mobile login
        if (BaseUtils.isNotNull(provider)) return provider
        if (isProdEnv())
            return if(webLogin) "hsbc-prod-sso" else  "hsbc-prod"
        else
            return if(webLogin) "hsbc-qa-sso" else  "hsbc-qa"
    }

    /**
     * Case-insensitive, so any casing of the production environment value in Config counts as
     * production.
     */
    fun isProdEnv() = S.equalsIgnoreCase(Config.INSTANCE.hsbcEnvironment(), "hsbc-prod")
    interface DhRestApiCallback {
        fun progress(type: RequestType?)
        /**
         * Authorization success callback, provides the encrypted K and the encrypted user name.
         */
        fun success(encryptedK: String, encryptedUserName: String)
        fun fail(reason: String?)
        /**
         * Called once the authorization has started and the authorization URL can be loaded.
         */
        fun onAuthorizationStarted(authorizationUrl: String, authorizationId: String)
    }

    /**
     * Each constant's path is appended to apiUrl() in doRestRequest to build the request URL.
     */
    enum class RequestType(private val path: String) {
        Providers("/providers"),// not used yet
        Authentication("/authorizations"),
        Userinfo("/userinfo"),
        Sessions("/dh/sessions");

        /*! \brief  Gets the path of this request.
      * @return string   Returns the path which is used to execute this request.
      */
        fun getPath(): String {
            return path
        }
    }

    /**
     * Shared failure handling for all three steps: the reason is prefixed with the request path,
     * logged, forwarded, stored on the telemetry holder and reported as a failed attempt.
     */
    private abstract inner class DhRestCallBack(val type: RequestType, val callback: DhRestApiCallback) : ICallback {

        override fun fail(reason: String) {
            val error = type.getPath() + "->failed:" + reason
            m_log.err(error)
            callback.fail(error)
            telemetryHolder?.reason(error)
            reportTelemetry(false)
            // apiUrl() uses plain http on non-public networks, so on daily or dev builds a
            // cleartext refusal gets a dialog explaining the manifest setting, posted to the UI
            // thread.
            if (BaseDeviceInfo.instance().isDailyOrDevBuild() && reason.contains("Cleartext HTTP traffic"))
                BaseTwsPlatform.invokeInUIThread(
                    {
                        SharedFactory.topMostActivity()?.let { activity ->
                            BaseUIUtil.createDialogBuilder(activity)
                                .setTitle("OAuth 2.0 & DH env issue")
                                .setMessage("Simple HTTP traffic is restricted.\nTo open it go to \"android/AndroidManifest.xml\" and set android:usesCleartextTraffic=\"true\"")
                                .setPositiveButton("OK", null)
                                .create()
                                .show()

                        }
                    }, 1000)
        }
    }

    private val m_authorizationCallBack = object : DhRestCallBack(RequestType.Authentication, callback) {
        override fun done(result: Any?) {
            // The HTTP layer delivers the raw response body as bytes, decoded here as UTF-8 JSON.
            val result = result as ByteArray
            callback.progress(type)
            val response = JSONObject(String(result, StandardCharsets.UTF_8))
            if (m_log.extLogEnabled()) m_log.log("Authorization->done:" + response, true)
            // optString yields an empty string for absent keys, so a missing id or URL reaches the
            // isNotNull check below rather than throwing.
            var authorizationId = response.optString("authorizationId")
            val authorizationUrl = response.optString("authorizationUrl")
            // Overwrites the provider so provider() returns the server's name in the later
            // userinfo request and in telemetry.
            provider = response.optString("providerName")
            // Telemetry receives the id as received, before any simulated corruption below.
            CoreSettings.provideOauthDhLoginTelemetryMgr().setUserSession(authorizationId)
            if (BaseUtils.isNotNull(authorizationId) && BaseUtils.isNotNull(authorizationUrl)) {
                if (SimulationValueHolder.dailyOrDev() && Config.INSTANCE.dhAuthFailSimulation()) {
                    m_log.warning("Simulated AUTH ID corruption")
                    // Reversing the id, e.g. "ab12" to "21ba", makes every later step carry a
                    // wrong authorizationId on daily or dev builds with the simulation flag on.
                    authorizationId = authorizationId.reversed()
                }
                callback.onAuthorizationStarted(authorizationUrl, authorizationId)
            } else {
                callback.fail("Authorization-> authorizationId is missing")
                m_log.err("Authorization-> authorizationId is missing")
            }
        }
    }
    private val m_userInfoCallBack = object : DhRestCallBack(RequestType.Userinfo, callback) {
        // Set by requestDhUserInfo before the request is sent, and forwarded into the sessions
        // request.
        var m_authorizationId: String? = null
        override fun done(result: Any?) {
            val result = result as ByteArray
            callback.progress(type)
            val response = JSONObject(String(result, StandardCharsets.UTF_8))
            // getJSONObject throws when userInfo is absent, unlike optString.
            val username = response.getJSONObject("userInfo").optString("userName")
            // The user name is masked in the logged JSON unless secret logging is enabled.
            m_log.log("Userinfo->done:" + if (AuthenticationHandler.logAuthSecrets()) response.toString() else
                response.toString()
                    .replace(username, IbCommonUtils.maskUserSensitiveData(username), false), true)
            val dhInitParameters = response.getJSONObject("dhInitParameters")
            // Computes B, K and the challenge response from the server's p, g, A, c and alg.
            val ssoDhVerifier = SsoDh.generateDhToken(dhInitParameters)
            requestDhSessions(username, ssoDhVerifier, m_authorizationId)
            dhResponse = ssoDhVerifier
        }
    }
    private val m_sessionsCallBack = object : DhRestCallBack(RequestType.Sessions, callback) {
        override fun done(result: Any?) {
            val result = result as ByteArray
            callback.progress(type)
            val response = JSONObject(String(result, StandardCharsets.UTF_8))
            // let returns the Unit of reportTelemetry whenever dhResponse is set, so the
            // comparison with null is true only when no DH response was stored.
            if (dhResponse?.let {
                    // K goes to the caller as lowercase hex, encrypted with a MAC, together with
                    // the server-confirmed user name.
                    val k = it.K.toString(16)
                    val username = response.optString("userName")
                    callback.success(StringUtils.encryptWithMac(k), StringUtils.encryptWithMac(username))
                    val dhToken = try {
                        // Uses the imported com.connection.util.BigInteger, not java.math; a
                        // failure only affects logging, which then shows an empty token.
                        XYZSessionToken.logToken(BigInteger(k, 16))
                    } catch (e: Exception) {
                        S.err(e)
                        ""
                    }
                    if (m_log.extLogEnabled()) m_log.log("Sessions->done:" + if (AuthenticationHandler.logAuthSecrets()) response.toString() else
                        response.toString()
                            .replace(username, IbCommonUtils.maskUserSensitiveData(username), false), true)
                    m_log.log(String.format("succeeded: %s & %s", IbCommonUtils.maskUserSensitiveData(username), dhToken), true)
                    reportTelemetry(true)
                } == null) callback.fail("Sessions->done: internal error, NO response found")
        }
    }

    /**
     * Does nothing unless requestAuthorization created a telemetry holder.
     */
    private fun reportTelemetry(success: Boolean) {
        telemetryHolder?.also {
            CoreSettings.provideOauthDhLoginTelemetryMgr().reportSsoTelemetryAndUpload(it.providerName(
                provider()), success, apiUrl())
        }
    }

    abstract class SsoDh {
        companion object {

            /**
             * Generates the DH response (B, K and challenge response) according to input parameters
             * @param dhInitParameters dhInitParameters JSONObject
             * @return SsoDhResponse
             */
            fun generateDhToken(dhInitParameters: JSONObject): SsoDhResponse {
                // All values arrive as hex strings; a missing one becomes "" and the BigInteger
                // constructor then throws NumberFormatException.
                val alg = dhInitParameters.optString("alg")
                val pString = dhInitParameters.optString("p")
                val gString = dhInitParameters.optString("g")
                val aString = dhInitParameters.optString("A")
                val cString = dhInitParameters.optString("c")
                val p = java.math.BigInteger(pString,16)
                val g = java.math.BigInteger(gString,16)
                val a = java.math.BigInteger(aString,16)
                val c = java.math.BigInteger(cString,16)
                val rand = SecureRandom()
                // b is uniformly random in the range 0 to 2^256 - 1 and never leaves this method;
                // only B = g^b mod p is sent.
                val b = java.math.BigInteger(256, rand)
                val B = g.modPow(b, p)
                // With small numbers p=23, g=5, A=8, b=6: B = 5^6 mod 23 = 8 and the shared secret
                // is 8^6 mod 23 = 13, which calculateK then hashes.
                val K = calculateK(a, b, p, alg)
                val challengeResponse = calculateChallengeResponse(c, K, alg)
                return SsoDhResponse(B, K, challengeResponse)
            }

            /**
             * Calculates K for Diffie-Hellman validation
             * @param A BigInteger - provided by restAPI
             * @param b BigInteger - length of 256=> (2^256)  generated internally by securely randomized generator
             * @param p BigInteger - provided by restAPI
             * @param algo String - provided by restAPI
             * @return BigInteger
             */
            fun calculateK(A: java.math.BigInteger, b: java.math.BigInteger, p: java.math.BigInteger, algo: String): java.math.BigInteger {
                // toByteArray is two's complement and may carry a leading zero sign byte; the
                // bytes are passed through Util.trim before hashing.
                val secret = A.modPow(b, p)
                // alg is used directly as a MessageDigest algorithm name; an unknown name throws
                // NoSuchAlgorithmException.
                val md: MessageDigest = MessageDigest.getInstance(algo)
                md.update(Util.trim(secret.toByteArray()))
                // Signum 1 makes the digest a non-negative number, so its hex form has no minus
                // sign.
                return java.math.BigInteger(1, md.digest())
            }

            /**
             * Calculates ChallengeResponse for Diffie-Hellman validation
             * @param challenge BigInteger - provided by restAPI
             * @param K BigInteger - Generated by internally
             * @param algo String - provided by restAPI
             * @return BigInteger
             */
            fun calculateChallengeResponse(challenge: java.math.BigInteger, K: java.math.BigInteger, algo: String): java.math.BigInteger {
                // Both the challenge and K are trimmed the same way as in calculateK before
                // digesting with alg.
                return ProtocolUtilWeb.messageDigestFromBytesBI(algo, Util.trim(challenge.toByteArray()), Util.trim(K.toByteArray()))
            }
        }
    }
    private fun requestDhSessions(userName: String, ssoResponse: SsoDhResponse, authorizationId: String?) {
        // Telemetry stores only the encrypted user name.
        CoreSettings.provideOauthDhLoginTelemetryMgr().setUserName(UserCredentials.encrypt(userName))
        val data = JSONObject()
            .put("userName", userName)
            .put("B", ssoResponse.B.toString(16))
            .put("CR", ssoResponse.challengeResponse.toString(16))
            .put("authorizationId", authorizationId)
        doRestRequest(RequestType.Sessions, data, m_sessionsCallBack)
    }

    fun requestAuthorization() {
        // Must precede the other steps: it creates the holder that reportTelemetry and failure
        // handling use.
        telemetryHolder = CoreSettings.provideOauthDhLoginTelemetryMgr().startSsoTelemetry()
        val data = JSONObject().put("providerName", provider())
        // Only web login sends a redirect URI; otherwise the key is left out.
        redirectUrl()?.let { data.put("redirectUri", it) }
        val info = JSONObject()
        val deviceInfo = BaseDeviceInfo.instance()
        info.put("deviceInfo", deviceInfo.hardwareInfo())
        info.put("appVersion", deviceInfo.buildId())
        info.put("os", deviceInfo.osVersion())
        // Build values pass through BaseUtils.notNull before being joined as brand,model.
        info.put("hardware", BaseUtils.notNull(Build.BRAND) + "," + BaseUtils.notNull(Build.MODEL))
        data.put("clientMetadata", info)
        data.put("platform", "aos")
        doRestRequest(RequestType.Authentication, data, m_authorizationCallBack)
    }

    fun requestDhUserInfo(authorizationCode: String, authorizationId: String) {
        // Stored on the shared handler object, so overlapping userinfo requests on one instance
        // share this field.
        m_userInfoCallBack.m_authorizationId = authorizationId
        val data = JSONObject()
            .put("authorizationCode", authorizationCode)
            .put("providerName", provider())
            .put("authorizationId", authorizationId)
        doRestRequest(RequestType.Userinfo, data, m_userInfoCallBack)
    }

    private fun redirectUrl() = if (webLogin) "comexampleapp://entertk/" else null

    /**
     * Sends a DH authorization REST request
     */
    private fun doRestRequest(type: RequestType, data: JSONObject?, callback: ICallback) {
        val body = data?.toString()
        val arr = body?.toByteArray(StandardCharsets.UTF_8)
        val props = mapOf(
            Pair("Accept", "application/json"),
            Pair("Content-Type", "application/json"),
            Pair("User-Agent", "Mozilla/5.0"),
            Pair("Content-Length", arr?.size.toString()),
        )
        val authenticateRequest = object : BaseHTTPRequestTask(HTTPRequester.getInstance(), apiUrl() + type.getPath(), body, props, null) {
            // The sessions and authorization endpoints may answer 201 Created; it is accepted in
            // addition to whatever the base class treats as OK.
            override fun isResponseOK(responseStatusCode: Int): Boolean = super.isResponseOK(responseStatusCode) || responseStatusCode == 201
            override fun loggerName() = "OauthDhRestAPI.anonymous"
        }
        data?.let {
            val userName = it.optString("userName")
            // Registers the user name from the body, if any, as a secret before it is logged.
            BaseUIUtil.registerNewSecret(userName)
            // Logs the full body only when secret logging is on; otherwise user name and
            // authorization code are masked.
            m_log.log(type.getPath() + "->req:" + if (AuthenticationHandler.logAuthSecrets()) it.toString() else {
                val authorizationCode = it.optString("authorizationCode")
                val masked = it.toString().replace(userName, IbCommonUtils.maskUserSensitiveData(userName), false)
                // the authorization code is an auth secret as well
                if (authorizationCode.isEmpty()) masked
                else masked.replace(authorizationCode, IbCommonUtils.maskUserSensitiveData(authorizationCode), false)
            }, true)
        }
        HTTPRequester.getInstance().sendRequest(authenticateRequest, callback)
    }

    /**
     * B and challengeResponse are sent to the server as hex; K stays local and is only passed to
     * success.
     */
    class SsoDhResponse(val B: java.math.BigInteger, val K: java.math.BigInteger, val challengeResponse: java.math.BigInteger)

    companion object {
        /**
         * Shared by all instances and by the nested callbacks.
         */
        val m_log = NamedLogger("OauthDhRestAPI.")
        /**
         * Non-public networks always use a fixed plain-http development endpoint; otherwise the
         * stored endpoint is used when BaseUtils.isNotNull accepts it, else a default https
         * address.
         */
        fun apiUrl(): String = if (!Config.INSTANCE.isPublicNetwork()) "http://auth-dev.example:19192/auth.core/api/v1" else
            MiscUrlStorage.ibrokerAuthEndPoint()?.takeIf { BaseUtils.isNotNull(it) }
                ?: "https://auth.example/auth.web/api/v1"
    }
}
