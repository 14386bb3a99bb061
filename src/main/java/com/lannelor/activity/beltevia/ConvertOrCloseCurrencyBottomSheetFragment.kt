/*
 * Routes a currency action either straight to the converter or to a sheet offering convert or
 * close. convertCurrencyOrShowDialog checks feature access and account selection first and shows a
 * warning for either failure. A position that cannot be closed goes directly to conversion.
 * Otherwise it fetches the available currencies and shows the sheet only when that request
 * succeeds, with the symbol and close origin passed in the fragment arguments. Each option in the
 * sheet calls convert or close and then dismisses the sheet.
 */
package com.lannelor.activity.beltevia

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.converter.CloseCurrenciesActivity
import com.lannelor.activity.converter.ConverterActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.TwsThemeUtils
import com.connection.util.BaseUtils

import beltevia.AvailableCurrenciesDataManager
import beltevia.AvailableCurrenciesDataManager.AvailableCurrencyCallback

import portfolio.Position

import utils.S
import utils.SharedUtils
import utils.SharedNavigationUtilsKt.allowConvertCurrency
import utils.SharedNavigationUtilsKt.allowConvertCurrencyForSelectedAccount

class ConvertOrCloseCurrencyBottomSheetFragment : TwsBottomSheetDialogFragment()
{
    companion object {
        const val TAG = "ConvertOrCloseCurrencyBottomSheetFragment"
        private const val CLOSE_ORIGIN = "CLOSE_ORIGIN"

        @JvmStatic
        @JvmOverloads
        fun convertCurrencyOrShowDialog(fragmentManager: FragmentManager, activity: Activity, closeOrigin : String, position: Position? = null) {

            // Each branch that acts by itself yields null, so only the two access checks reach the
            // warning display below.
            val warningMessage = when {
                !allowConvertCurrency() -> L.getString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, L.getString(R.string.CONVERT))

                !allowConvertCurrencyForSelectedAccount() ->L.getString(R.string.FX_CONV_PLEASE_SELECT_ACCOUNT_WARNING)

                //Market value is null, base currency or cash can't be closed - just convert
                position != null && (BaseUtils.isNull(position.marketValue())
                || position.isBaseCurrencyPosition || !position.isCloseCashActionAllowed || position.isCloseCashActionDisabled)
                    -> {
                    // For example, a base-currency position goes straight to the converter with
                    // its symbol, and no sheet is shown. A null position never matches this branch
                    // and falls through to the currency request.
                    convert(activity, position.symbol())
                    null
                }

                else ->{
                    // The sheet is shown only from the done callback, so it appears after the
                    // currencies are available. A failure shows a message and logs the reason
                    // instead.
                    AvailableCurrenciesDataManager.INSTANCE.getOrRequestAvailableCurrenciesForBaseCurrency(object : AvailableCurrencyCallback() {
                    override fun done(srcCurrencies: Any?) {
                        newInstance(position, closeOrigin)
                            .show(fragmentManager, TAG)

                    }

                    override fun fail(err: String?) {
                        val warning = L.getString(R.string.FX_CONV_GET_BASE_CURRENCY_FAILED)

                        if(activity is BaseActivity<*>)
                            activity.showSnackBar(warning, null, null)
                        else Toast.makeText(activity, warning, Toast.LENGTH_LONG).show()
                        S.err("$TAG.convertCurrencyOrShowDialog: failed to get base currency. Reason: $err")
                    }})
                    null
                }
            }
            // A BaseActivity shows the warning as a snackbar, and any other activity uses a long
            // toast.
            if (warningMessage != null){
                if(activity is BaseActivity<*>)
                    activity.showSnackBar(warningMessage, null, null)
                else Toast.makeText(activity, warningMessage, Toast.LENGTH_LONG).show()
            }
        }

        @JvmStatic
        fun newInstance(position: Position?, closeOrigin: String): ConvertOrCloseCurrencyBottomSheetFragment =
            ConvertOrCloseCurrencyBottomSheetFragment().apply { arguments = Bundle().apply {
                // The symbol may be null when no position is given, and in that case close opens
                // the list of all currencies.
                putString("com.lannelor.activity.symbol", position?.symbol())
                putString(CLOSE_ORIGIN, closeOrigin)
            }}

        fun convert(activity: Activity, symbol : String?){
            // The activity is cast, so callers must pass a BaseActivity.
            ConverterActivity.startActivity(activity as BaseActivity<*>, symbol)
        }

        fun close(activity: Activity, symbol: String?, closeOrigin: String){
            // With a symbol, the single-currency close sheet opens; without one, the activity for
            // closing several currencies starts.
            if (symbol != null)
               BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, symbol, closeOrigin)
            else CloseCurrenciesActivity.startActivity(activity as BaseActivity<*>, closeOrigin)
        }

    }

    /**
     * The dark or light sheet style is chosen from the current context's theme.
     */
    override fun getTheme() = TwsThemeUtils.run {
        if (isDarkTheme(requireContext())) R.style.TwsConvertDepositDialogDark else R.style.TwsConvertDepositDialog }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.convert_or_close_currency_bottom_sheet, container, false)
        val symbol = arguments?.getString("com.lannelor.activity.symbol")
        val closeOrigin : String? = arguments?.getString(CLOSE_ORIGIN)
        val containerGroup = view.findViewById<ViewGroup>(R.id.container)
        // The two options are added only while the fragment has a context; with no context the
        // sheet stays empty.
        getContext()?.let { context ->
            containerGroup.addView(SharedUtils.createAndSetupConfigItem(context,
                R.drawable.ic_convert_currency_alt, L.getString(R.string.CONVERT_CURRENCIES),
                L.getString(R.string.CONVERT_CURRENCIES_DESCRIPTION),
                isEnabled = true) {

                convert(requireActivity(), symbol)
                dismissAllowingStateLoss()
            })

            containerGroup.addView(SharedUtils.createAndSetupConfigItem(context,
                R.drawable.ic_close_currency, L.getString(R.string.CLOSE_BALANCES),
                L.getString(R.string.CLOSE_BALANCES_DESCRIPTION, AvailableCurrenciesDataManager.INSTANCE.baseCurrency()),
                isEnabled = true) {
                // The non-null assertion holds for sheets built by newInstance, which always
                // stores a non-null close origin.
                close(requireActivity(), symbol, closeOrigin!!)
                dismissAllowingStateLoss()
            })
        }
        return view

    }
}
