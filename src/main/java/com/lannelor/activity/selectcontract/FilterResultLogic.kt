/*
 * Splits a fixed list of security types into two groups based on the allowed-in-search flag kept
 * in user storage. Index 0 holds the allowed ones and index 1 holds the rest. Every change writes
 * to storage first and then rebuilds both groups from scratch, so the groups always match storage.
 */
package com.lannelor.activity.selectcontract

import com.lannelor.shared.persistent.IUserPersistentStorage

import contract.SecType

class FilterResultLogic(private val secTypes: List<SecType>, private val storage: IUserPersistentStorage) {
    /**
     * This property is declared above the init block, so the lists exist before rebuildGroups
     * first fills them.
     */
    val groups = listOf(FilterResultGroup(false), FilterResultGroup(true))

    init {
        rebuildGroups()
    }

    fun switchSecTypeAllowedInSearch(secType: SecType) {
        // Reads the stored flag and writes back its opposite.
        storage.secTypeAllowedInSearch(secType, !storage.secTypeAllowedInSearch(secType))
        rebuildGroups()
    }

    fun showAll() {
        secTypes.forEach { secType ->
            storage.secTypeAllowedInSearch(secType, true)
        }

        rebuildGroups()
    }

    fun hasNotAddedSecTypes() = groups[1].secTypes.isNotEmpty()
    fun hasAddedSecTypes() = groups[0].secTypes.isNotEmpty()

    fun rebuildGroups() {
        with(groups) {
            first().secTypes.clear()
            get(1).secTypes.clear()
        }

        secTypes.forEach { secType ->
            val index = if (!storage.secTypeAllowedInSearch(secType)) 1 else 0
            groups[index].secTypes.add(FilterSecType(secType, secType.pluralDisplayName(), index != 0))
        }
    }

    class FilterResultGroup(val isHidden: Boolean) {
        val secTypes = ArrayList<FilterSecType>()

        /**
         * The extra 1 counts the header row. An empty group counts as zero, so it shows no header
         * at all.
         */
        fun groupSize() = if (secTypes.isEmpty()) 0 else 1 + secTypes.size
    }

    class FilterSecType(val secType: SecType, val title: String, val isNotAdded: Boolean)
}
