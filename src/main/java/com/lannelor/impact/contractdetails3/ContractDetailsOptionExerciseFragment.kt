/*
 * Shows an option's close, roll-over and exercise actions in a contract-details section, which is
 * visible only when the record has a last trading date and seven or fewer calendar days remain. It
 * subscribes to days-to-LTD, LTD and exercise-info fields. Each record that arrives is saved and
 * decides the section's visibility, the exercise button and the header text. The three buttons are
 * wired in onViewCreatedGuarded and disable themselves on click, and onResumeGuarded enables them
 * again. Clicks navigate through ContractDetailsNavigator using the saved record and the cdData
 * built from the arguments.
 */
package com.lannelor.impact.contractdetails3

import aa.StringUtils
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.lannelor.handydsa.R
import g7.ContractDetails
import k6.Subscription
import k8.ClassProviderHost
import kotlin.comparisons.compareValues
import n0.ChildNavigation
import n0.ContractDetailsNavigator
import n9.RecordUtils
import n9.ViewUtils
import ob.MarketDataRecord
import oc.MarketDataField
import oc.MarketDataFlags
import od.AppLogger
import v6.LocaleUtils
import h8.ResourceStrings
import n0.ContractDetailsData

class ContractDetailsOptionExerciseFragment : BaseContractDetailsFragment<Subscription<*>>(), ChildNavigation {
    /**
     * close it action button
     */
    var closeItView: View? = null

    /**
     * roll it over action button
     */
    var rollItOverView: View? = null

    /**
     * exercise it action
     */
    var exerciseItView: View? = null

    /**
     * saved record (or null)
     */
    var record: MarketDataRecord? = null

    /**
     * Calendar days to LTD
     */
    var calDaysToLtd: Int? = Int.MAX_VALUE

    /**
     * Section header
     */
    var sectionHeader: TextView? = null

    /**
     * contract details data from incoming arguments
     */
    private lateinit var cdData: ContractDetailsData

    /**
     * These are the fields updateUiFromRecord reads: the days count for the threshold and header,
     * LTD presence for visibility, and exercise info for the exercise button.
     */
    override fun mktDataFlags(): MarketDataFlags {
        return MarketDataFlags(
            MarketDataField.DAYS_TO_LTD,
            MarketDataField.LTD,
            MarketDataField.EXERCISE_INFO
        )
    }

    /**
     * Each click handler disables its own button, so on resume all three are enabled again and
     * stay usable after returning from the opened screen.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()

        //avoid "double press" trap
        closeItView?.isEnabled = true
        rollItOverView?.isEnabled = true
        exerciseItView?.isEnabled = true
    }

    override fun onViewCreatedGuarded(view: View, bundle: Bundle?) {
        super.onViewCreatedGuarded(view, bundle)
        // Built before any listener is attached, because the close-it handler reads its details
        // and the roll-over handler passes it on.
        cdData = ContractDetailsData(arguments)
        sectionHeader = view.findViewById(R.id.section_header)
        closeItView = view.findViewById<View>(R.id.close_it).apply {
            this.setOnClickListener {
                //avoid "double press" trap
                closeItView?.isEnabled = false

                // Close-it needs a saved record. If no record has arrived yet, it only logs an
                // error, and the button stays disabled until the next resume.
                record?.also {
                    ContractDetailsNavigator.navigateCloseIt(
                        dst = this@ContractDetailsOptionExerciseFragment,
                        rec = it,
                        cDetails = null,
                        externalData = cdData.details(),
                        destination = 'B',
                        withProtectedSubscription = true
                    )
                } ?: AppLogger.logError("ContractDetailsOptionExerciseFragment.onViewCreatedGuarded can't execute close it action. No data to do it")
            }
        }
        rollItOverView = view.findViewById<View>(R.id.roll_it_over).apply {
            this.setOnClickListener {
                //avoid "double press" trap
                rollItOverView?.isEnabled = false
                // Roll-over uses only the argument data and not the record, so it can run before
                // any market data arrives.
                ContractDetailsNavigator.navigateRollItOver(
                    this@ContractDetailsOptionExerciseFragment,
                    cdData,
                    withProtectedSubscription = true
                )
            }
        }

        exerciseItView = view.findViewById<View>(R.id.exercise_it).apply {
            this.setOnClickListener {
                //avoid "double press" trap
                exerciseItView?.isEnabled = false

                // The details are read from the arguments under this key, and the record is passed
                // as it stands, so either value may be null here.
                val cd = arguments?.getParcelable<ContractDetails>("com.lannelor.contractdetails.data")
                val rec = this@ContractDetailsOptionExerciseFragment.record
                // The activity class for the exercise screen comes from the class provider and is
                // passed to the navigator.
                val c = ClassProviderHost.getClassProvider().optionExerciseActivity

                ContractDetailsNavigator.navigateExercise(this@ContractDetailsOptionExerciseFragment, rec, cd, c, withSenderParams = null, withProtectedSubscription = true)
            }
        }
        view.findViewById<View?>(R.id.help_me_decide)?.also {
            ViewUtils.setTestId(it, "options_help_me_decide")
        }
        view.findViewById<ImageView?>(R.id.image)?.also {
            // In right-to-left layouts the image is mirrored by turning it 180 degrees about its Y
            // axis.
            val rtl = if (ViewUtils.isRtl()) 180f else 0f
            it.rotationY = rtl
        }
    }

    /**
     * Stores the record and updates section visibility, exercise button and section title
     * @param record [MarketDataRecord]
     */
    override fun updateUiFromRecord(record: MarketDataRecord) {
        // The record is saved first, so the button handlers can use it even if the root view is
        // not available yet.
        this.record = record

        rootView()?.also { rv ->
            //first of all we need understand how many days left before the option
            //is going to expire
            val daysToLtd = record.daysToLtd()
            // An empty value leaves calDaysToLtd as it was, which starts at Int.MAX_VALUE and so
            // keeps the section hidden. A parse failure returns before any view change, so the
            // previous visibility and header stay.
            if (StringUtils.isNotEmpty(daysToLtd)) {
                try {
                    this.calDaysToLtd = Integer.parseInt(daysToLtd)
                } catch (nfe: NumberFormatException) {
                    AppLogger.logError("ContractDetailsOptionExerciseFragment.updateUiFromRecord. Can't parse string '${daysToLtd}' to int")
                    return
                }
            }

            //correct section state
            val sectionMustBeVisible = record.hasLtd() && compareValues(calDaysToLtd, DAYS_AMOUNT_TO_SHOW_SECTION + 1) < 0
            // With DAYS_AMOUNT_TO_SHOW_SECTION = 7, compareValues(d, 8) < 0 means d <= 7. So 7
            // shows the section, while 8 or the initial Int.MAX_VALUE hides it. Visibility is set
            // only when it differs from the current state.
            if (rv.isVisible != sectionMustBeVisible) {
                ViewUtils.setVisible(rv, sectionMustBeVisible)
            }

            if (rv.isVisible) {
                //fix exercise button. It will be hidden if exercise is not possible
                exerciseItView?.also {
                    // The exercise button is shown only when RecordUtils allows exercise and the
                    // record's exercise info is not missing.
                    val exercisePossible = RecordUtils.canExercise(record) && !ViewUtils.isMissing(record.exerciseInfo())
                    ViewUtils.setVisible(it, exercisePossible)
                }
                //correct section title
                sectionHeader?.also { header ->
                    header.text = when (calDaysToLtd) {
                        // 0 days gives the today header and 1 gives tomorrow. Any other count is
                        // formatted with formatNumber into one of two resources, chosen by whether
                        // the locale is English; for example, 5 goes into the IN_DAYS string.
                        0 -> ResourceStrings.get(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TODAY)
                        1 -> ResourceStrings.get(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TOMORROW)
                        else -> {
                            if (LocaleUtils.isEnglish()) {
                                ResourceStrings.format(
                                    id = R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS,
                                    args = ViewUtils.formatNumber(calDaysToLtd.toString())
                                )
                            } else {
                                ResourceStrings.format(
                                    id = R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS_NON_ENGLISH,
                                    args = ViewUtils.formatNumber(calDaysToLtd.toString())
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Nothing to do on child navigation
     * @param startHere boolean
     */
    override fun childNavigation(startHere: Boolean) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This is the inclusive day limit used by the visibility check in updateUiFromRecord.
     */
    companion object {
        /**
         * Days amount
         */
        private const val DAYS_AMOUNT_TO_SHOW_SECTION = 7
    }
}
