/*
 * Holds the state behind the swap bottom sheet: a swapped position contract and a target contract,
 * each loaded by its own SwapContractController, plus the selected account and the quantity to
 * swap. On subscribe, existing controllers resubscribe, then the default trade account is
 * requested or, without a manager, the swapped contract named in the fragment arguments is loaded
 * straight away. A default account that differs from the selected one triggers an account switch,
 * and the fragment is told through a one-shot listener. Each controller calls onDataModelChanged
 * on the fragment when it updates, and the quantity methods step, clamp and validate against that
 * controller's order rules and independent position.
 */
package com.lannelor.shared.orders.swap

import account.Account
import account.IAccountListener

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.shared.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.activity.orders.OrderSubscriptionLogic
import com.lannelor.shared.activity.orders.OrderUtils
import com.lannelor.shared.app.DefaultTradeAccountManager
import com.lannelor.shared.db.recentvisited.RecentVisitedHelper
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ui.component.AccountChooserViewLogic
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import contract.ConidEx
import contract.SecType

import control.Control

import orders.OrderRulesResponse
import orders.OrderType
import orders.OrderTypeToken

import portfolio.PositionUtils

import utils.ICallback
import utils.Optional
import utils.S

class SwapSubscription(key: BaseSubscription.SubscriptionKey) : StatefullSubscription(key) {

    /**
     * Both controllers are replaced only when the requested conidEx or the selected account
     * differs from the one they were built with.
     */
    var swappedContractController: SwapContractController? = null // C1 contract
    var targetController: SwapContractController? = null // C2 contract
    /**
     * isFund reads this, and it switches both controllers' validation between fund and stock
     * rules.
     */
    var secType: SecType = SecType.UNKNOWN

    /**
     * Registered only just before an account switch; it removes itself on its first callback, so
     * it forwards exactly one selection to the fragment per switch.
     */
    val accountChangeListener : IAccountListener = object : IAccountListener {
        override fun accountSelected(account: Account?) {
            Control.instance().removeAccountListener(this)
            fragment()?.onAccountChanged(Optional.of(account))
        }
    }

    // region default account logic
    var defaultAccountCallback: ICallback = object : ICallback {
        override fun done(result: Any?) {
            // The callback expects DefaultTradeAccountData; any other result type fails this cast.
            val result = result as DefaultTradeAccountManager.DefaultTradeAccountData
            val systemAcct = currentSystemAccount()
            val accounts = OrderSubscriptionLogic.generateAccountsOnlyList(null)
            val defAcct = result.account()

            // The flag tells the order logic whether the sheet was opened with a specific contract
            // in its arguments.
            val orderDefaultAccount = OrderSubscriptionLogic.getOrderDefaultAccount(accounts, systemAcct, defAcct,
                    fragment()?.arguments?.containsKey("com.lannelor.activity.conidExchange") == true, false, null)

            // A null or hint account leaves everything as it is, and no contract is loaded.
            if (!Account.isNullOrHint(orderDefaultAccount)) {
                // When the accounts differ, the contract is not loaded here, because the fragment
                // hears about the new account through accountChangeListener. When they match, the
                // contract from the arguments loads at once under the current account.
                if (!BaseUtils.equals(selectedAccount, orderDefaultAccount)) {
                    Control.instance().addAccountListener(accountChangeListener)
                    AccountChooserViewLogic.switchAccount(orderDefaultAccount, true, fragment()?.context)
                } else
                    conidExForSwap()?.also {
                        setSwappedPositionContract(it)
                    }
            }
        }

        override fun fail(text: String?) {
            logger().err(".defaultAccountCallback.fail Reason: $text")
        }
    }
        private set
    // endregion

    var selectedQuantity: Double? = null
        private set
        get() {
            // Lazily filled from the independent position once the swapped contract is loaded. It
            // stays null before that, and once set it is not refreshed by later position updates.
            if (field == null
                    && swappedPositionLoaded()
                    && swappedContractController?.recordData?.independentPosition != null)
                field = BaseUIUtil.parsePosition(swappedContractController?.recordData?.independentPosition!!)
            return field
        }

    // region accessors
    var selectedAccount : Account? = currentSystemAccount()

    /**
     * Returns null both when there is no account and when the control's account fails isAccount.
     */
    fun currentSystemAccount(): Account? {
        val acct: Account? = Control.instance().account()
        return if (acct == null || acct.isAccount) acct else null
    }

    fun swappedPositionLoading() = isContractLoading(swappedContractController)
    fun swappedPositionLoaded() = isContractLoaded(swappedContractController)
    fun swappedPositionError() = isContractFail(swappedContractController)
    fun swappedPositionErrorText() = swappedContractController?.errorText
    fun targetLoading() = isContractLoading(targetController)
    fun targetLoaded() = isContractLoaded(targetController)
    fun targetError() = isContractFail(targetController)
    fun targetErrorText() = targetController?.errorText
    fun isFund() = SecType.isFund(secType)
    fun fundExchangeType() = swappedContractController?.recordData?.fundExchangeType
    fun selectedQuantityAsString(): String = formatQuantityForDisplay(selectedQuantity)

    /**
     * A missing controller also counts as different, so this is true until both contracts are
     * chosen and share no conidEx.
     */
    fun differentContractsSelected() = swappedContractController == null || targetController == null
            || swappedContractController?.conidEx != targetController?.conidEx

    /**
     * A null controller is never loading, loaded or failed; these three helpers only compare its
     * loadingState.
     */
    fun isContractLoading(controller: SwapContractController?) = controller != null && controller.loadingState == SwapContractController.LoadingState.LOADING;

    fun isContractLoaded(controller: SwapContractController?) = controller != null && controller.loadingState == SwapContractController.LoadingState.LOADED;

    fun isContractFail(controller: SwapContractController?) = controller != null && controller.loadingState == SwapContractController.LoadingState.FAILED;
    // endregion

    // region initial state
    fun conidExForSwap() = fragment()?.arguments?.getString("com.lannelor.activity.conidExchange", null)

    /**
     * When neither conidEx nor account has changed, the existing controller and its loaded data
     * are kept and no new request goes out.
     */
    fun setSwappedPositionContract(conidEx: String) {
        if (BaseUtils.notEqual(swappedContractController?.conidEx, conidEx) || BaseUtils.notEqual(swappedContractController?.account, selectedAccount)) {
            swappedContractController = object : SwapContractController(conidEx, selectedAccount) {
                override fun onUpdate() {
                    fragment()?.onDataModelChanged()
                }

                override fun isContractLoaded(logErrorIfNot: Boolean): Boolean {

                    // Tightens loaded to also require all four position fields, so a contract
                    // without position data is not treated as ready.
                    val loaded = super.isContractLoaded(logErrorIfNot) && BaseUtils.allNotNull(recordData.position, recordData.formattedPosition, recordData.independentPosition, recordData.formattedIndependentPosition);
                    if (!loaded && logErrorIfNot)
                        S.err("isContractLoaded: not loaded. position=${recordData.position}, formattedPosition=${recordData.formattedPosition}, "
                                + "independentPosition=${recordData.independentPosition}, formattedIndependentPosition=${recordData.formattedIndependentPosition}");
                    return loaded
                }

                // Checks run in order: base errors first, then the stock requirement (skipped for
                // funds), then a positive independent position, so only a long holding can be
                // swapped.
                override fun validateData(recordData: SwapRecordData, rules: OrderRulesResponse?): String? {
                    val error = super.validateData(recordData, rules)
                    if (BaseUtils.isNotNull(error))
                        return error

                    if (!isFund() && !SecType.isStock(recordData.secType))
                        return L.getString(R.string.SELECT_STOCK)
                    if (!PositionUtils.positionBiggerThanZero(recordData.formattedIndependentPosition))
                        return L.getString(R.string.SELECT_LONG_POSITION)

                    return null
                }
            }.also {
                // Data is requested before the contract is written to the recent list.
                it.requestData()
                saveContractToRecents(conidEx, it)
            }
        }
    }
    // endregion

    // region quantity
    fun validateQuantity(quantityAsString: String?, explicit: Double): String? {
        val independentPositionValue = swappedContractController?.recordData?.independentPositionValue
        // For example, with an independent position value of 100, an explicit 150 is rejected
        // before any order-rule check.
        if (independentPositionValue != null && explicit > independentPositionValue)
            return L.getString(R.string.ORDER_QUANTITY_CANNOT_BE_HIGHER_THAN_POSITION_SIZE);

        // The market order type from the rules is the one verified, and FUND is passed as the sec
        // type whatever secType holds.
        val orderType = (swappedContractController?.orderRules?.getOrderTypes(true) as List<OrderType>?)?.first { it.token() == OrderTypeToken.MARKET }
        return OrderUtils.verify(explicit,
                quantityAsString, null,
                orderType,
                swappedContractController?.orderRules, false,
                null,
                SecType.FUND);
    }

    fun decrementQuantity(): String {
        val quantityIncrement = swappedContractController?.orderRules?.sizeIncrement()
        val quantity = selectedQuantity
        if (quantityIncrement != null && quantity != null) {
            // A quantity below one increment is returned unchanged. For example, with increment 1,
            // 0.5 stays 0.5.
            if (quantity < quantityIncrement) {
                return formatQuantityForDisplay(quantity)
            } else {
                // Whole quantities step down but never below one increment: 5 becomes 4, and 1
                // stays 1. Fractional ones are not stepped; the truncation below only snaps them
                // down, so 5.5 becomes 5.
                val decrementedQuantity = if (quantity % 1 == 0.0) quantityIncrement.toDouble().coerceAtLeast(quantity - quantityIncrement) else quantity
                selectedQuantity = decrementedQuantity.toInt().toDouble()
                return formatQuantityForDisplay(selectedQuantity)
            }
        } else
            return ""
    }

    fun incrementQuantity(): String {
        val quantityIncrement = swappedContractController?.orderRules?.sizeIncrement()
        val quantity = selectedQuantity
        val maxQ = swappedContractController?.recordData?.independentPositionValue
        // All three values must be known; otherwise the quantity is left alone and an empty string
        // is returned.
        if (quantityIncrement != null && quantity != null && maxQ != null) {
            val incrementedQuantity = quantity + quantityIncrement

            // Reaching or passing the position gives the exact position value, even if it is
            // fractional. Below that, the result is truncated: with increment 1 and max 10, 3.5
            // becomes 4 and 9.5 becomes 10.
            selectedQuantity = (if (incrementedQuantity >= maxQ) maxQ else incrementedQuantity.toInt().toDouble())
            return formatQuantityForDisplay(selectedQuantity)
        } else
            return ""
    }

    fun validateAndSetQuantity(typedQuantity: String): String {
        return try {
            // Rounds the typed value to the rules' fractional precision when rules exist, and uses
            // the raw parsed value otherwise.
            val pQuantity = swappedContractController?.orderRules?.getQuantityRoundedToFractionalPrecision(typedQuantity.toDouble())
                    ?: typedQuantity.toDouble()
            // An invalid quantity keeps the previous selection, and a non-numeric entry does the
            // same through the catch. Either way, the text returned is the quantity actually kept.
            if (BaseUtils.isNull(validateQuantity(typedQuantity, pQuantity)))
                selectedQuantity = pQuantity
            formatQuantityForDisplay(selectedQuantity)
        } catch (ignored: NumberFormatException) {
            formatQuantityForDisplay(selectedQuantity)
        }
    }

    fun formatQuantityForDisplay(quantity: Double?): String {
        // A null quantity displays as an empty string, so callers can use the result directly as
        // field text.
        if (quantity == null) {
            return ""
        } else {
            // Formatted as a fund sell-side size using the swapped contract's formatter, and
            // forced to left-to-right text direction.
            return BaseUIUtil.forceLTRTextDirection(OrderRulesResponse.formatDoubleForSizeControl(quantity, SecType.FUND, 'S', swappedContractController?.orderRules?.fundSellSideFormatter())).toString()
        }
    }
    // endregion

    fun setTargetContract(conidEx: String) {
        // The same rebuild rule as the swapped contract: a new controller is built only on a
        // change of conidEx or account.
        if (BaseUtils.notEqual(targetController?.conidEx, conidEx) || BaseUtils.notEqual(targetController?.account, selectedAccount)) {
            targetController = object : SwapContractController(conidEx, selectedAccount) {
                override fun onUpdate() {
                    fragment()?.onDataModelChanged()
                }

                override fun validateData(recordData: SwapRecordData, rules: OrderRulesResponse?): String? {
                    val error = super.validateData(recordData, rules)
                    if (BaseUtils.isNotNull(error))
                        return error

                    // The target must match the swap's kind: a fund when the swap is a fund, a
                    // stock otherwise.
                    if (isFund() && !SecType.isFund(recordData.secType))
                        return L.getString(R.string.SELECT_FUND)
                    if (!isFund() && !SecType.isStock(recordData.secType))
                        return L.getString(R.string.SELECT_STOCK)

                    return null
                }
            }.also {
                it.requestData()
                saveContractToRecents(conidEx, it)
            }
        }
    }

    // region recent
    fun saveContractToRecents(conidEx: String, controller: SwapContractController) {
        // The sec type is read from the controller's record at the moment of the call.
        val secTypeString = controller.record.secType()
        RecentVisitedHelper.insertOrUpdateRecentRecordIfAllowed(
                SharedFactory.getTwsApp().instance(),
                ConidEx(conidEx),
                SecType.get(secTypeString));
    }
    // endregion

    // region overrides
    override fun loggerName(): String {
        return "SwapSubscription"
    }

    /**
     * Returns null when no fragment is bound or the bound one is not a swap sheet, so every caller
     * uses safe calls.
     */
    override fun fragment(): SwapBottomSheetDialogFragment? {
        return super.fragment() as? SwapBottomSheetDialogFragment
    }

    /**
     * Pushes the current model to the fragment on bind, so it renders existing state before any
     * controller update arrives.
     */
    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)
        (fragment as? SwapBottomSheetDialogFragment)?.onDataModelChanged()
    }

    override fun onSubscribe() {
        swappedContractController?.subscribeIfNeeded();
        targetController?.subscribeIfNeeded();

        // With a manager, contract loading waits for defaultAccountCallback. Without one, the
        // argument contract loads under the current selectedAccount.
        DefaultTradeAccountManager.instance().ifPresentOrElse({ s: DefaultTradeAccountManager -> s.getOrRequestDefaultAccount(Optional.of(defaultAccountCallback), false) },
                { conidExForSwap()?.also { setSwappedPositionContract(it) } })
    }

    /**
     * Controllers are unsubscribed but kept, so the next onSubscribe can resubscribe them without
     * reloading.
     */
    override fun onUnsubscribe() {
        swappedContractController?.unsubscribe();
        targetController?.unsubscribe();
    }
    // endregion
}
