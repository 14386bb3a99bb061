/*
 * Displays an account details screen as a RecyclerView list built from a flat, mutable list of
 * AccountDetailsItem values. Each item's type value becomes the view type, onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder casts the item to the matching
 * subclass and hands it to that holder. The header holder does not use its item's data; it reads
 * the current account and allocation setup from Control. Show-more rows flip a flag on their own
 * item and ask the fragment to show or hide that section's hidden rows. notifyHeaderChanged lets
 * the fragment rebind the header after the account changes elsewhere.
 */
package com.lannelor.impact.account.details

import account.Account

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.impact.portfolio.ia.IAPortfolioUtils
import com.lannelor.shared.account.IExpandableAllocationDialogCallback
import com.lannelor.shared.account.oe2.Oe2AccountBottomSheetDialogFragment
import com.lannelor.shared.account.oe2.Oe2AccountSpinnerHolder
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ssoserver.SsoProdUserSelector
import com.lannelor.shared.ui.AccountAnnotateFieldUtil
import com.lannelor.shared.ui.component.PrivacyModeTextView
import com.lannelor.shared.ui.table.AdjustableTextView
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils

import control.AllowedFeatures
import control.Control

import ssoserver.SsoAction

import utils.S

/**
 * A single RecyclerView adapter class for the Account Details list,
 * It converts its data class to the right data holder + appropriate view holder.
  */

class AccountDetailsListAdapter(
    private val m_fragment: AccountDetailsFragment,
    var items : MutableList<AccountDetailsItem>): RecyclerView.Adapter<AccountDetailsListAdapter.AccountDetailsViewHolder>() {
    // Base view holder class
    abstract class AccountDetailsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    // View Holder for the Header view
    inner class HeaderViewHolder(view: View) : AccountDetailsViewHolder(view) {
        private val m_accountIcon = view.findViewById<ImageView>(R.id.accountIcon)
        private val m_accountTextPrimary = view.findViewById<AdjustableTextView>(R.id.accountTextPrimary)
        private val m_accountTextSecondary = view.findViewById<PrivacyModeTextView>(R.id.accountTextSecondary)
        private val m_manageAccountButton = view.findViewById<Button>(R.id.manageAccountButton)
        private val m_iaButton = view.findViewById<Button>(R.id.iaButton)
        private val m_ibkrIcon = view.findViewById<ImageView>(R.id.ibkrIcon)
        private val m_accountSpinner = view.findViewById<ImageView>(R.id.SpinnerAccount)
        private val m_accountChooserContainer = view.findViewById<View>(R.id.accountInfoContainer)
        /**
         * Callback for the system account chooser. Picking an account only relabels this header,
         * the allowed allocation id list is always empty, and dismissing does nothing.
         */
        private val m_accChooserListener: IExpandableAllocationDialogCallback =
            object : IExpandableAllocationDialogCallback {
                override fun onAllocationSelected(account: Account) =
                    updateAccountLabel(account)

                override fun allowedAllocationIds(): List<String> = emptyList()

                override fun onDismissed() {}
            }

        /**
         * Runs once per created holder, not on every bind, so the manage, IA and lite/pro icon
         * settings stay fixed until RecyclerView creates a new header holder.
         */
        init {
            // The manage button shows only when account management is enabled and navigation is
            // not limited.
            m_manageAccountButton.visibility = if (ImpactUtils.showAccountMgmt() && !AllowedFeatures.limitedNavigation()) View.VISIBLE else View.GONE
            // select() runs one of the user-kind callbacks. Prod and paper users get the browser
            // listener. For applicant users, the base selector's onApplicantUser behaviour is
            // deferred until the button is clicked.
            object: SsoProdUserSelector(m_fragment.parentFragmentManager) {
                override fun onProdUser() = setManageAccountListener()
                override fun onPaperUser() = setManageAccountListener()
                override fun onApplicantUser() {
                    m_manageAccountButton.setOnClickListener { super.onApplicantUser() }
                }
            }.select()
            if (!Control.instance().allowedFeatures().hasIAPartition()) {
                m_iaButton.visibility = View.GONE
            } else {
                m_iaButton.visibility = View.VISIBLE
                m_iaButton.setOnClickListener { IAPortfolioUtils.openIA(m_iaButton.context) }
            }

            // The lite/pro icon appears only when config allows it and the app is not
            // white-labeled.
            if (Config.INSTANCE.liteProIconAllowed() && !Control.whiteLabeled()) {
                BaseUIUtil.visibleOrGone(m_ibkrIcon, true)
                m_ibkrIcon.setImageResource(BaseUIUtil.getLiteProImage(view.context))
            } else {
                BaseUIUtil.visibleOrGone(m_ibkrIcon, false)
            }
        }

        fun setManageAccountListener() {
            m_manageAccountButton.setOnClickListener { AssoAuthenticator.openBrowser(it.context, SsoAction.ACCOUNT_SETTINGS) }
        }
        /**
         * The header item carries nothing used here; both the chooser state and the label come
         * from Control at bind time.
         */
        fun onBindViewHolder(data: AccountDetailsItem.HeaderItem) {
            updateAccountChooserContainer()
            updateAccountLabel(Control.instance().account())
        }

        fun updateAccountChooserContainer() {
            // The chooser, and the spinner arrow below, are offered only when the allocation setup
            // is not single-account.
            val showChooser = !Control.instance().allocatDataHolder().singleAccountSetup()
            if (showChooser) {
                // A listener set while several accounts existed is cleared if the setup later
                // becomes single-account.
                m_accountChooserContainer?.setOnClickListener { Oe2AccountBottomSheetDialogFragment.showSystemAccountChooser(
                    m_fragment.parentFragmentManager,
                    false,
                    m_accChooserListener
                    ) }
            } else {
                m_accountChooserContainer?.setOnClickListener(null)
            }
            // The arrow's visibility follows the same flag as the click listener, so the header
            // never shows an arrow without a working chooser.
            m_accountSpinner?.visibility = if (showChooser) View.VISIBLE else View.GONE
        }

        /**
         * Also called from the chooser callback with the chosen account. The icon reflects whether
         * the client is a read-only paid user, independent of which account is passed.
         */
        fun updateAccountLabel(account: Account?) {
            m_accountIcon.setImageResource(if(Client.instance().isReadOnlyPaidUser())
                R.drawable.ic_impact_readonly else R.drawable.ic_impact_account_2)
            Oe2AccountSpinnerHolder.updateAccountLabels(
                m_accountTextSecondary,
                m_accountTextPrimary,
                account)

            PrivacyModeTextView.adjustPrivacyModeForAccount(m_accountTextPrimary, account)
        }

    }
    // View holder for the Section Header view
    inner class SectionHeaderViewHolder(view: View) : AccountDetailsViewHolder(view) {
        private val m_title = view.findViewById<TextView>(R.id.sectionTitle)
        fun onBindViewHolder(data: AccountDetailsItem.SectionHeaderItem) {
            m_title.text = data.title
        }
    }
    // View holder for the DataRow view
    inner class DataRowViewHolder(private val view: View) : AccountDetailsViewHolder(view)  {
        private val m_name = view.findViewById<TextView>(R.id.dataRowName)
        private val m_value = view.findViewById<AdjustableTextView>(R.id.dataRowValue)
        private val m_warningIcon = view.findViewById<ImageView>(R.id.exLiqWarning)
        /**
         * Both colours are resolved once from the row view's theme when the holder is created,
         * then reused on every bind.
         */
        private val m_warningYellow = BaseUIUtil.getColorFromTheme(view, R.attr.highlight_color_10)
        private val m_accentColor = BaseUIUtil.getColorFromTheme(view, android.R.attr.colorAccent)
        private val m_divider: View = view.findViewById(R.id.account_details_divider)

        init {
            // On each layout of the warning icon, its hit rect in parent coordinates is grown on
            // every side and installed as the parent's TouchDelegate. This replaces any delegate
            // the parent had. For example, an icon spanning x 100..124 with an extension of 12 px
            // becomes touchable over 88..136.
            m_warningIcon.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
                val parentRect = Rect()
                view.getHitRect(parentRect)
                (view.parent as View).apply {
                    // Negated because Rect.inset with a negative amount enlarges the rect.
                    val d = (-view.resources.getDimensionPixelSize(R.dimen.impact_logo_touch_extension))
                    parentRect.inset(d, d)
                    touchDelegate = TouchDelegate(parentRect, view)
                }
            }
        }

        fun onBindViewHolder(data: AccountDetailsItem.DataRowItem) {
            val value = if (BaseUtils.isNotEmpty(data.value)) data.value else ""
            // Style flags are found by substring match on the styles string; a null styles value
            // means neither flag.
            val isNetLiqValue = data.styles?.contains("GREEN_RED_FG") ?: false
            val isAmount = data.styles?.contains("AMOUNT") ?: false
            // Any base currency other than exactly "USD", including null, counts as an anchor
            // currency. "EUR" gives symbol "EUR" with anchor true, while "USD" gives "$".
            val anchorCurrency = data.baseCurrency != "USD"
            val currencySymbol = if (anchorCurrency) BaseUtils.notNull(data.baseCurrency) else "$"
            m_name.text = data.name
            // Only AMOUNT-styled rows with a non-empty value go through currency formatting; all
            // other rows show the raw or empty text.
            m_value.text = if (isAmount && BaseUtils.isNotEmpty(value)) BaseUIUtil.formatCurrency(value, currencySymbol, ",", isNetLiqValue, anchorCurrency) else value
            S.log("Bind ${data.name}, highlighted=$isNetLiqValue", true)
            if(isNetLiqValue) {
                // The sign is read from the raw value with commas stripped: "-1,234.50" becomes
                // -1234.5 and is shown as negative. Text that does not parse falls back to 0.0 and
                // is coloured as positive.
                val attrId = if((value.replace(",", "").toDoubleOrNull() ?: 0.0) >= 0) R.attr.positive else R.attr.negative
                m_value.setTextColor(BaseUIUtil.getColorFromTheme(m_fragment?.context,attrId))
            } else {
                // The default colour is set explicitly so a recycled holder does not keep a green
                // or red colour from an earlier row.
                m_value.setTextColor(BaseUIUtil.getColorFromTheme(m_fragment?.context,R.attr.impact_fg_strong))
            }

            val anno = data.complianceAnnotate
            // Rows whose compliance annotation has the structured property "af.foh" get a yellow
            // background and an accent-tinted icon. Other rows reset both so recycled holders lose
            // the highlight.
            if (anno?.structuredProperty() == "af.foh") {
                view.setBackgroundColor(m_warningYellow)
                m_warningIcon.setImageTintList(ColorStateList.valueOf(m_accentColor))
            } else {
                view.setBackgroundColor(Color.TRANSPARENT)
                m_warningIcon.setImageTintList(null)
            }

            // The last row of the list has no divider below it.
            m_divider.visibility = if(data.isLast) View.GONE else View.VISIBLE

            // The bottom margin is set on the last row and reset on every other row, so a recycled
            // holder that once showed a last row does not keep the extra margin.
            run {
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.bottomMargin = if(data.isLast) L.getDimensionPixels(
                    R.dimen.impact_xxxl) else 0
                view.layoutParams = layoutParams
            }
            // The warning icon is passed as both target views for the annotation, tagged with this
            // page and row name.
            AccountAnnotateFieldUtil.applyAnnotation(anno, m_warningIcon, m_warningIcon, "AccountPage", data.name)

        }
    }
    // View holder for the Show more / Show less row
    inner class ShowMoreViewHolder(view: View) : AccountDetailsViewHolder(view) {
        private val m_showMore = view.findViewById<TextView>(R.id.sectionShowMore)
        fun onBindViewHolder(data: AccountDetailsItem.ShowMoreItem) {
            // The label comes from the item's stored state, so a recycled holder shows the right
            // text for its new item.
            updateText(data.isShown)

            // The listener is replaced on every bind, so it always toggles the item currently
            // bound rather than an earlier one.
            m_showMore.setOnClickListener {
                // -1 is RecyclerView's no-position value; clicks on a row being removed or not yet
                // laid out are ignored.
                if (adapterPosition != -1) {
                    // The flag lives on the item, so the toggled state survives scrolling and
                    // rebinding. The fragment receives the section index and this row's position
                    // to show or hide that section's entries.
                    data.isShown = !data.isShown
                    updateText(data.isShown)
                    if (m_fragment != null) {
                        m_fragment.toggleHiddenEntries(data.isShown, data.sectionIndex, adapterPosition)
                    }
                }
            }
        }
        /**
         * True means the hidden entries are currently shown, so the row offers "show less".
         */
        fun updateText(hiddenEntriesVisible : Boolean ) {
            val resourceId = if (hiddenEntriesVisible) R.string.SHOW_LESS else R.string.SHOW_MORE
            m_showMore.text = L.getString(resourceId)
        }
    }


    /**
     * The holder type was chosen from the same item's type in getItemViewType, so each cast
     * matches unless the item list changed without a notify. An unknown holder type throws.
     */
    override fun onBindViewHolder(holder: AccountDetailsViewHolder, position: Int) {
        val data = items[position]
        when (holder) {
            is HeaderViewHolder -> holder.onBindViewHolder(data as AccountDetailsItem.HeaderItem)
            is SectionHeaderViewHolder -> holder.onBindViewHolder(data as AccountDetailsItem.SectionHeaderItem)
            is DataRowViewHolder -> holder.onBindViewHolder(data as AccountDetailsItem.DataRowItem)
            is ShowMoreViewHolder -> holder.onBindViewHolder(data as AccountDetailsItem.ShowMoreItem)
            else -> throw IllegalArgumentException("onBindViewHolder() called with unknown holder type")
        }
    }

    /**
     * Layouts are inflated against the parent for layout params but not attached, since
     * RecyclerView attaches the view itself. An unknown view type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountDetailsViewHolder {
        return when (viewType) {
            AccountDetailsItem.Type.HEADER.value -> HeaderViewHolder(LayoutInflater
                .from(m_fragment.context)
                .inflate(R.layout.impact_account_details_header, parent, false))
            AccountDetailsItem.Type.SECTION_HEADER.value -> SectionHeaderViewHolder(LayoutInflater
                .from(m_fragment.context)
                .inflate(R.layout.impact_account_details_section_header, parent, false))
            AccountDetailsItem.Type.DATA_ROW.value -> DataRowViewHolder(LayoutInflater
                .from(m_fragment.context)
                .inflate(R.layout.impact_account_details_data_row, parent, false))
            AccountDetailsItem.Type.SHOW_MORE.value -> ShowMoreViewHolder(LayoutInflater
                .from(m_fragment.context)
                .inflate(R.layout.impact_account_details_section_show_more, parent, false))
            else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type.value

    /**
     * Rebinds the first HEADER row so it re-reads the account and chooser state from Control. With
     * no header in the list, indexOf(null) returns -1 and that position is passed to
     * notifyItemChanged.
     */
    fun notifyHeaderChanged() {
        val header = items.firstOrNull { it.type == AccountDetailsItem.Type.HEADER }
        notifyItemChanged(items.indexOf(header))
    }

    companion object
}
