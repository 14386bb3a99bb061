/*
 * Screen inviting a visitor to open an account. It inflates a fixed layout, wires the "Open
 * Account" button to the SSO-or-HTTPS application flow, lets ArgumentsLogic fill the rest of the
 * view, and picks a dark or light logo for the current theme. Every toolbar of the host activity
 * is hidden while the fragment is started and shown again when it stops. The fragment supplies a
 * null subscription and an empty title.
 */
package com.lannelor.impact.nonclient

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.activity.main.RootContainerActivity
import com.lannelor.handydsa.R
import com.lannelor.impact.dialogs.openaccount.ArgumentsLogic
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.TwsToolbar
import com.lannelor.shared.util.TwsThemeUtils
import org.json.JSONException

class ImpactOpenAccountFragment : BaseFragment<BaseSubscription>(), RootContainerActivity.IRootContainerFragment {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // intentionally left blank:
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.impact_open_account_fragment, container, false)

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Setup "Open Account" button
        view.findViewById<TextView>(R.id.get_started).apply {
            setText(R.string.OPEN_ACCOUNT)
            // The button's own context is passed on, so the flow starts from whatever context
            // hosts the button.
            setOnClickListener { AssoAuthenticator.openCompleteApplicationSsoOrHttpsUrl(it.context) }
        }

        ArgumentsLogic.initUi(view)

        // Display Impact logo image according to theme.
        with(view.findViewById<ImageView>(R.id.impact_donut_logo)) {
            // The drawable is chosen each time the view is created, so a view rebuilt under
            // another theme picks the matching logo. requireContext is safe here because
            // onViewCreated runs while attached.
            val theme = requireContext().run {
                if (TwsThemeUtils.isDarkTheme(this)) R.drawable.impact_donut_graphic_dark
                else R.drawable.impact_donut_graphic_light
            }
            setImageResource(theme)
        }
    }

    /**
     * Hiding happens after super.onStart, and onStop undoes it before super.onStop. Other screens
     * in the activity therefore get their toolbars back once this one stops.
     */
    override fun onStart() {
        super.onStart()
        // Modify toolbar visibility
        modifyToolbarVisibility(false)
    }

    override fun onStop() {
        // Modify toolbar visibility
        modifyToolbarVisibility(true)
        // ⚠️ super call happens here
        super.onStop()
    }

    /**
     * Internal helper to show/hide the [TwsToolbar] components.
     */
    private fun modifyToolbarVisibility(visible: Boolean) {
        // If baseActivity is null the call does nothing, so no toolbar changes. Otherwise every
        // toolbar gets the same visibility, and GONE also frees its layout space.
        baseActivity?.run {
            twsToolbars.forEach {
                it.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Always returns the shared NULL_SUBSCRIPTION, whatever the key or extra data, since this
     * screen has no data feed.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?,
    ): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    /**
     * No title text is supplied, and the toolbar behaviour is ALPHA. The toolbars are hidden
     * anyway while this fragment is started.
     */
    override fun getTitle(): String = ""
    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior = BaseFragmentActivity.ToolbarBehavior.ALPHA
}
