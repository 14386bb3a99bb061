/*
 * Connects the shared FYI list logic to the Impact table adapter, passing itself so the adapter
 * and its columns can reach the logic.
 */
package com.lannelor.impact.fyi

import android.app.Activity
import com.lannelor.shared.fyi.BaseFyiListLogic
import com.lannelor.shared.fyi.BaseFyiTableModelAdapter
import com.lannelor.shared.fyi.FyiListTableModel
import com.lannelor.shared.fyi.IFyiListViewProvider

class ImpactFyiListLogic(provider: IFyiListViewProvider) : BaseFyiListLogic(provider) {
    override fun createTableModelAdapter(activity: Activity, tableModel: FyiListTableModel): BaseFyiTableModelAdapter {
        return ImpactFyiTableModelAdapter(activity, this, tableModel)
    }
}
