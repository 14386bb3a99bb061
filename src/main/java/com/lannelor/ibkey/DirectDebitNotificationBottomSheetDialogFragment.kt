/*
 * Bottom sheet that shows a direct debit notification: show() packs a notification type id and
 * action URI into arguments, onViewCreated decodes them and fills labels and buttons from the
 * type, and the action button either opens the direct debit startup mode or just dismisses. The
 * layout depends on portrait phone versus tablet or landscape, and a configuration change that
 * flips this detaches and reattaches the fragment so its view is inflated again with the other
 * layout.
 */
package com.lannelor.ibkey

import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.lannelor.shared.R
import com.lannelor.shared.app.AppStartupParamsMgr
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

import utils.SharedUtils

class DirectDebitNotificationBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "DirectDebitNotificationBottomSheetDialogFragment"

        private const val NOTIFICATION_TYPE_ID = "NOTIFICATION_TYPE_ID"
        private const val ACTION_URI = "ACTION_URI"

        /**
         * Does nothing if a sheet with TAG is already in the manager, so repeated calls never
         * stack two sheets; the type is stored by its id string and the URI as text because both
         * must survive in a Bundle.
         */
        @JvmStatic
        fun show(
            manager: FragmentManager,
            notificationType: DirectDebitNotificationType,
            uri: Uri
        ) {
            if (manager.findFragmentByTag(TAG) == null) {
                val fragment = DirectDebitNotificationBottomSheetDialogFragment()
                val args = Bundle()
                args.putString(NOTIFICATION_TYPE_ID, notificationType.id)
                args.putString(ACTION_URI, uri.toString())
                fragment.arguments = args
                fragment.show(manager, TAG)
            }
        }
    }

    override fun loggerName(): String = TAG

    private lateinit var notificationType: DirectDebitNotificationType
    private lateinit var actionUri: Uri

    /**
     * Layout mode used for the current view, compared in onConfigurationChanged to decide whether
     * to rebuild.
     */
    private var lastIsPortraitAndNotTablet: Boolean = true

    /** Fragment arguments; throws if none were provided */
    private val args: Bundle
        get() = arguments ?: throw RuntimeException("Arguments must be provided")

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Recorded here so that inflation and later configuration checks agree on which layout is
        // showing.
        lastIsPortraitAndNotTablet = SharedUtils.isPortraitAndNotTablet(inflater.context)

        val layoutId = when {
            lastIsPortraitAndNotTablet -> R.layout.direct_debit_notification_bottom_sheet
            else -> R.layout.direct_debit_notification_bottom_sheet_tablet_landscape
        }

        return inflater.inflate(layoutId, container, false)
    }

    private lateinit var tvLabel1: TextView
    private lateinit var tvLabel2: TextView
    private lateinit var btnDismiss: Button
    private lateinit var btnAction: Button
    private lateinit var tvLabel3: TextView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arguments = args

        // An id missing from the arguments or not matching any type makes findById return null,
        // and the sheet fails rather than show empty text.
        notificationType =
            DirectDebitNotificationType.findById(arguments.getString(NOTIFICATION_TYPE_ID))
                ?: throw RuntimeException("DirectDebitNotificationType id must be provided")

        actionUri = arguments.getString(ACTION_URI)?.let { Uri.parse(it) }
            ?: throw RuntimeException("DirectDebitNotificationType id must be provided")


        assignViewReferences(view)

        tvLabel1.text = L.getString(notificationType.label1Text())
        tvLabel2.text = L.getString(notificationType.label2Text())

        btnDismiss.setOnClickListener {
            dismiss()
        }

        btnAction.text = L.getString(notificationType.actionButtonText())
        // Only REVIEW_DIRECT_DEBITS starts a startup mode, passing the URI and a flag marking the
        // in-app origin; the other types just close the sheet.
        btnAction.setOnClickListener {
            when (notificationType) {
                DirectDebitNotificationType.REVIEW_DIRECT_DEBITS -> AppStartupParamsMgr.StartupMode.DIRECT_DEBIT
                    .proceedInMode(
                        requireActivity(),
                        Bundle().apply {
                            putParcelable("uri", actionUri)
                            putBoolean("fromInAppNotification", true)
                        }
                    )
                else -> {}
            }
            dismiss()
        }
        tvLabel3.text = L.getString(R.string.PENDING_DIRECT_DEBUTS_WILL_BE_AUTOMATICALLY_PROCESSED_IF)
    }

    /**
     * requireViewById throws if an id is absent, so both layouts must contain all five views.
     */
    private fun assignViewReferences(view: View) {
        tvLabel1 = view.requireViewById(R.id.tvLabel1)
        tvLabel2 = view.requireViewById(R.id.tvLabel2)
        btnDismiss = view.requireViewById(R.id.btnDismiss)
        btnAction = view.requireViewById(R.id.btnAction)
        tvLabel3 = view.requireViewById(R.id.tvLabel3)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // No context means the fragment is not attached, so there is nothing to rebuild.
        val context = this.context ?: return
        val isPortraitAndNotTablet = SharedUtils.isPortraitAndNotTablet(context)

        if (lastIsPortraitAndNotTablet != SharedUtils.isPortraitAndNotTablet(context)) {
            // Re-create the whole bottom sheet dialog to start using different layout
            lastIsPortraitAndNotTablet = isPortraitAndNotTablet
            val fm = parentFragmentManager
            fm.beginTransaction().detach(this).commit()
            // Running the detach immediately tears the old view down before the attach, which
            // triggers onCreateViewGuarded again to inflate the layout matching the new mode.
            fm.executePendingTransactions()
            fm.beginTransaction().attach(this).commit()
        }
    }

}
