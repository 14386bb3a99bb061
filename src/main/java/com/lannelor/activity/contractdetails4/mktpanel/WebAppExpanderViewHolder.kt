/*
 * Shows one market data value in market_data_value through the base holder, then tidies up the
 * result. If the text is empty after Unicode formatting characters are removed, it shows "-" in
 * the theme's primary foreground colour with no background. When an icon view exists, only one of
 * icon or text is shown, depending on whether the icon has a drawable.
 */
package com.lannelor.activity.contractdetails4.mktpanel

import amc.table.BaseTableRow

import android.view.View

import com.lannelor.handydsa.R
import com.lannelor.shared.columnchooser.WebAppBasedViewHolder
import com.lannelor.shared.columnchooser.WebAppColumn
import com.lannelor.shared.util.BaseUIUtil

class WebAppExpanderViewHolder(column: WebAppColumn, parent: View) : WebAppBasedViewHolder(column, parent, R.id.market_data_value, 0, false) {

    /**
     * Read once at construction, so the "-" placeholder always gets the theme colour and not the
     * colour a previous value left behind.
     */
    private val m_originalTextColor: Int = BaseUIUtil.getColorFromTheme(parent, R.attr.fg_primary)

    override fun update(position: Int, row: BaseTableRow?) {
        super.update(position, row)
        val text: CharSequence = BaseUIUtil.removeUnicodeFormattingCharacters(textView().text.toString())
        if (text.isEmpty()) {
            textView().apply {
                this.text = "-"
                setTextColor(m_originalTextColor)
                background = null
            }
        }
        m_iconIV?.let {
            val isIconViewVisible = (it.drawable) != null
            it.visibility = if (isIconViewVisible) View.VISIBLE else View.GONE
            textView().visibility = if (isIconViewVisible) View.GONE else View.VISIBLE
        }
    }
}
