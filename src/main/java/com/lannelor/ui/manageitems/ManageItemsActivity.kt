/*
 * Opens a screen that hosts one ManageItemsFragment for a storage key passed in as an intent
 * extra. start puts the key, and an optional transparent flag, into the intent. createFragment
 * reads the key back and passes it to the fragment. Other overrides turn off the nav menu and
 * launchpad and turn on theming and wide-screen support.
 */
package com.lannelor.ui.manageitems

import android.app.Activity
import android.content.Intent
import android.view.View
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.R

/**
 * A simple activity for display of fragments that allows the user to
 * reorder, show/hide items in a list persisted to UserPersistentStorage.
 */
class ManageItemsActivity : BaseSingleFragmentActivity<ManageItemsFragment>() {

    override fun createFragment(): ManageItemsFragment {
        // A missing extras bundle or key yields null, which throws IllegalArgumentException
        // instead of creating a fragment without a key.
        val storageKey = intent.extras?.getString(ManageItemsFragment.STORAGE_KEY_ARGUMENT)
        return if (storageKey != null) ManageItemsFragment.newInstance(storageKey)
        else throw IllegalArgumentException("ManageItemsActivity needs a storage key.")
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun allowShowNavMenu() = false

    override fun onNavMenuClick(view: View) {
        // Clicks on the nav control go back rather than opening a menu.
        onBackPressed()
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, storageKey: String, transparent: Boolean) {
            val intent = Intent(activity, ManageItemsActivity::class.java)
            if (transparent) {
                intent.putExtra("com.lannelor.activity.transparent", true)
            }
            intent.putExtra(ManageItemsFragment.STORAGE_KEY_ARGUMENT, storageKey)
            activity.startActivity(intent)
        }
    }
}
