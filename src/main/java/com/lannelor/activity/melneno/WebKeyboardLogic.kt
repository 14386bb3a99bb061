/*
 * manages an on-screen keyboard panel inside the converter_keyboard container, with an optional
 * wheel of preset options shown as a list above or beside the keys. updateKeyboard drives
 * everything: it first inflates or clears the keyboard view, then sets the container's visibility,
 * then replaces the wheel options from JSON, and finally shows the wheel group only when options
 * exist. Key presses clear any wheel selection and are forwarded to m_subscription. Wheel taps go
 * from the view holder to the adapter's onItemClick and then to onWheelItemClicked, which forwards
 * the chosen option's key. The adapter's list and m_wheelOptions are filled from the same update,
 * so their positions line up.
 */
package com.lannelor.activity.melneno

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.orders.oe2.Oe2KeyboardView

import org.json.JSONArray
import org.json.JSONObject

import utils.inflate

class WebKeyboardLogic(rootView: View, private val m_subscription: RestWebAppSubscription) {

    private var m_keyboardWheelGroup: Group? = null
    private val m_wheelOptions = mutableListOf<OptionItem>()
    private val m_wheelAdapter = AmountSelectorAdapter(this)
    /**
     * null when the root view has no converter_keyboard, in which case every update leaves the
     * layout untouched.
     */
    private val m_container: ViewGroup? = rootView.findViewById(R.id.converter_keyboard)
    private var m_keyboard: Oe2KeyboardView? = null

    fun updateKeyboard(showKeyboard: Boolean, keyboardTheme: String?, inputWheelValues: JSONArray?) {
        modifyLayoutStructureIfNeeded(showKeyboard, keyboardTheme)
        m_container?.visibility = if (showKeyboard) View.VISIBLE else View.GONE

        // a null or empty array keeps the previous options, so the wheel stays visible with the
        // old values.
        inputWheelValues?.run {
            if (length() == 0) return@run
            m_wheelOptions.clear()
            for (index in 0 until length()) {
                m_wheelOptions.add(OptionItem.parseJson(getJSONObject(index)))
            }
            // the adapter copies the list and drops any selection, because old positions no longer
            // match the new items.
            m_wheelAdapter.setM_ladderValues(m_wheelOptions)
        }

        // stays null until the keyboard has been inflated once; it runs after inflation so it can
        // override the GONE set there.
        m_keyboardWheelGroup?.run {
            val wheelVisibility = if (m_wheelOptions.isNotEmpty()) View.VISIBLE else View.GONE
            visibility = wheelVisibility
        }
    }

    // inflates the keyboard only when it is shown and the container is still empty;
    // clears the container when the keyboard is hidden
    fun modifyLayoutStructureIfNeeded(showKeyboard: Boolean, keyboardTheme: String?) {
        val container = m_container
        // the null check is repeated in the if below so the compiler can smart-cast container.
        val isContainerEmpty = container != null && container.childCount == 0
        if (showKeyboard && isContainerEmpty && container != null) {
            // only the exact string "positive" applies the theme overlay; null or any other value
            // uses the container's own context.
            val themedThing = if (keyboardTheme == "positive") {
                ContextThemeWrapper(container.context, R.style.ThemeOverlay_Impact_Carbon)
            } else {
                container.context
            }
            val view = LayoutInflater.from(themedThing)
                .inflate(R.layout.impact_currency_keyboard, container, false)
            // forces full height regardless of the height declared in the layout file.
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.findViewById<Oe2KeyboardView>(R.id.keyboard).m_onCharacterClickedListener =
                object : Oe2KeyboardView.OnCharacterClickedListener {
                    override fun onCharacterClicked(clickedCharacter: Oe2KeyboardView.KeyboardAction) {
                        // typing a character cancels a highlighted preset, so the wheel never
                        // shows a choice that no longer matches the input.
                        m_wheelAdapter.removeSelectionIfAny()
                        m_subscription.onCharacterClicked(clickedCharacter)
                    }
                }
            m_keyboard = view.findViewById(R.id.keyboard)

            // !! throws if the layout lacks this id.
            m_keyboardWheelGroup =
                view.findViewById<Group>(R.id.keyboard_wheel_group)!!.apply { visibility = View.GONE }

            view.findViewById<RecyclerView>(R.id.layout_wheel_holder)!!.apply {
                visibility = View.GONE
                adapter = m_wheelAdapter
                (layoutManager as LinearLayoutManager).reverseLayout = false
            }

            container.addView(view)
        } else if (!showKeyboard && container != null) {
            container.removeAllViews()
        }
    }

    /**
     * tag is the adapter position; it indexes m_wheelOptions and throws if out of range.
     */
    fun onWheelItemClicked(tag: Int) {
        val clickedItem = m_wheelOptions[tag]
        m_subscription.onInputWheelSelected(clickedItem.m_key)
    }

    class AmountSelectorAdapter(
        private val m_keyboardLogic: WebKeyboardLogic
    ) : RecyclerView.Adapter<AmountSelectorAdapter.PredefinedAmountViewHolder>() {

        private val m_ladderValues = mutableListOf<OptionItem>()
        /**
         * NO_POSITION means no row is highlighted.
         */
        private var m_selectedPosition: Int = RecyclerView.NO_POSITION

        class PredefinedAmountViewHolder(
            parent: ViewGroup,
            private val m_adapter: AmountSelectorAdapter
        ) : RecyclerView.ViewHolder(parent.inflate(R.layout.order_entry_spinner_item_new)) {

            private val m_label: TextView = itemView.findViewById(R.id.text1)

            init {
                m_label.setOnClickListener {
                    // the position is NO_POSITION while an update is pending, and such clicks are
                    // ignored.
                    bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                        ?.let(m_adapter::onItemClick)
                }
            }

            fun onBind(amount: String, selected: Boolean) {
                m_label.background = if (selected) {
                    m_selectedBackground
                } else null
                m_label.text = amount
            }

            /**
             * initialised after init, which is fine because onBind is only called once
             * construction has finished.
             */
            private val m_selectedBackground =
                AppCompatResources.getDrawable(parent.context, R.drawable.impact_wheel_selected_item_shape)
        }

        fun setM_ladderValues(value: List<OptionItem>) {
            m_ladderValues.clear()
            m_ladderValues.addAll(value)
            m_selectedPosition = RecyclerView.NO_POSITION
            notifyDataSetChanged()
        }

        /**
         * if row 2 was selected and row 4 is tapped, rows 2 and 4 are rebound, so 2 loses its
         * background and 4 gains it.
         */
        private fun onItemClick(position: Int) {
            val oldSelection = m_selectedPosition
            m_selectedPosition = position
            notifyItemChanged(oldSelection)
            notifyItemChanged(m_selectedPosition)
            m_keyboardLogic.onWheelItemClicked(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PredefinedAmountViewHolder(parent, this)

        override fun onBindViewHolder(holder: PredefinedAmountViewHolder, position: Int) {
            holder.onBind(m_ladderValues[position].m_text, position == m_selectedPosition)
        }

        override fun getItemCount() = m_ladderValues.size

        /**
         * rebinds only the previously highlighted row, and does nothing when none is selected.
         */
        fun removeSelectionIfAny() {
            if (m_selectedPosition != RecyclerView.NO_POSITION) {
                val oldSelection = m_selectedPosition
                m_selectedPosition = RecyclerView.NO_POSITION
                notifyItemChanged(oldSelection)
            }
        }
    }

    class OptionItem(val m_text: String, val m_key: String) {
        companion object {
            fun parseJson(unparsedOption: JSONObject): OptionItem {
                // optString yields an empty string for a missing field rather than throwing.
                val text = unparsedOption.optString("text")
                val key = unparsedOption.optString("key")
                return OptionItem(text, key)
            }
        }
    }
}
