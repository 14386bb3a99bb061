/*
 * Abstract processor that must also supply a binary challenge and reports its own log name;
 * everything else comes from BaseAuthProcessor.
 */
package com.connection.auth2;

import com.ib.auth.AuthToken;

import java.util.List;

abstract public class BaseBingoProcessor extends BaseAuthProcessor {
    public BaseBingoProcessor(List<AuthToken> tokensProtocolList, String selected2ndFactor) {
        super(tokensProtocolList, selected2ndFactor);
    }

    /**
     * @return Binary challenge.
     */
    abstract public byte[] challenge();

    @Override
    public String logName() { return "BaseBingoProcessor"; }
}
