/*
 * Provides an on-screen numeric keypad with digits, period, minus and a delete key, inflated from
 * a layout and laid out horizontally. Each key press is reported in two ways. The listener
 * receives a KeyboardAction that rewrites whatever text it holds, and any attached InputConnection
 * receives the matching edit. Holding the delete key repeats it through a nested touch listener.
 * setInputType shows or hides the period and shows the minus key. Callers set the listener and the
 * input connection after construction.
 */
package com.lannelor.shared.activity.orders.oe2

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources

import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil

import utils.inflate

class Oe2KeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Receives each key press as a KeyboardAction rather than as raw text, so the receiver applies
     * it to its own current string.
     */
    interface OnCharacterClickedListener {
        fun onCharacterClicked(action: KeyboardAction)
    }

    /**
     * A pure string transformation built for each press. applyAction returns the new text and
     * touches no view.
     */
    interface KeyboardAction {
        fun applyAction(currentText: String): String
    }

    private val m_placeHolder1: View
    private val m_placeHolder2: View
    private val m_negativeBtn: View

    /**
     * Optional target editor. While it is null, presses reach only the listener.
     */
    var inputConnection: InputConnection? = null

    var m_onCharacterClickedListener: OnCharacterClickedListener? = null

    init {
        // Inflates the keypad into this view before the lookups below, so every findViewById here
        // relies on the layout holding these ids.
        inflate(R.layout.oe2_keyboard, true)
        orientation = HORIZONTAL

        findViewById<View>(R.id.zero).setOnClickListener { onCharacterClicked("0") }
        findViewById<View>(R.id.one).setOnClickListener { onCharacterClicked("1") }
        findViewById<View>(R.id.two).setOnClickListener { onCharacterClicked("2") }
        findViewById<View>(R.id.three).setOnClickListener { onCharacterClicked("3") }
        findViewById<View>(R.id.four).setOnClickListener { onCharacterClicked("4") }
        findViewById<View>(R.id.five).setOnClickListener { onCharacterClicked("5") }
        findViewById<View>(R.id.six).setOnClickListener { onCharacterClicked("6") }
        findViewById<View>(R.id.seven).setOnClickListener { onCharacterClicked("7") }
        findViewById<View>(R.id.eight).setOnClickListener { onCharacterClicked("8") }
        findViewById<View>(R.id.nine).setOnClickListener { onCharacterClicked("9") }

        findViewById<View>(R.id.period).setOnClickListener { onCharacterClicked(".") }

        // Kept in a field because setInputType later shows it for signed input.
        m_negativeBtn = findViewById<View>(R.id.negative)
        m_negativeBtn.setOnClickListener { onCharacterClicked("-") }

        findViewById<View>(R.id.back_button).also { backBtn ->
            backBtn.setForeground(
                AppCompatResources.getDrawable(
                    context, R.drawable.ic_impact_keyboard_delete
                )
            )
            // The touch listener returns false, so a plain tap still fires the click below. While
            // the key is held, repeats go through performClick, which calls that same click
            // listener.
            backBtn.setOnTouchListener(RepeatableTouchListener())
            backBtn.setOnClickListener { onDeleteClicked() }
        }

        // These placeholders become visible together with the minus key in setInputType.
        m_placeHolder1 = findViewById(R.id.place_holder_1)
        m_placeHolder2 = findViewById(R.id.place_holder_2)
    }

    /**
     * Matches exact values only. TYPE_CLASS_NUMBER hides the period, TYPE_NUMBER_FLAG_DECIMAL
     * shows it, and TYPE_NUMBER_FLAG_SIGNED shows the minus key and both placeholders. A value
     * that combines several flags matches no branch and changes nothing.
     */
    fun setInputType(inputType: Int) {
        when (inputType) {
            InputType.TYPE_CLASS_NUMBER -> {
                BaseUIUtil.visibleOrInvisible(findViewById<View>(R.id.period), false)
            }
            InputType.TYPE_NUMBER_FLAG_DECIMAL -> {
                BaseUIUtil.visibleOrInvisible(findViewById<View>(R.id.period), true)
            }
            InputType.TYPE_NUMBER_FLAG_SIGNED -> {
                m_placeHolder1.visibility = VISIBLE
                m_placeHolder2.visibility = VISIBLE
                m_negativeBtn.visibility = VISIBLE
            }
        }
    }

    fun onCharacterClicked(character: String) {
        if (null != m_onCharacterClickedListener) {
            m_onCharacterClickedListener!!.onCharacterClicked(object : KeyboardAction {
                override fun applyAction(currentText: String): String {
                    // Ignores a second decimal point: "1.5" plus "." stays "1.5", while "1.5" plus
                    // "7" gives "1.57". Every other character, "-" included, is appended as it is.
                    return if (currentText.contains(".") && character == ".") {
                        currentText
                    } else {
                        currentText + character
                    }
                }
            })
        }
        // Sent to the editor whether or not a listener is set, with the cursor placed after the
        // inserted text.
        inputConnection?.commitText(character, 1)
    }

    fun onDeleteClicked() {
        if (null != m_onCharacterClickedListener) {
            m_onCharacterClickedListener!!.onCharacterClicked(object : KeyboardAction {
                override fun applyAction(currentText: String): String {
                    // Drops the last character, so "12.5" becomes "12.". Empty text is returned as
                    // empty without calling substring.
                    return when (currentText.length) {
                        0 -> {
                            ""
                        }
                        else -> {
                            currentText.substring(0, currentText.lastIndex)
                        }
                    }
                }
            })
        }

        val inputConnection = inputConnection
        if (null != inputConnection) {
            // With no selection, one character before the cursor is removed. With a selection,
            // committing empty text replaces it.
            if (null == inputConnection.getSelectedText(0)) {
                inputConnection.deleteSurroundingText(1, 0)
            } else {
                inputConnection.commitText("", 1)
            }
        }
    }

    // Keeps clicking the pressed view while the finger stays down on it.
    class RepeatableTouchListener : View.OnTouchListener {

        companion object {
            /**
             * The first repeat comes after 400 ms, then one every 100 ms. A 1 s hold gives repeats
             * at about 400, 500 … 1000 ms, which is seven extra clicks.
             */
            private const val REPEAT_DELAY_INITIAL: Long = 400
            private const val REPEAT_DELAY: Long = 100
        }

        private var m_view: View? = null

        /**
         * Created with the looper of the thread that builds the listener, so the repeats run on
         * that thread.
         */
        private val m_handler: Handler = Handler()
        private val m_hitRect: Rect = Rect()

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {

                MotionEvent.ACTION_DOWN -> {
                    // Remembers the pressed view so the repeating runnable knows what to click.
                    m_view = v
                    m_handler.postDelayed(m_repetableAction, REPEAT_DELAY_INITIAL)
                }

                MotionEvent.ACTION_MOVE -> {
                    v.getHitRect(m_hitRect)
                    // Event x and y are relative to the view, while getHitRect gives parent
                    // coordinates, so the view's left and top are added. With left 100 and x 20,
                    // the point 120 is tested.
                    if (!m_hitRect.contains(event.x.toInt() + v.left, event.y.toInt() + v.top)) {
                        resetRepeating()
                    }
                }

                else -> {
                    // UP, CANCEL and every other action stop the repeating.
                    resetRepeating()
                }

            }
            // Returning false leaves the event to the view's default handling, so its normal click
            // still happens.
            return false
        }

        private val m_repetableAction: Runnable = object : Runnable {
            override fun run() {
                m_view?.performClick()
                // Reposts itself after each click, so it keeps running until resetRepeating
                // removes it.
                m_handler.postDelayed(this, REPEAT_DELAY)
            }
        }

        fun resetRepeating() {
            m_handler.removeCallbacks(m_repetableAction)
        }
    }
}
