/*
 * Many-to-many map kept in two LinkedHashMaps, one from each key to its set of values and one from
 * each value to its set of keys. put records the pair in both directions, and the sets keep
 * insertion order and ignore duplicates. The lookups return null for unknown entries and otherwise
 * hand back the live internal sets.
 */
package utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BidrectionalMap<K, V> {

    public final Map directMap = new LinkedHashMap<>();
    public final Map reverseMap = new LinkedHashMap<>();

    public Set<V> getByKey(Object key) {
        return (Set) directMap.get(key);
    }
    public Set<K> getKeyByValue(Object value) {
        return (Set) reverseMap.get(value);
    }

    public Set<V> put (K key, V value) {
        Set values = (Set) directMap.computeIfAbsent(key, k -> new LinkedHashSet());
        values.add(value);
        Set keys  = (Set) reverseMap.computeIfAbsent(value, k -> new LinkedHashSet());
        keys.add(key);
        return values;
    }


}
