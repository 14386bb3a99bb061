/*
 * Inflates the portfolio list title into the given ViewStub. It picks the swap-holdings text for a
 * single-account setup and the multi-account title otherwise, and exposes the info icon to
 * callers.
 */
package com.lannelor.impact.portfolio

import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.handydsa.R

import control.Control

class ImpactPortfolioListTitle(container: ViewStub) {
    val infoIcon: ImageView

    init {
        // Must be set before inflate(); a ViewStub inflates once, so each stub yields one title.
        container.layoutResource = R.layout.impact_portfolio_list_title
        val rootView = container.inflate()
        val listTitle = rootView.findViewById<TextView>(R.id.list_title)
        listTitle.setText(
            if (Control.instance().allocatDataHolder().singleAccountSetup())
                R.string.IMPACT_SWAP_HOLDINGS
            else
                R.string.IMPACT_PORTFOLIO_LISTTITLE_MULTIACCOUNT
        )

        infoIcon = rootView.findViewById(R.id.info_icon)
    }

}
