/*
 * Offers actions for an option position whose last trading day is near: close it, roll it over, or
 * exercise it. Each record update stores the record and parses the calendar-day count. It shows
 * the section only for a non-zero position within DAYS_AMOUNT_TO_SHOW_SECTION days, then sets the
 * exercise button and the header text. Views and click handlers are set up in
 * onViewCreatedGuarded. Each button disables itself on click, and onResumeGuarded enables all
 * three again.
 */
package com.lannelor.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.activity.contractdetails.ContractDetailsActUtils
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails.IContractDetails
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.login.LanguageManager
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.FAQUtils
import com.connection.util.BaseUtils
import control.Record
import mktdata.FlagsHolder
import mktdata.MktDataField
import portfolio.PositionUtils

internal class ContractDetailsOptionExerciseFragment : BaseContractDetailsFragment<BaseSubscription?>(), IContractDetails {

    companion object {
        /**
         * Inclusive limit: a count of 7 shows the section, 8 hides it.
         */
        private const val DAYS_AMOUNT_TO_SHOW_SECTION: Int = 7
    }

    override fun loggerName(): String? {
        return "ContractDetailsOptionExerciseFragment"
    }

    override fun mktDataFlags(): FlagsHolder {
        return FlagsHolder(
                MktDataField.POSITION,
                MktDataField.CALENDAR_DAYS_TO_LTD,
                MktDataField.UNDERLYING_CONID)
    }

    var sectionHeader: TextView? = null
    /**
     * Starting at Integer.MAX_VALUE keeps the section gone until a day count arrives. A later
     * update with no count keeps the previously parsed value.
     */
    var calDaysToLtd: Int? = Integer.MAX_VALUE // -> GONE by default
    var record: Record? = null

    var closeItView: View? = null
    var rollItOverView: View? = null
    var exerciseItView: View? = null

    /**
     * Assigned in onViewCreatedGuarded; the click handlers read it, so they must not fire before
     * the view is created.
     */
    private lateinit var cdData: ContractDetailsData

    // ** READ subscription callback **
    override fun updateUiFromRecord(record: Record) {
        this.record = record

        val thisSection = rootView() ?: return

        val daysToLtdString = record.calendarDaysToLtd()
        // An unparsable count, for example "3d", logs and returns before visibility is touched, so
        // the section keeps its current state.
        if (BaseUtils.isNotNull(daysToLtdString)) {
            try {
                calDaysToLtd = daysToLtdString.toInt()
            } catch (e: NumberFormatException) {
                logger().err(".updateUiFromRecord. Can't parse string '$daysToLtdString' to int")
                return
            }
        }

        // a missing day count counts as below the limit
        val shouldBeVisible = record.positionNotZero() && compareValues(calDaysToLtd, DAYS_AMOUNT_TO_SHOW_SECTION) <= 0

        // The visibility is changed only when it differs from the wanted state.
        if ((thisSection.visibility == View.VISIBLE) != shouldBeVisible) {
            BaseUIUtil.visibleOrGone(thisSection, shouldBeVisible)
        }

        if (thisSection.visibility != View.VISIBLE) {
            return // not visible, nothing more to update
        }

        // EXERCISE: ONLY EXERCISABLE
        exerciseItView?.let { BaseUIUtil.visibleOrGone(it, PositionUtils.exercisable(record)) }


        // Title text
        sectionHeader?.text = when (calDaysToLtd) {
            // A count of 0 gives the "today" header and 1 the "tomorrow" header. Any other count,
            // for example 5, goes into a language-specific "in days" string. The number is forced
            // left-to-right.
            0 -> L.getString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TODAY)
            1 -> L.getString(R.string.OPTION_EXERCISE_CD_SECTION_HEADER_TOMORROW)
            else -> if (LanguageManager.isEnglish()) {
                L.getString(
                    R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS,
                    BaseUIUtil.forceLTRTextDirection(calDaysToLtd.toString()),
                )
            } else {
                L.getString(
                    R.string.OPTION_EXERCISE_CD_SECTION_HEADER_IN_DAYS_NON_ENGLISH,
                    BaseUIUtil.forceLTRTextDirection(calDaysToLtd.toString()),
                )
            }
        }
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        cdData = ContractDetailsData(requireArguments())

        // ** View Initialization

        sectionHeader =  view.findViewById(R.id.section_header)

        // The button disables itself until the next resume. The handler uses the record from the
        // latest update; if no update has come yet, it logs an error instead of creating an order.
        closeItView = view.findViewById<View>(R.id.close_it).apply {
            setOnClickListener {
                closeItView?.isEnabled = false
                record?.let {
                    ContractDetailsActUtils
                            .createOrder(this@ContractDetailsOptionExerciseFragment,
                                    it, /*underlyingRecord*/null, cdData.data(), 'B', /*csvSymbol*/ true)
                } ?: logger().err(".onViewCreatedGuarded can't execute close it action. No data to do it")
            }
        }

        rollItOverView = view.findViewById<View>(R.id.roll_it_over).also {
            it.setOnClickListener {
                rollItOverView?.isEnabled = false
                ContractDetailsActUtils
                        .openImpactOptionChainScreen(this@ContractDetailsOptionExerciseFragment, cdData, true, logger())
            }
        }

        exerciseItView = view.findViewById<View>(R.id.exercise_it).also {
            it.setOnClickListener {
                exerciseItView?.isEnabled = false
                // Skipped when the fragment has no attached activity.
                activity?.let { a -> SharedFactory.getOptExerciseHelper().startActivity(a, cdData.record().conidExch()) }
            }
        }

        // FAQ activation
        view.findViewById<View?>(R.id.help_me_decide)?.also {
            FAQUtils.setupViewForFAQ_WL(it, "options_help_me_decide")
        }

        view.findViewById<ImageView>(R.id.image)?.also {
            // Mirrors the image horizontally in right-to-left layouts.
            it.rotationY = if (BaseUIUtil.isInRtl()) 180f else 0f
        }
    }

    /**
     * Enables again the buttons that their click handlers disabled.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        closeItView?.isEnabled = true
        rollItOverView?.isEnabled = true
        exerciseItView?.isEnabled = true
    }

    override fun childNavigation(isChildNavigation: Boolean) {}
}
