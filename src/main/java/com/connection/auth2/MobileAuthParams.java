/*
 * Carries the parameters of one mobile authentication exchange in a mutable bean whose fluent
 * setters return this, so callers can chain calls such as
 * authProtocolBitMask(...).authConfig(...). The auth protocol bit mask says which token kinds the
 * login uses, the publish mask which tokens are requested for publishing, and the keep mask which
 * session tokens to keep. The static generateResumeParams builds a JSON resume payload by
 * answering one shared challenge with each eligible loaded token. toString renders all of this
 * into a single log line.
 */
package com.connection.auth2;

import com.connection.jauthentication.NSMsg;
import com.connection.util.BaseError;
import com.connection.util.BaseLog;
import com.connection.util.BigInteger;
import com.ib.utils.IbCommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileAuthParams {
    /**
     * Tells how m_authMessage is laid out; only PLAIN_BYTES answers true to
     * missingHeaderAndTotalMsgLength.
     */
    public enum XYZAuthMessageType {
        @Deprecated
        KSMAG_ENCODED,
        PLAIN_BYTES {
            @Override
            public boolean missingHeaderAndTotalMsgLength() {
                return true;
            }
        };

        public boolean missingHeaderAndTotalMsgLength() {
            return false;
        }
    }

    public byte [] m_authMessage;
    public XYZAuthMessageType m_msgType;
    public long m_authProtocolBitMask;
    public String m_serverResumeAuthParams;
    public String m_shortTokenHashes;
    public BaseAuthenticationHandler.AuthConfig m_config;
    public BaseError m_reason;
    public ClientVersionRange m_clientVersionRange;
    public long m_publishTokens;
    /**
     * Long.MAX_VALUE marks the keep mask as unset; hasSessionTokensToKeep and toString test for
     * exactly that value, so a real mask equal to it reads as unset.
     */
    public long m_sessionTokensToKeep = Long.MAX_VALUE;

    /**
     * Formats the range as min..max; for example 10 and 20 give 10..20.
     */
    public static String createVersionRangeForFarm(int minVersion, int maxVersion) {
        return String.format("%s..%s", minVersion, maxVersion);
    }

    /**
     * Returns null when tokens is null, when AuthenticationHandler.pc() yields null, when no token
     * passes the filters, or when building the JSON fails; otherwise a string shaped
     * {challenge:{t,rnd},tokens:[{type,resp},...]}.
     */
    public static String generateResumeParams(long resumeTokensLoginMask, LoadedTokenDataList tokens) {
        if (IbCommonUtils.isNull(tokens)) {
            return null;
        }

        BigInteger pc = AuthenticationHandler.pc();
        if (pc == null) {
            return null;
        }

        String res = null;
        JSONArray tokensJSonArray = new JSONArray();
        // One challenge is created before the loop, so every token response and the challenge
        // object written afterwards share the same timestamp and random value.
        SingleStepStChallenge challenge = SingleStepStChallenge.newInstance();

        for (LoadedTokenData next : tokens.values()) {
            XYZSessionTokenType loadedTokenType = next.tokenType();
            if (!loadedTokenType.resumeApplicable()) {
                continue;
            }

            long loginMaskId = loadedTokenType.loginCustomMaskId();
            // A token is kept only when all bits of its login mask lie inside
            // resumeTokensLoginMask: a mask of 0x6 against 0x4 gives 0x4, which differs from 0x6,
            // so it is skipped, while against 0x7 it is kept.
            if ((loginMaskId & resumeTokensLoginMask) != loginMaskId) {
                continue;
            }

            JSONObject tokenJSon = null;
            try {
                // The stored bytes are decrypted with pc into the session key, which together with
                // the challenge timestamp and random value yields the response written as hex.
                BigInteger sessionKey = Util.decryptSessionCoding(next.byteData().bytes(), pc);

                SingleStepStDataHolder response = new SingleStepStDataHolder(sessionKey, challenge.timestamp(),
                        challenge.randLong());

                tokenJSon = new JSONObject();
                tokenJSon.put("type", loadedTokenType.tokenName());
                tokenJSon.put("resp", response.response().toString(16));
            } catch (Exception e) {
                // A token that fails here is logged and left out; the remaining tokens are still
                // processed.
                BaseLog.err("failed to hash rejoin auth parameters", e);
            }

            if (tokenJSon != null) {
                tokensJSonArray.put(tokenJSon);
            }
        }

        if (tokensJSonArray.length() == 0) {
            return null;
        }

        JSONObject root = new JSONObject();
        JSONObject tChallenge = new JSONObject();
        try {
            tChallenge.put("t", challenge.timestamp());
            // The random value is written as hex, the same base used for each resp.
            tChallenge.put("rnd", BigInteger.valueOf(challenge.randLong()).toString(16));
            root.put("challenge", tChallenge);
            root.put("tokens", tokensJSonArray);
        } catch (Exception e) {
            BaseLog.err("failed to hash rejoin auth parameters", e);
            root = null;
        }

        if (root != null) {
            res = root.toString();
        }

        return res;
    }

    /**
     * Null when no version range is set, else min..max via createVersionRangeForFarm.
     */
    public String clientVersionRangeFixValue() {
        return m_clientVersionRange == null
                ? null
                : createVersionRangeForFarm(m_clientVersionRange.minVersion(), m_clientVersionRange.maxVersion());
    }

    public long publishTokens() {
        return m_publishTokens;
    }

    public MobileAuthParams publishTokens(long publishTokens) {
        m_publishTokens = publishTokens;
        return this;
    }

    public boolean hasPublishTokens() {
        return m_publishTokens != 0;
    }

    /**
     * Each requested*ToPublish test is true only when every bit of that AuthTokenType code is set
     * in m_publishTokens.
     */
    public boolean requestedPstToPublish() {
        return (m_publishTokens & AuthTokenType.PERMANENT.code()) == AuthTokenType.PERMANENT.code();
    }

    public boolean requestedStToPublish() {
        return (m_publishTokens & AuthTokenType.SOFT.code()) == AuthTokenType.SOFT.code();
    }

    public boolean requestedTstToPublish() {
        return (m_publishTokens & AuthTokenType.TST.code()) == AuthTokenType.TST.code();
    }

    /**
     * True when none of bits 0x1, 0x2, 0x10 and 0x40 is set; for example a mask of 0x4 or 0x8
     * alone still counts as password auth.
     */
    public boolean hasPwd() {
        return !hasSofToken() && !hasPermSofToken() && !hasTstToken() && !hasZenithToken();
    }

    public AuthTokenType authTokenType() {
        // With no config the type is AuthTokenType.NULL; otherwise the config's soft() code is
        // looked up.
        return m_config != null ? AuthTokenType.findByCode(m_config.soft()) : AuthTokenType.NULL;
    }

    public long authProtocolBitMask() {
        return m_authProtocolBitMask;
    }

    public MobileAuthParams authProtocolBitMask(long authProtocolBitMask) {
        m_authProtocolBitMask = authProtocolBitMask;
        return this;
    }

    public boolean hasAuthProtocolBitMask() {
        return m_authProtocolBitMask != 0;
    }

    /**
     * Bits 0x1 to 0x40 of m_authProtocolBitMask each flag one token kind; the checks below test
     * single bits, so several may be true at once.
     */
    public boolean hasSofToken() {
        return (m_authProtocolBitMask & 0x1) == 0x1;
    }

    public final boolean hasPermSofToken() {
        return (m_authProtocolBitMask & 0x2) == 0x2;
    }

    public final boolean hasTwsRoToken() {
        return (m_authProtocolBitMask & 0x4) == 0x4;
    }

    public final boolean hasApiInfoToken() {
        return (m_authProtocolBitMask & 0x8) == 0x8;
    }

    public boolean hasTstToken() {
        return (m_authProtocolBitMask & 0x10) == 0x10;
    }

    public boolean tstBasedOnPin() {
        return (m_authProtocolBitMask & 0x20) == 0x20;
    }

    public boolean hasZenithToken() {
        return (m_authProtocolBitMask & 0x40) == 0x40;
    }

    public boolean hasOnlyTstToken() {
        // Exact comparison: 0x10 is TST alone and 0x30 is TST plus the 0x20 pin flag; any other
        // bit set, such as 0x11, makes this false.
        return m_authProtocolBitMask == 0x10 || m_authProtocolBitMask == 0x30;
    }

    public boolean hasOnlyPermSofToken() {
        // True only for the exact mask 0x2, so 0x3, which also has the soft token bit, returns
        // false.
        return m_authProtocolBitMask == 0x2;
    }

    public MobileAuthParams authConfig(BaseAuthenticationHandler.AuthConfig config) {
        m_config = config;
        return this;
    }

    public boolean serverSupportsXyzContainerAndProperAuthBodyLength() {
        // Config version 38 or higher is required; a missing config counts as not supported.
        return m_config != null && m_config.version() >= 38;
    }

    public boolean supportsNewFixComp() {
        return m_config != null && NSMsg.supportsNewFixComp(m_config.version());
    }

    public BaseAuthenticationHandler.AuthConfig config() {
        return m_config;
    }

    public MobileAuthParams serverResumeAuthParams(String s) {
        m_serverResumeAuthParams = s;
        return this;
    }

    public String serverResumeAuthParams() {
        return m_serverResumeAuthParams;
    }

    public MobileAuthParams serverAuthParams(byte [] authMessage, XYZAuthMessageType msgType) {
        m_authMessage = authMessage;
        m_msgType = msgType;
        return this;
    }

    public byte[] authMessage() {
        return m_authMessage;
    }

    public XYZAuthMessageType authMessageType() {
        return m_msgType;
    }

    public MobileAuthParams versionRange(ClientVersionRange range) {
        m_clientVersionRange = range;
        return this;
    }

    public MobileAuthParams shortTokenHashes(String authTokenHashesRepr) {
        m_shortTokenHashes = authTokenHashesRepr;
        return this;
    }

    public String shortTokenHashes() {
        return m_shortTokenHashes;
    }

    public boolean hasSessionTokensToKeep() {
        return m_sessionTokensToKeep != Long.MAX_VALUE;
    }

    public long sessionTokensToKeep() {
        return m_sessionTokensToKeep;
    }

    public MobileAuthParams sessionTokensToKeep(long sessionTokensToKeep) {
        m_sessionTokensToKeep = sessionTokensToKeep;
        return this;
    }

    public MobileAuthParams error(BaseError reason) {
        m_reason = reason;
        return this;
    }

    public BaseError error() {
        return m_reason;
    }

    /**
     * Ors in the SOFT code, leaving any other requested publish bits as they are.
     */
    public void includeStTokenToPublish() {
        m_publishTokens |= AuthTokenType.SOFT.code();
    }

    @Override
    public String toString() {
        StringBuilder bitMaskRepr = new StringBuilder();

        // A zero bit mask prints as PWD auth instead of listing flags.
        if (hasAuthProtocolBitMask()) {
            bitMaskRepr.append(String.format("(%s):", m_authProtocolBitMask));

            if(hasSofToken()) {
                bitMaskRepr.append("hasSofToken");
            }
            if(hasPermSofToken()) {
                bitMaskRepr.append(bitMaskRepr.length() > 0 ? ", " : "");
                bitMaskRepr.append("hasPermSofToken");
            }
            if(hasTwsRoToken()) {
                bitMaskRepr.append(bitMaskRepr.length() > 0 ? ", " : "");
                bitMaskRepr.append("hasTwsRoToken");
            }
            if (hasApiInfoToken()) {
                bitMaskRepr.append(bitMaskRepr.length() > 0 ? ", " : "");
                bitMaskRepr.append("hasApiInfoToken");
            }
            if (hasTstToken()) {
                bitMaskRepr.append(bitMaskRepr.length() > 0 ? ", " : "");
                bitMaskRepr.append("hasTouchSoftToken");

            }

            if (tstBasedOnPin()) {
                bitMaskRepr.append(bitMaskRepr.length() > 0 ? ", " : "");
                bitMaskRepr.append("tstBasedOnPin");
            }

            if (hasZenithToken()) {
                bitMaskRepr.append(bitMaskRepr.length() > 0 ? ", " : "");
                bitMaskRepr.append("hasZenithToken");
            }
        } else {
            bitMaskRepr.append("PWD auth");
        }

        // The publish section is printed only for a positive mask; names come out in the order
        // TST, ST, PST joined by semicolons, so a mask holding the TST and PST codes ends in
        // TST;PST.
        if (m_publishTokens > 0) {
            StringBuilder res = new StringBuilder();
            if (requestedTstToPublish()) {
                res.append("TST");
            }
            if (requestedStToPublish()) {
                res.append(res.length() > 0 ? ";" : "");
                res.append("ST");
            }
            if (requestedPstToPublish()) {
                res.append(res.length() > 0 ? ";" : "");
                res.append("PST");
            }

            // Text always precedes this point, either the numeric prefix with flags or PWD auth,
            // so the ,| separator is always written.
            bitMaskRepr.append(bitMaskRepr.length() > 0 ? ",|" : "");
            bitMaskRepr.append(String.format("requested to Publish(%s):", m_publishTokens));
            bitMaskRepr.append(res);
        }

        // The keep section is skipped while the mask still holds its Long.MAX_VALUE marker; names
        // here come out as ST, PST, TST, an order unlike the publish section.
        if (m_sessionTokensToKeep != Long.MAX_VALUE) {
            bitMaskRepr.append("|");
            bitMaskRepr.append(String.format("keep tokens(%s)", m_sessionTokensToKeep));

            StringBuilder publishCfg = new StringBuilder();
            if ((m_sessionTokensToKeep & AuthTokenType.SOFT.code()) == AuthTokenType.SOFT.code()) {
                publishCfg.append("ST");
            }
            if ((m_sessionTokensToKeep & AuthTokenType.PERMANENT.code()) == AuthTokenType.PERMANENT.code()) {
                publishCfg.append(publishCfg.length() > 0 ? ";" : "");
                publishCfg.append("PST");
            }
            if ((m_sessionTokensToKeep & AuthTokenType.TST.code()) == AuthTokenType.TST.code()) {
                publishCfg.append(publishCfg.length() > 0 ? ";" : "");
                publishCfg.append("TST");
            }

            bitMaskRepr.append(publishCfg.length() > 0 ? ":" : "");
            bitMaskRepr.append(publishCfg);
            bitMaskRepr.append(publishCfg.length() > 0 ? "|" : "");
        }

        if (m_config != null) {
            bitMaskRepr.append(";");
            bitMaskRepr.append(m_config);
        }

        if (m_reason != null) {
            bitMaskRepr.append(";error:");
            bitMaskRepr.append(m_reason);
        }

        // Appended only when IbCommonUtils.isNull reports the string as present.
        if (!IbCommonUtils.isNull(m_serverResumeAuthParams)) {
            bitMaskRepr.append(";resume prams:");
            bitMaskRepr.append(m_serverResumeAuthParams);
        }

        return "MobileAuthParams[" + bitMaskRepr.toString() + "]";
    }
}
