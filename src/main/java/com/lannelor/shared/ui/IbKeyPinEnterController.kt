/*
 * Manages one or more PIN entry fields, each a TextInputLayout whose input can toggle between
 * masked numeric and masked alphabetic. The constructor finds each field from its instruction,
 * applies the initial type, and wires the optional toggle end icon and help popup; each toggle
 * records the chosen type in Config. onSaveInstanceGuarded stores each field's current type id
 * keyed by its view id, and onStateRestored reapplies those types. Both rely on m_textLaoyouts
 * keeping the same order as pinEnterInstructions.
 */
package com.lannelor.shared.ui

import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.view.View
import androidx.annotation.DrawableRes
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import com.google.android.material.textfield.TextInputLayout

class IbKeyPinEnterController(
    private val content: View,
    private val pinEnterInstructions: List<PinEnterInstruction>
) {

    private val m_textLaoyouts = mutableListOf<TextInputLayout>()

    init {
        for (instruction in pinEnterInstructions) {
            // Each layoutId must resolve to a TextInputLayout inside content, otherwise the cast
            // throws.
            val textLayout = content.findViewById<View>(instruction.layoutId) as TextInputLayout
            m_textLaoyouts.add(textLayout)
            setType(textLayout, instruction.pinType, instruction.allowChangeType)
            if (instruction.allowChangeType){
                textLayout.setEndIconOnClickListener {
                    textLayout.editText?.also {
                        // Any input type other than exactly ALPHABETIC's flags switches the field
                        // to ALPHABETIC, so repeated clicks alternate between the two types.
                        val newType = if (it.inputType == PinType.ALPHABETIC.inputType) {
                            PinType.NUMERIC
                        } else {
                            PinType.ALPHABETIC
                        }
                        setType(textLayout, newType, instruction.allowChangeType)
                        // The same preference is written on every toggle, whichever field was
                        // toggled.
                        Config.INSTANCE.ibKeyPinNumeric(newType == PinType.NUMERIC)
                    }
                }
            }
            // The help click is wired only when a view with helpIconId exists in content.
            content.findViewById<View>(instruction.helpIconId)?.apply {
                setOnClickListener {
                    BaseUIUtil.showTextInPopup(it,
                        Html.fromHtml(
                            L.getString(R.string.IBKEY_PIN_NUMERIC_HINT),
                            Html.FROM_HTML_MODE_LEGACY
                        )
                    )
                }
            }
        }
    }

    private fun setType(textLayout: TextInputLayout, type: PinType, allowChangeType: Boolean) {
        textLayout.editText?.apply {
            inputType = type.inputType
        }
        // Only toggleable fields show the type icon, and it reflects the type just applied.
        if (allowChangeType){
            textLayout.setEndIconDrawable(type.resId)
        }
    }

    private fun findTypeById(id: String?): PinType {
        for (type in PinType.values()) {
            if (BaseUtils.equals(type.id, id)) {
                return type
            }
        }
        // An unknown or missing id defaults to NUMERIC, for example a field that is absent from
        // the saved bundle.
        return PinType.NUMERIC
    }

    private fun findPinTypeByInputType(inputType: Int): PinType {
        for (type in PinType.values()) {
            if (BaseUtils.equals(type.inputType, inputType)) {
                return type
            }
        }
        // An input type that matches neither constant is saved as NUMERIC's id.
        return PinType.NUMERIC
    }

    fun onSaveInstanceGuarded(outState: Bundle?) {
        val textInputLayoutState = Bundle()
        for (textLayout in m_textLaoyouts) {
            textLayout.editText?.also {
                // The key is the layout's view id as a string, and onStateRestored looks up the
                // same key.
                textInputLayoutState.putString(
                    textLayout.id.toString(), findPinTypeByInputType(it.inputType).id
                )
            }
        }
        outState?.also {
            it.putBundle("text_input_layout_state", textInputLayoutState)
        }
    }

    fun onStateRestored(savedState: Bundle?) {
        savedState?.also {
            it.getBundle("text_input_layout_state")?.also { state ->
                for ((index, textLayout) in m_textLaoyouts.withIndex()) {
                    setType(
                        textLayout,
                        findTypeById(state.getString(textLayout.id.toString())),
                        pinEnterInstructions[index].allowChangeType
                    )
                }
            }
        }

    }

    class PinEnterInstruction(
        val layoutId: Int,
        val helpIconId: Int,
        val pinType: PinType,
        val allowChangeType: Boolean
    ) {
        /**
         * For fields without a help icon, helpIconId is passed as 0.
         */
        constructor(
            layoutId: Int,
            pinType: PinType, allowChangeType: Boolean
        ) : this(layoutId, 0, pinType, allowChangeType)
    }

    /**
     * inputType combines an input class with its password variation so the entry is masked, and
     * resId is the end icon shown for that type.
     */
    enum class PinType(val id: String, val inputType: Int, @DrawableRes val resId: Int) {
        ALPHABETIC(
            "alpha",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            R.drawable.ibkey_pin_abc_with_gap
        ),
        NUMERIC(
            "num",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
            R.drawable.ibkey_pin_123_with_gap
        )
    }

    companion object {

    }
}
