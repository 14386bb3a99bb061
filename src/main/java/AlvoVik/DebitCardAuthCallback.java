/*
 * Callback interface that reports an authorization decision and a remark.
 */
package AlvoVik;

public interface DebitCardAuthCallback extends IBaseCallback {
  void success(boolean authorized, final String remark);
}
