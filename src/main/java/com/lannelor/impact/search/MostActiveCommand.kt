/*
 * Parses the reply to a most-active request and hands the result to a MostActiveProcessor. The
 * "contracts" array becomes a list of Instrument objects for onInstrumentsReceivedSuccess. A
 * failure reason goes to onInstrumentsReceivedFailure.
 */
package com.lannelor.impact.search

import command.JSONBaseCommand

import messages.MessageProxy

import org.json.JSONObject

class MostActiveCommand(val m_processor: MostActiveProcessor) : JSONBaseCommand() {

    interface MostActiveProcessor {
        fun onInstrumentsReceivedSuccess(instruments: ArrayList<MostActiveSubscription.Instrument>)
        fun onInstrumentsReceivedFailure(error: String?)
    }

    private val CONTRACTS_ARRAY = "contracts"

    override fun fail(reason: String?) {
        m_processor.onInstrumentsReceivedFailure(reason)
    }

    override fun processJson(jsonData: JSONObject?, callerObj: MessageProxy?) {
        val instruments = ArrayList<MostActiveSubscription.Instrument>()
        // Missing data or a missing array still counts as success, with an empty list.
        val contractsJsonArray = jsonData?.optJSONArray(CONTRACTS_ARRAY)

        if (contractsJsonArray != null) {
            val length = contractsJsonArray.length()
            for (i in 0 until length) {
                // Entries that are not JSON objects are skipped. An object without "conidEx" makes
                // the Instrument constructor throw.
                val contractJson = contractsJsonArray.optJSONObject(i)

                if (contractJson != null) {
                    instruments.add(MostActiveSubscription.Instrument(contractJson))
                }
            }
        }

        m_processor.onInstrumentsReceivedSuccess(instruments)
    }
}
