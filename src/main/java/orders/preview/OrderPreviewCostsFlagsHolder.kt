/*
 * Records preview-cost save and view events as power-of-two flags in the inherited FlagsHolder,
 * then renders them either as a combined bit mask or as a readable list.
 */
package orders.preview

import mktdata.FlagsHolder

open class OrderPreviewCostsFlagsHolder: FlagsHolder() {
    companion object {
        private const val SAVE_INVOKED = 1
        private const val SAVE_FAILED = 2
        private const val SAVE_TIMEOUT_FAIL = 4
        private const val VIEW_INVOKED = 8
        private const val VIEW_FAILED = 16
    }

    fun onSave() = add(SAVE_INVOKED)
    fun onSaveFailed() = add(SAVE_FAILED)
    fun onSaveTimeOut() = add(SAVE_TIMEOUT_FAIL)
    fun onView() = add(VIEW_INVOKED)
    fun onViewFailed() = add(VIEW_FAILED)

    /**
     * ORs the stored flags in order, so onSave followed by onViewFailed yields 1 | 16 = 17; with
     * no flags it returns 0.
     */
    fun buildBitMask(): Int {
        var mask = 0
        for(f in this.flags()) {
            // a zero flag resets the mask
            mask = if (f != 0) mask.or(f!!) else f
        }
        return mask
    }

    /**
     * Joins a label for each stored flag with "|", so onSave followed by onView gives "save
     * invoked|view attempt".
     */
    override fun toString(): String {
        val result = StringBuilder()
        for(f in this.flags()) {
            if (result.isNotEmpty()){ result.append("|") }
            when (f) {
                SAVE_INVOKED -> result.append("save invoked")
                SAVE_FAILED -> result.append("save failed")
                SAVE_TIMEOUT_FAIL -> result.append("save fail by timeout")
                VIEW_INVOKED -> result.append("view attempt")
                VIEW_FAILED -> result.append("view failed")
                64 -> result.append("view gen. failed")
                32 -> result.append("view gen. attempt")
            }
        }
        return result.toString()
    }

}
