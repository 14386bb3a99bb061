/*
 * Shows a compliance annotation in a bottom sheet: newInstance packs the message, optional title,
 * optional JSON details, FAQ tag and analytics fields into arguments, and onCreateViewGuarded
 * binds them to the inflated views. The message and details start hidden; onResume reveals them at
 * once or, in private mode, only after a PrivateModeDialog is confirmed or cancelled. Whether that
 * dialog was answered, and the state of its checkbox, survive recreation through the
 * saved-instance bundle. Analytics record a learn-more click or, if none happened, the dismissal.
 */
package com.lannelor.shared.activity.account

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import resources.LayoutIds
import resources.LayoutRes
import resources.ViewIds
import strings.ResourceStrings
import adapters.DetailsAdapter
import utils.ContractOrdersSubscription
import utils.PrivateMode
import utils.ViewUtils
import app.AppRegistry
import app.Device
import org.json.JSONObject
import dialogs.PrivateModeDialog

/**
 * Bottom sheet showing a compliance annotation with an optional details table and a learn-more link.
 */
class ComplianceAnnotationBottomSheet: TwsBottomSheetDialogFragment(){

    companion object {
        // Unique identifier used as a bundle parameter.
        private const val BUNDLE_FAQ_TAG_KEY = "FAQ_TAG"
        private const val BUNDLE_TITLE_KEY = "TITLE"
        private const val BUNDLE_MSG_KEY = "MSG"
        private const val BUNDLE_DETAILS_KEY = "DETAILS"
        private const val BUNDLE_FIELD_KEY = "FIELD"
        private const val BUNDLE_SCREEN_KEY = "SCREEN"
        private const val BUNDLE_FAQ_CAPTION_KEY = "FAQ_CAPTION"
        /**
         * Keys read from the details JSON, which holds a table title and a table array.
         */
        private val TITLE_JSON_KEY = "title"
        private val TABLE_JSON_KEY = "table"

        /**
         * title and details may be null; a null title hides the title view, and null details hide
         * the table title and table.
         */
        fun newInstance(faqTag:String, msg:String, title: String?, details: String?, screen:String, field: String, faqCaption:String): ComplianceAnnotationBottomSheet {
            return ComplianceAnnotationBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(BUNDLE_FAQ_TAG_KEY,faqTag)
                    putString(BUNDLE_MSG_KEY, msg)
                    putString(BUNDLE_TITLE_KEY, title)
                    putString(BUNDLE_DETAILS_KEY,details)
                    putString(BUNDLE_FIELD_KEY,field)
                    putString(BUNDLE_SCREEN_KEY, screen)
                    putString(BUNDLE_FAQ_CAPTION_KEY,faqCaption)
                }
            }
        }
    }

    private lateinit var m_msgView: TextView
    private lateinit var m_detailsTable: RecyclerView
    private lateinit var m_tableTitle: TextView
    private var m_learnMoreClicked  = false
    /**
     * True once the private-mode dialog was confirmed or cancelled; it is restored from saved
     * state so the dialog is not shown again after recreation.
     */
    private var m_privacyDialogShown =  false
    private var m_privateModeDialog: PrivateModeDialog? = null
    /**
     * Checkbox state of the private-mode dialog, captured in onPause so that a re-shown dialog
     * starts in the same state.
     */
    private var m_privacyCheckboxChecked = false
    private val BUNDLE_PRIVACY_KEY = "PRIVACY"
    private val BUNDLE_PRIVACY_CHECKED = "PRIVACY_CHECKED"

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout = if (Device.isTablet()) LayoutRes.complianceAnnotationTablet else LayoutRes.complianceAnnotation
        val view = inflater.inflate(layout, container, false)

        val title = arguments?.getString(BUNDLE_TITLE_KEY)
        val titleView =  view.findViewById<TextView>(ViewIds.complianceAnnotationTitle)
        if (title != null) {
            titleView.text = title
        } else {
            titleView.visibility =  View.GONE
        }
        m_msgView = view.findViewById(ViewIds.complianceAnnotationText)
        m_tableTitle = view.findViewById(ViewIds.complianceAnnotationTableTitle)
        m_detailsTable = view.findViewById(ViewIds.complianceAnnotationTable)

        //Restore privacy check status
        if (savedInstanceState != null){
            m_privacyDialogShown = savedInstanceState.getBoolean(BUNDLE_PRIVACY_KEY)
            m_privacyCheckboxChecked = savedInstanceState.getBoolean(BUNDLE_PRIVACY_CHECKED)
        }


        val msg = arguments?.getString(BUNDLE_MSG_KEY)
        msg?.let{
            m_msgView.text = Html.fromHtml(msg)
        }

        val details = arguments?.getString(BUNDLE_DETAILS_KEY)
        details?.let{
            parseDetails(details)
        }  ?: run {
            m_tableTitle.visibility = View.GONE
        }

        // Everything is hidden here, even a parsed table; only showDetails in onResume makes
        // content visible, so in private mode nothing shows until the dialog is answered.
        hideDetails()

        val faqTag = arguments?.getString(BUNDLE_FAQ_TAG_KEY)

        // The learn-more listener and the tablet close button are wired only when a FAQ tag was
        // given.
        faqTag?.let {
            val field = arguments?.getString(BUNDLE_FIELD_KEY)
            val screen = arguments?.getString(BUNDLE_SCREEN_KEY)
            val learnMore = view.findViewById<View>(ViewIds.complianceAnnotationLearnMore)

            ViewUtils.setClickListener(learnMore, ViewUtils.CLICK_FLAGS) {
                m_learnMoreClicked = true
                AppRegistry.instance().analytics().trackLearnMore(screen, field)
                AppRegistry.instance().analytics().trackFaq(faqTag)
                ContractOrdersSubscription.openFaq(faqTag,arguments?.getString(BUNDLE_FAQ_CAPTION_KEY))
            }

            if(Device.isTablet()){
                val close = view.findViewById<View>(ViewIds.complianceAnnotationClose)
                close.setOnClickListener{dismiss()}
            }
        }

        return view
    }

    /*
     * Tracks the dismissal unless the user already opened the learn-more link.
     */
    override fun onDismiss(dialog: DialogInterface) {
        // A learn-more click suppresses this event, so a sheet that led to the FAQ is not also
        // counted as dismissed.
        if(!m_learnMoreClicked) {
            val field = arguments?.getString(BUNDLE_FIELD_KEY)
            val screen = arguments?.getString(BUNDLE_SCREEN_KEY)
            AppRegistry.instance().analytics().trackDismiss(screen,field)
        }
        super.onDismiss(dialog)
    }

    override fun onPause() {
        super.onPause()
        // When this instance never created a dialog, as when private mode is off, the stored state
        // becomes false.
        m_privacyCheckboxChecked = if (m_privateModeDialog != null) {
            m_privateModeDialog!!.isChecked()
        } else {
            false
        }

        // If the dialog was not answered, m_privacyDialogShown stays false and onResume builds a
        // new dialog with the captured checkbox state.
        m_privateModeDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // Example: in private mode the user ticks the box and rotates; onPause stores true, the
        // new instance restores it, and here a new dialog is shown already checked.
        if (!m_privacyDialogShown){
            if (PrivateMode.isPrivateMode(activity)){
                val dialog = PrivateModeDialog(activity, 186)
                m_privateModeDialog = dialog
                if(m_privacyCheckboxChecked){
                    dialog.checkPrivacy()
                }else{
                    dialog.uncheckPrivacy()
                }
                dialog.setMessage(ResourceStrings.getString(LayoutIds.privacyDialogMessage))
                // Confirming and cancelling both reveal the content and mark the dialog as
                // answered, so later resumes go straight to showDetails.
                dialog.setPositiveButton(ResourceStrings.getString(LayoutIds.privacyDialogPositive)){
                    showDetails()
                    m_privacyDialogShown = true
                }
                dialog.setOnCancelListener{
                    showDetails()
                    m_privacyDialogShown = true
                }
                dialog.show()
            }else{
                // Outside private mode the flag stays false, so the private-mode check runs again
                // on every resume.
                showDetails()
            }
        }else{
            showDetails()
        }
    }

    /**
     * Track state of Private confirmation dialog
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            outState.putBoolean(BUNDLE_PRIVACY_KEY, m_privacyDialogShown)
            outState.putBoolean(BUNDLE_PRIVACY_CHECKED, m_privacyCheckboxChecked)
        }
    }

    fun parseDetails(details: String){
        // JSONObject throws JSONException for malformed details, and this method does not catch
        // it; a missing title key gives an empty string.
        val details = JSONObject(details)
        m_tableTitle.text = details.optString(TITLE_JSON_KEY)

        val table = details.optJSONArray(TABLE_JSON_KEY)
        table?.let {
            val adapter = DetailsAdapter(context)
            adapter.setData(table)
            m_detailsTable.adapter = adapter
        }
    }

    fun hideDetails(){
        m_msgView.visibility = View.GONE
        m_tableTitle.visibility = View.GONE
        m_detailsTable.visibility = View.GONE
    }

    fun showDetails(){
        m_msgView.visibility = View.VISIBLE
        // The table title and list are shown only when a details string was passed, which matches
        // the GONE set in onCreateViewGuarded when details are absent.
        if(arguments?.getString(BUNDLE_DETAILS_KEY) != null) {
            m_tableTitle.visibility = View.VISIBLE
            m_detailsTable.visibility = View.VISIBLE
        }
    }
}
