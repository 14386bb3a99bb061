package com.lannelor.impact.search.scanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.activity.scanners.ScannerFiltersActivity
import com.lannelor.handydsa.R
import com.lannelor.impact.quotes.ImpactQuotesPredefinedFragment
import com.lannelor.impact.search.scanner.ScannerFiltersSubscription.Option
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.persistent.UserPersistentStorage

import org.json.JSONObject

import utils.S

/**
 * [BaseSingleFragmentActivity] that contains a list of resolved contracts of selected instruments of Scanner. Also it
 * optionally has "Filters..." button which opens [ScannerFiltersActivity].
 *
 * See [ScannerInstrumentsFragment]
 */
class ScannerInstrumentsActivity : BaseSingleFragmentActivity<ScannerInstrumentsFragment>(),
    ImpactQuotesPredefinedFragment.IQueryContractActivity {
    override fun createFragment(): ScannerInstrumentsFragment {
        // The fragment gets the bundle built by createStartIntent; onNewIntentGuarded replaces it
        // when the activity is reused.
        return ScannerInstrumentsFragment().also { it.arguments = intent.getBundleExtra(ARGUMENTS_KEY) }
    }

    override fun customTitleLayoutId(): Int {
        // The custom title layout, which holds the filters button, is used only when opening
        // filters is allowed.
        return if (intent
                .getBooleanExtra(CAN_OPEN_FILTERS_KEY, false)
        ) {
            R.layout.window_title_scanner_instrument
        } else {
            R.layout.window_title_nofyi_back
        }
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun supportsWideScreen(): Boolean {
        return true
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        setupTitleText()
        setupBackPressed()

        // The button is looked up only when enabled, and only in the title layout chosen by
        // customTitleLayoutId().
        if (intent.getBooleanExtra(CAN_OPEN_FILTERS_KEY, false)) {
            findViewById<View>(R.id.filters)?.let {
                it.setOnClickListener { _ ->
                    Intent(this, ScannerFiltersActivity::class.java).apply {
                        // An existing filters screen in the task is brought back instead of
                        // stacking a new one.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // The scanner type is passed on as an ordinal; -1 means this activity got
                        // none.
                        putExtra(TYPE_KEY, intent.getIntExtra(TYPE_KEY, -1))
                    }
                        .also { startActivity(it) }
                }
            }
        }
    }

    /**
     * Sets up titleText of the window according to the provided type.
     */
    private fun setupTitleText() {
        // TYPE_KEY holds a ScannerType ordinal; -1 means it is missing, and the title then falls
        // back to STOCKS and logs an error. An out-of-range ordinal throws.
        val type = intent.getIntExtra(TYPE_KEY, -1)
            .takeIf { it != -1 }
            ?.let { ScannerType.values()[it] }
            ?: ScannerType.STOCKS.also {
                S.err(
                    "No Type is provided in ScannerResultsActivity's Intent." +
                            " That is wrong. It must have this value. Fall back to Type.STOCKS."
                )
            }
        setTitle(type.m_actionStringId)
    }

    /**
     * Makes the toolbar's BACK button act as a regular back press.
     */
    private fun setupBackPressed() {
        twsToolbar?.navigationView?.setOnClickListener { onBackPressed() }
    }

    override fun exitActivity(contractSelectedParcelable: ContractSelectedParcelable) {
        setResult(Activity.RESULT_OK, createResult(contractSelectedParcelable))
        finish()
    }

    override fun onNewIntentGuarded(intent: Intent) {
        super.onNewIntentGuarded(intent)

        // With SINGLE_TOP the running fragment gets the new arguments here instead of being
        // recreated.
        fragment()?.apply { arguments = intent.getBundleExtra(ARGUMENTS_KEY) }
    }

    companion object {
        const val TYPE_KEY =
            "com.lannelor.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY"
        private const val CAN_OPEN_FILTERS_KEY =
            "com.lannelor.impact.search.scanner.ScannerInstrumentsActivity.CAN_OPEN_FILTERS_KEY"
        private const val ARGUMENTS_KEY =
            "com.lannelor.impact.search.scanner.ScannerInstrumentsActivity.ARGUMENTS_KEY"
        private const val RESULT_KEY =
            "com.lannelor.impact.search.scanner.ScannerInstrumentsActivity.RESULT_KEY"

        /**
         * Creates new Intent to start [ScannerInstrumentsActivity] with the Options saved in [UserPersistentStorage].
         *
         * @param context the current Context.
         * @param type of the ScannerResults list.
         * @param p_enableNFYIRightAfterLoading passed to [ScannerInstrumentsFragment.createFragmentBundle].
         * @param p_enableOpenFiltersButton indicates is the "Open Filters" button enabled or not.
         * @return an Intent that starts [ScannerInstrumentsActivity].
         */
        @JvmStatic
        fun createStartIntent(
            context: Context,
            type: ScannerType,
            p_enableNFYIRightAfterLoading: Boolean,
            p_enableOpenFiltersButton: Boolean
        ) = ArrayList<Option>().also { options ->
            UserPersistentStorage.instance()?.run {// Options previously saved for this scanner type
                // Unlike setSelectedOptionIds, a null stored value throws here because of !!, and
                // a bad JSON piece throws JSONException. Pieces are split on U+FFFC.
                scannerFilters(type.m_name)!!.split("\ufffc").forEach { optionJsonString ->
                    if (optionJsonString.isNotEmpty())
                        // Full Option objects are rebuilt here, not just ids, because the fragment
                        // bundle takes the options themselves.
                        options += Option(JSONObject(optionJsonString))
                }
            }
        }.let {
            createStartIntent(
                context,
                type,
                it,
                p_enableNFYIRightAfterLoading,
                p_enableOpenFiltersButton
            )
                .apply {
                    // An existing instance on top is reused and receives the new data via onNewIntent.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
        }

        /**
         * Creates new Intent to start [ScannerInstrumentsActivity] with the specified Options of
         * the ScannerFilter's.
         *
         * @param context the current Context.
         * @param type of the ScannerResults list.
         * @param options selected options of the ScannerFilter's.
         * @param p_enableNFYIRightAfterLoading passed to [ScannerInstrumentsFragment.createFragmentBundle].
         * @param p_enableOpenFiltersButton indicates is the "Open Filters" button enabled or not.
         * @return an Intent that starts [ScannerInstrumentsActivity].
         */
        @JvmStatic
        fun createStartIntent(
            context: Context,
            type: ScannerType,
            options: ArrayList<Option>,
            p_enableNFYIRightAfterLoading: Boolean,
            p_enableOpenFiltersButton: Boolean
        ): Intent {
            return Intent(
                context,
                ScannerInstrumentsActivity::class.java
            )
                .apply {
                    // The ordinal is stored, so reading it back depends on the order of
                    // ScannerType constants.
                    putExtra(TYPE_KEY, type.ordinal)

                    putExtra(CAN_OPEN_FILTERS_KEY, p_enableOpenFiltersButton)

                    putExtra(
                        ARGUMENTS_KEY,
                        ScannerInstrumentsFragment.createFragmentBundle(
                            type,
                            options,
                            p_enableNFYIRightAfterLoading
                        )
                    )
                }
        }

        /**
         * Creates the result Intent that this activity passes to [setResult].
         *
         * @param contractSelectedParcelable data object to put into the Intent.
         * @return result Intent of the [ScannerInstrumentsActivity].
         */
        fun createResult(contractSelectedParcelable: ContractSelectedParcelable?): Intent {
            return Intent()
                .putExtra(RESULT_KEY, contractSelectedParcelable)
        }

        /**
         * Extracts the resolved contract from the Intent. Usually the Intent comes from
         * the "onActivityResult(...)" method of Activity or Fragment.
         *
         * @param data Intent from which the resolved contract must be extracted.
         * @return resolved contract wrapped into [ContractSelectedParcelable]. Or null if the specified Intent don't
         *  contain the expected data i.e. the result is invalid.
         */
        @JvmStatic
        fun getResult(data: Intent): ContractSelectedParcelable? {
            // Returns null when the result Intent has no RESULT_KEY extra, for example after the
            // user left without picking a contract.
            return data.getParcelableExtra(RESULT_KEY)
        }
    }
}
