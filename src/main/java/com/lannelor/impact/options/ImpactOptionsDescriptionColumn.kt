/*
 * Renders the description cell of an options portfolio row as the time left to the last trading
 * day, optionally preceded by a formatted expiration date with the day text drawn inside a rounded
 * coloured badge, and toggles a zigzag icon. The column declares the market-data fields it depends
 * on, and its view holder reads the matching values from the row's position on each update. Only
 * PortfolioBaseRow rows are handled; any other row type leaves the views untouched.
 */
package com.lannelor.impact.options

import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.TextView
import amc.datamodel.portfolio.PortfolioBaseRow
import amc.table.BaseTableRow
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.RoundedBackgroundSpan
import com.lannelor.shared.ui.table.DescriptionColumn
import com.lannelor.shared.ui.table.IMktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ZigzagUtil
import com.connection.util.BaseUtils
import java.text.SimpleDateFormat
import mktdata.MktDataField
import utils.DateFormatHelper
import utils.S

class ImpactOptionsDescriptionColumn : DescriptionColumn(), IMktDataColumn {

	override fun getMktDataField(): Array<Int> {
		// These are the fields whose values update later reads from the position: days to last
		// trading day, expiration and zigzag.
		return arrayOf(MktDataField.CALENDAR_DAYS_TO_LTD, MktDataField.OPTION_EXERCISE_SHORT_DESCRIPTION, MktDataField.OPTION_EXERCISE_EXPIRATION, MktDataField.OPTION_EXERCISE_ZIGZAG)
	}

	override fun createViewHolder(view: View?): ViewHolder {
		return object : ViewHolder(view) {
            var m_description: TextView? = view?.findViewById(R.id.DESCRIPTION)
            val m_zigzagIcon: View? = view?.findViewById(R.id.zigzagIcon)
            /**
             * One formatter per holder; the pattern gives abbreviated month, day and four-digit
             * year in the default locale.
             */
            val m_dateFormatter = SimpleDateFormat("MMM d, yyyy")

			override fun update(row: BaseTableRow) {
				if (row is PortfolioBaseRow) {
                    val position = row.position()
                    // Returning here skips both the description and the zigzag icon, so a recycled
                    // view keeps its previous content.
                    if (position == null) {
                        S.err("no position for row: $row")
                        return
                    }
					val calendarDaysToLtd = row.position()?.calendarDaysToLtd()
					// When BaseUtils.isNull judges the day value absent, the cell shows the
					// localized expired text and no date or badge.
					if (BaseUtils.isNull(calendarDaysToLtd)) {
                        m_description!!.text = L.getString(R.string.EXPIRED)
                    } else {
                        try {
                            // A non-numeric value jumps to the catch, which only logs, so the
                            // description keeps its old text while the zigzag icon below is still
                            // updated.
                            var calendarDaysToLtdInt = Integer.parseInt(calendarDaysToLtd!!)
                            // 0 maps to the today text and 1 to the tomorrow text; any other
                            // count, such as 5, becomes the number followed by the short day
                            // suffix.
                            var calendarDaysToLtd = when (calendarDaysToLtdInt) {
                                0 -> {
                                    L.getString(R.string.TODAY)
                                }
                                1 -> {
                                    L.getString(R.string.TOMORROW)
                                }
                                else -> {
                                    "$calendarDaysToLtd${L.getString(R.string.DAY_SHORT)}"
                                }
                            }

                            val expirationStrYyyyMmDd = position.optionExerciseExpiration()
                            // With no expiration date the description shows only the days text.
                            if (expirationStrYyyyMmDd != null && expirationStrYyyyMmDd.isNotEmpty()) {
                                // The position stores the expiration as yyyyMMdd; it is parsed
                                // with the shared helper and reformatted for display.
                                val expirationStr = m_dateFormatter.format(DateFormatHelper.YYYYMMDD_FORMAT.parse(expirationStrYyyyMmDd))

                                val textColor = BaseUIUtil.getColorFromTheme(m_description, R.attr.impact_fg_strong)
                                val roundRectColor = BaseUIUtil.getColorFromTheme(m_description, when {
                                    // The badge is grey with seven or more days left and uses the
                                    // warning colour for anything below, including 0 and 1.
                                    calendarDaysToLtdInt >= 7 -> R.attr.impact_grey
                                    else -> R.attr.impact_warning
                                })
                                val spannable = SpannableString("$expirationStr  $calendarDaysToLtd ")
                                // The text has two spaces after the date and the span starts at
                                // date length + 1, so it covers the second space, the day text and
                                // the trailing space, padding the badge; with an 11-character date
                                // the span runs from index 12 to the end.
                                spannable.setSpan(RoundedBackgroundSpan(textColor, roundRectColor, 8f), expirationStr.length + 1, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                m_description!!.text = spannable
                            } else {
                                m_description!!.text = calendarDaysToLtd
                            }
                        } catch (e: NumberFormatException) {
                            S.err("days to expiration is not a number: $calendarDaysToLtd")
                        }
                    }

                    m_zigzagIcon?.also {
                        val zigzag = position.optionExerciseZigzag()
                        ZigzagUtil.setZigzagIconVisibility(it, zigzag)
                    }
				}
			}
		}
	}
}
