/*
 * A snapshot of the dialog's texts and checkbox state, plus a dismiss event that is cleared after
 * handling.
 */
package utils.suppressible

data class SuppressibleDialogFragmentViewState(
        val isNeverShowAgainChecked: Boolean,

        val title: String,
        val desc: String,
        val okText: String,
        val cancelText: String,
        val neverShowAgainText: String,
        var dismissSuppressibleDialogEvent: DismissSuppressibleDialogEvent?
)
