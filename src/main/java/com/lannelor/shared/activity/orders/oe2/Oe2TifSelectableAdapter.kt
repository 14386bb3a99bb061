/*
 * Binds time-in-force rows, filling in the description arguments for the day and minutes types
 * from a date and from the order rules given to the adapter. Each bind casts the item to
 * Oe2TifType, runs the base bind, sets the description where needed and then calls
 * setContentDescription.
 */
package com.lannelor.shared.activity.orders.oe2

import android.view.ViewGroup

import com.lannelor.shared.activity.login.LanguageManager
import com.lannelor.shared.i18n.L

import java.text.SimpleDateFormat
import java.util.Date

import orders.OrderRulesResponse

class Oe2TifSelectableAdapter(private val m_orderRules: OrderRulesResponse) : Oe2ControlSelectableAdapter<Oe2TifSelectableAdapter.TifViewHolder>() {
    /**
     * The date is formatted once at construction as month abbreviation and day in the current
     * locale. The day row keeps that date for as long as the adapter lives.
     */
    private val m_formattedDate = SimpleDateFormat("MMM d", LanguageManager.getCurrentLocale()).format(Date())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TifViewHolder {
        return TifViewHolder(parent, this)
    }

    override fun onBindViewHolder(holder: TifViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val tifType = getData(position) as Oe2TifType
        holder.bind(tifType, m_formattedDate, m_orderRules)
    }

    class TifViewHolder(parent: ViewGroup, adapter: Oe2TifSelectableAdapter) :
        Oe2ControlSelectableAdapter.ViewHolder(parent, adapter) {
        fun bind(tifType: Oe2TifType, formattedDate: String, orderRules: OrderRulesResponse) {
            super.bind(tifType)
            // This is a reference comparison against the shared instances, and other types get no
            // description from this method.
            if (tifType == Oe2TifType.DAY) {
                m_description.text = L.getString(tifType.descriptionResource, formattedDate)
            } else if (tifType == Oe2TifType.MINUTES) {
                val orderPreset = orderRules.orderPresets()
                // Without order presets, the minutes argument is an empty string.
                m_description.text = L.getString(tifType.descriptionResource, if (orderPreset != null) orderPreset.paxTifCancelTimeMins() else "")
            }
            setContentDescription()
        }
    }
}
