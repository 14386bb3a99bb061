/*
 * Hosts the scanner filter screen as a single-fragment activity, and its companion starter decides
 * whether the user sees these filters or goes straight to the instrument results. The starter
 * reads the saved stock scanner filters from user persistent storage. If the first saved entry is
 * non-empty, it opens the results activity. Otherwise it opens this activity with the STOCKS
 * ordinal in the intent. createFragment reads that ordinal back to build the filters fragment. The
 * subscription is taken from that fragment, so the fragment must exist before getSubscription is
 * called.
 */
package com.lannelor.activity.scanners

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.R
import com.lannelor.impact.search.scanner.ScannerFiltersFragment
import com.lannelor.impact.search.scanner.ScannerInstrumentsActivity
import com.lannelor.impact.search.scanner.ScannerType
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.persistent.UserPersistentStorage

import utils.S

class ScannerFiltersActivity : BaseSingleFragmentActivity<ScannerFiltersFragment>() {

    override fun getSubscription(): BaseSubscription = fragment()!!.getOrCreateSubscription()

    override fun createFragment(): ScannerFiltersFragment {
        val intent = intent
        val type: ScannerType
        // The key matches the one written by startStockScanner, and -1 marks a missing extra.
        val intType = intent.getIntExtra("com.lannelor.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY", -1)

        if (intType == -1) {
            S.err("No Type is provided in ScannerFiltersActivity's Intent. That is wrong. It must have this value. Fall back to Type.STOCKS.")
            type = ScannerType.STOCKS
        } else {
            // The extra holds an enum ordinal, so it indexes ScannerType.values(); the STOCKS
            // ordinal written by the starter maps back to STOCKS.
            type = ScannerType.values()[intType]
        }

        return ScannerFiltersFragment.createFragment(type, false, true)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        val toolbar = twsToolbar
        // Tapping the toolbar's navigation view finishes the activity; if the toolbar or its view
        // is absent, nothing is wired.
        if (toolbar != null) {
            val navView = toolbar.navigationView
            if (navView != null) {
                navView.setOnClickListener {
                    finish()
                }
            }
        }
    }

    override fun allowShowNavMenu(): Boolean = false

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back

    override fun supportsTheming() = true
    override fun supportsWideScreen(): Boolean  = true

    companion object {
        @JvmStatic
        fun startStockScanner(context: Context) {
            val storage = UserPersistentStorage.instance()
            // Stays null unless non-empty saved filters are found, which selects the fallback
            // below.
            var intent: Intent? = null
            if (storage != null) {
                val type = ScannerType.STOCKS
                val filtersStr = storage.scannerFilters(type.m_name)
                if (filtersStr != null) {
                    // Saved filters exist when the first stored entry is not empty
                    val filters = filtersStr.split("\ufffc")
                    if (filters.isNotEmpty() && filters[0].length > 0) {
                        intent = ScannerInstrumentsActivity.createStartIntent(
                            context, type, false, true
                        )
                    }
                }
            }

            if (intent == null) {
                intent = Intent(context, ScannerFiltersActivity::class.java)
                // Stores the ordinal, not the enum, which is why createFragment indexes values()
                // with it.
                intent.putExtra("com.lannelor.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY", ScannerType.STOCKS.ordinal)
            }

            context.startActivity(intent)
        }
    }
}
