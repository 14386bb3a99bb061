/*
 * A price editor built on TwsSpinnerEditor with a PriceAdapter that adjusts how its text field
 * m_selectedET behaves. After the base setup it removes the field's padding and passes every text
 * change to setSelection, so the typed text becomes the current selection. When the field loses
 * focus, the soft keyboard is hidden unless focus has moved to another EditText. The Done action
 * clears the field's focus.
 */
package com.lannelor.activity.orders.orderconditions

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ui.editor.PriceAdapter
import com.lannelor.shared.ui.editor.TwsSpinnerEditor
import com.lannelor.shared.util.BaseUIUtil

class OrderConditionsPriceEditor : TwsSpinnerEditor<PriceAdapter> {
    constructor(
        context: Context,
        attrs: AttributeSet?,
    ) : super(context, attrs)

    override fun onInit(
        context: Context?,
        attrs: AttributeSet?,
        accentColor: Int,
        vg: View?,
        selectedLayoutParent: ListView?,
    ) {
        // m_selectedET is only touched after the base setup has run.
        super.onInit(context, attrs, accentColor, vg, selectedLayoutParent)
        m_selectedET.setPadding(0, 0, 0, 0)
        // Keep the selection in sync with the typed text
        m_selectedET.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                    // Intentionally blank
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Intentionally blank
                }

                override fun afterTextChanged(s: Editable?) {
                    // Runs after every change to the text, whether typed or set in code, and
                    // passes the whole current string rather than just the changed part.
                    setSelection(m_selectedET.text.toString(), true, false)
                }
            },
        )
    }

    override fun onSelectedEditTextFocusChanged(
        v: View,
        hasFocus: Boolean,
    ) {
        super.onSelectedEditTextFocusChanged(v, hasFocus)
        // If there is no top activity, the is-check passes and hideSoftKeyboard is called with
        // null.
        if (!hasFocus && SharedFactory.topMostActivity()?.currentFocus !is EditText) {
            BaseUIUtil.hideSoftKeyboard(
                SharedFactory.topMostActivity(),
            )
        }
    }

    override fun onSelectedEditTextEditorActionChanged(
        v: TextView?,
        actionId: Int,
        event: KeyEvent?,
    ): Boolean {
        // Only Done clears focus, but every action, Done included, still goes to the base handler,
        // and its result is returned.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            m_selectedET.clearFocus()
        }
        return super.onSelectedEditTextEditorActionChanged(v, actionId, event)
    }
}
