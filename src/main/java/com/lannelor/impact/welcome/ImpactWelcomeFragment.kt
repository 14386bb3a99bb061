/*
 * Builds the welcome screen view and forwards its button taps to a listener that the controller
 * sets. Each button's visibility depends on feature checks: sign-up shows only when allowed for
 * the current build and white-label state, the key button only when two-factor is allowed, and the
 * logo variants only in the global-trader build. A ViewPager2 carousel is attached, with a
 * callback that logs drags and a CarouselController that also takes part in saving and restoring
 * instance state. The key text view is kept so its label can be rebuilt with an icon, and it is
 * dropped when the view is destroyed.
 */
package com.lannelor.impact.welcome

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager2.widget.ViewPager2
import com.lannelor.activity.ibkey.IbKeyBaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.login.LoginActLogic
import com.lannelor.shared.app.Analytics
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import control.AllowedFeatures
import control.Control
import lang.CL

class ImpactWelcomeFragment : IbKeyBaseFragment() {

    var ibKeyTextView: TextView? = null
    var carouselController: CarouselController? = null

    /**
     * Set by the controller in initFragment. The click handlers use safe calls, so taps made
     * before it is set are ignored.
     */
    var fragmentListener: OnWelcomeFragmentListener? = null

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.impact_welcome_fragment, container, false)

        val globalTrader = AllowedFeatures.globalTrader()

        // init sign Up button
        val whiteLabeled = Control.whiteLabeled()
        val localModeCNApp = AllowedFeatures.cnBuild()
        val signUp = v.findViewById<Button>(R.id.sign_up)
        if (LoginActLogic.allowSignUp(localModeCNApp, whiteLabeled)) {
            signUp.visibility = View.VISIBLE
            signUp.setOnClickListener {
                // Passes the button's current label, which the controller logs as the sign-up
                // analytics value.
                this@ImpactWelcomeFragment.fragmentListener?.onSignUpClicked(signUp.text)
            }
        } else
            signUp.visibility = View.GONE

        // init log in button
        val logIn = v.findViewById<View>(R.id.log_in_button)
        logIn.visibility = View.VISIBLE
        logIn.setOnClickListener {
            this@ImpactWelcomeFragment.fragmentListener?.onLoginClicked()
        }

        // init logo
        val logo = v.findViewById<ImageView?>(R.id.logo)
        if (globalTrader) {
            val wlLogo = v.findViewById<View?>(R.id.wl_logo)
            // Reached only in the global-trader build. When white-labeled, the alternate logo view
            // is shown; otherwise the standard logo is shown with a fixed width taken from
            // dimensions.
            if (Control.whiteLabeled()) {
                logo?.visibility = View.GONE
                wlLogo?.visibility = View.VISIBLE
            } else {
                logo?.visibility = View.VISIBLE
                logo?.setImageResource(R.drawable.ib_logo)
                logo?.layoutParams?.width = L.getDimensionPixels(R.dimen.globalTrader_welcome_logo_width)
                wlLogo?.visibility = View.GONE
            }

            v.findViewById<Space?>(R.id.title_top_weighted)?.visibility = View.GONE

            v.findViewById<Space?>(R.id.title_top_fix)?.visibility = View.GONE
        }

        // init IBKey button
        val ibKey = v.findViewById<TextView>(R.id.ib_key)
        if (AllowedFeatures.twoFactorAllowed()) {
            ibKey.setOnClickListener {
                this@ImpactWelcomeFragment.fragmentListener?.onIbKeyClicked()
            }

            ibKeyTextView = ibKey
            updateIbKeyButton()
        } else
            BaseUIUtil.visibleOrGone(ibKey, false)

        Analytics.logEventIfNeeded(Analytics.Event.WELCOME_SCREEN_OPEN)

        val pager = v.findViewById<ViewPager2>(R.id.indicator)

        pager.adapter = CarouselPagerAdapter(context, v)

        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                if (ViewPager2.SCROLL_STATE_DRAGGING == state)
                    Analytics.logEventIfNeeded(Analytics.Event.CAROUSER_INTERACTION)
            }
        })

        // Created after the adapter is set, and kept so that save and restore can be forwarded to
        // it.
        this.carouselController = CarouselController(v, pager, savedInstanceState)

        return v
    }

    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        // Cleared so the fragment holds no view reference once its view is gone; updateIbKeyButton
        // then does nothing.
        this.ibKeyTextView = null
    }

    private fun updateIbKeyButton() {
        // place image in place of single '_' character with \${keyApp}
        ibKeyTextView?.let {
            val extendedText = CL.applyAllWhiteLabeledTags("_ \${keyApp}")
            val text = SpannableString(extendedText)
            val globalTrader = AllowedFeatures.globalTrader()
            val resId = if (globalTrader) R.drawable.ib_key_icon else R.drawable.ic_impact_ib_key
            val img = AppCompatResources.getDrawable(it.context, resId)
            if (img != null) {
                // The icon's side is 1.2 times the text size, so 40px text gives a 48px square
                // icon.
                val size = (1.2f * it.textSize).toInt()
                img.setBounds(0, 0, size, size)

                val span = ImageSpan(img, ImageSpan.ALIGN_BOTTOM)
                // The span covers only index 0, the leading '_'. If the drawable is missing, the
                // plain text with the '_' is shown.
                text.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            it.text = text
        }
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        carouselController?.onSaveInstanceGuarded(outState)
    }

    override fun onViewStateRestoredGuarded(savedInstanceState: Bundle?) {
        super.onViewStateRestoredGuarded(savedInstanceState)
        carouselController?.onViewStateRestoredGuarded(savedInstanceState)
    }

    interface OnWelcomeFragmentListener {
        fun onLoginClicked()
        fun onSignUpClicked(text: CharSequence)
        fun onIbKeyClicked()
    }
}
