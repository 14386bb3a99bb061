package com.lannelor.activity.customereffortscore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import androidx.annotation.UiThread
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.lannelor.handydsa.R
import com.lannelor.impact.customereffortscore.CesConfigurationManager
import com.lannelor.impact.customereffortscore.ImpactCustomerEffortScoreBottomSheet
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import control.AllowedFeatures
import java.util.concurrent.atomic.AtomicBoolean
import utils.FeaturesHelper

/**
 * Hosts the CES web app fragment under a header chosen by the subclass, and expands the sheet when
 * the soft keyboard appears so input stays visible.
 */
abstract class BaseCustomerEffortScoreBottomSheet : TwsBottomSheetDialogFragment(), CustomerEffortScoreWebAppFragment.ICustomerEffortScoreWebAppContainer {

    private var m_nestedScroll : NestedScrollView? = null
    /**
     * Keeps the last seen keyboard state so the layout listener reacts only to changes, not to
     * every layout pass.
     */
    private val m_keboardVisible : AtomicBoolean = AtomicBoolean()

    abstract fun headerLayoutResource() : Int

    @UiThread
    override fun onCreateViewGuarded(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        return layoutInflater.inflate(R.layout.ces_configuration_bottom_sheet_dialog_fragment, viewGroup, false)
    }

    @UiThread
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        m_nestedScroll = view.findViewById(R.id.nested_scroll)

        // Not cancelable, so the sheet closes only through the dismiss button or the web app
        // finishing.
        setCancelable(false)

        val headerStub : ViewStub = view.findViewById(R.id.header_stub)
        headerStub.layoutResource = headerLayoutResource()
        headerStub.inflate()
        // On recreation the child fragment is restored by the fragment manager; adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            val fragment: Fragment = CustomerEffortScoreWebAppFragment()
            val arguments = Bundle()
            // Passes the trigger id through; the child fragment fails in onCreate if this key is
            // missing.
            arguments.putString("BUNDLE_KEY_TRIGGER_ID", requireArguments().getString("BUNDLE_KEY_TRIGGER_ID"))
            fragment.arguments = arguments
            childFragmentManager.beginTransaction().add(R.id.fragment_holder, fragment, "CUSTOMER_EFFORT_WEB_APP_FRAGMENT_TAG").commit()
        }

        // Fires when the header layout's dismiss button is tapped.
        view.findViewById<View>(R.id.dismiss).setOnClickListener {
            // The click is forwarded to the web app first, which may consume it as a back press
            // instead of closing.
            val fragment = childFragmentManager.findFragmentByTag("CUSTOMER_EFFORT_WEB_APP_FRAGMENT_TAG") as CustomerEffortScoreWebAppFragment?
            fragment?.onDismissClicked()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is added in onResume and removed in onPause so it is never registered
        // twice.
        rootView().viewTreeObserver.addOnGlobalLayoutListener(m_listener)
    }

    override fun onPause() {
        super.onPause()
        rootView().viewTreeObserver.removeOnGlobalLayoutListener(m_listener)
    }

    override fun onFinishWebApp() {
        // Allows state loss because the web app may finish while the host is already saving state.
        dismissAllowingStateLoss()
    }

    companion object {
        val TAG: String = BaseCustomerEffortScoreBottomSheet::class.java.name
        const val BUNDLE_KEY_TRIGGER_ID = "BUNDLE_KEY_TRIGGER_ID"

        /**
         * Determines if the provided `trigger` configuration indicates
         * that the Customer Effort Score bottom sheet should be displayed.
         *
         *
         * The Customer Effort Score bottom sheet means that the `CustomerEffortScoreWebAppFragment`
         * will be displayed as part of a [TwsBottomSheetDialogFragment].
         *
         * @param trigger The Customer Effort Score trigger id.
         * @param fragmentManager The fragmentManager that should be used to attempt to show the bottom sheet.
         * @return `true` if the Customer Effort Score bottom sheet should be displayed, `false`
         * otherwise.
         * @see .TAG
         */
        @JvmStatic
        fun showIfTriggerMatches(
            trigger: String,
            fragmentManager: FragmentManager
        ): Boolean {
            // Shows the sheet only when the trigger is configured, no sheet with TAG is already
            // present, and the feature is allowed; otherwise returns false.
            if (CesConfigurationManager.showForKey(trigger)) {
                if (fragmentManager.findFragmentByTag(TAG) == null && FeaturesHelper.instance().customerEffortScoreAllowed()) {
                    val sheet : BaseCustomerEffortScoreBottomSheet = if (AllowedFeatures.impactBuild()) {
                        ImpactCustomerEffortScoreBottomSheet()
                    } else {
                        CustomerEffortScoreBottomSheet()
                    }

                    val arguments = Bundle()
                    arguments.putString(BUNDLE_KEY_TRIGGER_ID, trigger)
                    sheet.arguments = arguments
                    // The trigger is marked as shown before show() runs, so it counts as shown
                    // even if the sheet never gets displayed.
                    CesConfigurationManager.markAsShown(trigger)
                    sheet.show(fragmentManager, TAG)
                    return true
                }
            }
            return false
        }
    }

    private val m_listener : ViewTreeObserver.OnGlobalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Layout callbacks can arrive before onViewCreated sets the scroll view; those are
            // ignored.
            val nestedScroll = m_nestedScroll ?: return

            val keyboardVisible = isKeyboardVisible
            if (m_keboardVisible.get() != keyboardVisible) {
                // Only act on keyboard visibility changes.
                m_keboardVisible.set(keyboardVisible)
                if (keyboardVisible) {
                    // keyboard is visible.

                    // Expand the bottom sheet and skip its collapsed state.
                    val dialog = dialog as BottomSheetDialog?
                    val bottomSheet : View = dialog!!.findViewById(R.id.design_bottom_sheet)!!
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    // Skipping the collapsed state stops the sheet from dropping to its peek
                    // height while typing.
                    behavior.skipCollapsed = true
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED

                    // Scroll to the bottom of the content after a short delay.
                    nestedScroll.postDelayed({
                        // Scrolls to the height of the first child so the lowest content, usually
                        // the focused field, comes into view once the sheet has expanded.
                        nestedScroll.smoothScrollTo(0,
                            nestedScroll.getChildAt(0).height)
                    }, 100L)
                }
            }
        }
    }
}
