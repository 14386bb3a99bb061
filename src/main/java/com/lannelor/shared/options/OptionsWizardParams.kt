/*
 * Holds the options wizard inputs: a conidex plus an optional leg security type and symbol. Two
 * instances are equal only when all three fields match, and the hash is built from the same three
 * fields.
 */
package com.lannelor.shared.options

class OptionsWizardParams(val conidex: String, val legSecType: String?, val symbol: String?) {

    /**
     * Leaves legSecType and symbol null.
     */
    constructor(conidex: String) : this(conidex, null, null)

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is OptionsWizardParams) return false

        if (conidex != o.conidex) return false
        if (legSecType != o.legSecType) return false
        if (symbol != o.symbol) return false

        return true
    }

    override fun hashCode(): Int {
        var result = conidex.hashCode()
        // A null field adds 0, so two instances with the same nulls hash alike, as equals
        // requires.
        result = 31 * result + (legSecType?.hashCode() ?: 0)
        result = 31 * result + (symbol?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OptionsWizardParams(conidex=$conidex, legSecType=$legSecType, symbol=$symbol)"
    }
}
