/*
 * Shows the success screen after key activation, with a learn-more link and a prompt about
 * notifications. createFragment packs the alert content into the arguments, and the id getters
 * point the base alert fragment at the views in this layout. On API 33 and above it requests the
 * notification permission and hides the in-layout prompt. Below that, the prompt is shown only
 * when notifications are disabled, and it offers a button that opens the app's notification
 * settings.
 */
package com.lannelor.activity.ibkey

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.util.PermissionsManager
import control.Control

class IbKeyActivatedFragment: IbKeyAlertFragment() {
    companion object {
        /**
         * FAQ page that the learn-more button opens in the client.
         */
        private const val IBKEY_FAQ_LINK = "https://help.example/faq?id=35788356"

        @JvmStatic
        fun createFragment(resultCode: Int, passback: String?) : IbKeyActivatedFragment {
            val contentText = L.getString(R.string.ACTIVATED_CONTENT_1)
            val successImage = successImage(SharedFactory.getTwsApp().instance())
            // Besides resultCode and passback, the bundle carries the localized activation text,
            // the success image and the CONTINUE label for the base alert fragment to render.
            val args = createFragmentBundle(resultCode, 0, passback, false, contentText, null, successImage, 0, R.string.CONTINUE, 0)

            val importDetailsFragment = IbKeyActivatedFragment()
            importDetailsFragment.arguments = args
            return importDetailsFragment
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val viewRes = inflater.inflate(R.layout.ibkey_activated_fragment, container, false)

        viewRes.findViewById<Button>(R.id.learn_more).apply {
            // White-labeled builds hide the learn-more button entirely, so no click listener is
            // attached there.
            if (Control.whiteLabeled()) {
                isVisible = false
            } else {
                isVisible = true
                setOnClickListener {
                    Client.instance().openUrl(IBKEY_FAQ_LINK, true)
                }
            }
        }

        val notificationRequestSection = viewRes.findViewById<View>(R.id.notification_request)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // From API 33 the permission can be requested at runtime, so the manual settings
            // prompt is never shown.
            PermissionsManager.requestNotificationsPermissionIfNeeded(requireActivity())
            notificationRequestSection.isGone = true
        }else if(!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()){
            notificationRequestSection.apply{
                isVisible = true
                val contentView = findViewById<TextView>(R.id.contentTextView)
                // The backslash keeps Kotlin from interpolating, so the token reaches
                // getWhiteLabeledString literally. The result is parsed as HTML before display.
                contentView.text = Html.fromHtml(L.getWhiteLabeledString(R.string.PLEASE_ALLOW_NOTIFICATIONS, "\${mobileTws}"))
                findViewById<Button>(R.id.open_notif_settings).setOnClickListener {
                    activity?.also {
                        val intent = Intent()
                        // Both the older app_package/app_uid extras and the provider APP_PACKAGE
                        // extra are set, so the settings screen can locate the app on either
                        // convention.
                        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                        intent.putExtra("app_package", activity?.packageName)
                        intent.putExtra("app_uid", activity?.applicationInfo?.uid)
                        intent.putExtra("android.provider.extra.APP_PACKAGE", activity?.packageName)
                        startActivity(intent)
                    }
                }
            }
        }else{
            notificationRequestSection.isGone = true
        }

        return viewRes
    }

    /**
     * These ids tell the base alert fragment where its icon, texts and buttons live in this
     * layout.
     */
    override fun getAlertIvId(): Int = R.id.alert_icon
    override fun getContentTvId(): Int = R.id.contentTextView
    override fun getNegativeBtnId(): Int = R.id.negativeButton
    override fun getNoteTvId(): Int = R.id.noteTextView
    override fun getPositiveBtnId(): Int = R.id.positiveButton
    override fun getTitleTvId(): Int = R.id.titleTextView
}
