/*
 * Reacts to the user category chosen by ProdPaperApplicantUserSelector by showing a bottom sheet
 * on the given fragment manager. Paper users get an alert that the feature needs a production
 * account, and applicants get the complete-application sheet. Users who have not paid are handled
 * as production users.
 */
package com.lannelor.shared.ssoserver

import androidx.fragment.app.FragmentManager
import com.lannelor.impact.dialogs.openaccount.ImpactCompleteApplicationBottomSheetDialog
import com.lannelor.shared.R
import com.lannelor.shared.ui.AlertBottomSheetDialog
import control.Control
import utils.ProdPaperApplicantUserSelector

abstract class SsoProdUserSelector(private val fragmentManager: FragmentManager): ProdPaperApplicantUserSelector() {

    /**
     * The !! throws if createFragment returns null.
     */
    override fun onPaperUser() = AlertBottomSheetDialog
            .createFragment(R.string.IMPACT_SSOFEATURE_CONDITION_PRODACCOUNT)!!
            .show(fragmentManager, "Alert-NotProdAccount")

    override fun onApplicantUser() {
        Control.instance().isCompleteApplicationDialogShown(false)
        ImpactCompleteApplicationBottomSheetDialog.display(fragmentManager, R.string.IMPACT_COMPLETEAPP_HEADLINE_2)
    }

    override fun onNotPaidUser() = onProdUser()
}
