/*
 * Bundles a key set and optional currency with an IAccountRelatedDataProcessor.
 */
package orders

data class AccountRelatedDataListener(
        val keys: Set<String>,
        val currency: String?,
        val processor: IAccountRelatedDataProcessor
)
