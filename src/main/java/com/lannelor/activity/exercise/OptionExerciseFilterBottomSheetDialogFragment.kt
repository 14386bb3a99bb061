/*
 * A bottom sheet lets the user pick one of four option filters and, for the expiry-in-days filter,
 * type a number of days. onCreate gets a view model shared with the parent fragment; with no
 * parent it dismisses itself, and onViewCreated then renders nothing. renderStatic wires each
 * radio button, and the row around it, to send the chosen filter to the view model. renderDynamic
 * observes the view model's state to check one button, show the day-range panel only for the
 * expiry filter, and close the sheet on a close event. Clicks go out to the view model and come
 * back as state, which is what sets the checked flags.
 */
package com.lannelor.activity.exercise

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.lannelor.shared.R
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import control.Control

class OptionExerciseFilterBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    /**
     * Comes from ViewModelProvider scoped to the parent fragment, so the sheet and its parent read
     * and write the same instance.
     */
    private lateinit var m_viewModel: OptionExerciseFilterViewModel

    private lateinit var m_rbGroupedByStrategy: RadioButton
    private lateinit var m_rbLongAndShortPositions: RadioButton
    private lateinit var m_rbUpcomingExpAndDiv: RadioButton
    private lateinit var m_rbExpDateRange: RadioButton

    private lateinit var m_optionFilterDateRangePanel: ViewGroup
    private lateinit var m_etSelectedExpInDays: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        parentFragment?.let {
            m_viewModel = ViewModelProvider(it).get(OptionExerciseFilterViewModel::class.java)
        }

        // if no viewModel, bail out
        if (!::m_viewModel.isInitialized) {
            // Returning early leaves m_viewModel unset, so onViewCreated skips rendering.
            this.dismiss()
            return
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(
        R.layout.option_exercise_filter_bottom_sheet_dialog_fragment,
        container,
        false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onViewCreated can still run after the early dismiss in onCreate, so this guard keeps the
        // lateinit view model from being read while unset.
        if (!::m_viewModel.isInitialized) {
            return
        }
        renderStatic(view)
        renderDynamic()
    }

    private fun renderStatic(view: View) {
        m_etSelectedExpInDays = view.findViewById(R.id.etSelectedExpInDays)
        // Only the IME Done action is handled. For example, "30" is in range and is passed to
        // selectExpiringInDays(30). "-5" parses but is out of range, so it is ignored, yet the
        // action is still consumed. Empty or non-numeric text throws NumberFormatException, which
        // is logged, and false is returned so the editor's default handling runs.
        m_etSelectedExpInDays.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    val numDays = m_etSelectedExpInDays.text.toString().toInt()
                    if (numDays in 0..99999) {
                        m_viewModel.selectExpiringInDays(numDays)
                    }
                    return@setOnEditorActionListener true
                } catch (e: NumberFormatException) {
                    logger().err(e)
                }
            }
            return@setOnEditorActionListener false
        }

        m_optionFilterDateRangePanel = view.findViewById(R.id.optionFilterDateRangePanel)

        m_rbGroupedByStrategy = view.findViewById(R.id.rbGroupedByStrategy)
        m_rbGroupedByStrategy.setOnClickListener {
            m_viewModel.filterSelected(OptionFilter.STRATEGY)
        }
        // Tapping anywhere on the row forwards to the radio button's performClick, so row taps and
        // button taps go through the same listener. The row is hidden when option roll is not an
        // allowed feature.
        view.findViewById<ViewGroup>(R.id.containerGroupedByStrategy).apply {
            setOnClickListener {
                m_rbGroupedByStrategy.performClick()
            }
            visibility = if (Control.instance().allowedFeatures().allowOptionRoll()) View.VISIBLE else View.GONE
        }

        m_rbLongAndShortPositions = view.findViewById(R.id.rbLongAndShortPositions)
        m_rbLongAndShortPositions.setOnClickListener {
            m_viewModel.filterSelected(OptionFilter.LONG_AND_SHORT)
        }
        view.findViewById<ViewGroup>(R.id.containerLongAndShortPositions).setOnClickListener {
            m_rbLongAndShortPositions.performClick()
        }

        m_rbUpcomingExpAndDiv = view.findViewById(R.id.rbUpcomingExpAndDiv)
        m_rbUpcomingExpAndDiv.setOnClickListener {
            m_viewModel.filterSelected(OptionFilter.UPCOMING_EXP_AND_DIV)
        }
        view.findViewById<ViewGroup>(R.id.containerUpcomingExpAndDiv).setOnClickListener {
            m_rbUpcomingExpAndDiv.performClick()
        }

        m_rbExpDateRange = view.findViewById(R.id.rbExpDateRange)
        m_rbExpDateRange.setOnClickListener {
            m_viewModel.filterSelected(OptionFilter.EXP_IN_DAYS)
        }
        view.findViewById<ViewGroup>(R.id.containerExpDateRange).setOnClickListener {
            m_rbExpDateRange.performClick()
        }
    }

    private fun renderDynamic() {
        // The observer is bound to viewLifecycleOwner, so it stops receiving state once the view
        // is destroyed.
        m_viewModel.addStateObserver(viewLifecycleOwner, Observer { state ->
            // close?
            state.closeFilterBottomSheetEvent?.let {
                this@OptionExerciseFilterBottomSheetDialogFragment.dismiss()
                // The view model is told about the close event right after the dismiss, within the
                // same state callback.
                m_viewModel.closeFilterBottomSheetEventReceived()
            }

            // render selection
            when (state.selectedOptionFilter) {
                OptionFilter.STRATEGY -> {
                    m_rbGroupedByStrategy.isChecked = true
                    m_rbLongAndShortPositions.isChecked = false
                    m_rbUpcomingExpAndDiv.isChecked = false
                    m_rbExpDateRange.isChecked = false
                }
                OptionFilter.LONG_AND_SHORT -> {
                    m_rbGroupedByStrategy.isChecked = false
                    m_rbLongAndShortPositions.isChecked = true
                    m_rbUpcomingExpAndDiv.isChecked = false
                    m_rbExpDateRange.isChecked = false
                }
                OptionFilter.UPCOMING_EXP_AND_DIV -> {
                    m_rbGroupedByStrategy.isChecked = false
                    m_rbLongAndShortPositions.isChecked = false
                    m_rbUpcomingExpAndDiv.isChecked = true
                    m_rbExpDateRange.isChecked = false
                }
                OptionFilter.EXP_IN_DAYS -> {
                    m_rbGroupedByStrategy.isChecked = false
                    m_rbLongAndShortPositions.isChecked = false
                    m_rbUpcomingExpAndDiv.isChecked = false
                    m_rbExpDateRange.isChecked = true

                    // On every emission with this filter, the day box is refilled from the stored
                    // value. If there is no storage instance, the text is left as it is.
                    UserPersistentStorage.instance()?.let {
                        m_etSelectedExpInDays.setText(it.optionExerciseExpiringInDays().toString())
                    }
                }
            }

            // options filter view
            if (state.selectedOptionFilter == OptionFilter.EXP_IN_DAYS) {
                m_optionFilterDateRangePanel.visibility = View.VISIBLE
            } else {
                m_optionFilterDateRangePanel.visibility = View.GONE
            }
        })
    }

    companion object {
        const val TAG = "OptionExerciseFilterBottomSheetDialogFragment"

        @JvmOverloads
        fun newInstance(bundle: Bundle = Bundle()): OptionExerciseFilterBottomSheetDialogFragment {
            val fragment = OptionExerciseFilterBottomSheetDialogFragment()
            val args = Bundle()
            args.putAll(bundle)
            fragment.arguments = args
            return fragment
        }
    }
}
