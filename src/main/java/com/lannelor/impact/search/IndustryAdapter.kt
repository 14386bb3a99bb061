/*
 * Shows a list of industries in a RecyclerView, one row per entry with its name and an icon picked
 * from the entry's icon code. The list is handed in whole through setIndustries, and each row is
 * bound by looking the entry up by position. IndustryData compares only by id, so getPosition and
 * restoreSelection find an entry by id alone, whatever its name or icon. Selection itself is
 * handled by the SelectableAdapter base class, which reaches entries through the getData and
 * getPosition overrides.
 */
package com.lannelor.impact.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.ui.SelectableAdapter

class IndustryAdapter(context: Context,
                      selectionMode: Int) : SelectableAdapter<Any?, IndustryAdapter.ViewHolder>(selectionMode, 1) {

    companion object {}
    /**
     * Looks up the text and image views once, when the holder is built, so that each bind only
     * sets values on them.
     */
    class ViewHolder(val m_content: View, adapter: SelectableAdapter<*, *>?):
            SelectableAdapter.ViewHolder(m_content, adapter) {

        val m_text: TextView = m_content.findViewById(R.id.text)
        val m_image: ImageView = m_content.findViewById(R.id.image)

        fun onBind(ind: IndustryData) {
            m_text.text = ind.m_name
            m_image.setImageResource(resolveImgRes(ind.m_icon))
        }

        /**
         * Matches the icon code exactly and case-sensitively, so "ind_Tech" gives ic_ind_tech but
         * "ind_tech" does not. Any code not listed returns 0 instead of a drawable id.
         */
        fun resolveImgRes(code :String): Int {
            return when(code) {
                "ind_Telecom" ->  R.drawable.ic_ind_telecom
                "ind_Energy" ->  R.drawable.ic_ind_energy
                "ind_Infrastructure" ->  R.drawable.ic_ind_infrastructure
                "ind_Utilities" ->  R.drawable.ic_ind_utilities
                "ind_ConsumerServices" ->  R.drawable.ic_ind_consumerservices
                "ind_BasicMaterials" ->  R.drawable.ic_ind_basicmaterials
                "ind_similar" ->  R.drawable.ic_ind_similar
                "real_estate" ->  R.drawable.ic_ind_real_estate
                "ind_Tech" ->  R.drawable.ic_ind_tech
                "ind_ConsumerGoods" ->  R.drawable.ic_ind_consumergoods
                "ind_Healthcare" ->  R.drawable.ic_ind_healthcare
                "ind_ConsumerStaples" ->  R.drawable.ic_ind_consumerstaples
                "ind_Industrials" ->  R.drawable.ic_ind_industrials
                "ind_Financials" ->  R.drawable.ic_ind_financials
                else -> 0
            }
        }
    }

    /**
     * Equality and hash use only m_id, so two entries with the same id but different names or
     * icons count as the same entry.
     */
    class IndustryData(val m_id: String, val m_name: String, val m_icon: String) {
        override fun equals(other: Any?): Boolean {
            if(this === other) {
                return true
            }

            return if(other !is IndustryData) {
                false
            } else {
                m_id == other.m_id
            }
        }

        override fun hashCode(): Int {
            return m_id.hashCode()
        }
    }

    /**
     * The inflater is taken once from the constructor's context and reused for every row.
     */
    private val m_inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Holds the list passed to setIndustries itself rather than a copy of it.
     */
    private var m_industries = ArrayList<IndustryData>()

    fun getPosition(data: IndustryData?): Int {
        // Returns -1 when the entry is null or no entry has its id.
        return m_industries.indexOf(data)
    }

    /**
     * Selects the first entry whose id matches. A null id, or an id with no match, leaves the
     * selection unchanged.
     */
    fun restoreSelection(id: String?) {
        for(data in m_industries) {
            if(data.m_id == id) {
                setSelection(data)
                break
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list.
     */
    override fun getData(position: Int): IndustryData {
        return m_industries[position]
    }


    fun setIndustries(industries: ArrayList<IndustryData>) {
        m_industries = industries
        // Redraws every row, because the whole list may have changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = m_inflater.inflate(R.layout.industry_recycler_view_item, parent, false)
        return ViewHolder(view, this)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        // The base class binding runs first, and then the row's text and icon are set.
        super.onBindViewHolder(holder, position)
        holder.onBind(getData(position))
    }

    override fun getItemCount() = m_industries.size

    /**
     * Casts the argument, so a non-null item that is not IndustryData throws ClassCastException.
     * Null is passed on and gives -1.
     */
    override fun getPosition(item: Any?): Int {
        return getPosition(item as IndustryData?)
    }
}
