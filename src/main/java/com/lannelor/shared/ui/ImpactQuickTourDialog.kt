/*
 * Shows a two-button dialog inflated from impact_quick_tour_dialog. Both buttons dismiss it, and
 * the take-tour button then asks the context to start the tooltip tour.
 */
package com.lannelor.shared.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.lannelor.shared.R
import com.lannelor.shared.app.AppCompatBaseDialog

/**
 * Quick tour dialog letting the user take the quick tour or skip it
 */
class ImpactQuickTourDialog(context: Context) : AppCompatBaseDialog(context) {

  init {
    val dialogView = LayoutInflater.from(context).inflate(R.layout.impact_quick_tour_dialog, null)
    setView(dialogView)
    dialogView.findViewById<View>(R.id.take_quick_tour).setOnClickListener {
      dismiss()
      // With any other context type, the button only closes the dialog.
      if (context is ImpactBaseTooltipWindow.ITooltipProvider) {
        context.showImpactTooltip()
      }
    }
    dialogView.findViewById<View>(R.id.skip).setOnClickListener {
      dismiss()
    }
  }
}
