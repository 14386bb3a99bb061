/*
 * Collects short hashes for up to four session token types and renders them in a fixed order. Only
 * the SOFT_TOKEN, PERM_TOKEN, TST_TOKEN and ZENITH_KEY names are accepted and hashes for other
 * types are dropped; the LinkedHashSet keeps that order in build and tokens whatever order the
 * calls came in.
 */
package com.connection.auth2;

import com.connection.util.BaseUtils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class ShortTokenHashBuilder {
    public final Map<String, String> m_nameToTokenHash = new HashMap<>();
    public final Set<String> m_validXYZSessionTokenNames = new LinkedHashSet<>();

    public ShortTokenHashBuilder() {
        m_validXYZSessionTokenNames.add(XYZSessionTokenType.SOFT_TOKEN.tokenName());
        m_validXYZSessionTokenNames.add(XYZSessionTokenType.PERM_TOKEN.tokenName());
        m_validXYZSessionTokenNames.add(XYZSessionTokenType.TST_TOKEN.tokenName());
        m_validXYZSessionTokenNames.add(XYZSessionTokenType.ZENITH_KEY.tokenName());
    }

    @Override
    public String toString() {
        return "short token hashes: " + tokens();
    }

    /**
     * Joins the present hashes with commas inside brackets; soft and TST hashes give [soft,tst],
     * and no hashes give [].
     */
    public String tokens() {
        StringBuilder sb = new StringBuilder();
        m_validXYZSessionTokenNames.forEach(e -> {
            String tokenHash = m_nameToTokenHash.get(e);
            if (tokenHash != null) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(tokenHash);
            }
        });
        return "[" + sb.append("]").toString();
    }

    public static ShortTokenHashBuilder custom() {
        return new ShortTokenHashBuilder();
    }

    /**
     * A null token is ignored; a second token of the same type replaces the earlier hash.
     */
    public ShortTokenHashBuilder token(XYZSessionToken tokenParams) {
        if (tokenParams != null) {
            XYZSessionTokenType sessionTokenType = tokenParams.tokenType();
            if (m_validXYZSessionTokenNames.contains(sessionTokenType.tokenName())) {
                m_nameToTokenHash.put(sessionTokenType.tokenName(),
                        AuthTokenUtilities.computeShortTokenHash(tokenParams.token()));
            }
        }
        return this;
    }

    public ShortTokenHashBuilder shortTokenHash(XYZSessionTokenType tokenName, String tokenHash) {
        // Hashes that BaseUtils.isNotNull rejects, and types outside the accepted set, are
        // skipped.
        if (BaseUtils.isNotNull(tokenHash) && m_validXYZSessionTokenNames.contains(tokenName.tokenName())) {
            m_nameToTokenHash.put(tokenName.tokenName(), tokenHash);
        }
        return this;
    }

    public String build() {
        // Same order as tokens but joined with semicolons and no brackets; an empty builder yields
        // an empty string.
        StringJoiner joiner = new StringJoiner(";");
        m_validXYZSessionTokenNames.forEach(name -> { appendShortTokenHash(joiner, name);
        });
        return joiner.toString();
    }

    public final void appendShortTokenHash(StringJoiner joiner, String tokenName) {
        String hash = m_nameToTokenHash.get(tokenName);
        if (hash != null) {
            joiner.add(hash);
        }
    }
}
