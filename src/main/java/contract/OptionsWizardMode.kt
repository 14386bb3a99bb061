/*
 * Identifies how an options wizard treats an option chain, parsed from its string id.
 */
package contract

enum class OptionsWizardMode(val id: String) {
    ADD_WITH_OPTION_CHAIN("ADD_WITH_OPTION_CHAIN"),
    REPLACE_OPTION_CHAIN("REPLACE_OPTION_CHAIN"),
    DO_NOT_ADD("DO_NOT_ADD");

    companion object {
        @JvmStatic
        fun getById(id: String?): OptionsWizardMode {
            for (item in values()) {
                if (item.id == id) {
                    return item
                }
            }
            // Null or unknown ids fall back to DO_NOT_ADD.
            return DO_NOT_ADD
        }
    }
}
