/*
 * Shows an account's details as a vertical list built from a data model: a top header row, then
 * for each section a title row, its data rows and, when the section has hidden entries, a
 * show-more row. View setup installs the list with only the header, then applies the
 * subscription's model if it already has one. updateModel stores the model and rebuilds every row.
 * toggleHiddenEntries reads that stored model to splice a section's hidden rows in or out, so it
 * depends on updateModel having run first.
 */
package com.lannelor.impact.account.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.SharedBaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.ActivityStateMask
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.BaseUIUtil
import java.util.LinkedList

class AccountDetailsFragment : SharedBaseFragment<AccountDetailsSubscription>() {

    private var m_recyclerView : RecyclerView? = null
    private var m_model : AccountDetailsDataModel? = null

    /**
     * Read from the RecyclerView on each access, so it is null until view creation installs the
     * adapter.
     */
    private val adapter : AccountDetailsListAdapter?
        get() {
            return m_recyclerView?.adapter as AccountDetailsListAdapter?
        }

    override fun loggerName(): String {
        return "AccountDetailsFragment"
    }

    /**
     * Only a BaseActivity host supplies a state mask; any other host, or none, gives null.
     */
    override fun activityStateMask(): ActivityStateMask? {
        val activity = activity

        if (activity is BaseActivity<*>) {
            return activity.states()
        }

        return null
    }

    override fun notifyRootContainerIfNeeded() {
    }

    override fun activitySupportsWideScreen(): Boolean {
        return true
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData:Any): AccountDetailsSubscription {
        return AccountDetailsSubscription(key)
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {

    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.impact_account_details, container, false)
    }


    /**
     * Refreshes only the top header row; section rows are left as they are.
     */
    fun onAccountChanged() {
        adapter?.let {
            it.notifyHeaderChanged()
        }
    }
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        m_recyclerView = view.findViewById(R.id.recycler)
        val lm = LinearLayoutManager(context)
        m_recyclerView?.let {
            it.layoutManager = lm
        }

        // The list starts with the header alone so it can show before any model arrives.
        val items = LinkedList<AccountDetailsItem>()
        items.add(AccountDetailsItem.HeaderItem())
        val adapter = AccountDetailsListAdapter(this, items)
        m_recyclerView?.adapter = adapter

        // Fills the list at once when the subscription already holds a model.
        getOrCreateSubscription().model()?.let {
            updateModel(it)
        }

        BaseUIUtil.setWatermark(view.findViewById(R.id.watermark_text))
    }

    /**
     * A null model is ignored, keeping the current rows and the stored model.
     */
    fun updateModel(model: AccountDetailsDataModel?) {
        if (model == null) {
            return
        }

        m_model = model

        val items = LinkedList<AccountDetailsItem>()
        items.add(AccountDetailsItem.HeaderItem())
        model.sections.forEachIndexed { sectionIndex, section ->
            items.add(AccountDetailsItem.SectionHeaderItem(section.name))

            val hiddenEntries = section.hiddenEntries

            val hasHiddenEntries = hiddenEntries.isNotEmpty()

            // isLast is true only for a section's final visible row when nothing hidden follows
            // it; with 3 entries and no hidden ones, index 2 gets true, but with hidden entries
            // every row gets false because the show-more row comes last.
            val mappedEntries = section.entries
                .mapIndexed { index, e ->
                    AccountDetailsItem.DataRowItem(
                        e.name,
                        e.value,
                        e.styles,
                        e.baseCurrency,
                        e.complianceAnnotate,
                        !hasHiddenEntries && (index == section.entries.size - 1)
                    )
                }

            items.addAll(mappedEntries)

            if (hasHiddenEntries) {
                items.add(AccountDetailsItem.ShowMoreItem(sectionIndex, false))
            }
        }

        // Replaces every row, so any expanded hidden rows vanish and show-more rows come back with
        // isShown false.
        adapter?.items = items
        adapter?.notifyDataSetChanged()
    }

    /**
     * When showing, position is where the hidden rows are inserted; when hiding, it is the index
     * just after them, so with 2 hidden rows and position 10, items 8 and 9 are removed.
     */
    fun toggleHiddenEntries(showMore: Boolean, sectionIndex: Int, position: Int) {
        if (showMore) {
            // Throws if no model is stored; the inserted rows never count as a section's last row.
            val dataItems = m_model?.sections?.get(sectionIndex)?.hiddenEntries?.map {
                AccountDetailsItem.DataRowItem(
                    it.name,
                    it.value,
                    it.styles,
                    it.baseCurrency,
                    it.complianceAnnotate,
                    false
                )
            }!!

            adapter?.let {
                it.items.addAll(position, dataItems)
                it.notifyItemRangeInserted(position, dataItems.size)
            }
        } else {
            val hiddenCount = m_model?.sections?.get(sectionIndex)?.hiddenEntries?.size
            // An unknown or zero count removes nothing.
            if (hiddenCount != null && hiddenCount > 0) {
                adapter?.let {
                    it.items.subList(position - hiddenCount, position).clear()
                    it.notifyItemRangeRemoved(position - hiddenCount, hiddenCount)
                }
            }
        }
    }
}
