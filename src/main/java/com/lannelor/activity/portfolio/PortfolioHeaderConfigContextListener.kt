/*
 * Wires the deposit, withdraw, close-positions and convert buttons of a portfolio
 * page-configuration view. When the view inflates, each button is looked up by id, and any button
 * that is absent is skipped. Each click handler runs its action only while the fragment still has
 * an activity, and that activity is passed in. Withdraw and close-positions are gated by
 * permission checks and show a long toast instead of acting when not allowed. Each handler
 * dismisses the configuration dialog afterwards.
 */
package com.lannelor.activity.portfolio

import android.app.Activity
import android.view.View
import android.widget.Toast
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.melrelia.MelreLiaActivity
import com.lannelor.activity.deposit.DepositBottomSheetFragment
import com.lannelor.activity.beltevia.ConvertOrCloseCurrencyBottomSheetFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.configmenu.IPageConfigurable
import com.lannelor.shared.activity.configmenu.PageConfigContext
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.util.IBaseCallBack
import utils.SharedNavigationUtilsKt.allowClosePosition
import utils.SharedNavigationUtilsKt.allowClosePositionForSelectedAccount
import utils.SharedNavigationUtilsKt.allowWithdrawFunds

class PortfolioHeaderConfigContextListener(private val fragment: BasePortfolioFragment<*>) : PageConfigContext.ICustomContextListener {

    override fun onViewInflated(view: View, configurable: IPageConfigurable) {
        view.findViewById<View>(R.id.depositButton)?.setOnClickListener {
            executeIfFragmentValid {
                // Deposit delegates the choice between depositing and showing a dialog to
                // DepositBottomSheetFragment, using the host activity.
                DepositBottomSheetFragment.depositOrShowDialog(it)
                configurable.dismissPageConfigurationDialog()
            }
        }

        view.findViewById<View>(R.id.withdrawButton)?.setOnClickListener {
            executeIfFragmentValid {
                // When withdrawal is allowed, the URL is requested by the "account_withdraw" key;
                // otherwise the toast names the WITHDRAW feature as unavailable.
                if (allowWithdrawFunds()) {
                    AssoAuthenticator.requestUrlViaLinksAndProcess(it, "account_withdraw")
                } else {
                    Toast.makeText(it, L.getString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                            L.getString(R.string.WITHDRAW)),
                            Toast.LENGTH_LONG).show()
                }
            }
            // Unlike the other buttons, this dismissal sits outside executeIfFragmentValid, so it
            // runs even when the fragment has no activity.
            configurable.dismissPageConfigurationDialog()
        }

        view.findViewById<View>(R.id.closePositionsButton)?.setOnClickListener {
            executeIfFragmentValid {
                // Two checks apply. If closing positions is not allowed at all, the toast says the
                // feature is unavailable. If it is allowed but not for the selected account, the
                // warning asks the user to select an account.
                if (allowClosePosition()) {
                    if (allowClosePositionForSelectedAccount()) {
                        // The host activity must be a BaseActivity, because the cast throws
                        // otherwise.
                        MelreLiaActivity.startActivity(it as BaseActivity<*>)
                    } else {
                        Toast.makeText(it, R.string.CLOSE_POSITIONS_PLEASE_SELECT_ACCOUNT_WARNING, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(it, L.getString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT,
                            L.getString(R.string.CLOSE_POSITIONS)),
                            Toast.LENGTH_LONG).show()
                }
                configurable.dismissPageConfigurationDialog()
            }
        }

        view.findViewById<View>(R.id.convertButton)?.setOnClickListener {
            executeIfFragmentValid {
                // The fragment's childFragmentManager is passed, so any bottom sheet shown is
                // managed by the portfolio fragment.
                ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(fragment.childFragmentManager, it, "clspcsh")
                configurable.dismissPageConfigurationDialog()
            }
        }
    }

    private fun executeIfFragmentValid(back: IBaseCallBack<Activity>) {
        // fragment.activity is null when the fragment is detached, and then the callback is
        // skipped entirely.
        fragment.activity?.let { back.done(it) }
    }

}
