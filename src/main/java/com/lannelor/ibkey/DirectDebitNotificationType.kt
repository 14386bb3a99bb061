/*
 * Lists the direct debit notification kinds, each tied to a short id string used to pass it
 * through fragment arguments and to three string resource ids for the bottom sheet's two labels
 * and action button.
 */
package com.lannelor.ibkey

import com.lannelor.shared.R

enum class DirectDebitNotificationType(val id: String) {
    AUTHORIZE_DIRECT_DEBITS("auth_dd") {
        override fun label1Text(): Int = R.string.WOULD_YOU_LIKE_TO_ACTIVATE_IB_KEY
        override fun label2Text(): Int = R.string.TO_VIEW_OR_AUTHORIZE_ACH_DIRECT_DEBITS
        override fun actionButtonText(): Int = R.string.ACTIVATE_IB_KEY
    },
    RECOVER_IB_KEY("recover_dd") {
        override fun label1Text(): Int = R.string.WOULD_YOU_LIKE_TO_ACTIVATE_IB_KEY
        override fun label2Text(): Int = R.string.TO_VIEW_OR_AUTHORIZE_ACH_DIRECT_DEBITS
        override fun actionButtonText(): Int = R.string.RECOVER_IB_KEY
    },
    REVIEW_DIRECT_DEBITS("review_dd") {
        override fun label1Text(): Int = R.string.YOU_HAVE_ONE_OR_MORE_DIRECT_DEBIT_PENDING_REVIEW
        override fun label2Text(): Int = R.string.DIRECT_DEBITS_CAN_BE_REVIEWED_IN
        override fun actionButtonText(): Int = R.string.IBKEY_DIRECTDEBIT_REQUEST_REVIEW
    };

    abstract fun label1Text(): Int
    abstract fun label2Text(): Int
    abstract fun actionButtonText(): Int

    companion object {
        @JvmStatic
        fun findById(id: String?): DirectDebitNotificationType? {
            for (value in values()) {
                if (value.id == id) {
                    return value
                }
            }
            return null
        }
    }
}
