package com.lannelor.impact.carbonoffsets

import android.os.Bundle

import com.lannelor.impact.lens.ImpactContainerForWebAppWithAccountSelector
import com.lannelor.shared.util.WebHtmlUtil
import com.lannelor.shared.web.RestWebAppDataHolder
import com.connection.util.BaseUtils

class CarbonOffsetsContainerFragment :
    ImpactContainerForWebAppWithAccountSelector<CarbonOffsetsWebAppFragment>() {
    override fun createChildWebAppFragment(): CarbonOffsetsWebAppFragment {
        // Passes the container's own arguments through unchanged, so the child sees the same web
        // app init data.
        return CarbonOffsetsWebAppFragment.getInstance(getArguments())
    }

    companion object {
        /**
         * Returns true if the web app init data in the bundle has no relative URL, so the web app starts at its root
         */
        fun isWebAppRoot(arguments: Bundle?): Boolean {
            val initData: RestWebAppDataHolder? =
                WebHtmlUtil.webAppInitDataFromBundle(arguments)
            return BaseUtils.isNull(initData?.relUrl())
        }
    }
}
