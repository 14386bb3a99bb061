/*
 * Presents the promo web app in a bottom sheet. newInstance puts the promo type in the arguments,
 * and onViewCreated passes those same arguments to an embedded ImpactPromoWebAppFragment so it can
 * read the type.
 */
package com.lannelor.impact.promo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class ImpactPromoBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    companion object {
        const val TAG = "promo"

        /**
         * The type is stored under the web fragment's PROMO_TYPE key, because the child fragment
         * reads it from that key.
         */
        @JvmStatic
        fun newInstance(type: ImpactPromoWebAppType): ImpactPromoBottomSheetDialogFragment {
            val dialog = ImpactPromoBottomSheetDialogFragment()
            val args = Bundle()
            args.putSerializable(ImpactPromoWebAppFragment.PROMO_TYPE, type)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.scrollable_single_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The child is added only on first creation. After recreation the child fragment manager
        // restores the existing child, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            val fragment: Fragment = ImpactPromoWebAppFragment()
            fragment.arguments = arguments
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_holder, fragment)
                .commit()
        }
    }
}
