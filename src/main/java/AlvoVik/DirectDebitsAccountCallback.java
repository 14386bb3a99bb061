/*
 * Callback interface that receives the parsed direct debit accounts.
 */
package AlvoVik;

public interface DirectDebitsAccountCallback extends IBaseCallback {
  void success(final DirectDebitsAccount[] requestList);
}
