/*
 * Defines the row kinds of the account details list, each tagged with a Type whose integer value
 * tells the kinds apart.
 */
package com.lannelor.impact.account.details

import account.AccountAnnotateData

abstract class AccountDetailsItem(val type: AccountDetailsItem.Type) {
    class HeaderItem : AccountDetailsItem(Type.HEADER)
    class SectionHeaderItem(val title: String) : AccountDetailsItem(Type.SECTION_HEADER)
    /**
     * isLast marks the final visible row of a section that has no hidden entries.
     */
    class DataRowItem(val name: String, val value: String, val styles:List<String>?, val baseCurrency: String?, val complianceAnnotate: AccountAnnotateData?, val isLast: Boolean) : AccountDetailsItem(Type.DATA_ROW)
    /**
     * sectionIndex indexes the model's sections; isShown holds the mutable expanded state.
     */
    class ShowMoreItem(val sectionIndex: Int, var isShown: Boolean = false): AccountDetailsItem(Type.SHOW_MORE)

    enum class Type(val value:Int) {
        HEADER(0),
        SECTION_HEADER(1),
        DATA_ROW(2),
        SHOW_MORE(3)
    }
}
