/*
 * Sets the deposit and withdraw buttons of an account-summary row according to the user kind that
 * the inherited selector reports. Paper users get both buttons hidden. Applicant and prod users
 * get each button shown per the holder's own visibility check. Their clicks either defer to the
 * base selector's applicant handling or request the deposit or withdraw link through
 * AssoAuthenticator with the adapter's activity.
 */
package com.lannelor.activity.navmenu

import android.view.View
import androidx.fragment.app.FragmentManager
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ssoserver.SsoProdUserSelector

/**
 * The manager is dereferenced with !! before it reaches the superclass, so a null manager throws
 * during construction.
 */
class BaseImpactAccountSummaryUserSelector(
    private val holder: NavMenuItemsAdapter.BaseImpactAccountSummaryViewHolder,
    private val adapter: NavMenuItemsAdapter,
    manager: FragmentManager?
) : SsoProdUserSelector(manager!!) {
    override fun onPaperUser() {
        holder.m_depositButton.visibility = View.GONE
        holder.m_withdrawButton.visibility = View.GONE
    }

    override fun onApplicantUser() {
        holder.m_depositButton.visibility =
            if (holder.depositButtonVisibility()) View.VISIBLE else View.GONE
        holder.m_withdrawButton.visibility =
            if (holder.withdrawButtonVisibility()) View.VISIBLE else View.GONE
        // Both buttons call the superclass's applicant handling, so deposit and withdraw act the
        // same for this user kind.
        holder.m_depositButton.setOnClickListener(View.OnClickListener { v: View? ->
            super@BaseImpactAccountSummaryUserSelector.onApplicantUser()
        })
        holder.m_withdrawButton.setOnClickListener(View.OnClickListener { v: View? ->
            super@BaseImpactAccountSummaryUserSelector.onApplicantUser()
        })
    }

    override fun onProdUser() {
        holder.m_depositButton.visibility =
            if (holder.depositButtonVisibility()) View.VISIBLE else View.GONE
        holder.m_withdrawButton.visibility =
            if (holder.withdrawButtonVisibility()) View.VISIBLE else View.GONE
        holder.m_depositButton.setOnClickListener(View.OnClickListener { v: View? ->
            AssoAuthenticator.requestUrlViaLinksAndProcess(
                adapter.m_activity, "account_deposit"
            )
        })
        holder.m_withdrawButton.setOnClickListener(View.OnClickListener { v: View? ->
            AssoAuthenticator.requestUrlViaLinksAndProcess(
                adapter.m_activity, "account_withdraw"
            )
        })
    }
}
