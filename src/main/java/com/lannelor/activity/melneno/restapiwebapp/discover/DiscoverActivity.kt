/*
 * Builds the launch intent for the discover screen and creates its fragment from that intent.
 * getStartIntent packs a title-carrying data holder and a nested argument bundle into the intent.
 * createFragment later reads the bundle back under the same FRAGMENT_ARGS key, so the key used for
 * writing and for reading must stay the same.
 */
package com.lannelor.activity.melneno.restapiwebapp.discover

import android.content.Context
import android.content.Intent
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.web.RestWebAppDataHolder

class DiscoverActivity : RestWebAppActivity<DiscoverFragment>() {
    override fun createFragment(): DiscoverFragment {
        return DiscoverFragment().apply {
            // This relies on the intent coming from getStartIntent; without that extra the
            // fragment gets no arguments, and requireArguments in DiscoverFragment would throw.
            arguments = intent.getBundleExtra(FRAGMENT_ARGS)
        }
    }

    companion object {
        private const val FRAGMENT_ARGS = "DiscoverActivity.fragmentArgs"

        @JvmStatic
        fun getStartIntent(context: Context, containerId: String?) =
            Intent(context, DiscoverActivity::class.java).apply {
                // Stored as the String "true" rather than a Boolean, so any lookup of this extra
                // has to read it as a String.
                putExtra("no_collapse", "true")

                putExtra(
                    "com.lannelor.activity.webapp.url.data",
                    RestWebAppDataHolder().title(context.getString(R.string.NAVMENU_DISCOVER))
                )

                // containerId may be null here; DiscoverFragment turns a null id into an empty
                // string when it reads it back.
                putExtra(FRAGMENT_ARGS, DiscoverFragment.createArguments(containerId))
            }
    }
}
