package com.lannelor.shared.activity.orders.oe2

import android.content.Context

interface Oe2ControlSelectableItem {
    fun getTitle(): String
    fun getDescriptionResource(): Int
    fun getIconResource(): Int
    /**
     * Context-aware variant; by default it ignores the context and returns getIconResource().
     */
    fun getIconResource(context: Context): Int{
        return getIconResource()
    }
}
