/*
 * Bottom sheet that shows the maintenance messages held by GStatManager, with its icon and divider
 * colour supplied by subclasses. onViewCreated looks up the views and wires the got-it button to
 * dismiss. onResume then reads the current messages every time the sheet returns, so it relies on
 * those lateinit fields already being set. One message is shown as styled text in its own
 * container, while two or more go to a RecyclerView through MaintenanceAdapter, one JSON object
 * per row. If no messages remain, the sheet dismisses itself.
 */
package com.lannelor.shared.activity.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.shared.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import org.json.JSONArray
import org.json.JSONObject
import utils.inflate

abstract class BaseMaintenanceBottomSheetFragment: TwsBottomSheetDialogFragment() {

    /**
     * Set only in onViewCreated; onResume reads them, so touching them before the view exists
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var m_singleMessageLabel: TextView
    private lateinit var m_singleMessageContainer: View
    private lateinit var m_multipleMessagesContainer: View
    private lateinit var m_messagesList: RecyclerView

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.maintenance_message_bottomsheet_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.got_it).setOnClickListener { dismiss() }
        // Both icons get the same subclass resource because either container may end up visible.
        view.findViewById<ImageView>(R.id.maintenance_icon).setImageResource(maintenanceIconResourceId())
        view.findViewById<ImageView>(R.id.multiple_messages_maintenance_icon).setImageResource(maintenanceIconResourceId())
        m_singleMessageLabel = view.findViewById(R.id.maintenance_message)
        m_singleMessageContainer = view.findViewById(R.id.single_message_container)
        m_multipleMessagesContainer = view.findViewById(R.id.multiple_messages_container)
        m_messagesList = view.findViewById(R.id.multiple_messages_list)
        view.findViewById<View>(R.id.multiple_messages_divider).setBackgroundColor(dividerBackgroundColor(view.context))
    }

    override fun onResume() {
        super.onResume()
        // Read again on each resume, so a sheet brought back after maintenance ended closes
        // instead of showing stale text.
        val maintenanceMessages = GStatManager.instance().maintenanceMessages()
        if(maintenanceMessages == null || maintenanceMessages.length() == 0) {
            dismiss() // Maintenance already stopped.
            return
        }
        // Example: length 1 shows the single container with element 0's message; length 3 shows
        // the list with three rows.
        val hasMoreThanOneMessage = maintenanceMessages.length() > 1
        m_singleMessageContainer.visibility = if(hasMoreThanOneMessage) View.GONE else View.VISIBLE
        m_multipleMessagesContainer.visibility = if(hasMoreThanOneMessage) View.VISIBLE else View.GONE
        if(hasMoreThanOneMessage) {
            m_messagesList.adapter = MaintenanceAdapter(maintenanceMessages)
        } else {
            // optString avoids an exception when the message key is absent.
            m_singleMessageLabel.text = BaseUIUtil.convertToStyledText(maintenanceMessages.getJSONObject(0).optString("message"))
        }
    }

    abstract fun maintenanceIconResourceId(): Int

    abstract fun dividerBackgroundColor(context: Context): Int

    /**
     * Row count and contents come straight from the JSONArray it was given, so the adapter only
     * changes when onResume sets a new one.
     */
    class MaintenanceAdapter(val m_maintenanceMessages: JSONArray): RecyclerView.Adapter<MaintenanceAdapter.MaintenanceViewHolder>() {
        override fun onBindViewHolder(holder: MaintenanceAdapter.MaintenanceViewHolder, position: Int) {
            val maintenanceMessage = m_maintenanceMessages.getJSONObject(position)
            holder.onBind(maintenanceMessage)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MaintenanceViewHolder {
            return MaintenanceViewHolder(parent)
        }

        override fun getItemCount(): Int  {
            return m_maintenanceMessages.length()
        }

        class MaintenanceViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(parent.inflate(R.layout.maintenance_list_item)) {

            val m_title: TextView = itemView.findViewById(R.id.maintenance_title)
            val m_description: TextView = itemView.findViewById(R.id.maintenance_description)

            fun onBind(maintenanceMessage: JSONObject) {
                m_title.text = maintenanceMessage.optString("title")
                // The styled message is stored with a spannable buffer type, unlike the title,
                // which is plain text.
                m_description.setText(BaseUIUtil.convertToStyledText(maintenanceMessage.optString("message")), TextView.BufferType.SPANNABLE)
            }
        }
    }
}
