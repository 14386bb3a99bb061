/*
 * A simplified price panel that shows only a title and the last price. The info icon receives the
 * snapshot click listener, and snapshot records are ignored.
 */
package com.lannelor.impact.orders.pricepanel

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L

import control.Record

class ImpactOrderEntryStatusModePricePanel(pricePanelView: View): ImpactOrderEntryPricePanelHelper {

    @JvmField val infoIcon: ImageView
    @JvmField val priceLabel: TextView
    @JvmField val lastPriceField: TextView

    init {
        // All three views must exist inside the view passed in, which getInstance finds by the
        // pricePanel id.
        priceLabel = pricePanelView.findViewById<TextView>(R.id.priceLabel)
        lastPriceField = pricePanelView.findViewById<TextView>(R.id.lastPriceField)
        infoIcon = pricePanelView.findViewById(R.id.priceInfoIcon)
    }

    override fun setTitle(title: String?) {
        if (title != null) {
            // A null title leaves the label unchanged. Otherwise the title and the localized price
            // suffix are joined with one space.
            priceLabel.text = String.format("$title ${L.getString(R.string.IMPACT_PRICE_X)}")
        }
    }

    override fun setSnapshotOnClickListener(listener: View.OnClickListener) {
        infoIcon.setOnClickListener(listener)
    }

    override fun updateFromRecord(record: Record?) {
        // A null record leaves the last price shown before.
        record ?: return

        lastPriceField.text = formatLastPrice(record)
    }

    override fun updateFromSnapshotRecord(snapshotRecord: Record) {
        // NOP
    }
}
