/*
 * Shows a date picker seeded from the parcelable params in its arguments. It reports the picked
 * date to the parent fragment manager as a fragment result under TAG, and the result keeps the
 * caller's id so the caller can match it. Create it only through newInstance; without params,
 * dialog creation throws.
 */
package utils

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.core.os.bundleOf
import com.lannelor.shared.activity.launcher.BaseDialogFragment
import java.time.LocalDate

class DatePickerDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "DatePickerDialogFragment"
        const val DATE_PICKER_DIALOG_FRAGMENT_PARAMS = "DATE_PICKER_DIALOG_FRAGMENT_PARAMS"

        /**
         * The params go into the arguments bundle, which survives fragment recreation;
         * onCreateDialog reads them back from there.
         */
        fun newInstance(datePickerDialogFragmentParams: DatePickerDialogFragmentParams): DatePickerDialogFragment =
            DatePickerDialogFragment().apply {
                arguments = bundleOf(DATE_PICKER_DIALOG_FRAGMENT_PARAMS to datePickerDialogFragmentParams)
            }
    }

    override fun logPrefix() = "Date Picker Dialog"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        arguments?.getParcelable<DatePickerDialogFragmentParams>(DATE_PICKER_DIALOG_FRAGMENT_PARAMS)?.let { params ->
            val date = LocalDate.of(params.year, params.monthValue, params.dayOfMonth)
            // LocalDate.of on the line above throws for impossible fields such as month 13, so bad
            // params fail before the dialog exists. If March is picked, it arrives as month 2 and
            // is returned as monthValue 3.
            DatePickerDialog(
                requireContext(),
                listener@{ _, year: Int, month: Int, dayOfMonth: Int ->
                    parentFragmentManager.setFragmentResult(
                        TAG,
                        bundleOf(
                            DATE_PICKER_DIALOG_FRAGMENT_PARAMS to DatePickerDialogFragmentParams(
                                id = params.id,
                                year = year,
                                monthValue = month + 1, // DatePicker months are zero-based
                                dayOfMonth = dayOfMonth,
                            ),
                        )
                    )
                },
                date.year,
                date.monthValue - 1, // DatePicker months are zero-based
                date.dayOfMonth,
            ).also { datePickerDialog ->
                params.minDateMillisInDefaultTimeZone?.let {
                    // The bound is applied only when one is given; otherwise the picker keeps its
                    // own default minimum.
                    datePickerDialog.datePicker.minDate = it
                }
            }
        } ?: throw RuntimeException("DatePickerDialogFragmentParams must be provided.")
}
