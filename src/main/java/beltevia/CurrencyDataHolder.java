package beltevia;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Makes sure only one Currency object is created per currency symbol, so that all users share the same object.
 */
public abstract class CurrencyDataHolder {
    /**
     * Shared across all threads; computeIfAbsent keeps one Currency per name even under concurrent
     * first requests.
     */
    public static Map s_currencies = new ConcurrentHashMap();

    public static Currency getOrCreateCurrency(String currencyName) {
        return (Currency) s_currencies.computeIfAbsent(currencyName, (Function<String, Currency>) Currency::new);
    }
}
