/*
 * Debug screen that lets a developer set the inputs of the order conditions screen by hand, open
 * it, and view what it returns. Every switch and text field is seeded from the
 * OrderConditionsDebugSubscription and writes each change back to it, so the fragment reads its
 * state from the subscription, not from the views. Both buttons build
 * OrderConditionsFragmentParams and start OrderConditionsActivity through resultLauncher, and the
 * returned JSON is stored in the subscription and shown pretty-printed.
 */
package com.lannelor.activity.orders.orderconditions

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.ActivityRequestCodes
import com.google.gson.GsonBuilder
import control.Control
import org.json.JSONException
import utils.parseFromJson

class OrderConditionsDebugFragment : BaseFragment<OrderConditionsDebugSubscription>() {

    /**
     * Nothing to set up before the view, since all state lives in the subscription.
     */
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_order_conditions_debug, container, false)
    }

    /**
     * Extra data is ignored, so the subscription starts with the defaults from its own init block.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): OrderConditionsDebugSubscription {
        return OrderConditionsDebugSubscription(key)
    }

    /**
     * Registered as a property initializer so the launcher exists before the fragment is created,
     * as AndroidX requires. Only a result whose code equals ActivityRequestCodes.ORDER_CONDITIONS
     * and whose extras hold the conditions JSON string is kept; anything else leaves the previous
     * result untouched.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == ActivityRequestCodes.ORDER_CONDITIONS) {
            // The raw string is stored first and then rendered, so btnLoadFromResult can reuse it
            // even if rendering skips it.
            result.data?.extras?.getString("com.lannelor.act.order.orderData.conditions.json")?.let { data ->
                getOrCreateSubscription().result = data
                updateResult(getOrCreateSubscription().result)
            }
        }
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val subscription = getOrCreateSubscription()

        // Each switch is set from the subscription before its listener is attached, so seeding the
        // checked state does not write back.
        view.findViewById<SwitchCompat>(R.id.swIsModifyMode).isChecked = subscription.isModifyMode
        view.findViewById<SwitchCompat>(R.id.swIsModifyMode).setOnCheckedChangeListener { compoundButton, isChecked ->
            getOrCreateSubscription().isModifyMode = isChecked
        }
        view.findViewById<SwitchCompat>(R.id.swUseAnimations).isChecked = subscription.useAnimations
        view.findViewById<SwitchCompat>(R.id.swUseAnimations).setOnCheckedChangeListener { compoundButton, isChecked ->
            getOrCreateSubscription().useAnimations = isChecked
        }
        view.findViewById<SwitchCompat>(R.id.swIsConditionalCancellationAllowed).isChecked = subscription.isConditionalCancellationAllowed
        view.findViewById<SwitchCompat>(R.id.swIsConditionalCancellationAllowed).setOnCheckedChangeListener { compoundButton, isChecked ->
            getOrCreateSubscription().isConditionalCancellationAllowed = isChecked
        }
        view.findViewById<SwitchCompat>(R.id.swIsOutsideTradingHoursAllowed).isChecked = subscription.isOutsideTradingHoursAllowed
        view.findViewById<SwitchCompat>(R.id.swIsOutsideTradingHoursAllowed).setOnCheckedChangeListener { compoundButton, isChecked ->
            getOrCreateSubscription().isOutsideTradingHoursAllowed = isChecked
        }
        // Text is seeded before the watcher is added for the same reason, and afterTextChanged
        // then copies the whole field on every edit.
        view.findViewById<EditText>(R.id.etOrderConditionMessage).setText(subscription.orderConditionMessageJson)
        view.findViewById<EditText>(R.id.etOrderConditionMessage).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                getOrCreateSubscription().orderConditionMessageJson = s.toString()
            }
        })
        view.findViewById<EditText>(R.id.etAvailableConditions).setText(subscription.availableConditionJson)
        view.findViewById<EditText>(R.id.etAvailableConditions).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                getOrCreateSubscription().availableConditionJson = s.toString()
            }
        })
        // Starts the conditions screen with the edited message JSON. It runs only when Control has
        // an account with a non-null accountOrAllocId; otherwise the click does nothing. The
        // time-in-force name and contract id are read straight from their fields at click time,
        // because those two fields are not mirrored in the subscription.
        view.findViewById<Button>(R.id.btnStart).setOnClickListener {
            Control.instance().account()?.accountOrAllocId()?.let { accountId ->
                OrderConditionsActivity.startForResult(
                    requireActivity(), resultLauncher, OrderConditionsFragmentParams(
                        orderConditionsMessageJson = getOrCreateSubscription().orderConditionMessageJson,
                        availableConditionListJson = getOrCreateSubscription().availableConditionJson,
                        isConditionalCancellationAllowed = getOrCreateSubscription().isConditionalCancellationAllowed,
                        isOutsideTradingHoursAllowed = getOrCreateSubscription().isOutsideTradingHoursAllowed,
                        timeInForceTokenDisplayName = view.findViewById<EditText>(R.id.etTimeInForceDisplayName).text.toString(),
                        useListAnimations = getOrCreateSubscription().useAnimations,
                        isModifyMode = getOrCreateSubscription().isModifyMode,
                        selectedAccountOrAllocId = accountId,
                        contractConidEx = view.findViewById<EditText>(R.id.etContractConIdEx).text.toString(),
                        cancelIfSupportedOrderTypeDisplayNames = emptyList(),
                    ), true
                )
            }
        }
        // Reopens the conditions screen with the last returned JSON as its message, so a result
        // can be edited again; the other inputs come from the current settings, as for btnStart.
        view.findViewById<Button>(R.id.btnLoadFromResult).setOnClickListener {
            // A blank result means nothing has come back yet, because the subscription starts with
            // an empty string, so there is nothing to load.
            if (getOrCreateSubscription().result.isBlank()) {
                return@setOnClickListener
            }
            Control.instance().account()?.accountOrAllocId()?.let { accountId ->
                OrderConditionsActivity.startForResult(
                    requireActivity(), resultLauncher, OrderConditionsFragmentParams(
                        orderConditionsMessageJson = getOrCreateSubscription().result,
                        availableConditionListJson = getOrCreateSubscription().availableConditionJson,
                        isConditionalCancellationAllowed = getOrCreateSubscription().isConditionalCancellationAllowed,
                        isOutsideTradingHoursAllowed = getOrCreateSubscription().isOutsideTradingHoursAllowed,
                        timeInForceTokenDisplayName = view.findViewById<EditText>(R.id.etTimeInForceDisplayName).text.toString(),
                        useListAnimations = getOrCreateSubscription().useAnimations,
                        isModifyMode = getOrCreateSubscription().isModifyMode,
                        selectedAccountOrAllocId = accountId,
                        contractConidEx = view.findViewById<EditText>(R.id.etContractConIdEx).text.toString(),
                        cancelIfSupportedOrderTypeDisplayNames = emptyList(),
                    ), true
                )
            }
        }
        // Shows any result already kept in the subscription when the view is created.
        updateResult(getOrCreateSubscription().result)
    }

    companion object {

        fun newInstance() = OrderConditionsDebugFragment()
    }

    /**
     * Parses the JSON into OrderConditionsMessage and shows it re-serialised with indentation; if
     * parsing yields null, the text view keeps its previous content. HTML escaping is off so
     * characters such as < and = appear as typed instead of as unicode escapes. The null-checked
     * view lookup makes this do nothing when the fragment has no view.
     */
    private fun updateResult(result: String) {
        val orderConditionsMessage = result.parseFromJson(OrderConditionsMessage::class.java)
        if (orderConditionsMessage == null) return
        view?.findViewById<TextView>(R.id.tvResult)?.text = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(orderConditionsMessage)
    }
}
