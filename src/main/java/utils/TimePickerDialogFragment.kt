/*
 * Shows a time picker dialog that starts at the hour and minute in its fragment arguments. When
 * the user sets a time, it posts the chosen hour and minute back to the parent fragment manager
 * under TAG, keeping the request's id so the listener can match the answer to its request. Build
 * it through newInstance so the arguments exist before onCreateDialog reads them.
 */
package utils

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateFormat
import androidx.core.os.bundleOf
import com.lannelor.shared.activity.launcher.BaseDialogFragment
import com.lannelor.shared.interfaces.SharedFactory
import java.time.LocalTime

// Wraps the normal Android TimePickerDialog and delivers the picked time through the Fragment Result API
class TimePickerDialogFragment: BaseDialogFragment() {
    companion object {
        const val TAG = "TimePickerDialogFragment"

        /**
         * One key serves both the arguments bundle and the result bundle.
         */
        const val TIME_PICKER_DIALOG_FRAGMENT_PARAMS =
            "TIME_PICKER_DIALOG_FRAGMENT_PARAMS"

        fun newInstance(
            timePickerDialogFragmentParams: TimePickerDialogFragmentParams
        ): TimePickerDialogFragment {
            val fragment = TimePickerDialogFragment()
            fragment.arguments = bundleOf(TIME_PICKER_DIALOG_FRAGMENT_PARAMS to timePickerDialogFragmentParams)
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments or params throw, so creating the fragment any way other than
        // newInstance crashes when the dialog is built.
        val params = arguments?.getParcelable<TimePickerDialogFragmentParams>(TIME_PICKER_DIALOG_FRAGMENT_PARAMS)
            ?: throw RuntimeException("TimePickerDialogFragmentParams must be provided.")

        // LocalTime.of checks that hourOfDay is 0..23 and minute is 0..59, and throws
        // DateTimeException before any dialog exists if either is out of range.
        val time = LocalTime.of(params.hourOfDay, params.minute, 0)

        return android.app.TimePickerDialog(
            requireContext(),
            { _, hourOfDay, minute ->
                parentFragmentManager.setFragmentResult(
                    TAG,
                    bundleOf(
                        TIME_PICKER_DIALOG_FRAGMENT_PARAMS to TimePickerDialogFragmentParams(
                            params.id, hourOfDay, minute
                        )
                    )
                )
            },
            time.hour,
            time.minute,
            DateFormat.is24HourFormat(SharedFactory.getTwsApp().instance().applicationContext)
        )
    }

    override fun logPrefix(): String {
        return "Time Picker Dialog"
    }
}
