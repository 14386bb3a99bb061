/*
 * Turns the adapter's crateBitmapFragment into a function object, called once per invoke.
 */
package com.lannelor.activity.navmenu

import com.lannelor.activity.ibkey.debitcard.BitmapFragment

class BitmapFragmentProvider(private val receiver: NavMenuItemsAdapter) : ()-> BitmapFragment {
    override operator fun invoke(): BitmapFragment = receiver.crateBitmapFragment()
}
