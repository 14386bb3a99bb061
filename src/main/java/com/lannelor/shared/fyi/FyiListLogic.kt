package com.lannelor.shared.fyi

import android.app.Activity

class FyiListLogic(provider: IFyiListViewProvider) : BaseFyiListLogic(provider) {

    override fun createTableModelAdapter(activity: Activity?, model: FyiListTableModel?): BaseFyiTableModelAdapter {
        // Both arguments are force-unwrapped, so a null activity or model throws here instead of
        // building an adapter.
        return FyiTableModelAdapter(activity!!, this, model!!)
    }
}
