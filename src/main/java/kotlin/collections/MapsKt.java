/*
 * Exposes map helpers as static methods by forwarding each call to one of the map helper classes
 * it names, and inherits further members from MapsKt___MapsKt. Each method is a one-line
 * delegation with raw types, so its results and its handling of empty or duplicate input come
 * entirely from the delegate.
 */
package kotlin.collections;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.sequences.Sequence;

public abstract class MapsKt extends MapsKt___MapsKt {
    public static Map build(Map builder) {
        return MapsKt__MapsJVMKt.build(builder);
    }

    public static Map createMapBuilder() {
        return MapsKt__MapsJVMKt.createMapBuilder();
    }

    public static Map emptyMap() {
        return MapsKt__MapsKt.emptyMap();
    }

    public static LinkedHashMap linkedMapOf(Pair... pairArr) {
        return MapsKt__MapsKt.linkedMapOf(pairArr);
    }

    public static int mapCapacity(int expectedSize) {
        // Returns an initial capacity for a hash map expected to hold expectedSize entries, as
        // computed by the delegate.
        return MapsKt__MapsJVMKt.mapCapacity(expectedSize);
    }

    public static Map mapOf(Pair pair) {
        // The single-pair overload goes to the JVM-specific class, while the varargs overload
        // below goes to the common one.
        return MapsKt__MapsJVMKt.mapOf(pair);
    }

    public static Map mapOf(Pair... pairArr) {
        return MapsKt__MapsKt.mapOf(pairArr);
    }

    public static Map mutableMapOf(Pair... pairArr) {
        return MapsKt__MapsKt.mutableMapOf(pairArr);
    }

    public static void putAll(Map map, Iterable iterable) {
        MapsKt__MapsKt.putAll(map, iterable);
    }

    public static List toList(Map toList) {
        return MapsKt___MapsKt.toList(toList);
    }

    public static Map toMap(Iterable toMap) {
        // The three toMap overloads differ only in source type: an iterable of pairs, another map,
        // or a sequence.
        return MapsKt__MapsKt.toMap(toMap);
    }

    public static Map toMap(Map toMap) {
        return MapsKt__MapsKt.toMap(toMap);
    }

    public static Map toMap(Sequence toMap) {
        return MapsKt__MapsKt.toMap(toMap);
    }

    public static Map toMutableMap(Map toMutableMap) {
        return MapsKt__MapsKt.toMutableMap(toMutableMap);
    }
}
