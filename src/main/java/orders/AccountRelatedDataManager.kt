/*
 * Shares one server subscription per account among many listeners, asking for the union of their
 * keys and the account's stored currency. Adding or removing a listener runs on the UI thread and
 * compares that union before and after, resubscribing only when the keys or the currency change.
 * Each update is merged into the cached snapshot and passed to every current listener, and
 * failures are passed on the same way.
 */
package orders

import control.Control
import utils.CoreSettings
import utils.NamedLogger

/**
 * Enum with one constant acts as a process-wide singleton; its maps have no locks, and every
 * change to them happens inside a CoreSettings.invokeInUiThread block.
 */
enum class AccountRelatedDataManager {
    INSTANCE;

    private val logger = NamedLogger(AccountRelatedDataManager::class.java.simpleName)

    private val accountToListenerSetMap: MutableMap<String, MutableSet<AccountRelatedDataListener>> = mutableMapOf()
    private val accountToCurrencyMap: MutableMap<String, String> = mutableMapOf()
    private var accountToLastAccountRelatedData = mutableMapOf<String, AccountRelatedData>()


    fun addListener(accountId: String?, currency: String?, accountRelatedDataListener: AccountRelatedDataListener) {
        accountId ?: return

        CoreSettings.invokeInUiThread {
            var listeners = accountToListenerSetMap[accountId]
            if (listeners == null) {
                listeners = mutableSetOf(accountRelatedDataListener)
                accountToListenerSetMap[accountId] = listeners
            } else {
                listeners.add(accountRelatedDataListener)
            }

            // Collects the keys of every other listener, which gives the union as it stood before
            // this listener joined.
            val keysBeforeSubscribe = listeners.fold(mutableSetOf<String>()) { stringsSet, listener ->
                if (listener != accountRelatedDataListener) {
                    stringsSet.addAll(listener.keys)
                }
                stringsSet
            }
            // addAll is true only if the new listener brings a key not yet requested; e.g. others
            // {a, b} with new {b, c} gives true, new {b} gives false.
            val isNeedResubscribeForKeys = keysBeforeSubscribe.addAll(accountRelatedDataListener.keys)

            // A null currency counts as changed whenever one is stored, yet the next line keeps
            // the stored value, so the resubscribe still sends it.
            val isNeedResubscribeForCurrency = accountToCurrencyMap[accountId] != currency
            currency?.let { accountToCurrencyMap[accountId] = it }

            // A new key or a changed currency needs a fresh subscription; otherwise serve the cached data
            if (isNeedResubscribeForKeys || isNeedResubscribeForCurrency) {
                // With a single listener no subscription exists yet, so only subscribe is sent;
                // otherwise the old one is dropped first.
                if (listeners.size > 1) {
                    unsubscribe(accountId)
                }
                subscribe(accountId)
            } else {
                // Replays the cached snapshot only to the newcomer; nothing is delivered before
                // the first data arrives.
                accountToLastAccountRelatedData[accountId]?.let {
                    accountRelatedDataListener.processor.onAccountRelatedData(it)
                }
            }
        }
    }

    fun removeListener(accountId: String?, accountRelatedDataListener: AccountRelatedDataListener) {
        accountId ?: return
        CoreSettings.invokeInUiThread {
            val listeners = accountToListenerSetMap[accountId] ?: return@invokeInUiThread
            val keysBeforeUnsubscribe = mutableSetOf<String>()
            listeners.forEach { keysBeforeUnsubscribe.addAll(it.keys) }
            listeners.remove(accountRelatedDataListener)
            // When the last listener leaves, the account's subscription ends and its currency is
            // forgotten.
            if (listeners.isEmpty()) {
                accountToListenerSetMap.remove(accountId)
                accountToCurrencyMap.remove(accountId)
                unsubscribe(accountId)
            } else {
                // removeAll is true when any key of the leaving listener was in that union; the
                // new subscription then carries only the remaining listeners' keys.
                if (keysBeforeUnsubscribe.removeAll(accountRelatedDataListener.keys)) {
                    unsubscribe(accountId)
                    subscribe(accountId)
                }
            }
        }
    }

    fun getCachedAccountRelatedDataForAccount(accountId: String?): AccountRelatedData? {
        accountId ?: return null
        return accountToLastAccountRelatedData[accountId]
    }

    private fun subscribe(accountId: String) {
        val listeners = accountToListenerSetMap[accountId] ?: return
        val allKeys = mutableSetOf<String>().apply {
            listeners.forEach { addAll(it.keys) }
        }
        val message = AccountRelatedDataMessage.createSubscribeMessage(
            allKeys, accountId, accountToCurrencyMap[accountId]
        )

        Control.instance().sendMessage(
            message, AccountRelatedDataCommand(object : IAccountRelatedDataProcessor {
                override fun onAccountRelatedData(accountRelatedData: AccountRelatedData) {
                    CoreSettings.invokeInUiThread {
                        // Incoming data is applied as a diff to the cached snapshot; after
                        // unsubscribe the cache is null, so the first message starts a new
                        // snapshot.
                        val accountDataFromDiff =
                            AccountRelatedData.getUpdatedAccountRelatedDataFromDiff(accountToLastAccountRelatedData[accountId], accountRelatedData)

                        accountToLastAccountRelatedData[accountId] = accountDataFromDiff
                        accountToListenerSetMap[accountId]?.forEach {
                            it.processor.onAccountRelatedData(accountDataFromDiff)
                        }
                    }
                }

                override fun fail(reason: String) {
                    logger.err("Failed to get account related data. Reason: $reason")
                    accountToListenerSetMap[accountId]?.forEach {
                        it.processor.fail(reason)
                    }
                }
            })
        )
    }

    /**
     * Drops cached data too, so the next subscribe starts from a fresh snapshot; the currency is
     * kept for it and dropped only when the last listener leaves.
     */
    private fun unsubscribe(accountId: String) {
        accountToLastAccountRelatedData.remove(accountId)
        val message = AccountRelatedDataMessage.createUnsubscribeMessage(accountId)
        Control.instance().sendMessage(message, AccountRelatedDataCommand(null))
    }

    /**
     * Clears local state only and sends no unsubscribe messages for accounts that are still
     * subscribed.
     */
    fun reset() {
        CoreSettings.invokeInUiThread {
            accountToListenerSetMap.clear()
            accountToCurrencyMap.clear()
            accountToLastAccountRelatedData.clear()
        }
    }
}
