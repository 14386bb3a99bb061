/*
 * Supplies the impact search screen's type-ahead result list. setData turns each
 * TypeGroupSubsection into a TypeAheadInstrument after one leading ImpactTypeAheadHeader, starts
 * logo downloads for stock subsections and refreshes the list. Each item's type picks the holder:
 * 0 gives a ContractViewHolder and 5 a HeaderViewHolder. A contract row shows the symbol with an
 * optional exchange, the company name, a logo and a quick-add button that reflects whether the
 * quote is on the first watchlist page. Row taps and quick-add taps both go through
 * onDerivativeClicked to the activity.
 */
package com.lannelor.impact.search

import amc.persistent.QuotePersistentItem

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.activity.selectcontract.BaseQueryContractActivity
import com.lannelor.activity.selectcontract.ContractTypesAdapter
import com.lannelor.activity.selectcontract.typeahead.BaseTypeAhead
import com.lannelor.activity.selectcontract.typeahead.TypeAheadDerivative
import com.lannelor.activity.selectcontract.typeahead.TypeAheadInstrument
import com.lannelor.handydsa.R
import com.lannelor.impact.column.ImpactColumnNames
import com.lannelor.shared.activity.storage.WatchlistSyncHelper
import com.lannelor.shared.i18n.L
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.persistent.QuotePagePersistentItem
import com.lannelor.shared.ui.MultiViewTypeAdapter
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils

import contract.ConidEx
import contract.ContractSelector
import contract.OptionsWizardMode
import contract.TypeGroupSection
import contract.TypeGroupSubsection

import java.util.regex.Pattern

import utils.S

class ImpactTypeAheadResultAdapter(activity: BaseQueryContractActivity, listener: ContractTypesAdapter.OnShowRestrictedSecTypesClickListener)
  : MultiViewTypeAdapter<Any?, MultiViewTypeAdapter.ViewHolder<Any?>>(),
    BaseQueryContractActivity.ITypeAheadResultAdapter
{
  val m_layoutInflater: LayoutInflater
  // Stays null until data is set; getItemCount then reports 0, but getData and getPosition
  // dereference it with !! and throw.
  var m_adapterData: List<*>? = null

  val m_listener: ContractTypesAdapter.OnShowRestrictedSecTypesClickListener
  val m_activity: BaseQueryContractActivity

  init {
    m_activity = activity
    m_layoutInflater = LayoutInflater.from(activity)
    m_listener = listener
  }

  override fun getPosition(o: Any?): Int {
    // The cast fails for anything that is not a BaseTypeAhead; an item not in the list gives -1
    // from indexOf.
    return getPosition(o as BaseTypeAhead)
  }

  override fun getData(i: Int): BaseTypeAhead {
    return m_adapterData!![i] as BaseTypeAhead
  }

  fun getPosition(typeAhead: BaseTypeAhead): Int {
    return m_adapterData!!.indexOf(typeAhead)
  }

  override fun getItemCount(): Int {
    return if (m_adapterData != null) {
      m_adapterData!!.size
    } else 0
  }

  // Stores the subsections as they are, without the header item that setData adds.
  override fun setRootData(data: ArrayList<TypeGroupSubsection>?) {
    m_adapterData = data
    notifyDataSetChanged()
  }

  override fun setData(arrayList: List<TypeGroupSubsection>?, pattern: Pattern?, quickAddEnabled: Boolean, ignoredIndexes: IntArray?, ignoredFlag: Boolean) {
    // A null list leaves the current data and display unchanged; ignoredIndexes and ignoredFlag
    // play no part here.
    if (arrayList != null) {
      setData(arrayList, pattern, quickAddEnabled)
    }
  }

  override fun getItemViewType(i: Int): Int {
    // The item's own type field is the view type, so it must be 0 or 5 or onCreateViewHolder
    // throws.
    return getData(i).type
  }

  // view type 0 is a contract row, 5 is the impact header row
  override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MultiViewTypeAdapter.ViewHolder<Any?> {
    return when (viewType) {
      0 -> ContractViewHolder(viewGroup, m_layoutInflater, this)
      5 -> HeaderViewHolder(viewGroup, m_layoutInflater, this)
      else -> throw IllegalArgumentException("onCreateViewHolder() called with unknown viewType = $viewType")
    }
  }

  class ContractViewHolder(parent: ViewGroup, layoutInflater: LayoutInflater, adapter: ImpactTypeAheadResultAdapter):
    MultiViewTypeAdapter.ViewHolder<Any?>(layoutInflater.inflate(R.layout.impact_search_type_ahead_contract, parent, false), adapter) {
    /**
     * Set on every bind from the watchlist check and read by the click listener, so a tap sends
     * the action that matches the icon shown at bind time.
     */
    var m_quickAddAction: ContractSelector.QuickAddToWatchlist = ContractSelector.QuickAddToWatchlist.NONE
    val m_symbol: TextView
    val m_companyName: TextView
    val m_quickAddButton: ImageView
    val m_icon: ImageView
    var m_extPosHolder: TextView

    init {
      val itemView: View = this.itemView
      m_symbol = itemView.findViewById(R.id.SYMBOL)
      m_companyName = itemView.findViewById(R.id.DESCRIPTION)
      m_quickAddButton = itemView.findViewById(R.id.add_watchlist_button)
      m_icon = itemView.findViewById(R.id.icon)
      m_extPosHolder = itemView.findViewById(R.id.ext_pos_holder)
    }

    override fun onBindViewHolder(o: Any?) {
      onBindViewHolder(o as BaseTypeAhead?)
    }

    val adapter: ImpactTypeAheadResultAdapter
      get() = m_adapter as ImpactTypeAheadResultAdapter

    fun onBindViewHolder(baseTypeAhead: BaseTypeAhead?) {
      // Only type-0 items reach here, and they must be TypeAheadInstrument with at least one
      // child, since children[0] is read below.
      val instrument = baseTypeAhead as TypeAheadInstrument
      val companyName = instrument.companyName()
      val symbolString = instrument.symbol()
      setCompanyLogo(instrument.underlyingConid())
      // The combo flag comes from decoding the instrument's conidEx; trade eligibility is passed
      // as true and currency as null.
      if (ImpactUtils.showExchange(true, instrument.exchange(), instrument.secType(), null, instrument.extPosHolder(), instrument.directedExchange(), ConidEx(instrument.conidEx()).isCombo)) {
        m_symbol.text = BaseUIUtil.forceLTRTextDirection(ImpactUtils.symbolExchangeSpannableForImpact(m_symbol.context, symbolString, instrument.exchange()))
      } else {
        m_symbol.text = BaseUIUtil.forceLTRTextDirection(symbolString)
      }
      m_companyName.text = companyName
      BaseUIUtil.updateExtPosHolder(m_extPosHolder, instrument.extPosHolder())
      // The first child derivative alone decides whether quick-add is offered for this row.
      val item = instrument.children[0] as TypeAheadDerivative
      if (item.quickAddActionEnabled()) {
        val pages = WatchlistSyncHelper.currentStorage().quotePages()
        // A null page list throws here; an empty one hides the button. Only the first quote page
        // is checked and targeted.
        if (!pages!!.isEmpty()) {
          m_quickAddButton.visibility = View.VISIBLE
          val quotes = (pages.first() as QuotePagePersistentItem).quotes()
          // The listener re-reads the item at the current adapterPosition when tapped instead of
          // capturing this bind's instrument; -1 means the holder has no position and the tap is
          // ignored.
          m_quickAddButton.setOnClickListener { view ->
            if (adapterPosition != -1) {
              val instrument2 = adapter.getData(adapterPosition) as TypeAheadInstrument
              adapter.onDerivativeClicked(instrument2.subsection(), (instrument2.children[0] as TypeAheadDerivative).typeGroupSection(), m_quickAddAction)
              if (view != null) {
                // The message uses the action from bind: a quote found on the page set REMOVE, so
                // the tap announces the removal text with the symbol.
                view.announceForAccessibility(L.getString(if (m_quickAddAction == ContractSelector.QuickAddToWatchlist.ADD) R.string.X_ADDED_TO_WATCHLIST else R.string.X_REMOVED_FROM_WATCHLIST, instrument2.symbol()))
              }
            }
          }
          // Membership is tested with an item built from the conidEx plus the listing exchange; a
          // match shows the checked icon and makes the next tap a REMOVE, otherwise an ADD.
          val quotePersistentItem = QuotePersistentItem(ConidEx(instrument.conidEx()))
          quotePersistentItem.listingExchange(instrument.exchange())
          if (WatchlistSyncHelper.containsQuote(quotePersistentItem, quotes!! as List<QuotePersistentItem>)) {
            m_quickAddButton.setImageResource(R.drawable.ic_select_checked)
            m_quickAddAction = ContractSelector.QuickAddToWatchlist.REMOVE
            m_quickAddButton.setContentDescription(L.getString(R.string.REMOVE_FROM_WATCHLIST))
          } else {
            m_quickAddButton.setImageResource(R.drawable.ic_select_add)
            m_quickAddAction = ContractSelector.QuickAddToWatchlist.ADD
            m_quickAddButton.setContentDescription(L.getString(R.string.IMPACT_ADD_TO_WATCHLIST))
          }
        } else {
          m_quickAddButton.visibility = View.GONE
        }
      } else {
        m_quickAddButton.visibility = View.GONE
      }
    }

    /**
     * A null conid shows the empty-company placeholder directly; otherwise the cached lookup,
     * keyed with the icon's hash code, calls back with a bitmap or null, and null also falls back
     * to the placeholder.
     */
    fun setCompanyLogo(underlyingConid : Int?) {
      if (!S.isNull(underlyingConid)) {
        CompanyLogoLoader.instance().getCachedLogoByConid(underlyingConid, CompanyLogoLoader.CompanyLogoType.WHITE, m_icon.hashCode()) { bitmap ->
          if (bitmap != null) {
            m_icon.setImageBitmap(bitmap)
          } else {
            m_icon.setImageResource(R.drawable.logo_empty_company)
          }
        }
      } else {
        m_icon.setImageResource(R.drawable.logo_empty_company)
      }
    }

    override fun onItemClick() {
      // A plain row tap passes NONE, so it opens the contract without changing the watchlist.
      if (adapterPosition != -1) {
        val instrument = adapter.getData(adapterPosition) as TypeAheadInstrument
        adapter.onDerivativeClicked(instrument.subsection(), (instrument.children[0] as TypeAheadDerivative).typeGroupSection(), ContractSelector.QuickAddToWatchlist.NONE)
      }
    }
  }

  class HeaderViewHolder(group: ViewGroup?, layoutInflater: LayoutInflater, adapter: ImpactTypeAheadResultAdapter):
    MultiViewTypeAdapter.ViewHolder<Any?>(layoutInflater.inflate(R.layout.impact_search_header, group, false), adapter) {
    val stockColumn: TextView = itemView.findViewById(R.id.stock)
    val watchColumn: View = itemView.findViewById(R.id.watch)

    override fun onBindViewHolder(o: Any?) {
      onBindViewHolder(o as BaseTypeAhead?)
    }

    fun onBindViewHolder(baseTypeAhead: BaseTypeAhead?) {
      stockColumn.text = ImpactColumnNames.symbolColumnName()
      // INVISIBLE rather than GONE keeps the watch column's space in the header; a null item or
      // disabled quick-add hides it.
      watchColumn.visibility = if (baseTypeAhead != null && (baseTypeAhead as ImpactTypeAheadHeader).m_quickAddActionEnabled) View.VISIBLE else View.INVISIBLE
    }
  }

  fun setData(typeGroupObjects: List<TypeGroupSubsection>, pattern: Pattern?, quickAddEnabled: Boolean) {
    // Builds [header, instrument1, instrument2, ...], so two subsections give three items, with
    // the header at position 0.
    val arrayList = ArrayList<BaseTypeAhead>()

    arrayList.add(ImpactTypeAheadHeader(quickAddEnabled))

    for (subsection in typeGroupObjects) {
      arrayList.add(TypeAheadInstrument(subsection, pattern, quickAddEnabled, true, OptionsWizardMode.DO_NOT_ADD))

      // Stock subsections get their logo requested here, so setCompanyLogo's cached lookup can
      // later find it.
      if (subsection?.containsStkSubSection() == true) {
        CompanyLogoLoader.instance().downloadLogoByConid(subsection.underlyingConid(), CompanyLogoLoader.CompanyLogoType.WHITE)
      }
    }

    m_adapterData = arrayList
    notifyDataSetChanged()
  }

  val isEmpty: Boolean
    get() = m_adapterData == null || m_adapterData!!.isEmpty()


  // Forwards unchanged to the activity, which owns the handling of contract selection and
  // quick-add.
  private fun onDerivativeClicked(subSection: TypeGroupSubsection, type: TypeGroupSection, action: ContractSelector.QuickAddToWatchlist) {
    m_activity.onDerivativeClicked(subSection, type, action)
  }
}
