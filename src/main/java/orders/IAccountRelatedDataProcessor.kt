/*
 * Receives account data updates; overriding fail is optional, since by default it does nothing.
 */
package orders

interface IAccountRelatedDataProcessor {
    fun onAccountRelatedData(accountRelatedData: AccountRelatedData)
    fun fail(reason: String) {}
}
