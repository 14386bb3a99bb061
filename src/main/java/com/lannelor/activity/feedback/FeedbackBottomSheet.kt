/*
 * Shows the feedback web app inside a bottom sheet dialog and expands the sheet when the soft
 * keyboard appears. showFeedback passes the screen name through the arguments. onViewCreated wraps
 * it in a RestWebAppDataHolder for a child FeedbackWebAppFragment, which is added only on first
 * creation. A global-layout listener, registered in onResume and removed in onPause, watches
 * keyboard visibility. On each change from hidden to shown it expands the sheet and scrolls to the
 * end of the content. The child calls onFinishWebApp to dismiss the sheet.
 */
package com.lannelor.activity.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager

import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.web.RestWebAppDataHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import control.AllowedFeatures

import java.util.concurrent.atomic.AtomicBoolean

class FeedbackBottomSheet : TwsBottomSheetDialogFragment() {

    companion object {
        private const val TAG = "FeedbackBottomSheet"
        /**
         * Resolves to "FeedbackBottomSheet.ScreenName".
         */
        private const val SCREEN_NAME = "${TAG}.ScreenName"
        private const val CHILD_TAG = "FeedbackWebAppFragment"

        @JvmStatic
        fun showFeedback(fragmentManager: FragmentManager, screenName: String?) {
            FeedbackBottomSheet().apply {
                // A null screenName is stored as is, and getString later returns null for it.
                arguments = bundleOf(SCREEN_NAME to screenName)
            }.show(fragmentManager, TAG)
        }
    }

    /**
     * Last keyboard state seen by the listener, so it reacts only to changes and not to every
     * layout pass.
     */
    private val keyboardVisible = AtomicBoolean(false)
    private var nestedScroll: NestedScrollView? = null

    override fun getTheme(): Int {
        // Only impact builds override the theme. Other builds use the base class theme.
        return if (AllowedFeatures.impactBuild())
            R.style.ThemeOverlay_Impact_BottomSheetDialog_SoftInputMode
        else super.getTheme()
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.scrollable_single_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skipped on recreation because the child fragment manager restores the child under
        // CHILD_TAG, and adding it again would create a duplicate.
        if (savedInstanceState == null) {
            val fragment = FeedbackWebAppFragment().apply {
                arguments = bundleOf(
                    "com.lannelor.activity.webapp.url.data" to RestWebAppDataHolder()
                        .srcProcess(this@FeedbackBottomSheet.requireArguments().getString(SCREEN_NAME))
                )
            }
            childFragmentManager
                .beginTransaction()
                .add(R.id.fragment_holder, fragment, CHILD_TAG)
                .commit()
        }
        // Cached for the layout listener, which does nothing while this is null.
        nestedScroll = view.findViewById(R.id.nested_scroll)
    }

    override fun onResume() {
        super.onResume()
        val view = rootView()
        // Added on each resume and removed on each pause, so one registration is active while the
        // sheet is in the foreground.
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val nestedScroll = nestedScroll ?: return@OnGlobalLayoutListener
        val keyboardVisible = isKeyboardVisible()
        // compareAndSet succeeds only when the stored state differs from the current one. A change
        // from false to true expands the sheet, while a change from true to false just records the
        // new state.
        if (this.keyboardVisible.compareAndSet(!keyboardVisible, keyboardVisible) && keyboardVisible) {
            // Once the keyboard shows, expand the sheet and scroll its content to the bottom
            val bottomSheetDialog = dialog as BottomSheetDialog
            // Throws if the dialog has no design_bottom_sheet view.
            val bottomSheet =
                bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // With skipCollapsed set, dragging down from expanded hides the sheet instead of
            // stopping at the collapsed height.
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Posts the scroll 100 ms later to the height of the first child, which is the bottom
            // of the content.
            nestedScroll.postDelayed({
                nestedScroll.smoothScrollTo(0, nestedScroll.getChildAt(0).height)
            }, 100)
        }
    }

    override fun onPause() {
        super.onPause()
        val view = rootView()
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener)
    }

    fun onFinishWebApp() {
        // Dismisses without throwing even if the host state has already been saved.
        dismissAllowingStateLoss()
    }
}
