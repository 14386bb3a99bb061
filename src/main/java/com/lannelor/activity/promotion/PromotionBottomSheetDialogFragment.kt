/*
 * Shows a bottom sheet that hosts the promotion web app. `show` copies every app-open parameter
 * into the fragment's arguments as strings. Once the view exists, `onViewCreated` reads
 * "push_type" and "campaign_params" back from those arguments and builds a `RestWebAppDataHolder`
 * from them. It then hands the holder to a child `PromotionWebAppFragment`, so `show` (or any
 * caller that sets the same arguments) must run first.
 */
package com.lannelor.activity.promotion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.lannelor.handydsa.R
import com.lannelor.shared.app.AppStartupParamsMgr
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.LinksUtils
import com.lannelor.shared.web.RestWebAppDataHolder

class PromotionBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.single_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dataHolder = RestWebAppDataHolder()
        dataHolder.baseUrl(LinksUtils.getPromotionWebAppUrl())
        // `requireArguments()` throws if no arguments were set; a missing "push_type" key gives a
        // null relative URL.
        dataHolder.relUrl(requireArguments().getString("push_type"))
        // The campaign parameters string goes through unchanged as the single query parameter
        // "campaign_params", and is null if the key is absent.
        dataHolder.uriQuery(mapOf("campaign_params" to requireArguments().getString("campaign_params")))
        dataHolder.skipSsoAuthentication(true)
        val webAppFragment = PromotionWebAppFragment()
        val args = Bundle()
        // The holder travels to the child as a Parcelable under this exact key string.
        args.putParcelable("com.lannelor.activity.webapp.url.data", dataHolder)
        webAppFragment.arguments = args
        // The child is added through `childFragmentManager` into the holder view of
        // `single_fragment`, so it belongs to this sheet rather than to the host activity.
        childFragmentManager.beginTransaction().add(R.id.fragment_holder, webAppFragment).commit()
    }

    companion object {
        private const val PROMOTION_TAG = "promotion"

        @JvmStatic
        fun show(fragmentManager: FragmentManager) {
            val args = Bundle()
            AppStartupParamsMgr.instance().appOpenParams().forEach {
                // Each key and value is cast to `String?`, so any non-string entry in the app-open
                // params throws `ClassCastException` here.
                args.putString(it.key as String?, it.value as String?)
            }
            PromotionBottomSheetDialogFragment().apply {
                arguments = args
            }.show(fragmentManager, PROMOTION_TAG)
        }
    }
}
