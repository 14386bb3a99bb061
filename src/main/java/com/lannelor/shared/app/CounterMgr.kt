/*
 * Keeps usage counters as one JSON object in user storage, each counter an entry with a value and
 * a processed flag. Public functions get the object through getCounterJson, let a CounterType
 * constant read or change its own entry, and write the whole object back as a string after each
 * change. Without a storage instance, writes are skipped, count gives 0 and processed gives true.
 */
package com.lannelor.shared.app

import com.lannelor.shared.persistent.IUserPersistentStorage
import com.lannelor.shared.persistent.UserPersistentStorage
import com.connection.util.BaseUtils

import control.Control

import org.json.JSONException
import org.json.JSONObject

import utils.S

object CounterMgr {

    /**
     * Each constant owns the entry stored under counterName, and maximumValue caps how far
     * increase can raise its value.
     */
    enum class CounterType(val counterName: String, val maximumValue: Int) {
        /**
         * Resetting the login counter also clears the feedback flag in storage.
         */
        LOGIN("LOGIN_COUNTER", Int.MAX_VALUE) {
            override fun reset(root: JSONObject, storage: IUserPersistentStorage) {
                super.reset(root, storage)
                storage.userGaveFeedback(false)
            }
        },
        /**
         * Capped at 6, this increase marks the entry processed whenever
         * isCompleteApplicationDialogShown is true.
         */
        ORDER_SUBMIT("ORDER_SUBMIT_COUNTER", 6) {
            override fun increase(root: JSONObject) {
                increase(root, Control.instance().isCompleteApplicationDialogShown)
            }
        };


        @Throws(JSONException::class)
        fun registerNew(root: JSONObject, isProcessed: Boolean): JSONObject {
            val jsonCounter = JSONObject()
            jsonCounter.put(PROCESSED, isProcessed)
            jsonCounter.put(VALUE, 1)
            root.put(counterName, jsonCounter)
            return jsonCounter
        }

        open fun increase(root: JSONObject) {
            increase(root, false)
        }

        /**
         * A missing entry is created at 1. Otherwise the flag is always overwritten, but the value
         * rises only while it stays within maximumValue: for ORDER_SUBMIT a stored 6 would become
         * 7, so it stays at 6.
         */
        fun increase(root: JSONObject, isProcessed: Boolean) {
            val jsonCounter = root.optJSONObject(counterName)
            if (jsonCounter == null) {
                registerNew(root, isProcessed)
                return
            }
            jsonCounter.put(PROCESSED, isProcessed)
            val value = jsonCounter.getInt(VALUE) + 1
            if (maximumValue >= value) {
                jsonCounter.put(VALUE, value)
            }
        }

        /**
         * Does nothing when the entry does not exist yet, so no counter is created here.
         */
        fun processed(root: JSONObject, isProcessed: Boolean) {
            val jsonCounter = root.optJSONObject(counterName) ?: return
            jsonCounter.put(PROCESSED, isProcessed)
        }

        fun count(root: JSONObject): Int {
            val jCounter = root.optJSONObject(counterName)
            // A missing entry or value counts as 0.
            return jCounter?.optInt(VALUE) ?: 0
        }

        fun processed(root: JSONObject): Boolean {
            val jCounter = root.optJSONObject(counterName)
            // With no entry, the counter is treated as already processed.
            return jCounter?.optBoolean(PROCESSED) ?: true
        }

        open fun reset(root: JSONObject, storage: IUserPersistentStorage) {
            root.remove(counterName)
        }

        companion object {
            private const val VALUE = "v"
            private const val PROCESSED = "p"
        }
    }

    @JvmStatic
    fun increase(counterType: CounterType) {
        val storage = UserPersistentStorage.instance()
        if (null != storage) {
            // Changes go to the cached object first, and storage sees them only through the
            // counters write that follows.
            val counterJson = getCounterJson(storage)
            counterType.increase(counterJson)
            storage.counters(counterJson.toString())
        }
    }

    @JvmStatic
    fun count(counterType: CounterType): Int {
        val storage = UserPersistentStorage.instance()

        val count: Int
        if (null != storage) {
            val counterJson = getCounterJson(storage)
            count = counterType.count(counterJson)
        } else {
            count = 0
        }
        return count
    }

    @JvmStatic
    fun processed(counterType: CounterType): Boolean {
        val storage = UserPersistentStorage.instance()

        val processed: Boolean
        if (null != storage) {
            val counterJson = getCounterJson(storage)
            processed = counterType.processed(counterJson)
        } else {
            processed = true
        }
        return processed
    }

    @JvmStatic
    fun processed(counterType: CounterType, isProcessed: Boolean) {
        val storage = UserPersistentStorage.instance()
        if (null != storage) {
            val counterJson = getCounterJson(storage)
            counterType.processed(counterJson, isProcessed)
            storage.counters(counterJson.toString())
        }
    }

    @JvmStatic
    fun reset(counterType: CounterType) {
        val storage = UserPersistentStorage.instance()
        if (null != storage) {
            val counterJson = getCounterJson(storage)
            counterType.reset(counterJson, storage)
            storage.counters(counterJson.toString())
        }
    }

    fun getCounterJson(storage: IUserPersistentStorage): JSONObject {

        // After the first load this cached object is returned, so later changes in storage are not
        // seen until reset() clears it.
        m_counterJson?.let { return it }

        val counterStr = storage.counters()
        try {
            // An absent or unparsable stored string gives an empty object, so a corrupt value
            // starts all counters over.
            m_counterJson = if (BaseUtils.isNotNull(counterStr)) JSONObject(counterStr) else JSONObject()
        } catch (e: JSONException) {
            S.err(e)
            m_counterJson = JSONObject()
        }

        return m_counterJson!!
    }

    private var m_counterJson: JSONObject? = null

    @JvmStatic
    fun reset() {
        m_counterJson = null
    }
}
