/*
 * Input filter that keeps edited text only when it parses to an Int inside minMaxIntRange, fits
 * the 32-bit range as a BigInteger, or is a lone sign or empty.
 */
package com.lannelor.activity.orders.orderconditions

import java.math.BigInteger
import kotlin.ranges.IntRange
import utils.NamedLogger
import utils.TwsInputFilter

class IntegerMinMaxInputFilter(val minMaxIntRange: IntRange) : TwsInputFilter() {
    companion object {
        val INTEGER_MAX_VALUE_AS_BIG_INTEGER = BigInteger.valueOf(Int.MAX_VALUE.toLong())
        val INTEGER_MIN_VALUE_AS_BIG_INTEGER = BigInteger.valueOf(Int.MIN_VALUE.toLong())
        val allowedUnparseableInputs = listOf("+", "-", "")
    }

    private val logger = NamedLogger("IntegerMinMaxInputFilter")

    override fun shouldKeepString(newValueString: String): Boolean {
        val newValue = newValueString.toIntOrNull()

        // With range 1..10, "5" is kept and "11" is rejected here, without reaching the BigInteger
        // step.
        newValue?.let {
            return minMaxIntRange.contains(it)
        }

        try {
            val newValueBigInteger = BigInteger(newValueString)
            // Keep only values that fit into the 32-bit Int range
            return newValueBigInteger <= INTEGER_MAX_VALUE_AS_BIG_INTEGER && newValueBigInteger >= INTEGER_MIN_VALUE_AS_BIG_INTEGER
        } catch (e: NumberFormatException) {
            logger.log("Failed to parse $newValueString as BigInteger")
        }

        // Text such as "abc" fails both parses, is logged and is rejected; "+", "-" and "" are
        // kept so a value can be started or cleared.
        return newValueString in allowedUnparseableInputs
    }
}
