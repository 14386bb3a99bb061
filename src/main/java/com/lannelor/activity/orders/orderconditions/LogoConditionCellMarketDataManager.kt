/*
 * Keeps condition cells that show a company logo in step with the shared logo loader. Cells are
 * grouped by the logo file name derived from their contract id, so one finished download refreshes
 * every cell waiting on that file. The loader callback is registered when the first cell is
 * tracked and unregistered once the map empties, so onCellAdded and onCellRemoved must pair up for
 * each cell.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.shared.logos.CompanyLogoLoader
import contract.ConidEx
import java.util.UUID
import ixrivik.BaseRemoteFileDownloader
import utils.SharedUtils

class LogoConditionCellMarketDataManager(private val listener: IMarketDataManagerListener) : IConditionCellMarketDataManager {

    companion object {
        val LOGO_TYPE = CompanyLogoLoader.CompanyLogoType.WHITE
    }

    /**
     * Key is the loader's file name for a conid and LOGO_TYPE; the download callback recovers the
     * same name from the URL to find the cells to refresh.
     */
    private val filenameToCellRefSetMap: MutableMap<String, MutableSet<ConditionItemRef>> = mutableMapOf()

    // ===============================================
    // region Interface methods
    // ===============================================
    override fun onCellAdded(conditionCellRef: ConditionItemRef) {
        val conditionCellItem = conditionCellRef.value as ConditionCellItem
        // Cells without a conidEx are never tracked and never trigger callback registration.
        val conidEx: String = conditionCellItem.uiOrderConditionParam.conditionCondIdEx ?: return

        // Checked before the insert below, so registration happens only when the map goes from
        // empty to non-empty.
        if (filenameToCellRefSetMap.isEmpty()) {
            CompanyLogoLoader.instance().registerCallback(companyLogoCallback)
        }

        val contractConid = ConidEx(conidEx)
        val fileName = CompanyLogoLoader.fileName(contractConid.conid().toString(), LOGO_TYPE)
        var refSet = filenameToCellRefSetMap[fileName]
        if (refSet != null) {
            refSet.add(conditionCellRef)
        } else {
            filenameToCellRefSetMap[fileName!!] = mutableSetOf(conditionCellRef)
        }

        CompanyLogoLoader.instance().getCachedLogoByConid(contractConid.conid(), LOGO_TYPE, conditionCellItem.id.hashCode()) {
            // Logo is not in cache -> download.
            if (it == null) {
                CompanyLogoLoader.instance().downloadLogoByConid(contractConid.conid(), LOGO_TYPE)
            }
        }

    }

    override fun onCellRemoved(item: ConditionCellItem) {
        val contractConid = item.uiOrderConditionParam.conditionCondIdEx?.let { ConidEx(it) } ?: return
        val fileName = CompanyLogoLoader.fileName(contractConid.conid().toString(), LOGO_TYPE)
        val refSet = filenameToCellRefSetMap[fileName]
        if (refSet != null) {
            // Matched by id because the ref's value may have been replaced by a copy since it was
            // added, so it need not be the same instance as the removed item.
            refSet.removeIf { it.value.id == item.id }
            if (refSet.isEmpty()) {
                filenameToCellRefSetMap.remove(fileName)
            }
        }

        if (filenameToCellRefSetMap.isEmpty()) {
            CompanyLogoLoader.instance().unregisterCallback(companyLogoCallback)
        }
    }

    override fun subscribeIfNeeded() {

    }

    override fun unsubscribe() {

    }
    // endregion

    // ===============================================
    // region Callbacks
    // ===============================================
    private val companyLogoCallback = BaseRemoteFileDownloader.IRemoteFileDownloadCallback { url, message ->
        val fileName = SharedUtils.getFileNameFromUrl(url!!)
        val refSet = filenameToCellRefSetMap[fileName]
        if (refSet != null) {
            for (conditionCellRef in refSet) {
                val conditionCellItem = conditionCellRef.value as ConditionCellItem
                // A fresh UUID replaces a marketDataParam field, so each waiting cell gets a value
                // that differs from the one it replaces; the listener is then told once for the
                // whole group.
                conditionCellRef.value =
                        conditionCellItem.copy(marketDataParam = conditionCellItem.marketDataParam.copy(UUID.randomUUID().toString()))
            }
            listener.onMarketDataChanged()
        }
    }
    // endregion

}
