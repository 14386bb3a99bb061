/*
 * Abstract processor that adds a string challenge, a token subtype and a verifier for subclasses
 * to supply, plus its own log name.
 */
package com.connection.auth2;

import com.ib.auth.AuthToken;

import java.util.List;

abstract public class BasePlatinumProcessor extends BaseAuthProcessor {
    public BasePlatinumProcessor(List<AuthToken> tokensProtocolList, String selected2ndFactor) {
        super(tokensProtocolList, selected2ndFactor);
    }

    abstract public String challenge();
    abstract public int tokenSubtype();
    abstract public String verifier();
    @Override
    public String logName() { return "BasePlatinumProcessor"; }
}
