package com.lannelor.shared.activity.orders.oe2

import android.content.Context

interface Oe2ControlSelectableItem {
    val title: String
    val descriptionResource: Int
    val iconResource: Int
    /**
     * Context-aware variant; by default it ignores the context and returns iconResource.
     */
    fun getIconResource(context: Context): Int{
        return iconResource
    }
}
