/*
 * Callback interface that reports an account id, currency and balance.
 */
package AlvoVik;

public interface DebitCardBalanceCallback extends IBaseCallback {
  void success(final int account_id, final String currency, final long balance);
}
