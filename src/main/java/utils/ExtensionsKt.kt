/*
 * Small extensions for views, JSON, lists and maps of sets. They share no state. addToEntries and
 * removeFromEntries together keep each key mapped to a non-empty set.
 */
@file:JvmName("ExtensionsKt")

package utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.google.gson.GsonBuilder
import java.util.Collections
import java.util.function.Predicate
import org.json.JSONArray
import org.json.JSONObject

fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

/**
 * Each step calls getJSONObject, which throws on any element that is not an object.
 */
operator fun JSONArray.iterator(): Iterator<JSONObject> = object : Iterator<JSONObject> {

    var index = 0

    override fun hasNext(): Boolean = index < length()

    override fun next(): JSONObject = getJSONObject(index++)
}

/**
 * Uses adjacent swaps, so the items in between shift by one. For example, moving 1 to 3 turns
 * [a,b,c,d] into [a,c,d,b]. When from equals to, nothing changes.
 */
fun MutableList<*>.move(from: Int, to: Int) {
    if (from < to) {
        for (i in from..<to) {
            Collections.swap(this, i, i + 1)
        }
    } else {
        for (i in from downTo to + 1) {
            Collections.swap(this, i, i - 1)
        }
    }
}

/**
 * An empty string and any parse failure both return null.
 */
fun <T> String.parseFromJson(type: Class<T>): T? {
    if (isEmpty()) {
        return null
    }
    return try {
        GsonBuilder().create().fromJson(this, type)
    } catch (e: Exception) {
        S.err("Failed to parse object of type ${type.name} from json.")
        null
    }
}

/** Joins with commas, using a localized "and" before the last item. */
fun List<String>.joinWithCommasPlusAnd(): String = when (size) {
    // For [x, y, z], "x, y" is followed by the padded localized word and then z, giving "x, y and
    // z".
    0 -> ""
    1 -> this[0]
    else ->
        subList(0, size - 1)
            .joinToString(
                separator = ", ",
                postfix = "${L.getString(R.string.AND_LOWER_CASE).run { " $this " }}",
            ) + this[size - 1]
}

/**
 * Makes the set on a key's first use.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun <K, V> MutableMap<K, MutableSet<V>>.addToEntries(key: K, value: V) {
    get(key).let { list ->
        if (list == null) {
            this[key] = mutableSetOf(value)
        } else {
            list.add(value)
        }
    }
}

/**
 * Removes the key once its set becomes empty.
 */
fun <K, V> MutableMap<K, MutableSet<V>>.removeFromEntries(key: K, predicate: Predicate<V>) {
    get(key)?.let { list ->
        list.removeIf(predicate)
        if (list.isEmpty()) {
            remove(key)
        }
    }
}
