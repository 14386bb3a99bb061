/*
 * Callback interface that receives one parsed direct debit request.
 */
package AlvoVik;

public interface DirectDebitsGetRequestCallback extends IBaseCallback {
  void success(final DirectDebitsRequest ddRequest);
}
