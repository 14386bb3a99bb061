package utils

import android.text.InputFilter
import android.text.Spanned

/**
 * Each [TwsInputFilter] determines if a string to be stored in a ui element (e.g.,
 * [android.widget.EditText]) satisfies some condition.
 *
 * @see shouldKeepString
 */
abstract class TwsInputFilter: InputFilter {
    /**
     * By default, the logic for what string should be stored in ui text element is the following:
     *
     * Compute the concatenation of:
     * prefix of character length dstart of dest
     * text which would be inserted into dest
     * suffix of character length dest.length - dend of dest
     *
     * Pass this text to [shouldKeepString]. If true, keep. Else, reject.
     */
    override fun filter(
        source: CharSequence,
        start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int
    ): CharSequence? {
        // Builds the text as it would read after the edit. Example: dest "12", dstart=dend=2,
        // source "3" gives "123".
        val includeText = StringBuilder(
            dest
        ).replace(dstart, dend, source.subSequence(start, end).toString()).toString()
        return if (shouldKeepString(includeText)) {
            // Returning null tells InputFilter to accept the source unchanged.
            null // DEFAULT: allow original
        } else {
            // reject: the replaced range keeps the text as it was, whether the edit deletes, replaces a
            // selection or inserts (the range is empty when nothing is selected)
            dest.subSequence(dstart, dend)
        }
    }

    /**
     * NOTE: unless your [shouldKeepString] expects users to type in one character at a time instead
     * of a copy paste, returning this function is fine. However, if you expect copy paste,
     * ensure that [shouldKeepString] will check the entire string for all possible copy pasted text.
     *
     * @param text the text the input would hold after the edit
     */
    abstract fun shouldKeepString(text: String): Boolean
}
