/*
 * Shows contract clarification text from ContractClarificationManager inside a container view
 * found in contentView. Each requestClarification call records the type and the order context,
 * then registers one shared listener with the manager. That listener either fills a single label
 * in the container or, when the container has no such label, inflates one row per new type.
 * Dismiss clicks pass the stored origin, side and conidEx to the manager, hide the container and
 * notify the OnClarificationListener. cleanUp unregisters the listener for every requested type,
 * and hideAndCleanupUI removes inflated rows so those types can be shown again.
 */
package com.lannelor.shared.crypto

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import contract.ConidEx

import control.Side

import crypto.ContractClarificationManager
import crypto.ContractClarificationOrigin

import orders.OrderType
import orders.TimeInForceToken

import utils.NamedLogger
import utils.inflate

class ContractClarificationUILogic @JvmOverloads constructor(
    contentView: View,
    containerId: Int,
    removePadding: Boolean = false,
    showDismiss: Boolean = true,
    listener: OnClarificationValueListener? = null,
    addSeparator: Boolean = false
) {
    /**
     * Every type passed to requestClarification, in call order and with repeats; cleanUp
     * unregisters each one, and the container-level dismiss button uses the first.
     */
    val m_clarificationTypes = arrayListOf<String>()
    /**
     * Types that already have an inflated row; a repeated callback for such a type adds no second
     * row until hideAndCleanupUI clears this list.
     */
    val m_shownClarificationTypes = arrayListOf<String>()

    val m_logger = NamedLogger("ContractClarificationUILogic@${hashCode()}")

    interface OnClarificationValueListener{
        fun onClarificationValueChanged(value: String?)
    }

    interface OnClarificationListener{
        fun onClarificationChanged(value: Boolean)
    }

    /**
     * A containerId of -1 selects the default contract_clarification_container id; if contentView
     * has no matching view, this is null and every view update is skipped.
     */
    val m_clarificationContainer: ViewGroup?

    init{
        m_clarificationContainer = if (containerId == -1) {
                contentView.findViewById(R.id.contract_clarification_container)
            } else {
                contentView.findViewById(containerId)
            }
        // Stays hidden until a callback delivers text.
        m_clarificationContainer?.visibility = View.GONE
        if (removePadding) {
            m_clarificationContainer?.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * One text controls the whole container: the container is shown when BaseUtils.isNotNull(text)
     * holds and hidden otherwise, even if other content is in it.
     */
    fun setClarificationText(text: String?, view: TextView?) {
        if (BaseUtils.isNotNull(text)) {
            m_clarificationContainer?.visibility = View.VISIBLE
            view?.setText(BaseUIUtil.convertToStyledText(text), TextView.BufferType.SPANNABLE)
        } else {
            m_clarificationContainer?.visibility = View.GONE
        }
    }

    /**
     * A single instance serves all requested types; the same instance must reach
     * removeClarificationListener in cleanUp, or it stays registered.
     */
    private val m_clarificationListener: ContractClarificationManager.ClarificationListener

    init{
        // Looked up once; whether the label exists decides between single-label mode and per-type
        // rows for every later callback.
        val clarificationLabel: TextView? = m_clarificationContainer?.findViewById(R.id.contract_clarification_text)
        val dismissButton: View? = m_clarificationContainer?.findViewById(R.id.dismiss_clarification)

        m_clarificationListener = object : ContractClarificationManager.ClarificationListener() {
            override fun onClarification(clarificationType: String, text: String?, fromCache: Boolean) {
                m_logger.debug("ClarificationListener.onClarification type:" + clarificationType + " text present:" + BaseUtils.isNotNull(text) + " fromCache:"+fromCache + " clarificationLabel present:"+(clarificationLabel != null) + " container present:"+(m_clarificationContainer != null) +" type is known:"+ m_shownClarificationTypes.contains(clarificationType))
                // With a null container the label is null too, so setClarificationText runs with
                // null views and changes nothing.
                if (clarificationLabel != null || m_clarificationContainer == null) {
                    setClarificationText(text, clarificationLabel)
                } else {
                    // Without a single label, each clarification type gets its own inflated row
                    if (BaseUtils.isNotNull(text) && !m_shownClarificationTypes.contains(clarificationType)) {
                        m_shownClarificationTypes.add(clarificationType)
                        m_clarificationContainer.visibility = View.VISIBLE
                        val rowContainer = LayoutInflater.from(m_clarificationContainer.context)
                            .inflate(R.layout.crypto_notification_line, m_clarificationContainer, false)
                        val textView: TextView? = rowContainer.findViewById(R.id.contract_clarification_text)
                        textView?.setText(BaseUIUtil.convertToStyledText(text), TextView.BufferType.SPANNABLE)
                        // A row's dismiss button dismisses only that row's type.
                        rowContainer.findViewById<View>(R.id.dismiss_clarification)?.setOnClickListener(clarificationClickListener(clarificationType))
                        m_clarificationContainer.addView(rowContainer)
                        if (addSeparator) {
                            m_clarificationContainer.inflate(R.layout.separator_1dp_with_margin, true)
                        }
                    }
                }
                // The value listener gets every callback, including cached and null text, and in
                // both display modes.
                listener?.onClarificationValueChanged(text)
                // Cached deliveries skip the change listener; it receives true for null text, the
                // same value a dismiss click sends.
                if (!fromCache) {
                    m_onClarificationListener?.onClarificationChanged(BaseUtils.isNull(text))
                }
            }
        }

        if( dismissButton != null ) {
            if (showDismiss) {
                // Uses the first requested type at click time, so a click before any request does
                // nothing.
                dismissButton.setOnClickListener { view ->
                    m_clarificationTypes.firstOrNull()?.let { clarificationClickListener(it).onClick(view) }
                }
            } else {
                dismissButton.visibility = View.GONE
            }
        }
    }

    /**
     * These five fields hold only the latest request's context, so dismiss and cleanUp use that
     * side and conidEx for every type.
     */
    private var m_side: Side = Side.NO_SIDE
    private var m_orderType: OrderType? = null
    private var m_conidEx: ConidEx? = null
    private var m_tif: TimeInForceToken? = null
    private var m_origin: ContractClarificationOrigin? = null
    var m_onClarificationListener: OnClarificationListener? = null
        private set

    fun clarificationClickListener(clarificationType: String): View.OnClickListener {
        return View.OnClickListener {
            // Before any request m_origin is null, so the click does nothing.
            if (m_origin != null) {
                ContractClarificationManager.getInstance().dismissContractClarification(clarificationType, m_origin!!, m_side, m_conidEx)
                // Hides the whole container, including rows of types that were not dismissed.
                m_clarificationContainer?.visibility = View.GONE
                m_onClarificationListener?.onClarificationChanged(true)
            }
        }
    }


    /**
     * Keeps rows and m_shownClarificationTypes, so a later callback for an already shown type does
     * not make its row visible again.
     */
    fun hideUI() {
        m_clarificationContainer?.visibility = View.GONE
    }

    fun hideAndCleanupUI() {
        hideUI()
        m_clarificationContainer?.removeAllViews()
        m_shownClarificationTypes.clear()
    }

    /**
     * Null entries are skipped; each type is requested with NO_SIDE and null order context, which
     * also resets the stored side and conidEx.
     */
    fun requestClarifications(clarificationTypes: List<String?>, origin: ContractClarificationOrigin) {
        clarificationTypes.forEach {
            if (it != null) {
                requestClarification(it, origin)
            }
        }
    }

    @JvmOverloads
    fun requestClarification(clarificationType: String, origin: ContractClarificationOrigin,
                             side: Side = Side.NO_SIDE,
                             orderType: OrderType? = null,
                             conidEx: ConidEx? = null,
                             tif: TimeInForceToken? = null
    ) {
        // Added even if already present, so cleanUp may call removeClarificationListener more than
        // once for one type.
        m_clarificationTypes.add(clarificationType)
        m_origin = origin
        m_side = side
        m_orderType = orderType
        m_conidEx = conidEx
        m_tif = tif
        ContractClarificationManager.getInstance().requestContractClarification(clarificationType, origin, m_side, m_orderType, m_conidEx, m_tif, m_clarificationListener)
    }

    fun cleanUp() {
        // Without a request nothing was registered; after the clear, the container dismiss button
        // does nothing.
        if (m_origin != null) {
            m_clarificationTypes.forEach {
                ContractClarificationManager.getInstance().removeClarificationListener(it, m_origin!!, m_side, m_conidEx, m_clarificationListener)
            }
            m_clarificationTypes.clear()
        }
    }

    fun onClarificationListener(listener: OnClarificationListener?) {
        m_onClarificationListener = listener
    }
}
