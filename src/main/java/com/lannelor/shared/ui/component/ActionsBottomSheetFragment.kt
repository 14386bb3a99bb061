/*
 * Shows the actions of an AsyncToastMessage as a vertical list in a bottom sheet. The message
 * travels to the fragment in its arguments bundle, set by show(). onCreateViewGuarded unpacks the
 * message before building the inner adapter, because the adapter reads the action list when it is
 * constructed. Tapping an action opens its URL. When the message has an id, an extra last row lets
 * the user suppress that dialog. Either tap dismisses the sheet.
 */
package com.lannelor.shared.ui.component

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.shared.R
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.i18n.L
import com.lannelor.shared.msg.Suppressible
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import notify.AsyncToastMessage

class ActionsBottomSheetFragment : TwsBottomSheetDialogFragment() {
    /**
     * Must be set before ActionsBottomSheetAdapter is created, because its DO_NOT_SHOW_AGAIN_INDEX
     * reads the size at construction.
     */
    private lateinit var m_actions: List<AsyncToastMessage.Action>
    private lateinit var m_layoutInflater: LayoutInflater
    /**
     * Null means no "do not show again" row is added.
     */
    private var m_messageId: String? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val message = arguments?.getSerializable(MESSAGE_EXTRA_KEY) as AsyncToastMessage
        m_actions = message.actions()
        m_layoutInflater = LayoutInflater.from(context)
        m_messageId = message.messageId()

        val view = inflater.inflate(R.layout.actions_bottom_sheet, container, false) as RecyclerView
        view.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = ActionsBottomSheetAdapter()
        }
        return view
    }

    inner class ActionsBottomSheetAdapter : RecyclerView.Adapter<ActionsBottomSheetAdapter.ActionsViewHolder>() {
        /**
         * The extra row sits just past the last action. With 2 actions it is at position 2.
         */
        val DO_NOT_SHOW_AGAIN_INDEX = m_actions.size

        inner class ActionsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textView = view as TextView
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionsViewHolder =
            ActionsViewHolder(
                m_layoutInflater.inflate(R.layout.actions_bottom_sheet_item, parent, false)
            )

        /**
         * Adds one row only when there is a message id. For example, 2 actions with an id give 3
         * rows, and without an id give 2.
         */
        override fun getItemCount(): Int {
            var count = m_actions.size
            if (m_messageId != null) {
                count += 1
            }

            return count
        }

        override fun onBindViewHolder(holder: ActionsViewHolder, position: Int) {
            if (position == DO_NOT_SHOW_AGAIN_INDEX) {
                if (m_messageId != null) {
                    holder.textView.text = L.getString(R.string.DO_NOT_SHOW_THIS_AGAIN)
                    holder.textView.setOnClickListener {
                        // Hides future dialogs for this message id before closing the sheet.
                        Suppressible.setDialogHidden(m_messageId)
                        dismiss()
                    }
                }
            } else {
                holder.textView.text = m_actions[position].caption()
                holder.textView.setOnClickListener {
                    // Reads the action by the position captured at bind time, then closes the
                    // sheet.
                    BaseClient.instance().openUrl(m_actions[position].url(), true)
                    dismiss()
                }
            }
        }
    }

    companion object {
        private const val FRAGMENT_TAG = "ActionsBottomSheetFragment"
        private const val MESSAGE_EXTRA_KEY = "Message"

        /**
         * The message is passed through the arguments bundle rather than a field, so the fragment
         * can read it again when the framework recreates it.
         */
        fun show(activity: FragmentActivity, message: AsyncToastMessage) {
            val bundle = Bundle().apply {
                putSerializable(MESSAGE_EXTRA_KEY, message)
            }
            ActionsBottomSheetFragment()
                .apply { arguments = bundle }
                .show(activity.supportFragmentManager, FRAGMENT_TAG)
        }
    }
}
