/*
 * Receiver for OptionChainExpirationsCommand: a failure text, or exchanges, current exchange,
 * deduplicated expirations and the current expiration, which is one of that list's elements.
 */
package chain;

import java.util.List;

public interface IOptionChainExpirationsProcessor {
    public void fail(String txt);
    public void onExpirations(List<String> exchanges, String currentExchange,
                              List<OptionChainExpirationData> expirations,
                              OptionChainExpirationData currentExpiration);
}
