package com.lannelor.activity.orders.orderconditions

/**
 * Provides a context for handling a search result until everything is ready to be pushed to the
 * UIOrderConditionsParam. At that point, fillUiOrderConditionParam can be called.
 */
class OrderConditionsToolSearchResultHolder(
    /**
     * The conId ex of the search result
     */
    private val conIdEx: String,
    /**
     * The tradeSecTypeString of the search result
     */
    private val tradeSecTypeString: String?,
    /**
     * The tradeSymbol of the search result
     */
    private val tradeSymbol: String?,
) {
    /**
     * Updates the browsing mode search UIOrderConditionParam with any data that may be available
     * from a user's search.
     *
     *
     * @param uiOrderConditionParam the param to be updated
     */
    fun fillUiOrderConditionParam(uiOrderConditionParam: UIOrderConditionParam) {
        // Copies all three fields, passing null security type or symbol through as they are.
        uiOrderConditionParam.conditionCondIdEx = conIdEx
        uiOrderConditionParam.tradeSecType = tradeSecTypeString
        uiOrderConditionParam.tradeSymbol = tradeSymbol
    }

    /**
     * Value equality over conIdEx, security type and symbol; two holders for the same search
     * result are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is OrderConditionsToolSearchResultHolder) {
            return false
        }
        if (this.conIdEx != other.conIdEx) {
            return false
        }
        if (this.tradeSecTypeString != other.tradeSecTypeString) {
            return false
        }
        if (this.tradeSymbol != other.tradeSymbol) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // Combined with the 31 multiplier in field order, with 0 for a null type or symbol,
        // consistent with equals.
        var result = conIdEx.hashCode()
        result = 31 * result + (tradeSecTypeString?.hashCode() ?: 0)
        result = 31 * result + (tradeSymbol?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "OrderConditionsToolSearchResultHolder(" +
            "conIdEx=" +
            conIdEx +
            ", tradeSecTypeString=" +
            tradeSecTypeString +
            ", tradeSymbol=" +
            tradeSymbol +
            ")"
    }
}
