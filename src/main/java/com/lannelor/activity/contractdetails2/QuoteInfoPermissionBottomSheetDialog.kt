/*
 * Shows a bottom sheet of rows describing one contract's quote and permission state: trading
 * permission, contract clarification, market data, a market data upgrade link, trading
 * ineligibility reasons, margin and shortability. newInstance stores the contract's conid-exchange
 * and position strings in the arguments. getSubscription turns those strings into a
 * QuoteInfoPermissionSubscription, which is found or created under a key tied to the host
 * activity. Records then arrive through updateFromRecord, which passes them to every row. Each row
 * looks itself up in the inflated view and decides its own content and visibility. The rows are
 * built in onViewCreated, so a record update that comes before then hits an uninitialized lateinit
 * array and throws.
 */
package com.lannelor.activity.contractdetails2

import account.AllocationDetailsHolder
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.base.ISharedBaseActivity
import com.lannelor.activity.contractdetails.TradingPermissionsTradingUtils
import com.lannelor.handydsa.R
import com.lannelor.handydsa.SubscriptionMgr
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.contractdetails.QuoteInfoPermissionDescriptor
import com.lannelor.shared.columnchooser.ServerIconManager
import com.lannelor.shared.i18n.L
import com.lannelor.shared.md.IRecordListenable
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.FAQUtils
import com.connection.util.BaseUtils
import com.connection.util.BaseUtils.isNotEmpty
import com.connection.util.BaseUtils.isNotNull
import com.connection.util.BaseUtils.isNull
import com.connection.util.ILog
import contract.QuoteInfoAndPermissionWrapper
import control.AllowedFeatures
import control.Control
import control.Record
import java.util.HashMap
import ssoserver.SsoAction

class QuoteInfoPermissionBottomSheetDialog : TwsBottomSheetDialogFragment(), IRecordListenable, IBaseFragment {

    companion object {
        @JvmStatic
        fun newInstance(record: Record): QuoteInfoPermissionBottomSheetDialog {
            val fragment = QuoteInfoPermissionBottomSheetDialog()
            val args = Bundle()
            args.putString("com.lannelor.activity.conidExchange", record.conidExch())
            args.putString("com.lannelor.activity.legs.position", record.positionContextRequest())
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Created in onCreate; each lifecycle callback below forwards to it after calling super.
     */
    private lateinit var m_logic: BaseFragmentLogic

    // Used by the contract clarification row
    private fun contractClarificationText(): String? {
        // Throws if getSubscription has not yet created or found the subscription. The text comes
        // from the subscription, not from the record.
        return m_subscription!!.m_contractClarification
    }

    /**
     * The array order is the order in which updateFromRecord visits the rows; it has no effect on
     * layout.
     */
    private lateinit var m_quoteInfoItems : Array<BaseRow>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        m_logic = BaseFragmentLogic(this)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater,
                                     container: ViewGroup?,
                                     savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.quote_info_permission_bottom_sheet_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each row finds its own subview inside view, so the layout must contain every row id. The
        // activity may be null here, in which case the enable-trading click does nothing. Passing
        // this lets the clarification row read the subscription's text.
        m_quoteInfoItems = arrayOf(
                TradingPermissionItemLogic(view, activity),
                ContractClarificationItemLogic(view, this),
                MarketDataItemLogic(view),
                UpgradeMarketDataLogic(view, logger()),
                TradingIneligibilityReasonsItemLogic(view),
                MarginInfoItemLogic(view),
                ShortabilityItemLogic(view)
        )
    }

    override fun onResume() {
        super.onResume()
        m_logic.onResume()
    }

    override fun onPause() {
        super.onPause()
        m_logic.onPause()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        m_logic.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveInstanceState()
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        // Always reports that no dialog was prepared.
        return false
    }

    /**
     * If the record has no quote info wrapper, every row is hidden and none is updated. Otherwise
     * each row is first made visible and then updated, so a row's update can hide it again; for
     * example, the market data row sets itself GONE when marketData is null. Reversing these two
     * steps would let visibleOrGone overwrite the row's own decision.
     */
    override fun updateFromRecord(record: Record) {
        val quoteInfoAndPermission = record.quoteInfoAndPermission()
        for (item in m_quoteInfoItems) {
            item.visibleOrGone(quoteInfoAndPermission != null)

            if (quoteInfoAndPermission != null) {
                item.update(record, quoteInfoAndPermission)
            }
        }
    }

    override fun findViewById(viewId: Int): View? {
        // Returns null before the view is created and after it is destroyed.
        return view?.findViewById(viewId)
    }

    // ------------------------------------------
    // Support for subscriptions, find,
    // create, etc
    // ------------------------------------------
    private var m_subscription: QuoteInfoPermissionSubscription? = null

    /**
     * Resolution runs in three steps: first the cached field, then a SubscriptionMgr lookup by
     * key, so a recreated fragment reattaches to an existing subscription, and finally a new
     * subscription built from the arguments. requireArguments throws if the fragment was not made
     * through newInstance.
     */
    override fun getSubscription(): QuoteInfoPermissionSubscription? {
        if (m_subscription == null) {
            m_subscription = SubscriptionMgr.getSubscriptionByKey(
                    createSubscriptionKey()) as QuoteInfoPermissionSubscription?
        }

        if (m_subscription == null) {
            val conidExchange = requireArguments().getString("com.lannelor.activity.conidExchange")!!
            val position = requireArguments().getString("com.lannelor.activity.legs.position")!!
            m_subscription = QuoteInfoPermissionSubscription(
                    createSubscriptionKey(),
                    conidExchange,
                    position)
        }

        return m_subscription
    }

    /**
     * When attached, the key nests this class name under the host activity's key, and the cast
     * throws if the host is not an ISharedBaseActivity. When detached, the key holds only the
     * class name, so the two cases produce different keys for the SubscriptionMgr lookup.
     */
    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey {
        val activity = activity
        return if (activity != null) {
            val parentKey = (activity as ISharedBaseActivity).createSubscriptionKey()
            BaseSubscription.SubscriptionKey(QuoteInfoPermissionBottomSheetDialog::class.java.name, parentKey)
        } else {
            BaseSubscription.SubscriptionKey(QuoteInfoPermissionBottomSheetDialog::class.java.name)
        }
    }

    override fun getFragment(): QuoteInfoPermissionBottomSheetDialog {
        return this
    }

    override fun locateSubscription(): BaseSubscription? {
        // Returns only the cached field, with no lookup or creation, so it stays null until
        // getSubscription has run.
        return m_subscription
    }


    /**
     * A row bound to one root view. The fragment sets the visibility, and update may then change
     * it.
     */
    abstract class BaseRow(val m_rootView: View) {
        fun visibleOrGone(visible: Boolean) {
            m_rootView.visibility = if (visible) View.VISIBLE else View.GONE
        }

        abstract fun update(record: Record,
                            quoteInfoAndPermission: QuoteInfoAndPermissionWrapper)
    }


    /**
     * Rows that share the image, title, description and info icon ids. All four are looked up at
     * construction and assigned to non-null properties, so a missing id fails at once.
     */
    abstract class BaseQuoteInfo(rootView: View) : BaseRow(rootView) {
        val m_image: ImageView = rootView.findViewById(R.id.quote_info_image)
        val m_title: TextView = rootView.findViewById(R.id.quote_info_title)
        val m_description: TextView = rootView.findViewById(R.id.quote_info_description)
        private val m_infoIcon: View = rootView.findViewById(R.id.information_icon)

        /**
         * The info icon is shown only when the descriptor has a FAQ tag. Its click opens the FAQ
         * for that tag, with setupViewForFAQ applying the shared build criteria.
         */
        fun displayFaqIcon(rowDescriptor: QuoteInfoPermissionDescriptor.RowDescriptor) {
            if (rowDescriptor.faqTag() != null) {
                m_infoIcon.visibility = View.VISIBLE
                FAQUtils.setupViewForFAQ(m_infoIcon, FAQUtils.s_showFAQBuildCriteria) { _: View? ->
                    FAQUtils.openFaq(
                            rowDescriptor.faqTag(),
                            0
                    )
                }
            } else {
                m_infoIcon.visibility = View.GONE
            }
        }

        fun setIcon(rowDescriptor: QuoteInfoPermissionDescriptor.RowDescriptor) {
            m_image.setImageDrawable(
                    rowDescriptor.getIcon(m_rootView.context)
            )
        }

        /**
         * Builds a LayerDrawable whose layer 0 is a mutated copy of the icon, so resizing it does
         * not change other drawables that share its constant state. The constantState assertion
         * throws for drawables that have none. A badge layer 1 is added only when a descriptor
         * exists and showBadge is true, and isNotBlocked picks which badge icon is drawn. For
         * example, descriptor present, showBadge true and isNotBlocked false gives two layers,
         * with the blocked-variant badge placed at the top end.
         */
        fun addBadgeDecoration(
                isNotBlocked: Boolean,
                showBadge: Boolean,
                descriptor: QuoteInfoPermissionDescriptor.RowDescriptor?,
                iconDrawable: Drawable
        ) {
            val showCheckMark = (descriptor != null) && showBadge

            val layer = if (showCheckMark) {
                val rawBadge = ServerIconManager.getIcon(
                        m_image.context,
                        QuoteInfoPermissionDescriptor.getInstance().getBadgeIconId(isNotBlocked))
                LayerDrawable(arrayOf(iconDrawable.constantState!!.newDrawable().mutate(), rawBadge))
            } else {
                LayerDrawable(arrayOf(iconDrawable.constantState!!.newDrawable().mutate()))
            }

            // Layer 0 is fixed at nav_xl square, inset by component_gap on every side, and
            // centred.
            layer.setLayerSize(0, L.getDimensionPixels(R.dimen.nav_xl), L.getDimensionPixels(R.dimen.nav_xl))
            layer.setLayerInset(0,
                    L.getDimensionPixels(R.dimen.component_gap),
                    L.getDimensionPixels(R.dimen.component_gap),
                    L.getDimensionPixels(R.dimen.component_gap),
                    L.getDimensionPixels(R.dimen.component_gap)
            )

            layer.setLayerGravity(0, Gravity.CENTER)

            // Index 1 exists only when the badge was added, so it is sized and positioned only in
            // that case.
            if (showCheckMark) {
                layer.setLayerSize(1, L.getDimensionPixels(R.dimen.nav_m), L.getDimensionPixels(R.dimen.nav_m))
                layer.setLayerGravity(1, Gravity.TOP or Gravity.END)
            }

            m_image.setImageDrawable(layer)
            // CENTER draws the layered drawable at its own size, without scaling it to the
            // ImageView.
            m_image.scaleType = ImageView.ScaleType.CENTER
        }
    }


    /**
     * Looks up the descriptor row by the marketData id and asserts that it exists. The row's
     * displayCheckmark decides whether a badge is drawn, and the badge variant passed is always
     * the not-blocked one.
     */
    class MarketDataItemLogic(rootView: View) : BaseQuoteInfo(rootView.findViewById(R.id.quote_info_market_data)) {
        override fun update(
                record: Record,
                quoteInfoAndPermission: QuoteInfoAndPermissionWrapper
        ) {
            val marketData = quoteInfoAndPermission.marketData()
            if (marketData != null) {
                val row = QuoteInfoPermissionDescriptor.getInstance().findRowById(marketData)
                val isNotBlocked = row!!.displayCheckmark()
                val iconDrawable = row.getIcon(m_rootView.context)
                addBadgeDecoration(true, isNotBlocked, row, iconDrawable)

                m_title.text = row.topLine()
                m_description.text = row.secondLine()

                displayFaqIcon(row)
            } else {
                // Hides the row after updateFromRecord made it visible.
                m_rootView.visibility = View.GONE
            }
        }
    }


    /**
     * Title and image are fixed at construction. The update reads only the record, not the
     * wrapper, and fills the description with the formatted reasons only when the warning is
     * shown.
     */
    class TradingIneligibilityReasonsItemLogic(rootView: View) : BaseQuoteInfo(rootView.findViewById(R.id.quote_info_trading_ineligibility_reasons)) {
        init {
            m_title.setText(R.string.TRADING_RESTRICTED)
            m_image.setImageResource(R.drawable.ic_not_tradable)
        }

        override fun update(
                record: Record,
                quoteInfoAndPermission: QuoteInfoAndPermissionWrapper) {
            val showWarning = TradingPermissionsTradingUtils.showNonTradeableWarning(record)
            m_rootView.visibility = if (showWarning) View.VISIBLE else View.GONE
            if (showWarning) {
                m_description.text = TradingPermissionsTradingUtils
                        .formatTradingIneligibilityReasons(record.tradingIneligibilityReasons())
            }
        }
    }


    /**
     * m_record keeps the last updated record for the enable-trading click. Before the first
     * update, or with a null activity, the click does nothing.
     */
    class TradingPermissionItemLogic(
            rootView: View,
            activity: FragmentActivity?): BaseQuoteInfo(rootView.findViewById(R.id.quote_info_trading_permission)) {
        private val m_enableTrading: Button = rootView.findViewById(R.id.enable_trading)
        private var m_record : Record? = null

        init {
            m_enableTrading.setOnClickListener {
                m_record?.let { record ->
                    activity?.let { activity ->
                        TradingPermissionsTradingUtils.openEnableTradingPage(
                                record,
                                activity)
                    }
                }
            }

            m_image.setPadding(0, 0, 0, 0)
        }

        override fun update(
                record: Record,
                quoteInfoAndPermission: QuoteInfoAndPermissionWrapper
        ) {
            m_record = record
            val tradingPermission = quoteInfoAndPermission.tradingPermission()
            val tradingPermissionObject = QuoteInfoPermissionDescriptor.getInstance().findRowById(tradingPermission)

            // Without an exchange location icon, the image is left as it was.
            val iconId = record.exchangeLocationIcon()
            if (iconId != null) {
                // The badge variant is not-blocked only when the contract can trade, the account
                // has permission and there are no ineligibility reasons. The badge itself is drawn
                // only when an account exists, no non-tradeable warning applies and the allocation
                // type is ACCOUNT; with no account it is false. The icon lookup asserts non-null.
                val isNotBlocked = record.canTrade() &&
                        TradingPermissionsTradingUtils.hasTradingPermission(record) &&
                        isNull(record.tradingIneligibilityReasons())
                val showCheckMark = Control.instance().account()?.let {
                    !TradingPermissionsTradingUtils.showNonTradeableWarning(record) &&
                        it.type() == AllocationDetailsHolder.AllocationType.ACCOUNT
                } ?: false
                val iconDrawable = ServerIconManager.getIcon(
                        m_image.context,
                        iconId)!!

                addBadgeDecoration(isNotBlocked, showCheckMark, tradingPermissionObject, iconDrawable)
            }


            // For example, underlying "ABC" and exchange "XYZ" give "ABC - XYZ" with "ABC" in
            // bold. An empty exchange leaves "ABC " with a trailing space.
            val listingExchange = if (!record.getExchangeOrListingExchange().isNullOrEmpty())
                "- " + record.getExchangeOrListingExchange()
            else ""

            val underlying = BaseUtils.notNull(record.underlying())

            val spannableString = SpannableString("$underlying $listingExchange")
            spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, underlying.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            m_title.text = spannableString

            val description : String
            val exchangeLocation = record.exchangeLocation()
            // Precedence: if both are present the text is "assetClass - location", otherwise
            // whichever one is present, otherwise empty. For example, "A" and "L" give "A - L".
            description = if (isNotEmpty(record.assetClass()) && isNotEmpty(exchangeLocation)) {
                record.assetClass() + " - " + exchangeLocation
            } else if (isNotEmpty(exchangeLocation)) {
                exchangeLocation
            } else if (isNotEmpty(record.assetClass())) {
                record.assetClass()
            } else {
                ""
            }

            m_description.text = description
            m_description.visibility = if (isNotNull(description)) View.VISIBLE else View.GONE

            // The button appears only for a tradeable contract whose account lacks trading
            // permission while SSO requests are allowed.
            val showEnableTrading = record.canTrade() &&
                    !TradingPermissionsTradingUtils.hasTradingPermission(record) &&
                    AllowedFeatures.canRequestSSO()
            m_enableTrading.visibility = if (showEnableTrading) View.VISIBLE else View.GONE
        }
    }


    /**
     * Starts hidden. A click parses the stored SSO parameter string into a map and opens a browser
     * with a SUBSCRIBE_MAIN action, or logs an error when no parameters have been stored yet.
     */
    class UpgradeMarketDataLogic(rootView: View, logger : ILog) : BaseQuoteInfo(rootView.findViewById(R.id.quote_info_upgrade_market_data)) {
        private var m_ssoServiceParams: String? = null

        init {
            m_rootView.visibility = View.GONE
            m_rootView.setOnClickListener {
                if (m_ssoServiceParams != null) {
                    val keyedParams = HashMap<String, String>()
                    SsoAction.parseSsoParams(keyedParams, m_ssoServiceParams)
                    val action = SsoAction(
                            SsoAction.SUBSCRIBE_MAIN.action(),
                            SsoAction.SUBSCRIBE_MAIN.service(),
                            true,
                            keyedParams)

                    AssoAuthenticator.openBrowser(it.context, action)
                } else {
                    logger.err("rootView click listener. Can't process click. SSO params missed")
                }
            }

            m_title.setText(R.string.UPGRADE_MARKET_DATA)
            m_title.setTextColor(BaseUIUtil.getColorFromTheme(m_title.context, R.attr.colorAccent))
            m_description.setText(R.string.SEE_RECOMMENDED_BUNDLES)
            m_image.setImageResource(R.drawable.dotted_square)
        }

        /**
         * Visible only when marketData is present, SSO is allowed, the descriptor row offers an
         * upgrade and the record supplied SSO parameters. In the else branch the previously stored
         * parameters are kept, not cleared.
         */
        override fun update(record: Record, quoteInfoAndPermission: QuoteInfoAndPermissionWrapper) {
            val marketData = quoteInfoAndPermission.marketData()
            if (marketData != null && AllowedFeatures.canRequestSSO()) {
                m_ssoServiceParams = record.ssoServiceParams()
                val row = QuoteInfoPermissionDescriptor.getInstance().findRowById(marketData)
                // show rootView only if marketData has availableUpgrade == true and SSO param is filled
                m_rootView.visibility = if (row!!.availableUpgrade() && !isNull(m_ssoServiceParams)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            } else {
                m_rootView.visibility = View.GONE
            }
        }
    }


    /**
     * The label is looked up with the same id as the row root, and View.findViewById returns the
     * view itself when its id matches. So the root is the label and must be a TextView. The text
     * comes from the fragment's subscription, which must already exist, while the wrapper's value
     * only gates visibility.
     */
    class ContractClarificationItemLogic(
            rootView: View,
            private val m_quoteInfoBottomSheet: QuoteInfoPermissionBottomSheetDialog)
        : BaseRow(rootView.findViewById(R.id.contract_clarification)) {
        private val m_contractClarificationLabel: TextView = m_rootView.findViewById(R.id.contract_clarification)

        override fun update(record: Record, quoteInfoAndPermission: QuoteInfoAndPermissionWrapper) {
            val contractClarification = quoteInfoAndPermission.contractClarification()
            val contractClarificationText = m_quoteInfoBottomSheet.contractClarificationText()
            var visible = (contractClarification != null) && (contractClarificationText != null)
            if (contractClarification != null && contractClarificationText != null) {
                m_contractClarificationLabel.text = contractClarificationText
            }
            BaseUIUtil.visibleOrGone(m_rootView, visible)
        }
    }


    /**
     * Shown only when the wrapper has a margin information key. With no combined margin value, the
     * description turns INVISIBLE, keeping its space, rather than GONE. Otherwise the description
     * is the row's second line followed by the value, so "X " and "250" give "X 250".
     */
    class MarginInfoItemLogic(rootView: View) : BaseQuoteInfo(rootView.findViewById(R.id.quote_info_margin_info)) {
        override fun update(
                record: Record,
                quoteInfoAndPermission: QuoteInfoAndPermissionWrapper
        ) {
            val marginInformationKey = quoteInfoAndPermission.marginInformation()
            val showMarginInfo = isNotNull(marginInformationKey)
            m_rootView.visibility = if (showMarginInfo) View.VISIBLE else View.GONE
            if (showMarginInfo) {
                val row = QuoteInfoPermissionDescriptor.getInstance().findRowById(marginInformationKey)
                setIcon(row!!)
                m_title.text = row.topLine()
                val marginValue = record.marginCombined()
                BaseUIUtil.visibleOrInvisible(m_description, marginValue != null)
                if (marginValue != null) {
                    m_description.text= row.secondLine() + marginValue
                }
            }
        }
    }

    /**
     * A missing shortable-share count is shown as "0" after the row's second line. Visibility is
     * set last, from the shortability id alone.
     */
    class ShortabilityItemLogic(rootView: View) : BaseQuoteInfo(rootView.findViewById(R.id.quote_info_shortability)) {
        override fun update(
                record: Record,
                quoteInfoAndPermission: QuoteInfoAndPermissionWrapper) {
            val shortability = quoteInfoAndPermission.shortability()
            if (shortability != null) {
                val row = QuoteInfoPermissionDescriptor.getInstance().findRowById(shortability)
                setIcon(row!!)
                m_title.text = row.topLine()
                val shortableShare = record.shortableShares() ?: "0"
                m_description.text  = row.secondLine() + shortableShare
            }
            BaseUIUtil.visibleOrGone(m_rootView, shortability != null)
        }
    }
}
