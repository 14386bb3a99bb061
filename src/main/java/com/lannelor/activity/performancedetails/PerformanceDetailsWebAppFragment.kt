/*
 * Hosts the IServer performance details web app in a bottom sheet container. create() puts the id
 * string and an optional height ratio into the arguments, and onCreateGuarded reads the ratio
 * back. A positive ratio selects the scrolling layout, sets the web view to that share of screen
 * height and starts the subscription in slide-up mode. The subscription is built from the CONID
 * argument, so the arguments must be set before it is created.
 */
package com.lannelor.activity.performancedetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.melneno.WebDrivenFragment
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.web.RestWebAppDataHolder
import kotlin.math.roundToInt
import org.json.JSONException
import melneno.WebAppType

class PerformanceDetailsWebAppFragment : RestWebAppFragment<PerformanceDetailsWebappFragmentSubscription>() {

    /**
     * A value of 0 means no ratio was given. That keeps the plain section layout and turns
     * slide-up mode off.
     */
    var heightRatio: Float = 0f

    override fun webappType(): WebAppType {
        return WebAppType.IServer
    }

    override fun webAppContainerType(): WebDrivenFragment.WebAppContainerType {
        return WebDrivenFragment.WebAppContainerType.BOTTOM_SHEET
    }

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val args = requireArguments()
        // If no ratio was stored, it reads as 0. This happens when create() is called with a null
        // ratio.
        heightRatio = args.getFloat(HEIGHT_RATIO, 0f)

        // Retaining the instance keeps heightRatio and the fragment across configuration changes.
        retainInstance = true
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        if (heightRatio > 0) {
                // If the inflated layout has no tws_web_view, the height is left as the layout
                // defines it.
                val webView = view.findViewById<View?>(R.id.tws_web_view)
            if (webView != null) {
                val layoutParams = webView.layoutParams
                // For example, a 2400 px screen with a ratio of 0.8 gives a height of 1920 px.
                layoutParams.height = (BaseUIUtil.getScreenHeight(activity) * heightRatio).roundToInt()
                webView.layoutParams = layoutParams
            }
        }
        return view
    }

    override fun newSubscriptionInstance(
            key: BaseSubscription.SubscriptionKey,
            holder: RestWebAppDataHolder?
    ): PerformanceDetailsWebappFragmentSubscription {
        // The !! throws if the fragment was built without CONID. create() always stores it.
        val conidExStr = requireArguments().getString(CONID)!!
        return PerformanceDetailsWebappFragmentSubscription(key, holder, conidExStr, heightRatio > 0)
    }

    override fun createFragmentLogic(): BaseFragmentLogic {
        return object : BaseFragmentLogic(this) {
            override fun saveSubscriptionOnPause() = false
        }
    }

    override fun getWebDrivenLayout(): Int {
        // The same positive-ratio test chooses the layout here and the slide-up flag in
        // newSubscriptionInstance, so those two always agree.
        return if (heightRatio > 0) R.layout.scrolling_web_driven_layout else R.layout.web_driven_layout_section
    }

    override fun loggerName() = "PerformanceDetailsWebAppFragment"


    companion object {
        const val CONID = "CONIDEX"
        const val HEIGHT_RATIO = "HEIGHT_RATIO"

        @JvmStatic
        fun create(conidEx: String, heightRatio: Float?): PerformanceDetailsWebAppFragment {
            val fragment = PerformanceDetailsWebAppFragment()
            val bundle = Bundle()
            bundle.putString(CONID, conidEx)
            // A null ratio is left out of the bundle rather than stored as 0.
            heightRatio?.let {
                bundle.putFloat(HEIGHT_RATIO, it)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
