/*
 * Impact version of the close-currencies list. It uses the activity's converter button as the
 * continue button and, on request, opens the close-currency bottom sheet for the balances the
 * subscription has selected. The order origin it passes on is the extra the activity copied from
 * its intent.
 */
package com.lannelor.impact.converter

import account.Account
import android.os.Bundle
import android.view.View
import android.widget.Button
import beltevia.CurrencyBalance
import com.lannelor.activity.converter.BaseCloseCurrenciesFragment
import com.lannelor.activity.beltevia.BaseCloseCurrencyBottomSheetFragment
import com.lannelor.handydsa.R
import utils.S

class ImpactCloseCurrenciesFragment : BaseCloseCurrenciesFragment<ImpactCloseCurrenciesActivity>() {

    override fun contentResId() = R.layout.impact_close_currencies

    override fun initSpecialUi(view: View, savedInstanceState: Bundle?) {
        continueButton(activity().findViewById<Button>(R.id.converter_btn))
    }

    override fun openCloseCurrencyBottomSheet() {
        // Builds a comma-separated list that ends with a trailing comma; for example, EUR and GBP
        // give "EUR,GBP,". Each selected balance must be a CurrencyBalance, or the cast throws.
        val currencies = StringBuilder()
        val currenciesToSell = subscription?.selectedBalances()
        // When there is no selection, including when the subscription is null, an error is logged
        // and no sheet opens.
        if (S.isNull(currenciesToSell))
            S.err("Trying to open Close Currency bottom sheet w/o selection...")
        else {
            currenciesToSell!!.forEach { currencies.append((it as CurrencyBalance).currencyName()).append(",") }
            BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(
                    activity(),
                    childFragmentManager,
                    currencies.toString(),
                    arguments?.getString("com.lannelor.act.contractdetails.orderOrigin"),
                    null,
                    null
            )
        }
    }

    override fun callbackAccountChanged(account: Account?) {

    }
}
