package com.lannelor.shared.fyi

import android.app.Activity
import com.lannelor.shared.R
import com.lannelor.shared.ui.table.BaseTableModel

class FyiTableModelAdapter(
    context: Activity,
    fyiLogic: BaseFyiListLogic,
    savedModel: BaseTableModel
) : BaseFyiTableModelAdapter(
    context, fyiLogic ,R.layout.fyi_list_item, FyiTableColumn(fyiLogic), savedModel
) {
}
