/*
 * Gives related-positions tables a model that turns the raw positions string into a list of
 * conids. The string is split on FixUtils.FLD_SEP into entries. Each entry keeps only its text
 * before the first FixUtils.GRP_SEP. An entry without GRP_SEP is kept whole, and empty entries and
 * duplicates are not removed. A null string, as judged by BaseUtils.isNotNull, yields an empty
 * list. The model is built with this adapter as its owner.
 */
package com.lannelor.activity.contractdetails4.section.related

import com.lannelor.activity.contractdetails2.RelatedPositionsSectionWrapper
import com.lannelor.activity.contractdetails2.RelatedPositionsTableModel
import com.lannelor.activity.contractdetails2.RelatedPositionsTableModelAdapter
import com.lannelor.shared.ui.table.BaseFixedColumnTableModelAdapter
import com.lannelor.shared.ui.table.BaseTableModel
import com.lannelor.shared.ui.table.IBaseTableAdapterContext
import com.lannelor.shared.ui.table.Layout
import com.connection.fix.FixUtils
import com.connection.util.BaseUtils
import utils.StringUtils

class RelatedPositionsCD4Adapter(
    context: IBaseTableAdapterContext,
    relatedPositionsSection: RelatedPositionsSectionWrapper?,
    recordTableModel: BaseTableModel?,
    rowLayoutId: Int, gap: Int, layout: Layout,
) : RelatedPositionsTableModelAdapter(context, relatedPositionsSection, recordTableModel, rowLayoutId, gap, layout) {

    override fun createTableModel(fixedColumnTableModelAdapter: BaseFixedColumnTableModelAdapter?): BaseTableModel = object : RelatedPositionsTableModel(this) {
        override fun parseConids(relatedPositions: String?): MutableList<String> {
            val conids = ArrayList<String>()
            if (BaseUtils.isNotNull(relatedPositions)) {
                StringUtils.split(relatedPositions!!, FixUtils.FLD_SEP).forEach { item ->
                    val conid = (item as String).substringBefore(FixUtils.GRP_SEP)
                    conids.add(conid)
                }
            }

            return conids
        }

        override fun loggerName() = "CD4RelatedPositionsTableModel"
    }
}
