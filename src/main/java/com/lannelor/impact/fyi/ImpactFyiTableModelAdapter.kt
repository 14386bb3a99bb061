/*
 * Builds the FYI table adapter with the Impact list-item layout and an Impact column that shares
 * the same list logic.
 */
package com.lannelor.impact.fyi

import android.app.Activity
import com.lannelor.handydsa.R
import com.lannelor.shared.fyi.BaseFyiListLogic
import com.lannelor.shared.fyi.BaseFyiTableModelAdapter
import com.lannelor.shared.ui.table.BaseTableModel

class ImpactFyiTableModelAdapter(context: Activity, fyiLogic: BaseFyiListLogic, savedModel: BaseTableModel) :
    BaseFyiTableModelAdapter(context, fyiLogic, R.layout.impact_fyi_list_item, ImpactFyiTableColumn(fyiLogic), savedModel)
