/*
 * Derives option chain parameters from a contract Record: the exchange-qualified conid, the
 * underlying symbol, the underlying security type and the security type of the legs. The second
 * factory looks the record up through the Control singleton by conidEx and then sets openSettings.
 */
package com.lannelor.shared.options

import contract.SecType
import control.Control
import control.Record

class OptionChainParams private constructor(val conidEx: String, val symbol: String?, val underlyingSecType: String?, val legSecType: String?) {
    /**
     * Only the companion factories can change this, so it stays false unless
     * fromConidExAndOpenSettings sets it.
     */
    var openSettings: Boolean = false
        private set


    companion object {
        fun fromRecord(record: Record): OptionChainParams {
            val underlyingSecType = record.secType()
            // A futures underlying gives FOP legs, and any other type gives OPT legs.
            val legSecType = if (SecType.isFuture(SecType.get(underlyingSecType))) SecType.FOP.key() else SecType.OPT.key()

            return OptionChainParams(record.conidExch(), record.underlying(), underlyingSecType, legSecType)
        }

        fun fromConidExAndOpenSettings(conidEx: String, openSettings: Boolean): OptionChainParams {
            val record = Control.instance().getRecord(conidEx)
            val params = fromRecord(record)
            params.openSettings = openSettings
            return params
        }
    }
}
