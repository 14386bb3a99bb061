/*
 * Calls exactly one of four abstract callbacks based on account state. Unpaid users are checked
 * first, then accounts that are not prod-like paper go to onProdUser, then applicants, and
 * everything else goes to onPaperUser.
 */
package utils

import com.lannelor.shared.app.BaseClient

import control.Control

abstract class ProdPaperApplicantUserSelector {

    fun select() {
        val client = BaseClient.instance()
        if (!client.isPaidUser()) {
            onNotPaidUser()
            return
        }

        val control = Control.instance()

        when {
            !control.userAccountTypes().isProdLikePaperAccount -> onProdUser()
            control.allowedFeatures().isApplicant -> onApplicantUser()
            else -> onPaperUser()
        }
    }

    abstract fun onNotPaidUser()

    abstract fun onProdUser()

    abstract fun onApplicantUser()

    abstract fun onPaperUser()
}
